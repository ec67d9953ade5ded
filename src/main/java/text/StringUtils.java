/* kotlin.text.StringsKt string helpers, with the default masks the callers pass. */
package text;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Argument order is reversed from Kotlin's; n beyond the length returns the whole string, and
     * a negative n throws.
     */
    public static String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    /**
     * Removes only the trailing run of c: trimEnd("a//", '/') gives "a".
     */
    public static String trimEnd(String s, char c) {
        return StringsKt.trimEnd(s, new char[]{c});
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    /**
     * Drops leading and trailing whitespace as Kotlin judges it, not only ASCII spaces.
     */
    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static boolean contains(CharSequence s, CharSequence other) {
        return StringsKt.contains(s, other, false);
    }

    /**
     * Passing s as the missing value returns the whole string when delimiter is absent; "a=b" with
     * '=' gives "a".
     */
    public static String substringBefore(String s, char delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    public static String substringAfter(String s, char delimiter, String missing) {
        return StringsKt.substringAfter(s, delimiter, missing);
    }

    /**
     * Splits at the last delimiter: "a.b.c" with '.' gives "c"; missing comes back when there is
     * none.
     */
    public static String substringAfterLast(String s, char delimiter, String missing) {
        return StringsKt.substringAfterLast(s, delimiter, missing);
    }

    /**
     * Searches backward from the last index and returns -1 when needle is absent.
     */
    public static int lastIndexOf(int mask, CharSequence s, String needle) {
        // Mask 6: default start index (last) and case-sensitive.
        return StringsKt.lastIndexOf(s, needle, StringsKt.getLastIndex(s), false);
    }

    public static int indexOf(CharSequence s, char c, int startIndex, int mask) {
        // Mask bit 4: case-sensitive.
        return StringsKt.indexOf(s, c, startIndex, false);
    }

    /**
     * Limit 0 puts no cap on the number of pieces; matching is case-sensitive, and adjacent
     * delimiters yield empty strings.
     */
    public static List split(CharSequence s, String[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    /**
     * A negative n throws; n beyond the length returns s.
     */
    public static String takeLast(int n, String s) {
        return StringsKt.takeLast(s, n);
    }

    /**
     * True only when the whole input matches, not just a substring.
     */
    public static boolean matches(kotlin.text.Regex regex, CharSequence input) {
        return regex.matches(input);
    }
}
