/*
 * Bridges a Flutter method channel and event channel to a native player that draws into a Flutter
 * texture. Dart calls "open", "play", "pause", "seek" and "dispose", plus P2P session calls that
 * rewrite channel URLs through a local proxy. openPlayer tears down any previous player, builds a
 * new one with buffer and live settings chosen by whether the URL is P2P, swaps in the media
 * source, and starts both the one-second position updater and the StallMonitor. Player listeners,
 * the updater and error paths all emit maps through sendEvent, which posts to the main looper. The
 * stall callback and P2P accounting share ultimaUrl, ultimoHwdec and P2PManager's static counters.
 */
package com.telmevex.celular

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.AudioAttributes
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import p2p.CrashRecord
import p2p.FreezeReportCallback
import p2p.P2PManager
import p2p.PlaybackProbe
import app.p2p.PlayerReporter
import app.p2p.CallbackFunction
import app.p2p.StallMonitor
import media.stream.DecryptingDataSource
import org.json.JSONObject
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.exoplayer.hls.HlsMediaSource
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.Collections
import java.util.Random

/**
 * Plugin de Flutter que usa ExoPlayer + SurfaceTexture para renderizar
 * video directamente dentro de la ventana de la app, sin crear nueva ventana.
 * Envía eventos de reproducción (estado, posición, duración) a Dart vía EventChannel.
 */
class ExoPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var context: Context
    private lateinit var textureRegistry: TextureRegistry
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private var eventSink: EventChannel.EventSink? = null

    private var player: ExoPlayer? = null
    private var surface: Surface? = null
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null

    // Handler para el updater de posición
    private val handler = Handler(Looper.getMainLooper())
    private var positionRunnable: Runnable? = null

    // Última URL abierta y su preferencia de decodificador, para poder
    // reconstruir el reproductor desde el propio plugin.
    private var ultimaUrl: String = ""
    private var ultimoHwdec: Boolean = true

    // Vigía de imagen congelada: cuando el video deja de avanzar se recarga el reproductor
    // y, a partir de la segunda vez, se envía un reporte al servidor.
    private val vigia = StallMonitor(
        object : PlaybackProbe {
            // Each probe falls back to a neutral value when no player exists: 0 for buffer and
            // position, -1 for frame count, false for playing.
            override fun buferMs(): Long {
                val p = player ?: return 0L
                val exo = p
                return exo.totalBufferedDuration
            }

            // Returns -1 when exo.J or exo.Q is null, so the monitor can tell "no count" apart
            // from a real zero.
            override fun cuadrosVideo(): Long {
                val p = player ?: return -1L
                val exo = p
                if (exo.videoFormat == null) return -1L
                val counters = exo.videoDecoderCounters ?: return -1L
                counters.ensureUpdated()
                return counters.renderedOutputBufferCount.toLong()
            }

            override fun posicionMs(): Long {
                val p = player ?: return 0L
                return p.currentPosition
            }

            override fun reproduciendo(): Boolean {
                val p = player ?: return false
                return p.isPlaying
            }
        },
        CallbackFunction(4, this),
    )

    fun onFrozenImage(info: StallMonitor.Info) {
        val vod = Regex("/(movie|series)/").containsMatchIn(ultimaUrl)
        // A URL containing "/movie/" or "/series/" counts as on-demand; anything else is treated
        // as live, and "vivo" in the report is its negation.
        val ctx = context
        val eventCode = PlayerReporter.canalId(ultimaUrl)
        val extras = mapOf<String, Any?>("hwdec" to ultimoHwdec, "vivo" to !vod)
        Log.w(TAG, "Imagen congelada ${info.seconds} s en el canal $eventCode (vez ${info.times}): se recarga")
        // Only on-demand streams keep their position on reload; live streams reopen at whatever
        // start the new player picks.
        recargar(vod)
        // The first freeze only reloads; a report is sent from the second one on, e.g. times = 1
        // reloads silently, times = 2 reloads and posts.
        if (info.times >= 2) {
            val applicationContext = ctx.applicationContext
            val avisar = { aviso: String -> PlayerReporter.manejarAviso(applicationContext, aviso) }
            val json = JSONObject()
            json.put("tipo", "imagen_congelada")
            json.put("veces", info.times)
            json.put("segundosQuieta", info.seconds)
            json.put("posicionS", info.position)
            json.put("canal", eventCode)
            // Reports "apagado" when no P2P credentials are stored, otherwise the P2P state
            // string.
            json.put("p2p", if (PlayerReporter.credenciales != null) PlayerReporter.estadoP2p() else "apagado")
            json.put("android", Build.VERSION.SDK_INT)
            json.put("hora", System.currentTimeMillis())
            // Null extras would become JSONObject.NULL so the key is still present in the report.
            for ((key, value) in extras) {
                json.put(key, value ?: JSONObject.NULL)
            }
            PlayerReporter.enviar(
                applicationContext, "/api/tv/reporte", json,
                FreezeReportCallback(info, eventCode, avisar),
            )
        }
    }

    /**
     * Returns 0.0 when vs.a or vs.b is not positive; otherwise a * d / b, e.g. a = 1920, b = 1080,
     * d = 1.0 gives about 1.78.
     */
    private fun aspectOf(s: Player): Double {
        val exo = s
        val vs = exo.videoSize
        if (vs.width <= 0 || vs.height <= 0) return 0.0
        return vs.width.toDouble() * vs.pixelWidthHeightRatio / vs.height
    }

    /**
     * The default textureId is read at call time, so it is null when no texture entry exists yet.
     */
    private fun errorEvent(msg: String, textureId: Long? = textureEntry?.id()) =
        mapOf<String, Any?>(
            "state" to "error",
            "error" to msg,
            "textureId" to textureId,
            "isPlaying" to false,
            "duration" to 0L,
            "position" to 0L,
        )

    /** Construye el reproductor con la URL y la preferencia de decodificador recibidas,
     *  lo prepara, lo arranca y deja armada la vigía. */
    private fun openPlayer(url: String, hwdec: Boolean) {
        // Stops the updater and discards the old player before anything new is built, so no stale
        // callbacks reach Dart during the swap.
        stopPositionUpdates()
        player?.release()
        player = null

        // The Surface is recreated on every open, but the texture entry below is reused, so the
        // texture id Dart holds stays the same across reopens and reloads.
        surface?.release()
        surface = null

        // A texture is created only on the first open after construction or after releasePlayer.
        val entry = textureEntry ?: textureRegistry.createSurfaceTexture().also { textureEntry = it }

        // Copies the selector's current j_2 under its lock on c, sets p on the copy, and swaps it
        // back under the same lock, noting whether it changed.
        val trackSelector = DefaultTrackSelector(context)
        trackSelector.setParameters(trackSelector.buildUponParameters().setAllowVideoMixedDecoderSupportAdaptiveness(true))
        // The P2P decision made here drives the buffer sizes, live offsets, HTTP factory, source
        // type, stall monitor flag and the P2P accounting in the listener.
        val hlsP2p = PlayerReporter.esP2p(url)
        val loadControl =
            if (hlsP2p) {
                // Buffer grande para P2P.
                // The labelled k_2.a calls receive the same numbers later given to the k_2
                // constructor: 50000 ms min and max, 6000 ms to start, 10000 ms after a rebuffer.
                DefaultLoadControl.Builder().setBufferDurationsMs(50000, 50000, 6000, 10000).build()
            } else {
                // Streams HTTP directos (no P2P).
                // Direct streams use much smaller numbers: 2500 ms min, 15000 ms max, 500 ms to
                // start and 1000 ms after a rebuffer.
                DefaultLoadControl.Builder().setBufferDurationsMs(2500, 15000, 500, 1000).build()
            }
        // Decodificación por hardware salvo que se pida lo contrario.
        val renderersFactory = DefaultRenderersFactory(context)
        // The flag is the inverse of hwdec, so hwdec = true leaves b false.
        renderersFactory.setEnableDecoderFallback(!hwdec)

        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).build()

        val exo = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Wraps the reused texture's SurfaceTexture; the Surface is kept in a field so the next
        // open or releasePlayer can release it.
        val actualSurface = Surface(entry.surfaceTexture())
        surface = actualSurface
        exo.setVideoSurface(actualSurface)
        
        class Oyente : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Skips the "paused" event while the state is 2, so buffering is reported by
                // onPlaybackStateChanged rather than shown as a pause.
                if (!isPlaying && exo.playbackState == 2) return // STATE_BUFFERING
                sendEvent(playerEvent(exo, if (isPlaying) "playing" else "paused", entry.id()))
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Contabilidad de arranque y rebuffer del P2P.
                if (hlsP2p) {
                    // Only P2P streams update P2PManager's startup and rebuffer counters.
                    when (playbackState) {
                        // Starts a dead-buffer timer only when no reload is in progress, startup
                        // has already been measured, and no timer is running, so the initial load
                        // is not counted as a rebuffer.
                        2 ->
                            if (!P2PManager.recargaEnCurso && P2PManager.estatsCarga.arranqueMs >= 0L &&
                                P2PManager.buferMuertoDesde == 0L
                            ) {
                                P2PManager.buferMuertoDesde = System.currentTimeMillis()
                                P2PManager.lbFallbackActivo = false
                            }
                        3 -> {
                            val now = System.currentTimeMillis()
                            val stats = P2PManager.estatsCarga
                            P2PManager.recargaEnCurso = false
                            // Startup time is measured once, from the channel switch in "p2pUrl":
                            // if inicioPendienteMs = 10000 and now = 12500, arranqueMs becomes
                            // 2500.
                            if (stats.arranqueMs < 0L && P2PManager.inicioPendienteMs > 0L)
                                stats.arranqueMs = now - P2PManager.inicioPendienteMs
                            // Closes an open dead-buffer window, adding it to the rebuffer count
                            // and total.
                            if (P2PManager.buferMuertoDesde > 0L) {
                                val dur = now - P2PManager.buferMuertoDesde
                                stats.rebufferCount++
                                stats.rebufferMs += dur
                                P2PManager.buferMuertoDesde = 0L
                                // Only stalls of at least 1500 ms with no fallback active count as
                                // a cut: 2000 ms calls contarCorte, 1200 ms only feeds the
                                // statistics.
                                if (!P2PManager.lbFallbackActivo && dur >= 1500L)
                                    P2PManager.contarCorte(now)
                                P2PManager.lbFallbackActivo = false
                            }
                        }
                    }
                }
                // The same mapping is repeated in onVideoSizeChanged; 3 splits into "playing" or
                // "paused" by exo.r().
                val state = when (playbackState) {
                    2 -> "buffering"
                    3 -> if (exo.playWhenReady) "playing" else "paused"
                    4 -> "ended"
                    else -> "idle"
                }
                sendEvent(playerEvent(exo, state, entry.id()))
            }

            override fun onPlayerError(error: PlaybackException) {
                // For P2P streams, code 1002 calls h with the current exo.m() and
                // -9223372036854775807L, then y, and returns before any report or error event.
                val code = error.errorCode
                // BehindLiveWindow: reconectar al live edge sin reportar error a Dart.
                if (hlsP2p && code == 1002) {
                    exo.seekTo(exo.currentMediaItemIndex, C.TIME_UNSET)
                    exo.prepare()
                    return
                }
                val videoFormat = exo.videoFormat
                val ctx = context
                val canal = PlayerReporter.canalId(url)
                val message = error.message ?: ""
                // Known codes map to fixed names, e.g. 2001 becomes
                // "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"; unknown codes of 1000000 or more
                // become "custom error code", and any other unknown code "invalid error code".
                val codeName = when (code) {
                    -100 -> "ERROR_CODE_DISCONNECTED"
                    -6 -> "ERROR_CODE_NOT_SUPPORTED"
                    -4 -> "ERROR_CODE_PERMISSION_DENIED"
                    -3 -> "ERROR_CODE_BAD_VALUE"
                    -2 -> "ERROR_CODE_INVALID_STATE"
                    7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                    7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
                    -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
                    -109 -> "ERROR_CODE_END_OF_PLAYLIST"
                    -108 -> "ERROR_CODE_SETUP_REQUIRED"
                    -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED"
                    -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
                    -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
                    -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
                    -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
                    -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
                    1000 -> "ERROR_CODE_UNSPECIFIED"
                    1001 -> "ERROR_CODE_REMOTE_ERROR"
                    1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                    1003 -> "ERROR_CODE_TIMEOUT"
                    1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
                    2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                    2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                    2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                    2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                    2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                    2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                    2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                    2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                    2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
                    3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                    3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                    3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                    3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
                    4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                    4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                    4003 -> "ERROR_CODE_DECODING_FAILED"
                    4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                    4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
                    4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
                    5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                    5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                    5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
                    5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
                    6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                    6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                    6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                    6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                    6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                    6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                    6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                    6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                    6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                    else -> if (code >= 1000000) "custom error code" else "invalid error code"
                }
                // Cadena de causas de la excepción, de la más externa a la más interna.
                val causa = generateSequence(error.cause) { it.cause }
                    .take(5)
                    .joinToString(" <- ") { it.toString().take(200) }
                // Formats the current video format as "<m> <s>x<t>", or null when exo.J was null.
                val video = videoFormat?.let { "${it.sampleMimeType} ${it.width}x${it.height}" }
                val audio = exo.audioFormat?.sampleMimeType
                // Uses the captured url rather than ultimaUrl, so the report describes the stream
                // this listener was built for.
                val vivo = !Regex("/(movie|series)/").containsMatchIn(url)
                val bufer = exo.totalBufferedDuration
                PlayerReporter.reportarFallo(
                    ctx, "error_reproductor", canal, message,
                    mapOf(
                        "error" to codeName,
                        "causa" to causa,
                        "video" to video,
                        "audio" to audio,
                        "hwdec" to hwdec,
                        "vivo" to vivo,
                        "buferReproductorMs" to bufer,
                    ),
                )
                // Reaches Dart only after the report is handed to PlayerReporter, carrying the
                // same texture id as the other events.
                sendEvent(errorEvent(error.message ?: "Error de reproducción", entry.id()))
            }

            // The state is read from the player because this callback carries no state of its own.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val state = when (exo.playbackState) {
                    2 -> "buffering"
                    3 -> if (exo.playWhenReady) "playing" else "paused"
                    4 -> "ended"
                    else -> "idle"
                }
                sendEvent(playerEvent(exo, state, entry.id()))
            }
        }
        exo.addListener(Oyente())

        // Desfase is enabled only for live URLs and is applied to both the progressive and the HLS
        // source factories.
        val desfase = Desfase()
        desfase.activo = !Regex("/(movie|series)/").containsMatchIn(url)

        val mediaItem: MediaItem
        if (hlsP2p) {
            // P2P live offsets are fixed at 20000, 12000 and 36000 ms; direct streams use defaults.
            val live = MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(20000L).setMinOffsetMs(12000L).setMaxOffsetMs(36000L).build()
            mediaItem = MediaItem.Builder().setUri(Uri.parse(url)).setLiveConfiguration(live).build()
        } else {
            mediaItem = MediaItem.fromUri(Uri.parse(url))
        }

        // Only the P2P factory sets k on K0.h_2 to 30000; direct streams use B0.b_2 with just the
        // context.
        val httpDataSourceFactory =
            if (hlsP2p) {
                val httpFactory = DefaultHttpDataSource.Factory()
                httpFactory.setReadTimeoutMs(30000)
                DefaultDataSource.Factory(context, httpFactory)
            } else {
                DefaultDataSource.Factory(context)
            }

        val mediaSource: MediaSource
        // P2P URLs always go to HLS; other URLs go to HLS only when ".m3u" or ".m3u8" is followed
        // by "?" or the end, e.g. "a.m3u8?x=1" is HLS and "a.ts" is progressive.
        if (!hlsP2p && !Regex("\\.m3u8?(\\?|$)", RegexOption.IGNORE_CASE).containsMatchIn(url)) {
            // Sin HLS: fuente progresiva.
            mediaSource = ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context), desfase.progresivo(DefaultExtractorsFactory())).createMediaSource(mediaItem)
        } else {
            val factory = HlsMediaSource.Factory(httpDataSourceFactory)
            // Falls back to d0.j_2.a_3 when desfase.hls returns null.
            factory.setExtractorFactory(desfase.hls(DefaultHlsExtractorFactory()) ?: DefaultHlsExtractorFactory())
            mediaSource = factory.createMediaSource(mediaItem)
        }

        // Reemplaza la lista de fuentes del reproductor por la nueva.
        // Exactly one source replaces whatever exo.o held, so each open plays a single item.
        exo.setMediaSource(mediaSource)
        exo.prepare()
        exo.playWhenReady = true // reproducir de inmediato

        // "loading" is sent before the player is stored, so Dart receives it ahead of any periodic
        // update.
        sendEvent(
            mapOf<String, Any?>(
                "state" to "loading",
                "textureId" to entry.id(),
                "isPlaying" to false,
                "duration" to 0L,
                "position" to 0L,
            ),
        )

        // Stored only after every step above succeeded; if any throws, player stays null from the
        // start of this method and ultimaUrl keeps the previous URL.
        player = exo
        // Update periódico de posición mientras se reproduce
        startPositionUpdates()
        ultimaUrl = url
        ultimoHwdec = hwdec
        // Arrancar la vigía con contadores a cero.
        vigia.p2p = hlsP2p
        // Resets the monitor's frame count, progress time and frozen time, bumps tickCount, flags
        // P2P, and schedules the first check 500 ms later, replacing any pending one.
        vigia.ultimosCuadros = -1L
        vigia.ultimoAvanceMs = SystemClock.elapsedRealtime()
        vigia.congeladoMs = 0L
        vigia.tickCount++
        vigia.activo = true
        vigia.handler.removeCallbacks(vigia.chequeo)
        vigia.handler.postDelayed(vigia.chequeo, 500L)
    }

    /** [P2P] Construye el Map de evento de reproductor (init + update periódico). */
    private fun playerEvent(s: Player, state: String, textureId: Long) =
        mapOf<String, Any?>(
            "state" to state,
            "textureId" to textureId,
            "isPlaying" to s.isPlaying,
            "duration" to run {
                // Duration comes from the current period when exo.u() is true, otherwise from the
                // current window; an empty timeline yields -9223372036854775807L.
                val exo = s
                val totalMs = exo.duration
                // Negative durations, including the empty-timeline value, are sent as 0.
                if (totalMs < 0L) 0L else totalMs
            },
            "position" to run {
                val exoPlayer = s
                // Negative positions are also clamped to 0 before reaching Dart.
                val dp = exoPlayer.currentPosition
                if (dp < 0L) 0L else dp
            },
            "aspect" to aspectOf(s),
        )

    /** Reconstruye el reproductor con la última URL y decodificador; si se pide,
     *  vuelve a la posición en la que estaba. */
    private fun recargar(conservarPosicion: Boolean) {
        val p = player
        // Position is read before the old player is torn down; live reloads pass false and always
        // reopen from 0.
        val posicion = if (conservarPosicion && p != null) p.currentPosition else 0L
        // Stops the monitor with true here, whereas releasePlayer passes false; openPlayer then
        // re-arms it.
        vigia.detener(true)
        // A failed reload leaves player null and tells Dart with an error event, as "open" does.
        runCatching { openPlayer(ultimaUrl, ultimoHwdec) }
            .onFailure { sendEvent(errorEvent(it.message ?: "No se pudo abrir el stream")) }
        // A seek happens only for a positive position and a player that now exists.
        if (posicion > 0L) {
            player?.let { it.seekTo(it.currentMediaItemIndex, posicion) }
        }
    }

    /**
     * Unlike openPlayer, this also releases the texture entry, so the next open creates a new
     * texture with a new id.
     */
    private fun releasePlayer() {
        stopPositionUpdates()
        vigia.detener(false)
        player?.release()
        player = null
        surface?.release()
        surface = null
        textureEntry?.release()
        textureEntry = null
    }

    /**
     * Posts to the main looper and reads eventSink when the post runs, so events sent after Dart
     * cancels are dropped.
     */
    fun sendEvent(data: Map<String, Any?>) {
        handler.post {
            eventSink?.success(data)
        }
    }

    // ── Updater periódico de posición ──
    private fun startPositionUpdates() {
        // Cancels any earlier runnable so only one updater chain is ever scheduled.
        stopPositionUpdates()
        positionRunnable = object : Runnable {
            override fun run() {
                val p = player
                // Emits only while playing, but reschedules itself every 1000 ms regardless until
                // stopPositionUpdates removes it.
                if (p != null && p.isPlaying) {
                    val textureId = textureEntry
                    // Uses 0 as the texture id if the entry has been released.
                    sendEvent(playerEvent(p, "playing", if (textureId != null) textureId.id() else 0L))
                }
                handler.postDelayed(this, 1000)
            }
        }
        handler.postDelayed(positionRunnable!!, 1000)
    }

    /**
     * Clearing the field also keeps a later startPositionUpdates from removing a runnable that no
     * longer exists.
     */
    private fun stopPositionUpdates() {
        positionRunnable?.let { handler.removeCallbacks(it) }
        positionRunnable = null
    }

    // ── FlutterPlugin ──

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept so player building and reports outlive any activity.
        context = binding.applicationContext
        textureRegistry = binding.textureRegistry
        // Identidad de esta app para el módulo P2P.
        val ver = runCatching {
            // A failed package lookup gives null and "?" is used instead: version "1.2.3" gives
            // "celular-1.2.3", then capped at 30 characters.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        val app = "celular-" + (ver ?: "?")
        P2PManager.app = app.take(30)
        P2PManager.proxyPort = PUERTO_P2P

        // Both channel names must match the ones used on the Dart side.
        methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        // The sink exists only between onListen and onCancel; sendEvent is a no-op outside that
        // window.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(listener: Any?) { eventSink = null }
            override fun onListen(listener: Any?, sink: EventChannel.EventSink) { eventSink = sink }
        })
    }

    /**
     * Handlers are unregistered before the player is released so no call lands on a torn-down
     * plugin.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        eventSink = null
        releasePlayer()
    }

    // ── MethodCallHandler ──

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch answers result exactly once; "open" may answer with an error instead of
        // success.
        when (call.method) {
            "p2pFallo" -> {
                // Fallo reportado por el reproductor mpv del lado de Dart.
                val ctx = context
                // Missing arguments fall back to "error_mpv", an empty URL and an empty detail,
                // and the report is tagged with "motor" "mpv".
                val tipo = call.argument<String>("tipo") ?: "error_mpv"
                val canal = PlayerReporter.canalId(call.argument<String>("url") ?: "")
                val detalle = call.argument<String>("detalle") ?: ""
                PlayerReporter.reportarFallo(
                    ctx, tipo, canal, detalle,
                    mapOf(
                        "motor" to "mpv",
                        "vivo" to call.argument<Any>("vivo"),
                        "trasExoPlayer" to call.argument<Any>("trasExoPlayer"),
                        "preferencia" to call.argument<Any>("preferencia"),
                    ),
                )
                result.success(null)
            }
            "p2pSalir" -> {
                // Locking on PlayerReporter keeps logout and login from interleaving; P2P is
                // stopped only when credentials were set.
                synchronized(PlayerReporter.INSTANCE) {
                    if (PlayerReporter.credenciales != null) {
                        PlayerReporter.credenciales = null
                        P2PManager.detener()
                    }
                }
                result.success(null)
            }
            "p2pUrl" -> {
                // Reescribe la URL del canal para que pase por el proxy local del P2P.
                var url = call.argument<String>("url") ?: ""
                // The URL is returned unchanged when there are no credentials, it does not match
                // urlCanal, or P2P is not active.
                if (PlayerReporter.credenciales != null) {
                    val match = PlayerReporter.urlCanal.matchEntire(url.trim())
                    if (match != null) {
                        val host = match.groupValues[1]
                        val usuario = match.groupValues[2]
                        val clave = match.groupValues[3]
                        val canal = match.groupValues[4]
                        if (P2PManager.estaActivo()) {
                            val m3u8 = "$host/live/$usuario/$clave/$canal.m3u8"
                            val base = "$host/live/$usuario/$clave"
                            P2PManager.canal = canal
                            P2PManager.base = base.trimEnd('/')
                            P2PManager.cambiarCanal(canal)
                            P2PManager.inicioPendienteMs = System.currentTimeMillis()
                            // Same guard as state 2 in the listener: the switch time opens a
                            // dead-buffer window that the next state 3 closes and counts.
                            if (!P2PManager.recargaEnCurso && P2PManager.estatsCarga.arranqueMs >= 0L &&
                                P2PManager.buferMuertoDesde == 0L
                            ) {
                                P2PManager.buferMuertoDesde = P2PManager.inicioPendienteMs
                            }
                            Log.d(TAG, "Canal $canal por el proxy local (${P2PManager.proxyPort})")
                            url = P2PManager.proxy.value.proxyUrl(m3u8, canal)
                        }
                    }
                }
                result.success(url)
            }
            "p2pEntrar" -> {
                val ctx = context
                val usuario = call.argument<String>("usuario") ?: ""
                val clave = call.argument<String>("clave") ?: ""
                synchronized(PlayerReporter.INSTANCE) {
                    // Blank user or key is ignored; identical credentials also do nothing, so
                    // repeated logins do not restart P2P.
                    if (usuario.isNotBlank() && clave.isNotBlank()) {
                        val credenciales = usuario to clave
                        if (PlayerReporter.credenciales != credenciales) {
                            if (PlayerReporter.credenciales != null) {
                                P2PManager.detener()
                            }
                            PlayerReporter.credenciales = credenciales
                            P2PManager.iniciar(ctx, PlayerReporter.config, usuario, clave)
                            // Reportar una caída de la app guardada de la sesión anterior.
                            val caida = CrashRecord.pending
                            // The pending crash is cleared before it is reported, so it is sent at
                            // most once per stored record.
                            CrashRecord.pending = null
                            if (caida != null) {
                                val canal = caida["canal"]?.toString() ?: ""
                                val motivo = caida["motivo"]?.toString() ?: ""
                                PlayerReporter.reportarFallo(ctx, "app_caida", canal, motivo, caida)
                            }
                        }
                    }
                }
                result.success(null)
            }
            "open" -> {
                val url = call.argument<String>("url")
                // A null or empty URL is answered with "NO_URL" and nothing is torn down.
                if (url.isNullOrEmpty()) {
                    result.error("NO_URL", "URL vacía", null)
                    return
                }
                // Hardware decoding is the default when "hwdec" is missing.
                val hwdec = call.argument<Boolean>("hwdec") ?: true
                // A failure here both emits an error event and answers the call with
                // "OPEN_FAILED"; the old player has already been discarded by then.
                try {
                    openPlayer(url, hwdec)
                    result.success(null)
                } catch (e: Exception) {
                    sendEvent(errorEvent(e.message ?: "No se pudo abrir el stream"))
                    result.error("OPEN_FAILED", e.message, null)
                }
            }
            "play" -> {
                player?.play()
                result.success(null)
            }
            "seek" -> {
                // Dart sends the position as an Int, widened to Long; a missing value seeks to 0.
                val posicion = call.argument<Int>("position")?.toLong() ?: 0L
                player?.let { it.seekTo(it.currentMediaItemIndex, posicion) }
                result.success(null)
            }
            "pause" -> {
                player?.pause()
                result.success(null)
            }
            "dispose" -> {
                releasePlayer()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * The port is handed to P2PManager in onAttachedToEngine and appears in the proxy log line of
     * "p2pUrl".
     */
    private companion object {
        private const val EVENT_CHANNEL = "com.telmevex.celular/exoplayer_events"
        private const val CHANNEL = "com.telmevex.celular/exoplayer"
        private const val TAG = "NovaP2P"

        // Puerto del proxy HLS local del P2P.
        const val PUERTO_P2P = 8767
    }
}
