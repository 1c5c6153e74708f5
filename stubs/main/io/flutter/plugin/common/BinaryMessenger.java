// Stand-in for the Flutter engine's messenger (the engine can't run here): it joins a channel's
// name to the handler that serves it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's BinaryMessenger registers binary message handlers instead.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
