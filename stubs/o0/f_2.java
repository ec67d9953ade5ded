/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
package o0;

public class f_2 {
    public int k;
    public Releaser c;

    public static class Releaser {
        public void a() {
        }
    }
}
