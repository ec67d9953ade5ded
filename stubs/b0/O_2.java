/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package b0;

public class O_2 {
    public p_2 P0;
    public boolean Z0;
}
