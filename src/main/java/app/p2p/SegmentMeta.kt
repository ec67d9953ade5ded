package app.p2p

import org.json.JSONObject

/** One segment of the LB map: its seq, uri, size, sha256 and the sha256 of each piece. */
class SegmentMeta(
    @JvmField val seq: Int, @JvmField val uri: String, @JvmField val size: Int, @JvmField val sha256: String,
    @JvmField val pieceLen: Int, @JvmField val pieces: List<String>, @JvmField val durationMs: Long,
) {
    val hash: String get() = sha256
    val expectedHash: String get() = sha256
    val expectedLen: Int get() = size
    val pieceList: List<String> get() = pieces
    fun pieceSize(p: Int): Int = minOf(pieceLen, size - p * pieceLen)
    fun pieceLength(p: Int): Int = pieceSize(p)
    @JvmField val hashes: List<String> = pieces
    @JvmField val segmentId: Int = seq
}

typealias SegmentInfo = SegmentMeta
typealias PageSource = SegmentMeta

/** A segment the tracker or the map announced, by its sha256 and size. */
class SegmentRef(@JvmField val key: String, @JvmField val size: Int)

/** A peer of the channel: the segments it holds, its role, when it was seen, how near it is and the pieces it holds of unfinished segments. */
data class PeerInfo @JvmOverloads constructor(
    @JvmField val peerId: String, @JvmField val segments: Set<Int>, @JvmField val role: String,
    @JvmField val lastSeen: Long, @JvmField val network: Int, @JvmField val partialPieces: Map<Int, Set<Int>> = emptyMap(),
) {
    val id: String get() = peerId
}

/** Measured link to one peer. */
class PeerStat {
    @JvmField @Volatile var rtt = 0L
    @JvmField @Volatile var samples = 0
    @JvmField @Volatile var cooldownUntil = 0L
    @JvmField @Volatile var speed = 0.0
}

/** Permit of the load balancer to read a channel from an edge until expiresAt (s). */
class LbPermit(@JvmField val channelId: String, @JvmField val url: String, @JvmField val expiresAt: Long) {
    companion object {
        fun from(channel: String, data: JSONObject?): LbPermit? {
            val url = data?.optString("url")?.trimEnd('/') ?: return null
            return if (url.isEmpty()) null else LbPermit(channel, url, data.optLong("caduca", 0L))
        }
    }
}

/** Origin this install reads a channel from, valid until expiresAt (s). */
class OriginSource(@JvmField val channelId: String, @JvmField val url: String, @JvmField val expiresAt: Long)

/** Segments held in memory by seq, checked against their sha256 on read. */
class SegmentCache(private val max: Int = 30) {
    private val map = object : LinkedHashMap<Int, Pair<String, ByteArray>>() {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Int, Pair<String, ByteArray>>?) = size > max
    }
    @Synchronized fun put(seq: Int, sha256: String, data: ByteArray) { map[seq] = sha256 to data }
    @Synchronized fun read(seq: Int, sha256: String?): ByteArray? = map[seq]?.takeIf { it.first == sha256 }?.second
    @Synchronized fun keys(): List<Int> = map.keys.sorted()
}

/** Map-poll settings the tracker sends under "control". */
class ControlConfig(@JvmField val successDelay: Long)

object ControlParser {
    @JvmStatic
    fun parse(control: JSONObject?): ControlConfig =
        ControlConfig((control?.optLong("mapaMs", 2000L) ?: 2000L).coerceIn(500L, 10_000L))
}
