/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package K0;

import android.graphics.Typeface;

public class h_2 {
    public void e(Typeface typeface) {
    }
}
