/*
 * API 31 options of PictureInPictureParams.Builder used by MainActivity.pipParams.
 */
package compat;

import android.app.PictureInPictureParams;

public final class PipExtensions {
    private PipExtensions() {
    }

    /**
     * Both setters exist only from API 31, so callers must check the SDK level first; on older
     * devices the call fails with NoSuchMethodError.
     */
    public static void enableAutoEnter(PictureInPictureParams.Builder builder) {
        builder.setAutoEnterEnabled(true);
    }

    public static void enableSeamlessResize(PictureInPictureParams.Builder builder) {
        builder.setSeamlessResizeEnabled(true);
    }
}
