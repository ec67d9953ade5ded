/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Dart listens with the method call "listen" and stops with "cancel". */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            } else {
                handler.onListen(call.arguments, new EventSink() {
                    @Override public void success(Object event) { messenger.send(name, event); }
                    // Details are dropped here.
                    @Override public void error(String code, String msg, Object details) { messenger.send(name, "error " + code + " " + msg); }
                    @Override public void endOfStream() { messenger.send(name, "endOfStream"); }
                });
            }
            reply.reply(null);
        });
    }
}
