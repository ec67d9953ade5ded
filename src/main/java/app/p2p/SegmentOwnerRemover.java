/*
 * Builds the updated PeerInfo for a peer that now holds a whole segment: the segment joins its
 * segment set and its entry leaves the partial-piece map. The result is a copy stamped with the
 * given timestamp. A missing peer starts from a fresh record with role "ayudante" and no segments.
 */
package app.p2p;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SegmentOwnerRemover implements kotlin.jvm.functions.Function2 {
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
        PeerInfo pageRequest = (PeerInfo) obj2;
        long j = this.timestamp;
        if (pageRequest == null) {
            pageRequest = new PeerInfo(this.peerId, Collections.emptySet(), "ayudante", j, 0);
        }
        Set set = pageRequest.segments;
        int i = this.segment;
        Integer key = i;
        LinkedHashSet withSegment = new LinkedHashSet<>(kotlin.collections.MapsKt.mapCapacity(set.size() + 1));
        Set trimmed = withSegment;
        withSegment.addAll(set);
        withSegment.add(key);
        // Keep at most 60 segments, chosen from the sorted segment numbers
        if (trimmed.size() > 60) {
            // Sorting and then taking the last 60 keeps the highest segment numbers, so adding 61
            // to a set holding 1 to 60 drops 1.
            trimmed = kotlin.collections.CollectionsKt.toSet(kotlin.collections.CollectionsKt.takeLast(kotlin.collections.CollectionsKt.sorted(trimmed), 60));
        }
        Map map = pageRequest.partialPieces;
        Integer removedKey = i;
        Map map2 = new java.util.LinkedHashMap<>(map);
        map2.remove(removedKey);
        int size = map2.size();
        // Empty and one-entry results are replaced by the immutable empty and singleton maps from
        // Collections; larger results stay as the mutable copy.
        if (size != 0) {
            if (size == 1) {
                map2 = Collections.singletonMap(map2.keySet().iterator().next(), map2.values().iterator().next());
            }
        } else {
            map2 = Collections.emptyMap();
        }
        return pageRequest.copy(pageRequest.peerId, trimmed, pageRequest.role, j, pageRequest.network, map2);
    }
}
