/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
package Z;

public class e0_2 {
    public Target a;
    public int d;
    public Object e;

    public void b(boolean processed) {
    }

    public static class Target {
        public void c(int type, Object payload) throws m_2 {
        }
    }
}
