// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }
    public static class Init { public boolean ordered = true; public int maxRetransmits = -1; public int id = -1; }
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final PeerConnection pc;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection pc, String label) { this.pc = pc; this.label = label; }

    public String label() { return label; }
    public State state() { return state; }
    /**
     * Always 0, unlike WebRTC, which reports bytes still queued.
     */
    public long bufferedAmount() { return 0L; }
    public void registerObserver(Observer o) { observer = o; }
    public void unregisterObserver() { observer = null; }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer d = buffer.data.duplicate();
        byte[] bytes = new byte[d.remaining()];
        d.get(bytes);
        return pc.sendFrame(PeerConnection.FRAME_MESSAGE, label, buffer.binary, bytes);
    }

    /**
     * Jumps to CLOSED with no CLOSING step and tells the peer nothing, unlike WebRTC.
     */
    public void close() { setState(State.CLOSED); }
    /**
     * Unlike WebRTC, later calls do not throw.
     */
    public void dispose() { close(); }

    void setState(State s) {
        if (state == s) return;
        state = s;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    void deliver(boolean binary, byte[] bytes) {
        Observer o = observer;
        if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }
}
