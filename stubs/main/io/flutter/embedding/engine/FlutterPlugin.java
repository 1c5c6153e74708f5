// Stand-in for a Flutter engine plug-in (the engine can't run here): what the engine tells a
// plug-in of its engine, its activity and the activity's permission answers.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    /**
     * Flutter passes a FlutterPluginBinding instead of a context and a messenger.
     */
    void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger);

    void onDetachedFromEngine();

    void onAttachedToActivity(Activity activity);

    void onDetachedFromActivity();

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
