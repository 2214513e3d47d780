// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not served by the registries here).
// One end of a pair: the platform side that the Java handlers use, and peer(), the side that plays
// Dart (the README's example, the tests). A call sent on one end goes to the handler that the other
// end registered under the channel's name; with none there it gets notImplemented. It answers
// nothing by itself.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final BinaryMessenger peer;

    public BinaryMessenger() {
        peer = new BinaryMessenger(this);
    }

    private BinaryMessenger(BinaryMessenger peer) {
        this.peer = peer;
    }

    /** The other end of this messenger: the Dart side of the platform side, and back. */
    public BinaryMessenger peer() {
        return peer;
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }
}
