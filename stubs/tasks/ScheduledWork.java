/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package tasks;

public class ScheduledWork {
    public void perform() {
    }
}
