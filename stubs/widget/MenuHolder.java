/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package widget;

public class MenuHolder {
    public Object content;
}
