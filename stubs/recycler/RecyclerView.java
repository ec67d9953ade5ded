/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.recyclerview.widget.RecyclerView, which this build does not have. */
package recycler;

public class RecyclerView {
    public ItemAnimations M;
}
