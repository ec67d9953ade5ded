/* String concatenation as kotlin's stringPlus. */
package strings;

import kotlin.jvm.internal.Intrinsics;

public final class TextConcat {
    private TextConcat() {
    }

    public static String concat(String first, Object second) {
        return Intrinsics.stringPlus(first, second);
    }
}
