// Stand-in for Flutter's engine (not served by any registry): carries method calls and events
// between the native handlers and the Dart side by channel name. The Dart side is played by the
// start and the tests through call, listen and setDartHandler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class here; Flutter's BinaryMessenger is an interface passing encoded byte buffers, without
 * channels, call, listen or setDartHandler.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /** The channels that native code has registered, method and event channels alike. */
    public Set<String> channels() {
        Set<String> all = new TreeSet<>(methodHandlers.keySet());
        all.addAll(streamHandlers.keySet());
        return all;
    }

    /** Dart calls a native method; the reply holds the answer once the handler gives it. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart listens on an event channel: what native code sends to its sink reaches the listener. */
    public void listen(String channel, EventChannel.EventSink listener) {
        streamHandlers.get(channel).onListen(null, listener);
    }

    /** Dart handles the calls that native code invokes on a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** One call's reply, which can be given once only. */
    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        private void reply() {
            if (replied) {
                throw new IllegalStateException("Reply already submitted");
            }
            replied = true;
        }

        @Override
        public void success(Object result) {
            reply();
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply();
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            reply();
            notImplemented = true;
        }
    }
}
