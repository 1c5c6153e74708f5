/*
 * Hosts the Flutter UI, registers CalnoVoPlugin with the engine, and starts the install-referrer
 * lookup.
 */
package com.calnovo.pack

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import stepplugin.CalnoVoPlugin

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(CalnoVoPlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The referrer arrives asynchronously, so getGoogleReferData can return the initial value
        // until this connection finishes.
        ReferrerHelper.connect(this)
    }
}
