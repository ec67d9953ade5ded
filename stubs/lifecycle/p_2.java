/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.lifecycle.p_2, which this build does not have. */
package lifecycle;

public class p_2 {
    public void e(h_2 event) {
    }
}
