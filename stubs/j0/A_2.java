/* Stand-in for an R8-named library internal that only TaskDispatcher2's and ReportSender's merged library cases use; no job of this app constructs it. */
package j0;

public class A_2 {
    public Object a;

    public boolean b() {
        return false;
    }
}
