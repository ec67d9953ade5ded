/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package helpers;

import java.lang.reflect.Field;

public final class ViewSupport {
    public static Field cachedField;
}
