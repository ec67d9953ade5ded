/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package n0;

public class f_2 {
    public void a(Object value) {
    }
}
