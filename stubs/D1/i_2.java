/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package D1;

import java.util.HashMap;
import java.util.HashSet;

public class i_2 {
    public HashSet<g_2> n;
    public HashSet<g_2> o;
    public HashMap p;

    public void e(g_2 call) {
    }
}
