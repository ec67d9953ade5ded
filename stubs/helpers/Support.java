/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package helpers;

import java.util.List;

public final class Support {
    public static void failCast(Object value) {
    }

    public static RuntimeException elementCastError(int index, List list) {
        return new ClassCastException();
    }
}
