package app.p2p

import p2p.P2PManager

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Request
import org.json.JSONObject

internal class ChunkMapFetcher(private val channelId: String) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Sigue en true hasta que se carga el primer mapa.
        var firstPoll = true
        while (scope.isActive && P2PManager.channelId == channelId) {
            var mapLoaded = false
            val BASE =
                P2PManager.resolveStreamUrl(channelId)
            if (BASE != null) {
                val withDiag = !firstPoll
                val url =
                    "$BASE/$channelId/${SocketEvents.mapPath}"
                val mapRequest =
                    Request.Builder().url(url).build()
                val fetchT0 = System.nanoTime()
                val mapBody = try {
                    P2PManager.fetchClientLazy.value.newCall(mapRequest).execute()
                        .use { mapResp ->
                            // Un 403/410 del edge autorizado es un permiso rechazado.
                            if ((mapResp.code == 403 || mapResp.code == 410)
                                && SocketEvents.authorizedEdges.contains(BASE)
                            ) {
                                P2PManager.onLbPermitRejected(mapResp.code)
                            }
                            if (mapResp.isSuccessful) mapResp.body?.string() else null
                        }
                } catch (t: Throwable) {
                    null
                }
                // Solo un cuerpo recibido mide el LB; se guardan las últimas 10 medidas.
                if (mapBody != null) synchronized(P2PManager.lbDurations) {
                    val dt = (System.nanoTime() - fetchT0) / 1_000_000
                    P2PManager.lbDurations.addLast(dt)
                    while (P2PManager.lbDurations.size > 10) {
                        P2PManager.lbDurations.removeFirst()
                    }
                }
                val mapResponse = mapBody?.let { b ->
                    try {
                        JSONObject(b)
                    } catch (t: Throwable) {
                        null
                    }
                }
                if (mapResponse != null) {
                    val pieceSize = mapResponse.optInt("pieza", 0)
                    val chunks = mapResponse.optJSONArray("trozos")
                    if (chunks != null
                        && pieceSize > 0
                        && P2PManager.channelId == channelId) {
                        for (slot in 0 until chunks.length()) {
                            val entry = chunks.optJSONObject(slot) ?: continue
                            val seq = entry.optInt("seq", -1)
                            val sha = entry.optString("sha256")
                            val size = entry.optInt("bytes", 0)
                            val piecesJson =
                                entry.optJSONArray("piezas") ?: continue
                            val hashedPieces = (0 until piecesJson.length())
                                .map { i2 -> piecesJson.optString(i2) }
                            if (seq < 0 || size <= 0) continue
                            if (!P2PManager.hashPattern.matches(sha) || hashedPieces.isEmpty()) continue
                            if (hashedPieces.any { !P2PManager.hashPattern.matches(it) }) continue
                            // El número de piezas tiene que cuadrar con
                            // bytes / pieza, redondeado hacia arriba.
                            val expectedPieceCount =
                                (size + pieceSize - 1) / pieceSize
                            if (expectedPieceCount != hashedPieces.size) continue
                            // Mismo seq con el mismo sha: nada que hacer. Con
                            // otro sha, se descarta lo guardado de ese seq.
                            val sources = P2PManager.segmentSources
                            val prevSrc = sources[seq]
                            if (prevSrc != null) {
                                if (prevSrc.sha256 == sha) continue
                                P2PManager.segmentInfos.remove(seq)
                                P2PManager.failedSegments.remove(seq)
                                P2PManager.segmentTimes.remove(seq)
                                P2PManager.lastSegment = -1
                            }
                            // Duración declarada del trozo (6 s si falta),
                            // acotada a 0,5-20 s.
                            val rawDuration =
                                entry.optDouble("duracion", 6.0)
                            val resolvedDuration = if (rawDuration > 0.0) rawDuration else 6.0
                            val durationMs =
                                (resolvedDuration * 1000).toLong().coerceIn(
                                    500L,
                                    20_000L
                                )
                            sources[seq] = PageSource(
                                seq,
                                entry.optString("uri"),
                                size,
                                sha,
                                pieceSize,
                                hashedPieces,
                                durationMs,
                            )
                            P2PManager.registerSegment(sha, seq, size, withDiag)
                        }
                        // Solo se guardan los 60 seq más altos.
                        val sources = P2PManager.segmentSources
                        if (sources.size > 60) {
                            val keys = sources.keys.sorted()
                            for (k in keys.take(sources.size - 60)) {
                                sources.remove(k)
                            }
                        }
                        mapLoaded = true
                    }
                }
            }

            if (mapLoaded && firstPoll) {
                P2PManager.prefetchRecent()
                firstPoll = false
            }

            P2PManager.pendingCount =
                if (mapLoaded) 0 else P2PManager.pendingCount + 1
            if (P2PManager.p2pFailed && P2PManager.pendingCount >= 3) {
                Log.w(
                    "P2PManager",
                    "Canal $channelId sin P2P y el LB no da el mapa: directo"
                )
                P2PManager.setChannelMode(
                    channelId,
                    ChannelMode.DIRECTO
                )
                return
            }
            // 10 s tras un fallo; si no, el intervalo configurado.
            val loopDelay = if (mapLoaded) P2PManager.config.successDelay else 10_000L
            delay(loopDelay)
        }
    }
}
