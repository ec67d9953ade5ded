/* Stand-in for an R8-named library internal that only TaskDispatcher2's merged library cases use; no job of this app constructs it. */
package d0;

import java.util.HashMap;

public class m_2 {
    public Playlists k;

    public static class Playlists {
        public HashMap m;
    }
}
