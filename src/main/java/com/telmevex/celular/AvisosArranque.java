/*
 * Hands rescheduling of saved alerts to AvisosStore when one of three system broadcasts arrives,
 * using the receiver's context.
 */
package com.telmevex.celular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-programa los avisos guardados al encender el aparato (o al actualizar la app). */
public final class AvisosArranque extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Switching on a null string throws, so an intent without an action returns first; any
        // unlisted action falls to default and does nothing.
        if (action == null) return;
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON":
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                AvisosStore.INSTANCE.reprogramarTodo(ctx);
                break;
            default:
                break;
        }
    }
}
