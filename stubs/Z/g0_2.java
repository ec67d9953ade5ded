/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package Z;

public class g0_2 extends S.W_2 {
    public S.W_2[] h;
}
