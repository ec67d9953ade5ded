/*
 * iniciar builds a fresh coroutine scope, the HLS proxy and a WebRtcEngine, logs in to the tracker
 * and starts two reporters; detener tears these down so a later iniciar can build them again.
 * Tracker events reach SocketEventListener under the ids in TRACKER_EVENTS, and switchChannel
 * clears the segment registry before joining a different channel. Segments are known by sha256 in
 * segmentInfos and shared by seq through segmentJobs. They are assembled from peer pieces and LB
 * byte ranges whose hashes match the map, then cached and announced by storeSegment. The player's
 * view is a ConnectionState in stateFlow, replaced by a copy on each change.
 */
package p2p

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.p2p.*
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Central state of the P2P module: tracker login over Socket.IO, peers through WebRtcEngine, the
 * segment registry shared with the local HLS proxy, and the counters the player and the reports read.
 * Written from its callers (ExoPlayerPlugin and the app.p2p files), which reach it statically.
 */
object P2PManager {
    @JvmField val instance: P2PManager = this

    // ---- constants
    const val BIO_WINDOW_MS = 60_000L
    /**
     * newestSeq starts at this value and is reset to it. registerSegment refuses negative seqs, so
     * the first registered segment always replaces it.
     */
    const val NO_LAST_SEGMENT = -1
    const val MAX_PEERS = 8

    /** Tracker events and the SocketEventListener id handling each (ids as SocketEventListener numbers them). */
    private val TRACKER_EVENTS = listOf(
        Socket.EVENT_CONNECT to 0, "origen" to 1, "peer-left" to 2, "cached" to 3, "offer" to 4, "answer" to 5,
        "ice-candidate" to 6, Socket.EVENT_DISCONNECT to 7, Socket.EVENT_CONNECT_ERROR to 8, "error" to 8,
        "peer-joined" to 9, "registered" to 10, "trackers" to 11, "pase-linea" to 12, "lb-permit" to 13, "features" to 14
    )

    // ---- what the player sets and reads (ExoPlayerPlugin)
    @JvmField var app: String = ""
    /**
     * Last fallback of resolveStreamUrl, used when neither an LB permit nor an origin of the
     * channel applies; when empty, resolveStreamUrl gives null.
     */
    @JvmField var base: String = ""
    @JvmField var canal: String? = null
    @JvmField var proxyPort: Int = 8767
    @JvmField @Volatile var buferMuertoDesde: Long = 0L
    @JvmField @Volatile var inicioPendienteMs: Long = 0L
    @JvmField @Volatile var lbFallbackActivo: Boolean = false
    @JvmField @Volatile var recargaEnCurso: Boolean = false
    @JvmField val estatsCarga = EstatsCarga()
    /**
     * Built on first access with the proxyPort of that moment; changing proxyPort afterwards does
     * not move an existing proxy.
     */
    @JvmField val proxy: Lazy<HlsProxyServer> = lazy { HlsProxyServer(proxyPort) }

    class EstatsCarga {
        @JvmField @Volatile var arranqueMs: Long = -1L
        @JvmField @Volatile var rebufferCount: Int = 0
        @JvmField @Volatile var rebufferMs: Long = 0L
    }

    // ---- session
    @JvmField var appContext: Context? = null
    @JvmField var appPlatform: String = "android"
    @JvmField var user: String? = null
    @JvmField var password: String? = null
    @JvmField var authParams: MutableMap<String, String>? = null
    /**
     * Parsing null yields a map delay of 2000 ms, the default, which is already inside the 500 to
     * 10000 ms bounds.
     */
    @JvmField var config: ControlConfig = ControlParser.parse(null)
    @JvmField @Volatile var socket: Socket? = null
    /**
     * Starts true; iniciar clears it and detener sets it again. estaActivo needs it false and a
     * socket present.
     */
    @JvmField @Volatile var sessionClosed: Boolean = true
    @JvmField @Volatile var directMode: Boolean = false
    @JvmField @Volatile var processId: Int = -1
    @JvmField var pase: String? = null
    @JvmField var pending: Any? = null
    @JvmField var pendingAccept: Any? = null
    @JvmField @Volatile var rtcEngine: WebRtcEngine? = null
    @JvmField val lock = Any()

