/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package Z;

public class B_2 {
    public E_2 j;
}
