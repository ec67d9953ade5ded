/* kotlin.text.Charsets. */
package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class TextCharsets {
    /**
     * The UTF-8 Charset, read once when this class loads.
     */
    public static final Charset UTF_8 = Charsets.UTF_8;

    private TextCharsets() {
    }
}
