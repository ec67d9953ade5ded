/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.fragment.app.G_2, which this build does not have. */
package fragment.app;

public class G_2 {
    public void invalidateMenu() {
    }
}
