/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package d0;

import android.net.Uri;

public class k_2 {
    public Uri m;
}
