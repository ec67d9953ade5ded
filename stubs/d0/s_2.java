/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package d0;

public class s_2 {
    public C.k_2 l;
}
