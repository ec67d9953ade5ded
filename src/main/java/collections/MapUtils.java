/* kotlin.collections.MapsKt.toMap over CrashEntry pairs. */
package collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import core.CrashEntry;
import kotlin.collections.MapsKt;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * Each element must be a CrashEntry or the cast throws. First values become keys, and for a
     * repeated key the later entry's second value wins.
     */
    public static Map toMap(List entries) {
        List pairs = new ArrayList(entries.size());
        for (Object entry : entries) pairs.add(((CrashEntry) entry).toPair());
        return MapsKt.toMap(pairs);
    }
}
