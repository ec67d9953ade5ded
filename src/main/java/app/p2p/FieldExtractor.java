/*
 * Bundles many small one-argument functions into one class, with the behaviour picked by the index
 * fixed at construction. invoke casts its argument to whatever the chosen case expects, so an
 * argument of the wrong type throws ClassCastException. Three cases each check whether a PeerInfo
 * role equals "semilla", three look up the peer's speed through P2PManager, and three box lastSeen
 * as a Long. Other cases format bytes, pairs and regex matches as strings, react to HTTP status
 * codes, or hand strings and throwables to AvisosStore and ErrorCauses.
 */
package app.p2p;

import com.telmevex.celular.AvisosStore;
import com.telmevex.celular.ErrorCauses;

import java.util.Arrays;

import p2p.P2PManager;

public final class FieldExtractor implements kotlin.jvm.functions.Function1 {
    /**
     * Selects the case in invoke. It is final, so one instance always does the same thing, and any
     * value outside 0 to 18 falls to the default case.
     */
    public final int index;

    public FieldExtractor(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.index;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        boolean z = true;
        switch (i) {
            case 0: {
                Object pattern = HlsProxyServer.SEGMENT_PATTERN;
                return Boolean.TRUE;
            }

            case 1: {
                int statusCode = (Integer) obj;
                P2PManager p2PManager = P2PManager.instance;
                // Only 403 and 410 notify P2PManager; every other status is ignored, and the
                // function returns Unit either way.
                if (statusCode == 403 || statusCode == 410) {
                    P2PManager.onLbPermitRejected(statusCode);
                }
                return unit;
            }

            case 2: {
                Object pattern = HlsProxyServer.SEGMENT_PATTERN;
                return unit;
            }

            case 3: {
                byte byteValue = ((Byte) obj).byteValue();
                // Formats the byte as two lowercase hex digits. The Formatter treats a negative
                // Byte as unsigned, so 10 gives "0a" and -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            }

            case 4: {
                PeerInfo pageRequest = (PeerInfo) obj;
                return kotlin.jvm.internal.Intrinsics.areEqual(pageRequest.role, "semilla");
            }

            case 5: {
                PeerInfo peer = (PeerInfo) obj;
                P2PManager p2PManager = P2PManager.instance;
                return P2PManager.getPeerSpeed(peer.peerId);
            }

            case 6: {
                PeerInfo pageRequest2 = (PeerInfo) obj;
                return Long.valueOf(pageRequest2.lastSeen);
            }

            case 7:
                return kotlin.jvm.internal.Intrinsics.areEqual(((PeerInfo) obj).role, "semilla");

            case 8: {
                PeerInfo peer2 = (PeerInfo) obj;
                P2PManager p2PManager = P2PManager.instance;
                return P2PManager.getPeerSpeed(peer2.peerId);
            }

            case 9:
                return Long.valueOf(((PeerInfo) obj).lastSeen);

            case 10:
                return kotlin.jvm.internal.Intrinsics.areEqual(((PeerInfo) obj).role, "semilla");

            case 11: {
                PeerInfo pageRequest3 = (PeerInfo) obj;
                P2PManager p2PManager = P2PManager.instance;
                return P2PManager.getPeerSpeed(pageRequest3.peerId);
            }

            case 12:
                return Long.valueOf(((PeerInfo) obj).lastSeen);

            case 13: {
                kotlin.Pair pair = (kotlin.Pair) obj;
                Object first = pair.getFirst();
                Object second = pair.getSecond();
                // Joins the string forms of both halves with a colon, so ("peer", 7) becomes
                // "peer:7" and a null half becomes "null".
                return first + ":" + second;
            }

            case 14: {
                // Masks the third and fourth captured groups
                kotlin.text.MatchResult match = (kotlin.text.MatchResult) obj;
                Object group1 = match.getGroupValues().get(1);
                Object group2 = match.getGroupValues().get(2);
                Object group3 = match.getGroupValues().get(3);
                Object group4 = match.getGroupValues().get(4);
                // Group 4 follows "***" and is followed by another "***", so groups "a", "b", "c",
                // "d" give "abc***d***". Indices 1 to 4 must exist in groupValues or get throws.
                return "" + group1 + group2 + group3 + "***" + group4 + "***";
            }

            case 15: {
                kotlin.text.MatchResult match2 = (kotlin.text.MatchResult) obj;
                // Keeps only group 1 and appends "***", so a group of "id=" yields "id=***".
                return match2.getGroupValues().get(1) + "***";
            }

            case 16:
                return AvisosStore.parseId((String) obj);

            case 17:
                return ErrorCauses.unwrapCause((Throwable) obj);

            case 18:
                return ErrorCauses.describeCause((Throwable) obj);

            default:
                // Returns true only when the argument is null, and false for any other value.
                return obj != null ? false : z;
        }
    }
}
