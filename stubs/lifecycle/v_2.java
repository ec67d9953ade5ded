/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.lifecycle.v_2, which this build does not have. */
package lifecycle;

public class v_2 {
    public p_2 o;
    public int k;
    public int j;
    public boolean l;
    public boolean m;
}
