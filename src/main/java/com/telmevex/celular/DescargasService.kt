/*
 * Runs a foreground service that downloads queued tasks from DescargasStore one at a time on a
 * single worker thread. bucle pulls each task and hands it to procesar, which waits for the
 * required network, retries failed attempts with growing pauses and classifies failures. bajar
 * does one HTTP attempt that resumes from the .part file, and renames that file to the destination
 * only when it is complete. The volatile flag parar is shared with the main thread: onTimeout and
 * onDestroy set it, and the worker checks it between steps and between buffer reads.
 */
package com.telmevex.celular

import compat.NotificationChannels

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.StatFs
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Baja las descargas de la cola de una en una: toma la siguiente tarea, la
 * baja y vuelve a mirar la cola.
 *
 *  - Cada intento REANUDA desde el archivo parcial (.part) en vez de empezar
 *    de cero.
 *  - Mientras baja tiene tomados un WakeLock y un WifiLock.
 *  - Corre en primer plano con su notificación visible.
 */
class DescargasService : Service() {
    /**
     * Worker thread; checked so repeated start commands never launch a second download loop.
     */
    @Volatile private var trabajador: Thread? = null
    /**
     * Written on the main thread and read by the worker, hence volatile; once true, the worker
     * stops at its next check.
     */
    @Volatile private var parar = false
    /**
     * Held together with wifi only while bytes are moving; both are nulled on release so
     * tomarLocks can tell they are gone.
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // El servicio debe declararse de inmediato (primer plano).
        val api = Build.VERSION.SDK_INT
        // The foreground type is only passed on API 29 and up; below that uso stays 0 and is
        // unused.
        val uso = if (api >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        val aviso = notificacion("Preparando descarga…", null)
        // The foreground call is chosen by API level: w.a from 34 up, v_2.a from 29 to 33, and
        // plain startForeground without a type below 29.
        if (api >= 34) ServiceCompat.startForeground(this, NOTIF_ID, aviso, uso)
        else if (api >= 29) ServiceCompat.startForeground(this, NOTIF_ID, aviso, uso)
        else startForeground(NOTIF_ID, aviso)

        // A live worker already drains the queue, so a repeated start only refreshes the
        // notification; parar is reset only when a fresh thread is created.
        if (trabajador?.isAlive != true) {
            parar = false
            trabajador = Thread({ bucle() }, "telmevex-descargas").also { it.start() }
        }
        // START_NOT_STICKY: si el sistema lo mata, no se revive solo.
        return START_NOT_STICKY
    }

    /**
     * Stops the service when the system ends its foreground time; the worker sees parar and exits
     * through bucle's finally block.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        parar = true
        stopSelf()
    }

    override fun onDestroy() {
        parar = true
        soltarLocks()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Bucle y conexión.

    private fun bucle() {
        // The loop ends when the queue is empty or parar is set; the finally block releases the
        // locks, calls u_2.a and stops the service even if procesar throws.
        val store = DescargasStore.de(this)
        tomarLocks()
        try {
            while (!parar) {
                val t = store.siguiente() ?: break
                procesar(store, t)
            }
        } finally {
            soltarLocks()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun procesar(store: DescargasStore, t: DescargasStore.Tarea) {
        var intentos = 0
        // Time spent waiting for a network does not count toward intentos; only failed attempts
        // do. Locks are released during each wait so the device can sleep.
        while (!parar && !store.cancelada(t.id)) {
            // Esperar por WiFi o esperar por cualquier red.
            if (t.soloWifi && !enWifi()) {
                store.cambiar(t, "esperando_wifi", guardar = false)
                notificar(nombre(t), "Esperando WiFi", null)
                soltarLocks()
                Thread.sleep(10_000)
                continue
            }
            if (!hayRed()) {
                store.cambiar(t, "esperando_red", guardar = false)
                notificar(nombre(t), "Esperando conexión", null)
                soltarLocks()
                Thread.sleep(5_000)
                continue
            }
            try {
                tomarLocks()
                bajar(store, t)
                store.cambiar(t, "lista")
                avisarLista(nombre(t))
                return
            } catch (e: Cancelada) {
                return
            } catch (e: Fatal) {
                Log.w("TelmevexDescargas", "${t.id}: error definitivo: ${e.message}")
                store.cambiar(t, "error", error = e.message)
                return
            } catch (e: Exception) {
                // A stop request surfaces here as an IOException from bajar, so the task is left
                // as is instead of being counted as a cut.
                if (parar) return
                intentos++
                Log.w("TelmevexDescargas", "${t.id}: corte ${intentos} (${e.javaClass.simpleName}: ${e.message})")
                if (intentos >= 30) {
                    store.cambiar(t, "error", error = "Se cortó demasiadas veces: ${e.message}")
                    return
                }
                store.cambiar(t, "esperando_red", guardar = false)
                notificar(nombre(t), "Se cortó; reintentando…", null)
                // The pause grows by 5 s per attempt, capped at 60 s: attempt 3 waits 15 s, and
                // attempts 12 to 29 wait 60 s. The 30th failure marks the task as an error.
                Thread.sleep(minOf(60_000L, intentos * 5_000L))
            }
        }
    }

    private fun bajar(store: DescargasStore, t: DescargasStore.Tarea) {
        val destino = File(t.archivo)
        val tmp = File("${t.archivo}.part")
        tmp.parentFile?.mkdirs()
        // The resume point is the size of the existing .part file; for example, a 1000-byte
        // partial requests "bytes=1000-".
        var desde = if (tmp.exists()) tmp.length() else 0L
        val conn = (URL(t.url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 20_000
            readTimeout = 30_000
            if (desde > 0) setRequestProperty("Range", "bytes=$desde-")
        }
        try {
            val code = conn.responseCode
            Log.i("TelmevexDescargas", "${t.id}: desde $desde -> $code ${conn.getHeaderField("Content-Range") ?: ""}")
            val total: Long
            when (code) {
                // A 200 means the server ignored the Range header and is sending the whole file,
                // so desde drops to 0. That also opens the .part file without append below, which
                // overwrites the stale bytes.
                HttpURLConnection.HTTP_OK -> { desde = 0L; total = conn.contentLengthLong }
                HttpURLConnection.HTTP_PARTIAL -> {
                    val rango = conn.getHeaderField("Content-Range") ?: ""
                    // The total comes from the part after '/' in Content-Range: "bytes
                    // 1000-4999/5000" gives 5000. If it is "*" or missing, the total is desde plus
                    // the body length, 1000 + 4000 = 5000.
                    val tot = rango.substringAfterLast('/', "").toLongOrNull()
                    total = tot ?: (desde + conn.contentLengthLong)
                }
                // Deleting the partial makes the next attempt start from byte 0; the IOException
                // counts as one retry.
                416 -> { tmp.delete(); throw IOException("Rango no válido; se empieza de nuevo") }
                HttpURLConnection.HTTP_NOT_FOUND ->
                    throw Fatal("El archivo ya no está en el servidor.")
                HttpURLConnection.HTTP_FORBIDDEN,
                HttpURLConnection.HTTP_UNAUTHORIZED ->
                    throw Fatal("La cuenta no tiene permiso para descargar (código $code).")
                else -> throw IOException("El servidor respondió $code")
            }
            val ctype = conn.contentType.orEmpty()
            if (ctype.startsWith("text/")) {
                // Si llega texto, no es el video.
                throw Fatal("El servidor no entregó el video.")
            }
            if (total > 0) {
                val libre = File(tmp.parentFile!!.absolutePath).let {
                    StatFs(it.absolutePath).availableBytes
                }
                // Requires the remaining bytes plus RESERVA to fit. For a 2 GB total with 0.5 GB
                // already saved, at least 1.5 GB plus 300 MB must be free.
                if (libre < (total - desde) + RESERVA) {
                    throw Fatal("No hay espacio: hacen falta ${gb(total - desde + RESERVA)} y quedan ${gb(libre)}.")
                }
            }
            t.total = total
            t.bytes = desde
            store.cambiar(t, "bajando")

            var ult = 0L
            var ventana = System.currentTimeMillis()
            // Appends only when resuming, so the file and t.bytes stay aligned with the server's
            // offset.
            conn.inputStream.use { input ->
                FileOutputStream(tmp, desde > 0).use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        if (parar) throw IOException("Servicio detenido")
                        if (store.cancelada(t.id)) throw Cancelada()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        t.bytes += n
                        val ahora = System.currentTimeMillis()
                        // Progress is written and shown at most once every 750 ms. Because ult
                        // starts at 0, the first chunk reports at once. The velocidad flag is true
                        // at most once per 5 s window, and the first one comes 5 s after the body
                        // starts.
                        if (ahora - ult > 750) {
                            val velocidad = if (ahora - ventana > 5_000) {
                                ventana = ahora; true
                            } else false
                            store.avance(t, velocidad)
                            // The percentage is integer math: 512 MB of 2048 MB gives 25. With an
                            // unknown total, the notification shows the byte count with an
                            // indeterminate bar.
                            val pct = if (total > 0) (t.bytes * 100 / total).toInt() else null
                            notificar(nombre(t), if (pct != null) "$pct %" else gb(t.bytes), pct)
                            ult = ahora
                        }
                    }
                }
            }
            // A stream that ends early keeps the .part file, so the retry resumes from t.bytes.
            if (total > 0 && t.bytes < total)
                throw IOException("Se cortó en ${t.bytes} de $total")
            if (destino.exists()) destino.delete()
            // The destination only ever holds a complete file; an existing one is deleted first so
            // the rename can replace it.
            if (!tmp.renameTo(destino))
                throw Fatal("No se pudo guardar el archivo.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Cancelada ends the task without changing its state; Fatal marks it as an error with no
     * retry.
     */
    class Cancelada : Exception()
    class Fatal(msg: String) : Exception(msg)

