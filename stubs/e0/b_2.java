/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package e0;

import android.net.Uri;

public class b_2 {
    public boolean r;

    public void c(boolean allowRetry) {
    }

    public void d(Uri uri) {
    }
}
