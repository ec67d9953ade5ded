/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.plugin.common;

/** Carries messages between the platform side and the (absent) Dart side, by channel name. */
public interface BinaryMessenger {
    interface BinaryReply { void reply(Object reply); }

    interface BinaryMessageHandler { void onMessage(Object message, BinaryReply reply); }

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Sends a message from the platform side to Dart: a method call or an event. */
    void send(String channel, Object message);
}
