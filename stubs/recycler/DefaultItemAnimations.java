/* Stand-in for an R8-named library internal that only TaskDispatcher's merged library cases use; no job of this app constructs it. */
package recycler;

import java.util.ArrayList;

public class DefaultItemAnimations extends ItemAnimations {
    public ArrayList pendingRemovals;
    public ArrayList pendingAdditions;
    public ArrayList pendingMoves;
    public ArrayList pendingChanges;
    public ArrayList additionsList;
    public ArrayList movesList;
    public ArrayList changesList;
    public long moveDuration;
    public long changeDuration;
}
