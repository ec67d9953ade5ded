/*
 * Defines the value types the P2P layer passes around: each channel's route, the immutable
 * ConnectionState that P2PManager republishes through its StateFlow as new copies, the P2PStats
 * counters the fetch paths raise, and the tracker event names, data channel message types and
 * server paths. Kotlin code changes a ConnectionState with the data class copy, and Java code uses
 * the masked copy in its companion. The tracker and panel bases come from system properties, read
 * once, with local defaults.
 */
package app.p2p

/** Route of a channel: waiting for the tracker, shared over P2P, or straight from the origin. */
enum class ChannelRoute { ESPERANDO, P2P, DIRECTO }

/**
 * ChannelMode is a second name for ChannelRoute, so values of either are the same three constants.
 */
typealias ChannelMode = ChannelRoute

/** What the player shows of P2P: tracker link, own peer id, channel, peer counts and notices. */
data class ConnectionState(
    @JvmField val connected: Boolean = false,
    @JvmField val peerId: String = "",
    @JvmField val channel: String? = null,
    @JvmField val peers: Int = 0,
    @JvmField val openPeers: Int = 0,
    @JvmField val segments: Int = 0,
    @JvmField val generation: Int = 0,
    @JvmField val onWifi: Boolean = false,
    @JvmField val mode: ChannelRoute = ChannelRoute.ESPERANDO,
    @JvmField val tracker: Int = 0,
    @JvmField val requiredSpeed: Double = 0.0,
    @JvmField val notice: String = "",
    @JvmField val statusLabel: String = "",
) {
    companion object {
        /** Copy for Java callers: a set bit i in mask keeps field i of s. */
        @JvmStatic
        fun copy(
            s: ConnectionState, connected: Boolean, peerId: String?, channel: String?, peers: Int, openPeers: Int,
            segments: Int, generation: Int, onWifi: Boolean, mode: ChannelRoute?, tracker: Int, requiredSpeed: Double,
            notice: String?, statusLabel: String?, mask: Int,
        ): ConnectionState {
            // k(i) tests bit i of mask. The indices follow the constructor order, 0 for connected
            // up to 12 for statusLabel, so mask 8191 (all thirteen bits) returns a copy equal to
            // s, and mask 0 takes every field from the arguments.
            fun k(i: Int) = mask and (1 shl i) != 0
            // A clear bit takes the argument, but a null peerId, notice or statusLabel becomes the
            // empty string and a null mode keeps s.mode, while a null channel stays null. Example:
            // mask 5 sets bits 0 and 2, so the result keeps s.connected and s.channel and takes
            // the other eleven fields from the arguments.
            return ConnectionState(
                if (k(0)) s.connected else connected, if (k(1)) s.peerId else peerId ?: "", if (k(2)) s.channel else channel,
                if (k(3)) s.peers else peers, if (k(4)) s.openPeers else openPeers, if (k(5)) s.segments else segments,
                if (k(6)) s.generation else generation, if (k(7)) s.onWifi else onWifi,
                if (k(8)) s.mode else mode ?: s.mode, if (k(9)) s.tracker else tracker,
                if (k(10)) s.requiredSpeed else requiredSpeed, if (k(11)) s.notice else notice ?: "",
                if (k(12)) s.statusLabel else statusLabel ?: "",
            )
        }
    }
}

/** Counters the reports send: segments and pieces by source, bytes, waits, cuts and races. */
class P2PStats {
    @JvmField @Volatile var obtained = 0L
    @JvmField @Volatile var onTime = 0L
    @JvmField @Volatile var late = 0L
    @JvmField @Volatile var lost = 0L
    /**
     * Counts pieces rejected because their size or sha256 did not match the map, whether they came
     * from a peer or from an LB range.
     */
    @JvmField @Volatile var shaBad = 0L
    /**
     * fromSeed and fromHelper split peer deliveries by role: "semilla" counts here, and any other
     * role counts as a helper.
     */
    @JvmField @Volatile var fromSeed = 0L
    @JvmField @Volatile var fromHelper = 0L
    @JvmField @Volatile var fromLb = 0L
    @JvmField @Volatile var lbBytes = 0L
    @JvmField @Volatile var refused = 0L
    @JvmField @Volatile var fromOrigin = 0L
    @JvmField @Volatile var originBytes = 0L
    @JvmField @Volatile var originBad = 0L
    @JvmField @Volatile var permissionBad = 0L
    @JvmField @Volatile var p2pBytes = 0L
    @JvmField @Volatile var turnBytes = 0L
    @JvmField @Volatile var served = 0L
    @JvmField @Volatile var servedBytes = 0L
    @JvmField @Volatile var requests = 0L
    @JvmField @Volatile var failures = 0L
    @JvmField @Volatile var waitSumMs = 0L
    @JvmField @Volatile var waitMaxMs = 0L
    @JvmField @Volatile var firstImageMs = -1L
    @JvmField @Volatile var cuts = 0L
    @JvmField @Volatile var cutMs = 0L
    @JvmField @Volatile var races = 0L
    @JvmField @Volatile var raceWins = 0L
    @JvmField @Volatile var backupRequests = 0L
    @JvmField @Volatile var paused = 0L
}

typealias Counters = P2PStats

/** Tracker event names, data channel message types and server paths. */
object SocketEvents {
    const val OFFER = "offer"
    const val ANSWER = "answer"
    const val ICE_CANDIDATE = "ice-candidate"
    const val PEER_STATUS = "estado"
    const val ORIGIN_REFRESH = "pedir-origen"
    const val TURN_REFRESH = "pedir-turn"
    const val SEGMENT_REQUEST = "pedir"
    /**
     * Each TYPE_* constant is the same string as the constant it refers to, so either spelling
     * builds and matches the same message.
     */
    const val TYPE_REQUEST = SEGMENT_REQUEST
    const val SEGMENT_ACK = "no-tengo"
    const val TYPE_SEQ_ACK = SEGMENT_ACK
    const val PIECE_REQUEST = "pedir-pieza"
    const val PIECE_ACK = "no-tengo-pieza"
    const val TYPE_PIECE = PIECE_ACK
    const val SEGMENT_FAILED = "tengo"
    const val TYPE_HAVE_SEGMENT = SEGMENT_FAILED
    const val PIECE_FAILED = "tengo-pieza"
    const val TYPE_HAVE_PIECE = PIECE_FAILED
    const val VERSION = "hola"
    const val TYPE_HANDSHAKE = VERSION
    const val DATA_CHANNEL_LABEL = "p2p"
    const val HEALTH_PATH = "/salud"
    const val UPLOAD_TEST_PATH = "/subida"
    const val mapPath = "mapa.json"
    /**
     * Read once, when SocketEvents is first used. iniciar splits it on commas, so the property may
     * list several tracker bases.
     */
    @JvmField val trackerUrl: String = System.getProperty("telmevex.tracker", "http://127.0.0.1:3000")!!
    @JvmField val panelBaseUrl: String = System.getProperty("telmevex.panel", "http://127.0.0.1:8790")!!
    /** Edge bases the LB permits have named. */
    @JvmField val authorizedEdges: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
}
