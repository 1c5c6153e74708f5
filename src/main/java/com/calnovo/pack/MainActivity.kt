package com.calnovo.pack

import android.os.Bundle
import io.flutter.embedding.android.i_2
import io.flutter.embedding.engine.FlutterEngine
import stepplugin.CalnoVoPlugin

class MainActivity: i_2() {
    override fun h(flutterEngine: FlutterEngine) {
        super.h(flutterEngine)
        flutterEngine.q().e(CalnoVoPlugin())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, so each recreation replaces the referrer client and opens a new
        // connection.
        ReferrerHelper.connect(this)
    }
}
