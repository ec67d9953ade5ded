/* kotlin.text.CharsKt.isWhitespace. */
package ranges;

import kotlin.text.CharsKt;

public final class RangeUtils {
    private RangeUtils() {
    }

    public static boolean isWhitespace(char c) {
        return CharsKt.isWhitespace(c);
    }
}
