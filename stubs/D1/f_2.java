/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package D1;

public class f_2 {
    public Runnable b;
    public C.k_2 a;

    public Object a() {
        return null;
    }
}
