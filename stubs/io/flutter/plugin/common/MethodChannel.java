// Stand-in for Flutter's engine (not served by any registry): a named method channel on a messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodHandlers.put(name, handler);
    }

    /** Calls the handler that Dart set for this channel; without one the call goes nowhere. */
    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler dartHandler = messenger.dartHandlers.get(name);
        if (dartHandler != null) {
            // Runs the Dart handler at once on the caller's thread; Flutter delivers the call
            // asynchronously.
            dartHandler.onMethodCall(new MethodCall(method, arguments), new BinaryMessenger.Reply());
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
