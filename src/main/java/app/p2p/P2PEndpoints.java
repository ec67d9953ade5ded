/*
 * Paths of the app's own HTTP endpoints that RescueFetcher tells apart.
 * permitPath: a 403/410 on a path it matches is a rejected LB permit rather than a refused rescue.
 * No request path of the LB permit endpoint appears anywhere in this codebase (permits arrive over
 * the tracker socket), so the pattern matches no path until that endpoint is known.
 */
package app.p2p;

import kotlin.text.Regex;

public final class P2PEndpoints {
    public static final Regex permitPath = new Regex("(?!)");

    private P2PEndpoints() {
    }
}
