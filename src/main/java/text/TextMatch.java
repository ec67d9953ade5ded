/* Wraps kotlin.text.MatchResult. */
package text;

import kotlin.text.MatchResult;

public final class TextMatch {
    public final MatchResult result;

    public TextMatch(MatchResult result) {
        this.result = result;
    }

    public GroupValues groupValues() {
        // Index 0 is the whole match, then each capture group; unmatched groups appear as empty
        // strings.
        return new GroupValues(result.getGroupValues());
    }
}
