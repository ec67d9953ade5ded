/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package S;

public class W_2 {
    public boolean p() {
        return true;
    }

    public U_2 g(Object uid, U_2 period) {
        return period;
    }
}
