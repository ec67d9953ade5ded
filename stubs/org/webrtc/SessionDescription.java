// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;
        public String canonicalForm() { return name().toLowerCase(Locale.US); }
        public static Type fromCanonicalForm(String canonical) { return valueOf(canonical.toUpperCase(Locale.US)); }
    }
    public final Type type;
    public final String description;
    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
