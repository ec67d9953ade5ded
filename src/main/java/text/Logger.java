/* A compiled regex (kotlin.text.Regex) with its java.util.regex.Pattern; replace takes a match transform. */
package text;

import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;

public final class Logger {
    public final Pattern pattern;
    private final Regex regex;

    public Logger(String pattern) {
        this(pattern, 0);
    }

    public Logger(String pattern, int flags) {
        this.pattern = Pattern.compile(pattern, flags);
        this.regex = new Regex(this.pattern);
    }

    public String replace(CharSequence input, Function1 transform) {
        return regex.replace(input, transform);
    }
}
