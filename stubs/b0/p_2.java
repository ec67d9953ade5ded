/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package b0;

import android.os.Handler;

public class p_2 {
    public Handler a;
    public Z.B_2 b;
}
