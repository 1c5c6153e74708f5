// Stand-in for Flutter's activity (the engine can't run here): it makes the engine, lets the
// subclass configure it in configureFlutterEngine, attaches itself, and forwards permission
// answers to the plug-ins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub always builds a new engine. Flutter's activity can also take a cached or
        // host-provided engine.
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
        engine.attachToActivity(this);
    }

    /** Lets the subclass add its plug-ins to the engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        engine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        engine.detach();
        super.onDestroy();
    }
}
