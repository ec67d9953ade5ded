/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package a0;

public class b_2 {
    public b_2(int kind) {
    }
}
