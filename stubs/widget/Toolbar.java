/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.appcompat.widget.Toolbar, which this build does not have. */
package widget;

public class Toolbar {
    public ActionMenuView j;
}
