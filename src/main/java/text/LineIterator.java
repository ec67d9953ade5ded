/* Iterator over the lines of a text: kotlin.text.StringsKt.lineSequence(...).iterator(). */
package text;

import java.util.Iterator;

import kotlin.text.StringsKt;

public final class LineIterator implements Iterator {
    private final Iterator lines;

    public LineIterator(CharSequence text) {
        // Takes the lazy sequence's iterator once, so lines are split only as next is called; line
        // breaks \n, \r\n and \r are dropped.
        this.lines = StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public Object next() {
        // Each element is a String without its terminator; an empty text still yields one empty
        // line.
        return lines.next();
    }
}
