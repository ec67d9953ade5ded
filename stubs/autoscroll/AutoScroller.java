/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package autoscroll;

import android.widget.ListView;
import widget.ListPopupView;

public class AutoScroller {
    public ListPopupView targetView;
    public RampScroller scroller;
    public ListView listTarget;
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public boolean shouldAnimate() {
        return false;
    }
}
