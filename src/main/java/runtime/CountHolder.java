/* A mutable int a lambda writes for its caller, as kotlin.jvm.internal.Ref.IntRef. */
package runtime;

public final class CountHolder {
    public int value;
}
