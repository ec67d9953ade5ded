/* The group values list of a kotlin.text.MatchResult. */
package text;

import java.util.List;

public final class GroupValues {
    private final List values;

    public GroupValues(List values) {
        this.values = values;
    }

    public Object get(int index) {
        return values.get(index);
    }
}