    /**
     * All three names refer to one flow, so a value set through any of them is seen through all of
     * them.
     */
    @JvmField val stateFlow: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState())
    @JvmField val state: MutableStateFlow<ConnectionState> = stateFlow
    @JvmField val mutableStateFlow: MutableStateFlow<ConnectionState> = stateFlow

    /**
     * The SupervisorJob keeps one failing coroutine from cancelling the others. detener cancels
     * the whole scope, so iniciar has to build a new one before launching anything.
     */
    @JvmField var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @JvmField var peersJob: Job? = null
    @JvmField var statusJob: Job? = null
    @JvmField var tickJob: Job? = null
    @JvmField var pollJob: Long = 10_000L
    @JvmField var timeoutMs: Long = 15_000L

    // ---- trackers
    @JvmField val trackers: MutableList<String> = ArrayList()
    /**
     * Position in trackers. switchTracker wraps it, and onTrackerAssigned resets it to 0 when a
     * shorter list leaves it out of range.
     */
    @JvmField @Volatile var trackerIndex: Int = 0
    @JvmField @Volatile var trackerAttempts: Int = 0

    // ---- channel
    @JvmField @Volatile var channelId: String? = null
    @JvmField @Volatile var lastChannelId: String? = null
    /**
     * Holds the route per channel and is kept across switches; switchChannel seeds ESPERANDO only
     * for a channel seen for the first time.
     */
    @JvmField val channelStates = ConcurrentHashMap<String, ChannelRoute>()
    /**
     * Once disableP2p or blockP2pForChannel sets it, shouldFetchFromLb sends every missing piece
     * to the LB.
     */
    @JvmField @Volatile var p2pFailed: Boolean = false
    @JvmField var stopReason: String = ""
    @JvmField @Volatile var lastSwitchTime: Long = 0L
    @JvmField val blockReasons = ConcurrentHashMap<String, String>()

    // ---- origin and load balancer
    @JvmField @Volatile var originChannelId: String? = null
    @JvmField @Volatile var originSource: OriginSource? = null
    @JvmField @Volatile var originSeq: Int = 0
    @JvmField @Volatile var originFetchedAt: Long = 0L
    @JvmField @Volatile var lbPermit: LbPermit? = null
    /**
     * Per seq, the time in ms from which shouldFetchFromLb measures the wait before turning to the
     * LB.
     */
    @JvmField val lbReadyAt = ConcurrentHashMap<Int, Long>()
    @JvmField @Volatile var lbBlockedUntil: Long = 0L
    /**
     * shouldFetchFromLb turns to the LB after half of this many ms.
     */
    @JvmField @Volatile var lbDeadline: Long = 0L
    @JvmField @Volatile var lbFallbackActive: Boolean = false
    @JvmField val lbDurations = ArrayDeque<Long>()
    @JvmField @Volatile var pendingCount: Int = 0
    @JvmField @Volatile var lastPollTime: Long = 0L
    @JvmField @Volatile var lastRetryTime: Long = 0L
    @JvmField @Volatile var unusedWaitMs: Long = 0L
    @JvmField @Volatile var paused: Boolean = false

    // ---- peers
    @JvmField val peers = ConcurrentHashMap<String, PeerInfo>()
    @JvmField val peerStats = ConcurrentHashMap<String, PeerStat>()
    /**
     * Counted as openPeers in the state; these are also the peers storeSegment announces finished
     * segments to.
     */
    @JvmField val activePeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @JvmField val ignoredPeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @JvmField val vetoedPeers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @JvmField val requestCounter = AtomicLong()

    // ---- segments
    @JvmField val segmentInfos = ConcurrentHashMap<Int, SegmentRef>()
    /**
     * Map entries with piece hashes; fetchSegment returns null for a seq without one.
     */
    @JvmField val segmentSources = ConcurrentHashMap<Int, SegmentMeta>()
    @JvmField val segmentTimes = ConcurrentHashMap<Int, Long>()
    /**
     * Partial buffers of unfinished segments; storeSegment and abandonSegment drop the entry for
     * their seq.
     */
    @JvmField val failedSegments = ConcurrentHashMap<Int, PieceBuffer>()
    @JvmField val segmentJobs = ConcurrentHashMap<Int, Deferred<ByteArray?>>()
    /**
     * Holds 30 segments by default; putting a 31st evicts the one inserted earliest.
     */
    @JvmField var segmentCache: SegmentCache = SegmentCache()
    @JvmField @Volatile var lastSegment: Int = -1
    @JvmField @Volatile var newestSeq: Int = NO_LAST_SEGMENT
    /**
     * Accepts exactly 64 lowercase hex characters, the form hashOf produces, so an uppercase
     * digest fails it.
     */
    @JvmField val hashPattern = Regex("^[0-9a-f]{64}$")

    // ---- counters
    @JvmField val stats = P2PStats()
    @JvmField @Volatile var uploadMbps: Double = 0.0
    @JvmField @Volatile var unusedRate: Double = 0.0
    @JvmField @Volatile var unusedTotal: Long = 0L
    @JvmField @Volatile var lastNetwork: String = ""
    @JvmField @Volatile var lastNetCheck: Long = 0L
    @JvmField @Volatile var networkCheckRunning: Boolean = false
    @JvmField @Volatile var cortes: Int = 0

    // ---- HTTP clients
    @JvmField val httpClientLazy: Lazy<OkHttpClient> = lazy {
        OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
    }
    /**
     * Both derived clients come from newBuilder on the base client, so they keep its 5 s connect
     * timeout and share its connection pool, changing only the read timeout.
     */
    @JvmField val fetchClientLazy: Lazy<OkHttpClient> = lazy {
        httpClientLazy.value.newBuilder().readTimeout(8, TimeUnit.SECONDS).build()
    }
    @JvmField val segmentClientLazy: Lazy<OkHttpClient> = lazy {
        httpClientLazy.value.newBuilder().readTimeout(15, TimeUnit.SECONDS).build()
    }

    // ================= player API (ExoPlayerPlugin)

    /** Starts P2P for the user: tracker login over Socket.IO; a blank clave is ignored. */
    @JvmStatic
    fun iniciar(ctx: Context, config: Any?, usuario: String, clave: String) {
        if (CrashTracker.prefs == null) { // crash record: prefs for CrashTracker, CrashLogger saves uncaught crashes there
            CrashTracker.prefs = ctx.applicationContext.getSharedPreferences("p2p_resguardo", Context.MODE_PRIVATE)
            Thread.setDefaultUncaughtExceptionHandler(CrashLogger(Thread.getDefaultUncaughtExceptionHandler(), CrashTracker.prefs))
        }
        // The crash handler above is installed even for blank credentials; everything after this
        // needs both.
        if (clave.isBlank() || usuario.isBlank()) return
        appContext = ctx.applicationContext
        // Filled from the property only while the list is empty. Two bases separated by a comma,
        // with spaces or a trailing slash, give two entries with those removed.
        if (trackers.isEmpty()) {
            SocketEvents.trackerUrl
                .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.forEach { trackers.add(it) }
        }
        // The same user and password with a socket present keep the running session; any change
        // rebuilds everything through detener.
        if (socket != null && user == usuario && password == clave) return
        detener()
        // detener cancelled the previous scope, which would start nothing new, so a fresh one is
        // made.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        sessionClosed = false
        // Local runs of two instances on one machine give the second its own proxy port.
        proxyPort = Integer.getInteger("telmevex.proxyPort", proxyPort)
        proxy.value.start()
        // appContext was set earlier in this call, so the assertion holds here.
        rtcEngine = WebRtcEngine(appContext!!, CrashTracker, MAX_PEERS)
        connectSocket(usuario, clave, false)
        // Both reporters run in the new scope and end when detener cancels it.
        scope.launch { StatusReporter().run(this) }
        scope.launch { StatsReporter.run(this) }
    }

    /** Stops P2P: socket, peers, jobs and the segment registry. */
    @JvmStatic
    fun detener() {
        // Set first, so estaActivo reports false while the teardown runs.
        sessionClosed = true
        // off() drops every listener before disconnecting, so the disconnect does not reach
        // SocketEventListener.
        socket?.let { it.off(); it.disconnect() }
        socket = null
        rtcEngine?.closeAll()
        rtcEngine = null
        peers.clear(); peerStats.clear(); activePeers.clear()
        tickJob?.cancel(); statusJob?.cancel(); peersJob?.cancel()
        tickJob = null; statusJob = null; peersJob = null
        // Cancels every coroutine started in the scope, including segment jobs, the map fetcher
        // and the reporters.
        scope.cancel()
        // The cancelled jobs are removed so ensureSegmentJob does not hand them out later.
        segmentJobs.clear()
        channelId = null; lastChannelId = null
        stateFlow.value = ConnectionState()
    }

    @JvmStatic
    fun estaActivo(): Boolean = !sessionClosed && socket != null

    @JvmStatic
    fun cambiarCanal(canal: String) {
        // A switch to the channel that is already current is skipped here; switchChannel itself
        // would restart the map fetcher and join again.
        if (canal != channelId) switchChannel(canal)
    }

    @JvmStatic
    fun contarCorte(now: Long) {
        cortes++
        lastRetryTime = now
    }

    // ================= tracker

    @JvmStatic
    fun currentTrackerUrl(): String = trackers.getOrNull(trackerIndex) ?: trackers.firstOrNull() ?: ""

    @JvmStatic
    fun connectSocket(usuario: String?, clave: String?, reconnect: Boolean) {
        // Stored before the checks, so switchTracker can reconnect with them even if this call
        // returns early.
        user = usuario
        password = clave
        val url = currentTrackerUrl()
        // Without a tracker base or a user, no socket is made. A null clave is sent as the empty
        // string.
        if (url.isEmpty() || usuario == null) return
        socket?.let { it.off(); it.disconnect() }
        // The auth map is made once and reused, so any entries other than usuario and clave stay
        // in it.
        val params = authParams ?: HashMap<String, String>().also { authParams = it }
        params["usuario"] = usuario
        params["clave"] = clave ?: ""
        val opts = IO.Options()
        opts.auth = params
        opts.reconnection = true
        opts.transports = arrayOf("websocket")
        val s = IO.socket(url, opts)
        socket = s
        // Listeners are attached before connect so the connect event is not missed; connect errors
        // and "error" both go to listener 8.
        for ((name, id) in TRACKER_EVENTS) s.on(name, SocketEventListener(id))
        s.connect()
        if (!reconnect) trackerAttempts = 0
    }

    @JvmStatic
    fun switchTracker(index: Int, reason: String) {
        if (trackers.isEmpty()) return
        Log.w("P2PManager", "Tracker ${index + 1}: $reason")
        // The index wraps: with three trackers, index 4 selects the second tracker, while the log
        // shows the unwrapped number 5.
        trackerIndex = index % trackers.size
        trackerAttempts = 0
        connectSocket(user, password, true)
    }

    @JvmStatic
    fun switchChannel(channel: String?) {
        // Read once, so the connected check and the emit below use the same socket.
        val s = socket
        if (channel == null) return
        // The registry is cleared only when the channel changes. Switching to the current channel
        // keeps its segments but still restarts the fetcher and joins again.
        if (channelId != channel) {
            segmentInfos.clear(); segmentSources.clear(); segmentTimes.clear(); failedSegments.clear(); segmentJobs.clear()
            lastSegment = -1; newestSeq = NO_LAST_SEGMENT
        }
        channelId = channel
        lastSwitchTime = System.currentTimeMillis()
        // putIfAbsent keeps a route set earlier, so a channel already DIRECTO stays DIRECTO; this
        // also guarantees that getValue below finds an entry.
        channelStates.putIfAbsent(channel, ChannelRoute.ESPERANDO)
        stateFlow.value = stateFlow.value.copy(mode = channelStates.getValue(channel))
        peersJob?.cancel()
        peersJob = scope.launch { ChunkMapFetcher(channel)(this) }
        // When the socket is not connected, no join is sent here and lastChannelId keeps its
        // earlier value.
        if (s != null && s.connected()) {
            lastChannelId = channel
            // PeerJoinAck handles the tracker's answer to the join; after a refusal it schedules a
            // JoinRetryTask.
            s.emit("join", arrayOf<Any>(JSONObject().put("canal", channel)), PeerJoinAck(0, channel))
        }
    }

    @JvmStatic
    fun onTrackerAssigned(data: JSONObject?) {
        if (data == null) return
        val list = data.optJSONArray("trackers") ?: return
        val urls = (0 until list.length()).map { list.optString(it).trimEnd('/') }.filter { it.isNotEmpty() }
        // An empty or missing list leaves the current trackers untouched.
        if (urls.isEmpty()) return
        synchronized(trackers) { trackers.clear(); trackers.addAll(urls) }
        // Example: index 2 with a new list of two trackers falls back to 0. The open socket is not
        // switched here.
        if (trackerIndex >= trackers.size) trackerIndex = 0
    }

    @JvmStatic
    fun onWatched(channel: String?) {
        if (channel != null) lastSwitchTime = System.currentTimeMillis()
    }

    @JvmStatic
    fun onStatusTick() {
        refreshPeerCount()
        refreshReadyPeers()
    }

    @JvmStatic
    fun addStatusFields(data: JSONObject) {
        data.put("red", networkType())
        data.put("subida", uploadMbps)
        data.put("peers", peers.size)
        data.put("activos", activePeers.size)
        data.put("ultimo", lastSegment)
    }

    // ================= channel modes

    @JvmStatic
    fun setChannelMode(channel: String, route: ChannelRoute) {
        channelStates[channel] = route
        if (channel == channelId) stateFlow.value = stateFlow.value.copy(mode = route)
    }

    @JvmStatic
    fun disableP2p(channel: String, reason: String) {
        // Unlike blockP2pForChannel, this takes the channel explicitly, marks it DIRECTO and sets
        // no safe-mode time.
        blockReasons[channel] = reason
        stopReason = reason
        p2pFailed = true
        setChannelMode(channel, ChannelRoute.DIRECTO)
    }

    @JvmStatic
    fun getBlockReason(channel: String): String? = blockReasons[channel]

    @JvmStatic
    fun onLbPermit(channel: String, data: JSONObject?) {
        // A missing data object or an empty url clears the permit. A valid permit also adds its
        // edge, without trailing slash, to authorizedEdges.
        lbPermit = LbPermit.from(channel, data)?.also { SocketEvents.authorizedEdges.add(it.url) }
    }

    @JvmStatic
    fun onLbPermitRejected(code: Int) {
        Log.w("P2PManager", "El LB rechaza el permiso ($code)")
        lbPermit = null
    }

    @JvmStatic
    fun onOriginSource(channel: String, origin: JSONObject?) {
        if (origin == null) return
        originChannelId = channel
        // A missing caduca becomes 0, which getActiveOrigin treats as already expired.
        originSource = OriginSource(channel, origin.optString("url").trimEnd('/'), origin.optLong("caduca", 0L))
        originFetchedAt = 0L
    }

    @JvmStatic
    fun resolveStreamUrl(channel: String): String? {
        // Checks in this order: the LB permit of this channel, then its origin if that has a url,
        // then base. Expiry times are not checked here.
        if (channel.isEmpty()) return null
        lbPermit?.let { if (it.channelId == channel) return it.url }
        originSource?.let { if (it.channelId == channel && it.url.isNotEmpty()) return it.url }
        return base.ifEmpty { null }
    }

    @JvmStatic
    fun pollOrigin() {
        lastPollTime = System.currentTimeMillis()
    }

    // ================= peers

    @JvmStatic
    fun refreshPeerCount() {
        stateFlow.value = stateFlow.value.copy(peers = peers.size)
    }

    @JvmStatic
    fun refreshReadyPeers() {
        stateFlow.value = stateFlow.value.copy(openPeers = activePeers.size)
    }

    @JvmStatic
    fun getPeerSpeed(peerId: String?): Double = if (peerId == null) 0.0 else peerStats[peerId]?.speed ?: 0.0

    /**
     * Returns half the measured upload: 8.0 Mbps gives 4.0, and with no measurement (0 or less) it
     * returns 0.
     */
    @JvmStatic
    fun getRequiredSpeed(): Double = if (uploadMbps <= 0.0) 0.0 else uploadMbps / 2

    @JvmStatic
    fun checkNetwork() {
        // Skipped while a test is running or on mobile data; an unknown network type is not
        // excluded.
        if (networkCheckRunning || !isWifiOrCable()) return
        networkCheckRunning = true
        val tag = networkType()
        scope.launch { UploadSpeedTest(stateFlow.value.peerId, tag).run(this) }
    }

    @JvmStatic
    fun isWifiOrCable(): Boolean = networkType() != "movil"

    @JvmStatic
    fun networkType(): String {
        val ctx = appContext ?: return "desconocida"
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "desconocida"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "desconocida"
        // Transports are checked in this order, so a network that has both Wi-Fi and cellular
        // reports "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "cable"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "movil"
            else -> "desconocida"
        }
    }

    // ================= segment registry

    @JvmStatic
    fun registerSegment(sha256: String, seq: Int, size: Int, withDiag: Boolean) {
        // A malformed digest or a negative seq is dropped without a log.
        if (!hashPattern.matches(sha256) || seq < 0) return
        // A later registration of the same seq replaces the earlier reference.
        segmentInfos[seq] = SegmentRef(sha256, size)
        segmentTimes[seq] = System.currentTimeMillis()
        if (seq > newestSeq) newestSeq = seq
        if (withDiag) Log.d("P2PManager", "Segmento $seq registrado ($size bytes)")
    }

    @JvmStatic
    fun getSegmentsHeld(): List<Int> = segmentCache.keys()

    @JvmStatic
    fun parseIntSet(array: JSONArray?): Set<Int> {
        val out = HashSet<Int>()
        // optInt gives -1 for entries that are not numbers, and the check drops those along with
        // real negatives; [3, "x", -2, 3] gives {3}.
        if (array != null) for (i in 0 until array.length()) { val v = array.optInt(i, -1); if (v >= 0) out.add(v) }
        return out
    }

    @JvmStatic
    fun parseSegments(array: JSONArray?): Set<Int> = parseIntSet(array)

    /**
     * Produces lowercase hex with two digits per byte: 64 characters for SHA-256, the form
     * hashPattern accepts.
     */
    @JvmStatic
    fun hashOf(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    internal fun tieneHuella(seq: Int): Boolean = segmentInfos.containsKey(seq)

    @JvmStatic
    fun ensureSegmentJob(seq: Int): Deferred<ByteArray?> =
        segmentJobs.getOrPut(seq) { scope.async { loadSegment(seq) } }

    @JvmStatic
    fun prefetchRecent() {
        val newest = newestSeq
        if (newest < 0) return
        // For newest 10 this tries 8, 9 and 10, each only if its reference is known and the cache
        // lacks it under that hash. registerSegment refuses negative seqs, so when newest is below
        // 2 those seqs find no reference.
        for (seq in (newest - 2)..newest) segmentInfos[seq]?.let { ref -> if (segmentCache.read(seq, ref.key) == null) ensureSegmentJob(seq) }
    }

    // ================= suspend fetches (continuations ContinuationState / RetryContinuation)

    /** Races one piece of a segment from a peer into the buffer; true when it was stored. */
    @JvmStatic
    suspend fun fetchFromPeer(store: WebRtcEngine, entry: PeerInfo, spec: SegmentMeta, verifier: PieceBuffer, index: Int): Boolean {
        stats.races++
        val bs = store.requestPiece(entry.peerId, "${entry.peerId}:${spec.seq}:$index",
            """{"type":"${SocketEvents.PIECE_REQUEST}","seq":${spec.seq},"p":$index}""") ?: return false
        // The length must equal pieceSize(index) and the digest must equal the map's piece hash.
        // For size 1000 and pieceLen 300, piece 3 must be 100 bytes.
        if (bs.size != spec.pieceSize(index) || hashOf(bs) != spec.pieces[index]) { stats.shaBad++; return false }
        return verifier.storePiece(index, bs).also { if (it) { stats.obtained++; stats.p2pBytes += bs.size } }
    }

    /** Fetches the given pieces of a segment from the LB edge by byte ranges into the buffer. */
    @JvmStatic
    suspend fun fetchRanges(spec: SegmentMeta, verifier: PieceBuffer, indices: List<Int>) = withContext(Dispatchers.IO) {
        // Without a current channel or a base that resolves, nothing is fetched.
        val edge = channelId?.let { resolveStreamUrl(it) } ?: return@withContext
        // An absolute uri is used as given; otherwise it is joined as edge/channel/uri.
        val url = if (spec.uri.startsWith("http")) spec.uri else "$edge/$channelId/${spec.uri}"
        for (p in indices) {
            val from = p.toLong() * spec.pieceLen
            // The Range end is inclusive: with pieceLen 300 and size 1000, piece 3 asks for
            // bytes=900-999.
            val req = Request.Builder().url(url).header("Range", "bytes=$from-${from + spec.pieceSize(p) - 1}").build()
            val t0 = System.nanoTime()
            // A failed call, an unsuccessful status, a missing body or an exception skips this
            // piece, and the loop goes on.
            val bs = try { segmentClientLazy.value.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null } } catch (e: Exception) { null } ?: continue
            if (hashOf(bs) != spec.pieces[p]) { stats.shaBad++; continue }
            val ms = (System.nanoTime() - t0) / 1_000_000.0
            // Bits per ms equal kbit/s, and dividing by 1000 gives Mbit/s: 300000 bytes in 240 ms
            // gives 10.0. Only the latest piece that passed its hash check sets the value.
            if (ms > 0) lbMbps = bs.size * 8 / ms / 1000
            if (verifier.storePiece(p, bs)) { stats.fromLb++; stats.lbBytes += bs.size }
        }
    }

    /** Builds a segment from peers and the LB, or returns it from the cache. */
    @JvmStatic
    suspend fun fetchSegment(index: Int): ByteArray? {
        val meta = segmentSources[index] ?: return null
        // A cached copy counts only if it was stored under the map's sha256.
        segmentCache.read(index, meta.sha256)?.let { return it }
        val ch = channelId ?: return null
        val now = System.currentTimeMillis()
        // The window runs three segment durations from now, 6000 ms for a 2000 ms segment. The
        // last argument is now plus 1500 ms.
        return fetchSegmentPieces(index, meta, now, now + meta.durationMs * 3, ch, now + 1500L)
    }

    // ================= state the reports and watchdogs read

    const val statsEvent = "stats"
    @JvmField val bandwidth = TimingState()
    @JvmField @Volatile var lbMbps: Double = 0.0
    @JvmField @Volatile var safeModeUntil: Long = 0L
    val peerId: String get() = stateFlow.value.peerId
    val currentChannelIndex: String? get() = channelId
    val peerInfoById: Map<String, PeerInfo> get() = peers
    val permissionMarker: String get() = lbPermit?.url ?: "\u0000"

    /**
     * Rounds to one decimal, with halves rounded upward: 3.14159 gives 3.1 and -0.25 gives -0.2.
     */
    @JvmStatic
    fun round1(v: Double): Double = Math.round(v * 10) / 10.0

    @JvmStatic
    fun sha256(bytes: ByteArray): String = hashOf(bytes)

    /**
     * Needs the current channel and an expiresAt in the future, both compared in seconds; a caduca
     * of 0 never qualifies.
     */
    @JvmStatic
    fun getActiveOrigin(): OriginSource? =
        originSource?.takeIf { it.channelId == channelId && it.expiresAt > System.currentTimeMillis() / 1000 }

    /**
     * Checks only the channel, not the expiry that getActiveOrigin also requires.
     */
    @JvmStatic
    fun isUsingOrigin(): Boolean = originChannelId != null && originChannelId == channelId

    /** P2P gave up on this channel: segments come from the LB only, for the reason given. */
    @JvmStatic
    fun blockP2pForChannel(reason: String) {
        val ch = channelId ?: return
        Log.w("P2PManager", "Canal $ch sin P2P: $reason")
        blockReasons[ch] = reason
        stopReason = reason
        p2pFailed = true
        // While the current time is before this moment, safe mode applies for 60 s after the
        // block.
        safeModeUntil = System.currentTimeMillis() + 60_000L
    }

    /** Counts a cut of playback that started at since. */
    @JvmStatic
    fun recordCut(since: Long) {
        // contarCorte then raises cortes as well and records since as lastRetryTime.
        stats.cuts++
        contarCorte(since)
    }

    // fetch
    /** Records one request to a peer: its time feeds the rtt average; a failure cools the peer down 5 s. */
    @JvmStatic
    fun recordPeerResult(peerId: String, ms: Long, bytes: Int, ok: Boolean) {
        val st = peerStats.getOrPut(peerId) { PeerStat() }
        if (ok) {
            // Keeps a running average that weights the old rtt 3 to 1: rtt 100 and a 200 ms sample
            // give (300 + 200) / 4 = 125. The first sample is taken as it is.
            st.rtt = if (st.samples == 0) ms else (st.rtt * 3 + ms) / 4
            st.samples++
        } else {
            st.cooldownUntil = System.currentTimeMillis() + 5_000L
        }
    }

    /** A peer sent a segment that does not match the map: it is dropped and never asked again. */
    @JvmStatic
    fun vetoPeer(index: Int, peerId: String) {
        Log.w("P2PManager", "Seg $index: ${peerId.take(8)} mandó datos que no coinciden; vetado")
        vetoedPeers.add(peerId)
        // The peer leaves peers and its connection is closed, while vetoedPeers keeps its id.
        peers.remove(peerId)
        rtcEngine?.closePeer(peerId)
        refreshPeerCount()
    }

    /** Counts bytes received from a peer, by its role. */
    @JvmStatic
    fun recordPeerBytes(entry: PeerInfo, bytes: Int) {
        stats.obtained++
        stats.p2pBytes += bytes
        // Only the role "semilla" counts as seed; any other role, even an empty one, counts as
        // helper.
        if (entry.role == "semilla") stats.fromSeed++ else stats.fromHelper++
    }

    /** The fetch of a segment may go on while now is inside its window. */
    @JvmStatic
    fun canUseLb(index: Int, windowStart: Long, windowEnd: Long): Boolean =
        System.currentTimeMillis() in windowStart..windowEnd && segmentInfos.containsKey(index)

    /** Gives up on a segment: its partial pieces are dropped and it counts as lost. */
    @JvmStatic
    fun abandonSegment(index: Int) {
        failedSegments.remove(index)
        stats.lost++
        Log.w("P2PManager", "Seg $index: sin tiempo para completarlo")
    }

    /**
     * Whether the missing pieces go to the LB: always once P2P failed, in fallback or without open
     * peers; otherwise when the player has waited for this segment for half of its buffer.
     */
    @JvmStatic
    fun shouldFetchFromLb(index: Int): Boolean {
        // Any of these conditions sends the pieces to the LB at once, before any wait is measured.
        if (p2pFailed || lbFallbackActive || activePeers.isEmpty()) return true
        val since = lbReadyAt[index] ?: return false
        // Example: lbDeadline 4000 and a segment ready 2500 ms ago give 2500 >= 2000, so the
        // result is true. Without an lbReadyAt entry the result is false.
        return System.currentTimeMillis() - since >= lbDeadline / 2
    }

    /** Keeps a finished segment in the cache and, on Wi-Fi or cable, tells the open peers. */
    @JvmStatic
    fun storeSegment(sha256: String, index: Int, data: ByteArray) {
        // The cache keeps the data under sha256 and may evict its oldest entry to make room.
        segmentCache.put(index, sha256, data)
        segmentTimes[index] = System.currentTimeMillis()
        failedSegments.remove(index)
        // The cache and the bookkeeping above are done even without an engine or on mobile data;
        // only the announcement is skipped.
        val rtc = rtcEngine ?: return
        if (!isWifiOrCable()) return
        for (pid in activePeers) rtc.sendText(pid, """{"type":"${SocketEvents.TYPE_HAVE_SEGMENT}","seq":$index}""")
    }
}
