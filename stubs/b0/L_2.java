/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
package b0;

public class L_2 {
    public long k0;
    public C.k_2 s;
}
