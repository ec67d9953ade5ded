/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package j0;

public class N_2 {
    public q0.z_2 I;
    public Object A;
    public long J;
    public boolean P;
    public boolean K;
    public int L;
    public boolean E;
    public Listener p;

    public void w() {
    }

    public static class Listener {
        public void t(long durationUs, boolean isSeekable, boolean isLive) {
        }
    }
}
