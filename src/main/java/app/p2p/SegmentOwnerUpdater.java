/*
 * Records that a peer holds one more piece of a segment it has not fully received, and returns a
 * new PeerInfo copy stamped with the given timestamp. A null peer is first replaced by a fresh
 * "ayudante" record with no segments. The piece joins the set kept for that segment in
 * partialPieces. That set is built anew, so this code leaves the input record's sets unchanged.
 */
package app.p2p;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SegmentOwnerUpdater implements kotlin.jvm.functions.Function2 {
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
        PeerInfo pageRequest = (PeerInfo) obj2;
        long j = this.timestamp;
        Set emptySet = Collections.emptySet();
        if (pageRequest == null) {
            pageRequest = new PeerInfo(this.peerId, emptySet, "ayudante", j, 0);
        }
        Map map = pageRequest.partialPieces;
        Set set = pageRequest.segments;
        int i = this.segment;
        // A segment that is already complete needs no piece bookkeeping
        if (set.contains(i)) {
            // Only the timestamp changes here: the piece is not recorded, and partialPieces is
            // passed through as it is.
            return pageRequest.copy(pageRequest.peerId, pageRequest.segments, pageRequest.role, j, pageRequest.network, pageRequest.partialPieces);
        }
        Integer key = i;
        Set pieces = emptySet;
        Set known = (Set) map.get(i);
        if (known != null) {
            pieces = known;
        }
        Integer newPiece = this.piece;
        AbstractCollection updatedPieces = new LinkedHashSet<>(kotlin.collections.MapsKt.mapCapacity(pieces.size() + 1));
        updatedPieces.addAll(pieces);
        updatedPieces.add(newPiece);
        Map p2;
        // With no earlier entries the result is an immutable singleton map; otherwise it is a
        // mutable copy in which this segment's entry is replaced.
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
                // Only entries whose key is among the 20 highest segment numbers survive, and they
                // keep their original order. With keys 0 through 20, only 0 is dropped.
                if (kotlin.collections.CollectionsKt.takeLast(kotlin.collections.CollectionsKt.sorted(p2.keySet()), 20).contains(segmentNumber)) {
                    trimmed.put(entry.getKey(), entry.getValue());
                }
            }
            p2 = trimmed;
        }
        return pageRequest.copy(pageRequest.peerId, pageRequest.segments, pageRequest.role, j, pageRequest.network, p2);
    }
}
