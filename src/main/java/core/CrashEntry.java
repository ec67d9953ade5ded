/* Two-value holder (like kotlin.Pair) with public fields. */
package core;

public final class CrashEntry {
    public final Object first;
    public final Object second;

    public CrashEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public kotlin.Pair toPair() {
        return new kotlin.Pair(first, second);
    }
}
