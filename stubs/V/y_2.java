/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package V;

public final class y_2 {
    public static int a;
}
