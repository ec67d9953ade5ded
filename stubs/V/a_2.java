/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package V;

public final class a_2 {
    public static void h(boolean expression) {
    }

    public static void m(String tag, String message, Throwable throwable) {
    }
}
