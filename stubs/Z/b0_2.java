/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package Z;

public class b0_2 {
    public S.W_2 a;
    public j0.A_2 b;
    public long d;
    public long s;
}
