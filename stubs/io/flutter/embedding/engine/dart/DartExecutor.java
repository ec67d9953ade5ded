/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** The engine's messenger: dispatches Dart's messages to the handlers and hands platform messages to a listener. */
public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private BiConsumer<String, Object> listener = (channel, message) -> { };

    public BinaryMessenger getBinaryMessenger() { return this; }

    @Override public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override public void send(String channel, Object message) { listener.accept(channel, message); }

    public void setListener(BiConsumer<String, Object> listener) { this.listener = listener; }

    /** Delivers a message from Dart; false when no handler is set on the channel. */
    public boolean dispatch(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) { handler = handlers.get(channel); }
        if (handler == null) return false;
        handler.onMessage(message, reply);
        return true;
    }
}
