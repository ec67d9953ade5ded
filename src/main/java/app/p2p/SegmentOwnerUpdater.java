package app.p2p;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SegmentOwnerUpdater implements X1.p_2 {
    public final String peerId;
    public final long timestamp;
    public final int segment;
    public final int piece;

    public SegmentOwnerUpdater(long timestamp, String peerId, int segment, int piece) {
        this.peerId = peerId;
        this.timestamp = timestamp;
        this.segment = segment;
        this.piece = piece;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        PageRequest pageRequest = (PageRequest) obj2;
        long j = this.timestamp;
        Set emptySet = L1.v_2.j;
        if (pageRequest == null) {
            pageRequest = new PageRequest(this.peerId, emptySet, "ayudante", j, 0, 48);
        }
        Map map = pageRequest.partialPieces;
        Set set = pageRequest.segments;
        int i = this.segment;
        // A segment that is already complete needs no piece bookkeeping
        if (set.contains(i)) {
            return PageRequest.copy$default(pageRequest, null, j, null, 55);
        }
        Integer key = i;
        Set pieces = emptySet;
        Set known = (Set) map.get(i);
        if (known != null) {
            pieces = known;
        }
        Integer newPiece = this.piece;
        AbstractCollection updatedPieces = new LinkedHashSet<>(L1.w.Y(pieces.size() + 1));
        updatedPieces.addAll(pieces);
        updatedPieces.add(newPiece);
        Map p2;
        if (map.isEmpty()) {
            p2 = Collections.singletonMap(key, updatedPieces);
        } else {
            LinkedHashMap copy = new LinkedHashMap<>(map);
            copy.put(key, updatedPieces);
            p2 = copy;
        }
        // Keep at most 20 segments, chosen from the sorted segment numbers
        if (p2.size() > 20) {
            AbstractMap trimmed = new LinkedHashMap<>();
            for (Map.Entry entry : (Set<Map.Entry>) p2.entrySet()) {
                int segmentNumber = ((Number) entry.getKey()).intValue();
                if (L1.k_2.s0(20, L1.k_2.p0(p2.keySet())).contains(segmentNumber)) {
                    trimmed.put(entry.getKey(), entry.getValue());
                }
            }
            p2 = trimmed;
        }
        return PageRequest.copy$default(pageRequest, null, j, p2, 23);
    }
}
