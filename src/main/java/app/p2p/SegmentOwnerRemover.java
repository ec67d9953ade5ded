package app.p2p;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SegmentOwnerRemover implements X1.p_2 {
    public final String peerId;
    public final long timestamp;
    public final int segment;

    public SegmentOwnerRemover(int segment, String peerId, long timestamp) {
        this.peerId = peerId;
        this.timestamp = timestamp;
        this.segment = segment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        PageRequest pageRequest = (PageRequest) obj2;
        long j = this.timestamp;
        if (pageRequest == null) {
            pageRequest = new PageRequest(this.peerId, L1.v_2.j, "ayudante", j, 0, 48);
        }
        Set set = pageRequest.segments;
        int i = this.segment;
        Integer key = i;
        LinkedHashSet withSegment = new LinkedHashSet<>(L1.w.Y(set.size() + 1));
        Set trimmed = withSegment;
        withSegment.addAll(set);
        withSegment.add(key);
        // Keep at most 60 segments, chosen from the sorted segment numbers
        if (trimmed.size() > 60) {
            trimmed = L1.k_2.x0(L1.k_2.s0(60, L1.k_2.p0(trimmed)));
        }
        Map map = pageRequest.partialPieces;
        Integer removedKey = i;
        Map map2 = L1.w.d0(map);
        map2.remove(removedKey);
        int size = map2.size();
        if (size != 0) {
            if (size == 1) {
                map2 = L1.w.e0(map2);
            }
        } else {
            map2 = L1.u_2.j;
        }
        return PageRequest.copy$default(pageRequest, trimmed, j, map2, 21);
    }
}
