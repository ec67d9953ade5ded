// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final Map<String, Object> members;
    public RTCStats(Map<String, Object> members) { this.members = members; }
    public Map<String, Object> getMembers() { return members; }
}
