/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
package g0;

public class g_2 {
    public Object a;
    public boolean m;
    public long l;
    public Throwable n;

    public void a() {
    }
}
