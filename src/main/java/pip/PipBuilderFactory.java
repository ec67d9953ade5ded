/*
 * Creates the PictureInPictureParams.Builder MainActivity fills in.
 */
package pip;

import android.app.PictureInPictureParams;

public final class PipBuilderFactory {
    private PipBuilderFactory() {
    }

    /**
     * Returns a new, empty builder on every call, so no settings carry over between callers.
     */
    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
