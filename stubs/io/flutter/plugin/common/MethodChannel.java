/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    public interface MethodCallHandler { void onMethodCall(MethodCall call, Result result); }

    /** The reply a method call gets; the host prints it. */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override public String toString() {
            if (kind.equals("success")) return "success " + value;
            if (kind.equals("error")) return "error " + code + " " + message;
            return "notImplemented";
        }
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        // As in Flutter, a handler's RuntimeException becomes an "error" reply.
        messenger.setMessageHandler(name, (message, reply) -> {
            try {
                handler.onMethodCall((MethodCall) message, new Result() {
                    // Replies carry this Reply object itself rather than a codec-encoded envelope
                    // as in Flutter.
                    @Override public void success(Object result) { reply.reply(new Reply("success", result, null, null)); }
                    @Override public void error(String code, String msg, Object details) { reply.reply(new Reply("error", details, code, msg)); }
                    @Override public void notImplemented() { reply.reply(new Reply("notImplemented", null, null, null)); }
                });
            } catch (RuntimeException e) {
                // A null exception message becomes the string null here, where Flutter sends null.
                reply.reply(new Reply("error", null, "error", String.valueOf(e.getMessage())));
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }
}
