/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.activity.n, which this build does not have. */
package activity;

public class n {
    public Runnable k;
}
