/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package W0;

public class x_2 {
    public int b;
    public boolean c;
    public int d;
    public Object e;
}
