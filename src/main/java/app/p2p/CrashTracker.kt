package app.p2p

import p2p.P2PManager

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

internal object CrashTracker {
    /** Preferencias de la app; sin ellas el peso reciente es 0. */
    @JvmField
    @Volatile
    var prefs: SharedPreferences? = null

    // === Informe de la caída anterior ===
    @JvmField
    @Volatile
    var lastCrashMsg: String = ""

    @JvmField
    @Volatile
    var lastCrashReport: Any? = null

    @JvmStatic
    fun recordFailure(url: String, seq: Int, piece: Int) {
        if (!P2PManager.vetoedPeers.contains(url)) {
            val t = System.currentTimeMillis()
            P2PManager.peers.compute(url) { _, old -> SegmentOwnerUpdater(t, url, seq, piece).invoke(url, old) as PeerInfo? }
            // Solo los trozos cercanos al más nuevo.
            if (P2PManager.segmentInfos.containsKey(seq) && seq > P2PManager.newestSeq - 3) {
                P2PManager.ensureSegmentJob(seq)
            }
        }
    }

    @JvmStatic
    fun recordExit(seq: Int, peer: String) {
        if (!P2PManager.vetoedPeers.contains(peer)) {
            val t = System.currentTimeMillis()
            P2PManager.peers.compute(peer) { _, old -> SegmentOwnerRemover(seq, peer, t).invoke(peer, old) as PeerInfo? }
            P2PManager.refreshPeerCount()
            // Solo los trozos cercanos al más nuevo.
            if (P2PManager.segmentInfos.containsKey(seq) && seq > P2PManager.newestSeq - 3) {
                P2PManager.ensureSegmentJob(seq)
            }
        }
    }

    /**
     * Entrega una pieza de un trozo. Null si no la tengo.
     */
    @JvmStatic
    fun getPieceBytes(seq: Int, piece: Int): ByteArray? {
        val failedSegment: PieceBuffer?
        val source = P2PManager.segmentSources[seq]
        if (source != null && piece >= 0 && piece < source.pieces.size) {
            // Primero la copia del buffeador, si es de esta misma fuente;
            // después el caché.
            failedSegment = P2PManager.failedSegments[seq]
            if (failedSegment != null && failedSegment.info === source) {
                val bytes = synchronized(failedSegment) {
                    if (piece >= 0 && piece < failedSegment.chunks.size)
                        failedSegment.chunks[piece] else null
                }
                if (bytes != null) return bytes
            }
            val bytes = P2PManager.segmentCache.read(seq, source.sha256)
            if (bytes == null || bytes.size != source.size) return null
            val fromInclusive = piece * source.pieceLen
            return bytes.copyOfRange(fromInclusive, fromInclusive + source.pieceSize(piece))
        }
        return null
    }

    @JvmStatic
    fun readCrashes(prefs: SharedPreferences): ArrayList<Pair<Long, Double>> {
        val raw = prefs.getString("caidas", "")
        val crashes = ArrayList<Pair<Long, Double>>()
        for (piece in (raw ?: "").split(';')) {
            val pair = piece.split(':')
            if (pair.size != 2) {
                continue
            }
            val timeMs = pair[0].toLongOrNull() ?: continue
            val weight = pair[1].toDoubleOrNull() ?: continue
            crashes.add(Pair(timeMs, weight))
        }
        return crashes
    }

    @JvmStatic
    val recentWeight: Double
        get() {
            val prefs = prefs ?: return 0.0
            val now = System.currentTimeMillis()
            return readCrashes(prefs)
                .filter { now - it.first < 86_400_000L }
                .sumOf { it.second }
        }

    /** Al arrancar, revisa cómo terminó la sesión anterior y apunta el evento (con peso). */
    @JvmStatic
    fun reportPreviousCrash(ctx: Context, prefs: SharedPreferences) {
        val pendingTrace = prefs.getString("caida_traza", null)
        if (pendingTrace != null) {
            prefs.edit().remove("caida_traza").apply()
        }

        val openRaw = prefs.getString("abierto", null) ?: run {
            // Sin marca previa, lo único recuperable es el error de Java guardado,
            // si lo hubo.
            if (pendingTrace != null) {
                lastCrashReport = mapOf(
                    "motivo" to "error de Java",
                    "" to false,
                    "traza" to pendingTrace
                )
            }
            return
        }
        val parts = openRaw.split('|')
        val openPeer = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val openedAt = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        val phaseAt = parts.getOrNull(2)?.toLongOrNull() ?: openedAt
        val lastChannel = parts.getOrNull(3) ?: ""
        val javaPid = prefs.getInt("caida_java_pid", 0)
        prefs.edit().remove("abierto").remove("caida_java_pid").apply()

        val weight: Double
        val reason: String
        when {
            javaPid != 0 && javaPid == openPeer -> {
                weight = 1.0; reason = "error de Java"
            }

            android.os.Build.VERSION.SDK_INT >= 30 -> {
                // Motivo del sistema (API 30): error de Java, error nativo o
                // cuelgue, clasificado por Android.
                val exitInfo = try {
                    val am =
                        ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    am.getHistoricalProcessExitReasons(ctx.packageName, 0, 0)
                        .firstOrNull { it.pid == openPeer }
                } catch (t: Throwable) {
                    null
                }
                when (exitInfo?.reason) {
                    ApplicationExitInfo.REASON_CRASH -> {
                        weight = 1.0; reason = "error de Java"
                    }

                    ApplicationExitInfo.REASON_CRASH_NATIVE -> {
                        weight = 1.0; reason = "error nativo"
                    }

                    ApplicationExitInfo.REASON_ANR -> {
                        weight = 1.0; reason = "no respondía"
                    }

                    else -> {
                        weight = 0.0; reason = ""
                    }
                }
            }

            else -> {
                // Sin el motivo del sistema, un cierre rápido con el canal
                // abierto cuenta como caída.
                val seconds = (phaseAt - openedAt) / 1000
                if (seconds < 90) {
                    weight = 0.67; reason = "cerrada a los $seconds${""}"
                } else {
                    weight = 0.0; reason = ""
                }
            }
        }
        if (weight > 0.0 || pendingTrace != null) {
            lastCrashReport = mapOf(
                "motivo" to reason.ifEmpty { "error de Java" },
                "" to true,
                "canal" to lastChannel,
                "segundosConCanal" to ((phaseAt - openedAt) / 1000),
                "traza" to pendingTrace
            )
        }
        if (weight <= 0.0) return
        val t = System.currentTimeMillis()
        val all =
            readCrashes(prefs).filter { t - it.first < 86_400_000L }
                .plus(Pair(t, weight))
        prefs.edit()
            .putString(
                "caidas",
                all.joinToString(";") { "${it.first}:${it.second}" }).apply()
        lastCrashMsg = "$reason (canal $lastChannel)"
        Log.w(
            "P2PResguardo",
            "La app anterior se cayó con P2P: $lastCrashMsg; peso en 24 h ${all.sumOf { it.second }}"
        )
        if (all.sumOf { it.second } >= 2.0) {
            prefs.edit().putLong("apagado_hasta", t + 21_600_000L)
                .putString("caidas", "").apply()
            Log.w("P2PResguardo", "P2P apagado en este aparato 6 h por caídas repetidas")
        }
    }
}
