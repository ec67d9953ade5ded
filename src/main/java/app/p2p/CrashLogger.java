/*
 * Writes the crash report synchronously into prefs, then passes the crash on to the previous
 * handler, even when saving fails.
 */
package app.p2p;

import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

import text.StringUtils;
import kotlin.ResultKt;

/** Manejador de caídas: guarda la traza (hasta 6000 caracteres) con el nombre del hilo y, si
 * existe la marca "abierto", el pid del proceso; después delega en el manejador previo. */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final SharedPreferences prefs;

    public CrashLogger(Thread.UncaughtExceptionHandler previo, SharedPreferences prefs) {
        this.defaultHandler = previo;
        this.prefs = prefs;
    }

    @Override
    public final void uncaughtException(Thread hilo, Throwable error) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            String name = hilo.getName();
            StringWriter traza = new StringWriter();
            PrintWriter out = new PrintWriter(traza);
            error.printStackTrace(out);
            out.flush();
            SharedPreferences.Editor ed = editor
                    .putString("caida_traza",
                            StringUtils.take(6000, name + ": " + traza.toString()));
            if (prefs.contains("abierto")) {
                ed.putInt("caida_java_pid", android.os.Process.myPid());
            }
            // commit() y no apply(): la escritura es síncrona
            ed.commit();
        } catch (Throwable e) {
            // A failure while saving goes only to wrapFailure and does not skip the delegation
            // below.
            ResultKt.createFailure(e);
        }
        // With no previous handler the crash ends here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(hilo, error);
        }
    }
}
