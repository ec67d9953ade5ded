/* kotlin.collections.CollectionsKt list helpers (joinToString with default mask, first, last). */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ListUtils {
    private ListUtils() {
    }

    public static String joinToString(Iterable list, CharSequence separator, CharSequence prefix, CharSequence postfix, Object transform, int mask) {
        // Mask bits 2 and 4 mean the default prefix and postfix; limit and truncated stay default.
        return CollectionsKt.joinToString(list, separator, (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, -1, "...", (Function1) transform);
    }

    public static Object firstOrNull(List list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static Object first(List list) {
        return CollectionsKt.first(list);
    }

    public static Object last(List list) {
        return CollectionsKt.last(list);
    }
}
