/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package C;

public class k_2 {
    public Object j;

    public void C() {
    }
}
