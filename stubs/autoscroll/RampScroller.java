/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package autoscroll;

public class RampScroller {
    public long startTime;
    public long stopTime;
    public long deltaTime;
    public float stopValue;
    public int rampDownDuration;
    public int deltaY;

    public float valueAt(long currentTime) {
        return 0.0f;
    }
}
