/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package V;

public class q_2 {
    public Object c() {
        return null;
    }
}
