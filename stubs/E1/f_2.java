/* Stand-in for an R8-named library internal that only TaskRunner's merged library cases use; no job of this app constructs it. */
package E1;

public class f_2 {
    public Runnable a;
}
