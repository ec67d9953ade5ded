/* Stand-in for an R8-named library internal that only TaskDispatcher2's and TaskRunner's merged library cases use; no job of this app constructs it. */
package D1;

import java.util.ArrayList;

public class e_2 {
    public ArrayList f;
    public Object l;

    public boolean k() {
        return false;
    }
}
