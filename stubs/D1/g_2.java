/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package D1;

public class g_2 {
    public f_2 f;
    public Runnable e;
}
