/* Stand-in for the Flutter embedding (io.flutter), which no registry here serves: called members only. */
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();
        long id();
        void release();
    }

    SurfaceTextureEntry createSurfaceTexture();
}
