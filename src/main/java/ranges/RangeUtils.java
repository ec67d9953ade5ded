/* kotlin.text.CharsKt.isWhitespace and kotlin.ranges.RangesKt.coerceIn for longs. */
package ranges;

import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;

public final class RangeUtils {
    private RangeUtils() {
    }

    public static boolean isWhitespace(char c) {
        return CharsKt.isWhitespace(c);
    }

    public static long coerceIn(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
