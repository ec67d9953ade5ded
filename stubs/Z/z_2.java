/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package Z;

import androidx.media3.common.VideoSize;

public class z_2 {
    public z_2(VideoSize videoSize) {
    }
}
