/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package recycler;

import android.animation.ValueAnimator;

public class FastScrollBar {
    public ValueAnimator showHideAnimator;
    public int animationState;
}