    // ------------------------------------------------------------------
    // Redes, locks, notificación.

    private fun enWifi(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(red) ?: return false
        /**
         * Ethernet also counts as WiFi for tasks restricted to WiFi.
         */
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun hayRed(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(red) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Suppress("DEPRECATION")
    private fun tomarLocks() {
        // Returns early while the wake lock is held, so calling this before every attempt is
        // cheap. Otherwise leftovers are released and both locks are taken fresh.
        if (wake?.isHeld == true) return
        soltarLocks()
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telmevex:descargas").apply {
            // Not reference counted, so a single release in soltarLocks frees the lock however
            // many times it was acquired.
            setReferenceCounted(false)
            acquire(6 * 60 * 60 * 1000L) // 6 h
        }
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "telmevex:descargas").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun soltarLocks() {
        if (wake?.isHeld == true) wake?.release()
        if (wifi?.isHeld == true) wifi?.release()
        wake = null
        wifi = null
    }

    private fun nombre(t: DescargasStore.Tarea): String =
        try {
            JSONObject(t.meta).optString("titulo", "TELMEVEX")
        } catch (e: Exception) {
            "TELMEVEX"
        }

    /**
     * Binary units: 1.5 × 2^30 bytes shows as "1.5 GB"; below 1 GiB the MB count is truncated, so
     * 700,000,000 bytes shows as "667 MB".
     */
    private fun gb(bytes: Long): String =
        if (bytes >= (1L shl 30)) "%.1f GB".format(bytes.toDouble() / (1L shl 30))
        else "${bytes / (1L shl 20)} MB"

    private fun canal(nm: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            nm.createNotificationChannel(NotificationChannels.channel())
        }
    }

