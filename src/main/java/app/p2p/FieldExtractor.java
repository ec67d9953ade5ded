package app.p2p;

import com.telmevex.celular.AvisosStore;
import com.telmevex.celular.ExoPlayerPlugin$openPlayer$1;

import java.util.Arrays;

public final class FieldExtractor implements X1.l_2 {
    public final int index;

    public FieldExtractor(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.index;
        K1.j_2 unit = K1.j_2.a;
        boolean z = true;
        switch (i) {
            case 0: {
                g2.f_2 pattern = HlsProxyServer.segmentPattern;
                return Boolean.TRUE;
            }

            case 1: {
                int statusCode = (Integer) obj;
                P2PManager p2PManager = P2PManager.instance;
                if (statusCode == 403 || statusCode == 410) {
                    P2PManager.onLbPermitRejected(statusCode);
                }
                return unit;
            }

            case 2: {
                g2.f_2 pattern = HlsProxyServer.segmentPattern;
                return unit;
            }

            case 3: {
                byte byteValue = ((Byte) obj).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(byteValue)}, 1));
            }

            case 4: {
                PageRequest pageRequest = (PageRequest) obj;
                return Y1.h_2.a(pageRequest.role, "semilla");
            }

            case 5: {
                PageRequest peer = (PageRequest) obj;
                P2PManager p2PManager = P2PManager.instance;
                return P2PManager.getPeerSpeed(peer.peerId);
            }

            case 6: {
                PageRequest pageRequest2 = (PageRequest) obj;
                return Long.valueOf(pageRequest2.lastSeen);
            }

            case 7:
                return Y1.h_2.a(((PageRequest) obj).role, "semilla");

            case 8: {
                PageRequest peer2 = (PageRequest) obj;
                P2PManager p2PManager = P2PManager.instance;
                return P2PManager.getPeerSpeed(peer2.peerId);
            }

            case 9:
                return Long.valueOf(((PageRequest) obj).lastSeen);

            case 10:
                return Y1.h_2.a(((PageRequest) obj).role, "semilla");

            case 11: {
                PageRequest pageRequest3 = (PageRequest) obj;
                P2PManager p2PManager = P2PManager.instance;
                return P2PManager.getPeerSpeed(pageRequest3.peerId);
            }

            case 12:
                return Long.valueOf(((PageRequest) obj).lastSeen);

            case 13: {
                K1.d_2 pair = (K1.d_2) obj;
                Object first = pair.j;
                Object second = pair.k;
                return first + ":" + second;
            }

            case 14: {
                // Masks the third and fourth captured groups
                g2.e_2 match = (g2.e_2) obj;
                Object group1 = ((g2.d_2) match.a()).get(1);
                Object group2 = ((g2.d_2) match.a()).get(2);
                Object group3 = ((g2.d_2) match.a()).get(3);
                Object group4 = ((g2.d_2) match.a()).get(4);
                return "" + group1 + group2 + group3 + "***" + group4 + "***";
            }

            case 15: {
                g2.e_2 match2 = (g2.e_2) obj;
                return ((g2.d_2) match2.a()).get(1) + "***";
            }

            case 16:
                return AvisosStore.parseId((String) obj);

            case 17:
                return ExoPlayerPlugin$openPlayer$1.unwrapCause((Throwable) obj);

            case 18:
                return ExoPlayerPlugin$openPlayer$1.describeCause((Throwable) obj);

            default:
                return obj != null ? false : z;
        }
    }
}
