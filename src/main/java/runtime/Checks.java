/* Null checks and equality: kotlin.jvm.internal.Intrinsics with the name first. */
package runtime;

import kotlin.jvm.internal.Intrinsics;

public final class Checks {
    private Checks() {
    }

    /**
     * Throws when value is null, naming the parameter in the message; otherwise it returns without
     * effect.
     */
    public static void checkNotNullParameter(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /**
     * Works the same for an expression's result, whose text appears in the exception when value is
     * null.
     */
    public static void checkNotNullValue(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
