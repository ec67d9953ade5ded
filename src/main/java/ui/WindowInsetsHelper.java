/*
 * API 30 call that tells the window whether its decor view fits the system windows.
 */
package ui;

import android.view.Window;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void setDecorFits(Window window, boolean fits) {
        window.setDecorFitsSystemWindows(fits);
    }
}
