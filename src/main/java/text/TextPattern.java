/* Wraps kotlin.text.Regex; match is Regex.matchEntire. */
package text;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class TextPattern {
    public final Regex regex;

    public TextPattern(String pattern) {
        // Compiles once here, so an invalid pattern throws at construction.
        this.regex = new Regex(pattern);
    }

    public static TextMatch match(TextPattern pattern, CharSequence input) {
        // The whole input must match; otherwise null is returned instead of a TextMatch.
        MatchResult result = pattern.regex.matchEntire(input);
        return result != null ? new TextMatch(result) : null;
    }
}
