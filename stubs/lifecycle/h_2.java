/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
/* Project-side type in place of androidx.lifecycle.h_2, which this build does not have. */
package lifecycle;

public enum h_2 {
    ON_PAUSE,
    ON_STOP
}
