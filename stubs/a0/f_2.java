/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package a0;

public class f_2 {
    public Tracker m;
    public Worker o;

    public Object a() {
        return null;
    }

    public Object c(j0.A_2 periodId) {
        return null;
    }

    public Object e() {
        return null;
    }

    public void i(Object eventTime, int eventFlag, b_2 event) {
    }

    public static class Tracker {
        public Object e;
    }

    public static class Worker {
        public void d() {
        }
    }
}
