/*
 * Reads the match id from the "telmevex_partido" long extra; when the extra is absent getLongExtra
 * yields 0, which counts as no match and is skipped.
 */
package com.telmevex.celular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Cumple la alarma de un aviso: muestra el aviso del partido que trae el intent. */
public final class AvisosReceptor extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        long partido = intent.getLongExtra("telmevex_partido", 0L);
        if (partido != 0L) AvisosStore.INSTANCE.mostrar(ctx, partido);
    }
}
