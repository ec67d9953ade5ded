/* kotlin.text.StringsKt.startsWith. */
package text;

import kotlin.text.StringsKt;

public final class StringPredicates {
    private StringPredicates() {
    }

    /**
     * With ignoreCase false the comparison is exact; an empty prefix always matches.
     */
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }
}
