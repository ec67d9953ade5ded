/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package widget;

import android.view.MotionEvent;

public class ListPopupView {
    public Runnable pendingHoverTask;

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void postOnAnimation(Runnable action) {
    }

    public void drawableStateChanged() {
    }
}
