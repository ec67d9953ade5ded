/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package q0;

public interface z_2 {
    long f();

    boolean b();
}
