/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package q0;

public class q_2 implements z_2 {
    public q_2(long durationUs) {
    }

    @Override
    public long f() {
        return 0L;
    }

    @Override
    public boolean b() {
        return false;
    }
}
