// Stand-in for the Flutter engine (the engine can't run here). It keeps the plug-ins and the
// channels' handlers, and plays the Dart side: callFromDart sends a method call down a channel and
// gives back the reply.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class FlutterEngine implements BinaryMessenger {
    private final Context applicationContext;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Plugins registry = new Plugins();
    private Activity activity;

    public FlutterEngine(Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    /** The engine's plug-ins. */
    public Plugins getPlugins() {
        return registry;
    }

    public final class Plugins {
        /** Adds a plug-in and attaches it to the engine and, if there is one, the activity. */
        public void add(FlutterPlugin plugin) {
            // Flutter's registry skips a plug-in whose class is already registered. This stub adds
            // the duplicate and attaches it again.
            plugins.add(plugin);
            plugin.onAttachedToEngine(applicationContext, FlutterEngine.this);
            if (activity != null) {
                plugin.onAttachedToActivity(activity);
            }
        }
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToActivity(activity);
        }
    }

    public void detach() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromActivity();
            plugin.onDetachedFromEngine();
        }
        activity = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (FlutterPlugin plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** The Dart side's call; a handler may answer later, so the reply fills in when it does. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs at once on the caller's thread, and the argument object passes
            // through unencoded. Flutter encodes it with the channel's codec and delivers it on
            // the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What Dart receives: a value, an error, or not implemented; answered stays false until then. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (!answered) return "no reply";
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }
}
