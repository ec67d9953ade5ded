// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;
    public RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}
