/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package Z;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import java.util.List;

public class E_2 {
    public int B;
    public int C;
    public boolean D;
    public b0_2 a0;
    public int b0;
    public long c0;
    public List o;
    public S.U_2 n;
    public Format K_3;
    public Format J;
    public a0.f_2 q;
    public VideoSize Y;
    public Events l;

    public void E(b0_2 info, int reason, boolean positionChanged, int discontinuityReason, long positionUs, int seekReason) {
    }

    public static class Events {
        public void e(int eventFlag, Object event) {
        }
    }
}
