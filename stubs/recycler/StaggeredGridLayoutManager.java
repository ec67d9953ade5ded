/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.recyclerview.widget.StaggeredGridLayoutManager, which this build does not have. */
package recycler;

public class StaggeredGridLayoutManager {
    public boolean J() {
        return false;
    }
}
