// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

public class PeerConnectionFactory {
    public static class Options { }
    public static class InitializationOptions {
        public static Builder builder(Object context) { return new Builder(); }
        public static class Builder {
            public Builder setEnableInternalTracer(boolean b) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    public static class Builder {
        public Builder setOptions(Options o) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
    public static void initialize(InitializationOptions o) { }
    public void dispose() { }
    public static Builder builder() { return new Builder(); }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
