package p2p

import android.util.Log
import app.p2p.StallMonitor

/**
 * Respuesta del servidor al reporte de imagen congelada: el código del registro (o null) se
 * pasa al aviso del usuario.
 */
class FreezeReportCallback(
    private val info: StallMonitor.Info,
    private val canal: String,
    private val avisar: (String) -> Unit,
) : (String?) -> Unit {
    override fun invoke(codigo: String?) {
        Log.i("ExoPlayerPlugin", "Reporte de imagen congelada (canal $canal, vez ${info.times}): ${codigo ?: "sin código"}")
        avisar(codigo ?: "")
    }
}