    private fun notificar(titulo: String, detalle: String, pct: Int?) {
        // No progress updates are posted after a stop, so a late update cannot bring back the
        // notification being removed.
        if (parar) return
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, notificacion(detalle, pct, titulo))
    }

    private fun avisarLista(titulo: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        canal(nm)
        // The id falls between 5000 and 104,999, so it never equals NOTIF_ID (4712). Each finished
        // download gets its own notice that outlives the progress notification.
        val id = (System.currentTimeMillis() % 100_000).toInt() + 5000
        val builder = NotificationCompat.Builder(this, CANAL)
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
        builder.setContentTitle("Descarga lista")
        builder.setContentText(titulo)
        builder.setContentIntent(abrirApp())
        builder.setAutoCancel(true) // se borra al tocarla
        nm.notify(id, builder.build())
    }

    /**
     * Used both for the first foreground notice and for every progress update, all under NOTIF_ID.
     */
    private fun notificacion(detalle: String, pct: Int?, titulo: String = "Descargando"): Notification {
        canal(getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        val builder = NotificationCompat.Builder(this, CANAL)
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
        builder.setContentTitle(titulo)
        builder.setContentText(detalle)
        builder.setContentIntent(abrirApp())
        builder.setOngoing(true) // en curso
        builder.setOnlyAlertOnce(true) // avisa una sola vez
        // Progreso sobre 100; indeterminado si no se sabe el total.
        builder.setProgress(100, pct ?: 0, pct == null)
        builder.setPriority(-1) // prioridad baja
        return builder.build()
    }

    /** Abre la app al tocar la notificación. */
    private fun abrirApp(): PendingIntent {
        val app = packageManager.getLaunchIntentForPackage(packageName)
        return PendingIntent.getActivity(
            this, 0, app, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        private const val CANAL = "descargas"
        private const val NOTIF_ID = 4712
        /** Espacio libre que debe quedar además de lo que falta bajar. */
        private const val RESERVA = 300L * 1024 * 1024
    }
}
