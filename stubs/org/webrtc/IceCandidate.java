// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp;
    }
}
