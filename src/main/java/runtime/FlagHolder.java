/* A mutable boolean a lambda writes for its caller, as kotlin.jvm.internal.Ref.BooleanRef. */
package runtime;

public final class FlagHolder {
    public boolean value;
}
