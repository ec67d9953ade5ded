/*
 * The "descargas" notification channel that DescargasService creates before posting (API 26+).
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
    private static NotificationChannel channel;

    private NotificationChannels() {
    }

    public static void prepare() {
        // Only the first call builds the channel; later calls keep that same object.
        if (channel == null) {
            channel = new NotificationChannel("descargas", "Descargas", NotificationManager.IMPORTANCE_LOW);
        }
    }

    /**
     * Returns null until prepare has been called.
     */
    public static NotificationChannel channel() {
        return channel;
    }
}
