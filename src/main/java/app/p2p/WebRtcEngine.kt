/*
 * Manages WebRTC peer connections keyed by socket id, each carrying one ordered data channel, and
 * exchanges segment data with those peers. connectPeer builds the connection and channel and
 * starts an offer. onChannelOpen sends a handshake and advertises held segments and pieces.
 * requestPiece sends a request and waits on a deferred that onChunk completes once every chunk for
 * that request key has arrived. Request state in pendingRequests, chunkBuffers and lastActivity
 * shares the request key, which requestBlock builds as "peerId:seq"; closePeer clears every entry
 * with that peer prefix and hands the native close to the single-thread executor.
 */
package app.p2p

import p2p.P2PManager

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext

/**
 * maxPeers caps how many entries connectPeer lets into peerConnections; later connect calls are
 * ignored once the cap is reached.
 */
class WebRtcEngine internal constructor(context: Context, @JvmField internal val signaling: CrashTracker, @JvmField val maxPeers: Int) {
    /**
     * One worker thread, so PeerCloseTask jobs run one at a time and off the caller's thread.
     */
    val executor: ExecutorService =
        Executors.newSingleThreadExecutor(DaemonThreadFactory())

    @JvmField
    val peerConnections: ConcurrentHashMap<String, PeerConnection> = ConcurrentHashMap()
    @JvmField
    val dataChannels: ConcurrentHashMap<String, DataChannel> = ConcurrentHashMap()
    /**
     * One deferred per request key; onChunk completes it with the reassembled payload, and
     * closePeer or a newer request with the same key cancels it.
     */
    @JvmField
    val pendingRequests: ConcurrentHashMap<String, CompletableDeferred<ByteArray?>> = ConcurrentHashMap()

    val peerConnectionFactory: PeerConnectionFactory
    /**
     * Keyed by peer id, as are pendingSeqs and pendingAcks; in this class they are only cleared,
     * by closePeer.
     */
    @JvmField
    val peerCandidates: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    /**
     * Partial reassembly state per request key, created by the first chunk of a multi-chunk reply
     * and removed once it is complete or the request ends.
     */
    val chunkBuffers: ConcurrentHashMap<String, ChunkBuffer> = ConcurrentHashMap()
    /**
     * Time in milliseconds of the last chunk seen per request key; requestPiece uses it for its
     * idle timeout.
     */
    val lastActivity: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    val pendingSeqs: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    @JvmField
    val pendingAcks: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    init {
        val initializationOptions = org.webrtc.PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .createInitializationOptions()

        // The global initialize call has to happen before the factory builder is used.
        org.webrtc.PeerConnectionFactory.initialize(initializationOptions)

        val builder = org.webrtc.PeerConnectionFactory.builder()
            .setOptions(org.webrtc.PeerConnectionFactory.Options())

        peerConnectionFactory = builder.createPeerConnectionFactory()
    }

    fun connectPeer(socketId: String) {
        // 1. Chequeo de duplicados
        if (peerConnections.containsKey(socketId)) {
            return
        }

        // 2. Chequeo del límite
        if (peerConnections.size >= this.maxPeers) {
            Log.d("WebRtcEngine", "Límite de ${this.maxPeers} conexiones alcanzado, ignorando ${socketId.take(8)}")
            return
        }

        // A null result means the factory refused the configuration; nothing is stored in that
        // case.
        val pc = createPeerConnection(socketId)
        if (pc == null) {
            Log.e("WebRtcEngine", "No se pudo crear PeerConnection con $socketId")
            return
        }
        peerConnections[socketId] = pc

        val dcInit = DataChannel.Init()
        dcInit.ordered = true
        dcInit.maxRetransmits = -1 // Ilimitado

        val dc = pc.createDataChannel(WebRtcEngine.CHANNEL_LABEL, dcInit)
        if (dc != null) {
            dataChannels[socketId] = dc
            dc.registerObserver(DataChannelObserver(this, socketId, dc))

            // The channel is opened here if it already reports OPEN; a failing state() call
            // becomes null through runCatching and skips this.
            if (runCatching { dc.state() }.getOrNull() == DataChannel.State.OPEN) {
                onChannelOpen(socketId)
            }
        }

        // Starts negotiation as the offering side; a created description goes to
        // SessionDescriptionHandler and an error goes to SdpErrorLogger.
        pc.createOffer(
            newSdpObserver(
                onSuccess = SessionDescriptionHandler(0, this, socketId, pc),
                onFailure = SdpErrorLogger(this, 1, socketId)
            ),
            MediaConstraints()
        )
    }

    /**
     * Goes to every peer that has a channel entry; sendText silently skips channels that are not
     * open.
     */
    fun broadcastPiece(seq: Int, p: Int) {
        val msg = """{"type":"${SocketEvents.TYPE_HAVE_PIECE}","seq":$seq,"p":$p}"""
        val peers = dataChannels.keys
        for (pid in peers) {
            sendText(pid, msg)
        }
    }

    /**
     * Splits bytes into 16384-byte chunks with a big-endian header. For example, 40000 bytes give
     * total = (40000 + 16383) / 16384 = 3 chunks of 16384, 16384 and 7232 bytes. It returns false
     * for empty input, or at the first failed send, after earlier chunks have already gone out.
     */
    fun sendChunked(channel: DataChannel, bytes: ByteArray, seq: Int, p: Int): Boolean {
        if (bytes.isEmpty()) {
            return false
        }
        val mtu = 16384
        val total = (bytes.size + mtu - 1) / mtu
        // With p >= 0 the header is seq, p, index and total (16 bytes); otherwise it is seq, index
        // and total (12 bytes).
        val headerSize = if (p >= 0) 16 else 12
        var index = 0
        var offset = 0

        while (offset < bytes.size) {
            val end = Math.min(offset + mtu, bytes.size)
            val chunkLen = end - offset
            val buffer = ByteArray(headerSize + chunkLen)

            if (p >= 0) {
                // The top bit marks the 16-byte form, so seq 5 is written as 0x80000005; the flag
                // only distinguishes the forms when seq itself is non-negative.
                writeInt(buffer, 0, seq or Int.MIN_VALUE)
                writeInt(buffer, 4, p)
                writeInt(buffer, 8, index)
                writeInt(buffer, 12, total)
            } else {
                writeInt(buffer, 0, seq)
                writeInt(buffer, 4, index)
                writeInt(buffer, 8, total)
            }

            System.arraycopy(bytes, offset, buffer, headerSize, chunkLen)
            val sendResult = runCatching {
                // The true flag sends the chunk as a binary message, while text messages go
                // through sendText.
                channel.send(DataChannel.Buffer(ByteBuffer.wrap(buffer), true))
            }.getOrDefault(false)

            if (!sendResult) {
                return false
            }

            offset = end
            index++
        }

        return true
    }

    /**
     * Request-scoped maps are matched by the "peerId:" prefix. Cancelling a deferred makes the
     * waiting requestPiece end with null.
     */
    fun closePeer(peerId: String) {
        val requestsToRemove = ArrayList<MutableMap.MutableEntry<String, CompletableDeferred<ByteArray?>>>()
        for (entry in pendingRequests.entries) {
            if (entry.key.startsWith("$peerId:")) {
                requestsToRemove.add(entry)
            }
        }

        for (entry in requestsToRemove) {
            val key = entry.key
            val task = entry.value
            task.cancel()
            pendingRequests.remove(key)
        }

        peerCandidates.remove(peerId)

        val chunksToRemove = ArrayList<String>()
        for (key in chunkBuffers.keys) {
            if (key.startsWith("$peerId:")) {
                chunksToRemove.add(key)
            }
        }
        for (key in chunksToRemove) {
            chunkBuffers.remove(key)
        }

        val activityToRemove = ArrayList<String>()
        for (key in lastActivity.keys) {
            if (key.startsWith("$peerId:")) {
                activityToRemove.add(key)
            }
        }
        for (key in activityToRemove) {
            lastActivity.remove(key)
        }

        pendingSeqs.remove(peerId)
        pendingAcks.remove(peerId)

        val dc = dataChannels.remove(peerId)
        val pc = peerConnections.remove(peerId)

        // The native close only runs if the peer still had a channel or a connection, so a
        // repeated call for the same peer does nothing here.
        if (dc != null || pc != null) {
            executor.execute(PeerCloseTask(this, dc, pc))
        }
    }

    fun closeAll() {
        // Keys are copied first because closePeer removes entries from peerConnections.
        val snapshot = peerConnections.keys.toList()
        for (socketId in snapshot) {
            closePeer(socketId)
        }
    }

    /**
     * Builds the ICE server list from the STUN servers, plus cached TURN credentials when they
     * remain valid for more than 600 seconds.
     */
    fun createPeerConnection(socketId: String): PeerConnection? {
        val rtcIceServers = mutableListOf<PeerConnection.IceServer>()

        // 1. Añadir servidores STUN base
        val stun = IceServers.STUN_SERVERS
        for (url in stun) {
            rtcIceServers.add(PeerConnection.IceServer.builder(url).createIceServer())
        }

        // 2. Añadir TURN dinámico desde la caché, solo si le quedan más de 10 minutos de validez
        val now = System.currentTimeMillis() / 1000
        val turnCreds = IceServers.cachedIceServer?.takeIf { it.expiresAt - now > 600L }

        if (turnCreds != null) {
            for (url in turnCreds.urls) {
                rtcIceServers.add(
                    PeerConnection.IceServer.builder(url)
                        .setUsername(turnCreds.username)
                        .setPassword(turnCreds.password)
                        .createIceServer()
                )
            }
        }

        val rtcConfig = PeerConnection.RTCConfiguration(rtcIceServers)
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE

        return peerConnectionFactory.createPeerConnection(
            rtcConfig,
            PeerConnectionObserver(this, socketId)
        )
    }

    /**
     * The handshake goes out on every open. Segment and piece advertising happens only when the
     * peer is newly added to activePeers and the link is Wi-Fi or cable.
     */
    fun onChannelOpen(peerId: String) {
        sendText(peerId, "{\"type\":\"${SocketEvents.TYPE_HANDSHAKE}\",\"v\":2}")

        val activeAdded = P2PManager.activePeers.add(peerId)

        if (activeAdded) {
            Log.d("P2PManager", "DataChannel ABIERTO con ${peerId.take(8)}")

            P2PManager.refreshReadyPeers()

            if (P2PManager.isWifiOrCable()) {
                val rtcEngineToUse = P2PManager.rtcEngine

                if (rtcEngineToUse != null) {
                    for (seq in P2PManager.getSegmentsHeld()) {
                        val sid = seq as Int
                        rtcEngineToUse.sendText(peerId, "{\"type\":\"${SocketEvents.TYPE_HAVE_SEGMENT}\",\"seq\":$sid}")
                    }

                    val failedIt = P2PManager.failedSegments.entries.iterator()
                    while (failedIt.hasNext()) {
                        val entry = failedIt.next()
                        val seq = entry.key as Int
                        val pb = entry.value as PieceBuffer

                        // Non-null chunk indexes are collected while holding pb's lock and then
                        // sent after it is released. For example, chunks [x, null, y] advertise
                        // pieces 0 and 2.
                        val pieces = synchronized(pb) {
                            val list = mutableListOf<Int>()
                            val iterator = pb.chunks.indices.iterator()
                            while (iterator.hasNext()) {
                                val value = iterator.next()
                                val idx = value as Int
                                if (pb.chunks[idx] != null) {
                                    list.add(idx)
                                }
                            }
                            list
                        }

                        for (p in pieces) {
                            val pid = p as Int
                            rtcEngineToUse.sendText(peerId, "{\"type\":\"${SocketEvents.TYPE_HAVE_PIECE}\",\"seq\":$seq,\"p\":$pid}")
                        }
                    }
                }
            }
        }

        val pc = peerConnections[peerId]
        if (pc != null) {
            runCatching {
                // Stats collection is best-effort; runCatching discards any exception.
                pc.getStats(StatsObserver(this, 0, peerId))
            }
        }
    }

    suspend fun requestBlock(peerId: String, seq: Int): ByteArray? {
        val reqKey = "$peerId:$seq"
        val message = """{"type":"${SocketEvents.TYPE_REQUEST}","seq":$seq}"""
        return requestPiece(peerId, reqKey, message)
    }

    /**
     * Returns null if the channel is not open, the send fails, the wait times out, the reply is
     * empty, or the deferred is cancelled.
     */
    suspend fun requestPiece(peerId: String, reqKey: String, message: String): ByteArray? {
        val deferred = CompletableDeferred<ByteArray?>()

        val dc = dataChannels[peerId]
        if (dc == null || dc.state() != DataChannel.State.OPEN) {
            return null
        }

        // A request that is still waiting under the same key is cancelled, so only the newest
        // caller receives the data.
        val oldTask = pendingRequests.remove(reqKey)
        oldTask?.cancel()

        pendingRequests[reqKey] = deferred
        val initialLastActivity = System.currentTimeMillis()
        lastActivity[reqKey] = initialLastActivity

        val sent = runCatching {
            dc.send(DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray()), false))
        }.getOrDefault(false)

        if (!sent) {
            pendingRequests.remove(reqKey)
            lastActivity.remove(reqKey)
            return null
        }

        var data: ByteArray? = null
        try {
            while (true) {
                // The wait is split into 250 ms slices so the timeouts below are checked between
                // them.
                data = withTimeoutOrNull(250L) { deferred.await() }
                val now = System.currentTimeMillis()

                // Si llegan datos, salimos; una respuesta vacía se trata como ausencia de datos.
                if (data != null) {
                    if (data.isEmpty()) data = null
                    break
                }

                val currentLastActivity = lastActivity[reqKey] ?: initialLastActivity
                // Each chunk resets the idle clock. Chunks arriving every 2 s therefore never trip
                // the 3000 ms idle limit, but the request still ends after 15000 ms in total.
                if ((now - currentLastActivity) > 3000 || (now - initialLastActivity) > 15000) {
                    // Hard timeout: ni un solo byte en 3s, o más de 15s en total.
                    break
                }
            }
        } catch (e: CancellationException) {
            // This rethrows only if the caller's own coroutine was cancelled. If just the deferred
            // was cancelled, data is still null and that null is returned.
            coroutineContext.ensureActive()
        }

        // Cleanup runs on every path, so chunks that arrive late find no pending request and are
        // dropped by onChunk. A request replaced by a newer one under the same key leaves the
        // newer one's state in place.
        if (pendingRequests.remove(reqKey, deferred)) {
            chunkBuffers.remove(reqKey)
            lastActivity.remove(reqKey)
        }
        return data
    }

    fun sendSeqAck(seq: Int, peerId: String) {
        val ackMsg = """{"type":"${SocketEvents.TYPE_SEQ_ACK}","seq":$seq}"""
        sendText(peerId, ackMsg)
    }

    fun sendPieceMessage(peerId: String, seq: Int, p: Int) {
        val pMsg = """{"type":"${SocketEvents.TYPE_PIECE}","seq":$seq,"p":$p}"""
        sendText(peerId, pMsg)
    }

    /**
     * Drops the message silently if the channel is missing or not open, and ignores the send
     * result.
     */
    fun sendText(peerId: String, texto: String) {
        val dc = dataChannels[peerId] ?: return
        if (runCatching { dc.state() }.getOrNull() != DataChannel.State.OPEN) {
            return
        }
        runCatching {
            dc.send(DataChannel.Buffer(ByteBuffer.wrap(texto.toByteArray()), false))
        }.getOrDefault(false)
    }

    fun onChunk(index: Int, total: Int, reqKey: String, data: ByteArray) {
        // Totals of 0 or 1 complete the request immediately with this single chunk.
        if (total <= 1) {
            pendingRequests[reqKey]?.complete(data)
            return
        }

        // At most 2048 chunks are accepted, which is 32 MiB at 16384 bytes per chunk.
        if (total > 2048 || index < 0 || index >= total) {
            return
        }

        if (!pendingRequests.containsKey(reqKey)) return

        // Actualizamos el tiempo de actividad al recibir cada chunk
        lastActivity[reqKey] = System.currentTimeMillis()

        // putIfAbsent makes concurrent first chunks share one buffer instead of each creating
        // their own.
        val state = chunkBuffers[reqKey] ?: run {
            val newState = ChunkBuffer(total)
            val existing = chunkBuffers.putIfAbsent(reqKey, newState)
            existing ?: newState
        }

        // A total that disagrees with the existing buffer discards all the chunks gathered so far.
        if (state.total != total) {
            chunkBuffers.remove(reqKey)
            return
        }

        // Duplicate indexes are counted once. Assembly follows index order, so chunks that arrive
        // as 2, 0, 1 are joined as 0, 1, 2.
        synchronized(state) {
            if (state.chunks[index] == null) {
                state.chunks[index] = data
                state.received++
            }

            if (state.received == state.total) {
                chunkBuffers.remove(reqKey)
                var totalLength = 0

                for (chunk in state.chunks) {
                    totalLength += chunk?.size ?: 0
                }

                val assembled = ByteArray(totalLength)
                var offset = 0

                for (chunk in state.chunks) {
                    if (chunk != null) {
                        System.arraycopy(chunk, 0, assembled, offset, chunk.size)
                        offset += chunk.size
                    }
                }

                pendingRequests[reqKey]?.complete(assembled)
            }
        }
    }

    /**
     * Envía datos por el canal solo en Wi-Fi/cable y si la cola de envío no está llena,
     * limitando el ritmo con un token bucket según la velocidad requerida.
     * El envío real lo hace `onFinish`.
     */
    fun sendThrottled(peerId: String, data: ByteArray, onFinish: (DataChannel) -> Boolean): Boolean {
        val dc = dataChannels[peerId] ?: return false
        // This limits the local send queue of the channel (bufferedAmount), not the peer's buffer.
        val MAX_REMOTE_BUFFER_BYTES = 4L * 1024 * 1024

        if (dc.bufferedAmount() > MAX_REMOTE_BUFFER_BYTES) {
            Log.d("WebRtcEngine", "No servido a ${peerId.take(8)}: cola de envío llena")
            return false
        }

        val size = data.size.toLong()

        val isWifiOrCable = P2PManager.isWifiOrCable()

        if (isWifiOrCable) {
            synchronized(P2PManager.lock) {
                val now = System.currentTimeMillis()
                // getRequiredSpeed is converted from megabits per second to bytes per millisecond:
                // 8 gives 8 * 1e6 / 8 / 1000 = 1000.
                val bytesPerMs = P2PManager.getRequiredSpeed().toDouble() * 1000000 / 8 / 1000
                // The bucket holds two seconds of rate, but never less than 1.5e6 bytes. For
                // example, at 8 Mbit/s it holds 2e6 bytes, and at 4 Mbit/s it holds 1.5e6.
                val maxTokens = Math.max(2000 * bytesPerMs, 1.5E6)

                // unusedTotal stores the last refill time in milliseconds, and 0 means the bucket
                // was never used, so it starts full. unusedRate holds the tokens.
                val t = P2PManager.unusedTotal
                if (t == 0L) {
                    P2PManager.unusedRate = maxTokens
                } else {
                    P2PManager.unusedRate = Math.min(maxTokens, (now - t) * bytesPerMs + P2PManager.unusedRate)
                }
                P2PManager.unusedTotal = now

                // A send is allowed whenever tokens are positive, even if it is larger than the
                // balance. For example, 1.5e6 tokens minus 2e6 bytes leaves -5e5, which takes 500
                // ms to repay at 1000 bytes/ms.
                if (P2PManager.unusedRate <= 0.0) {
                    return false
                }

                P2PManager.unusedRate -= size.toDouble()
            }
            // onFinish runs outside the lock, and its tokens stay spent even if it fails.
            if (!onFinish(dc)) {
                Log.w("WebRtcEngine", "Envío incompleto a ${peerId.take(8)}")
                return false
            }
            return true
        } else {
            return false
        }
    }

    fun newSdpObserver(
        onSuccess: ((Any?) -> Any?)? = null,
        onDone: (() -> Any?)? = null,
        onFailure: ((Any?) -> Any?)? = null
    ): SimpleSdpObserver {
        return SimpleSdpObserver(onSuccess, onDone, onFailure)
    }

    companion object {
        @JvmField
        val CHANNEL_LABEL: String = SocketEvents.DATA_CHANNEL_LABEL

        /**
         * Writes big-endian, so 0x80000005 becomes the bytes 80 00 00 05.
         */
        fun writeInt(buffer: ByteArray, offset: Int, value: Int) {
            buffer[offset] = (value shr 24).toByte()
            buffer[offset + 1] = (value shr 16).toByte()
            buffer[offset + 2] = (value shr 8).toByte()
            buffer[offset + 3] = value.toByte()
        }

        @JvmStatic
        fun readInt(offset: Int, bytes: ByteArray): Int {
            // Masking with 0xff stops sign extension, which makes this the exact inverse of
            // writeInt.
            return ((bytes[offset].toInt() and 0xff) shl 24) or
                ((bytes[offset + 1].toInt() and 0xff) shl 16) or
                ((bytes[offset + 2].toInt() and 0xff) shl 8) or
                (bytes[offset + 3].toInt() and 0xff)
        }

        /**
         * Follows the id stored under idMember to another stats entry and reads its candidateType;
         * it returns null if any step is missing or is not a String.
         */
        fun getCandidateType(stats: RTCStats?, statsMap: Map<String, RTCStats>, idMember: String): String? {
            val id = stats?.members?.get(idMember) as? String
            return (id?.let { statsMap[it] })?.members?.get("candidateType") as? String
        }
    }
}

/** SdpObserver handing each outcome to the given callbacks (created description, set done, error text). */
class SimpleSdpObserver(
    private val onSuccess: ((Any?) -> Any?)?,
    private val onDone: (() -> Any?)?,
    private val onFailure: ((Any?) -> Any?)?
) : org.webrtc.SdpObserver {
    override fun onCreateSuccess(sdp: org.webrtc.SessionDescription) { onSuccess?.invoke(sdp) }
    override fun onSetSuccess() { onDone?.invoke() }
    override fun onCreateFailure(error: String?) { onFailure?.invoke(error) }
    override fun onSetFailure(error: String?) { onFailure?.invoke(error) }
}

/** Chunks of one request gathered until all `total` have arrived. */
class ChunkBuffer(val total: Int) {
    val chunks: Array<ByteArray?> = arrayOfNulls(total)
    var received: Int = 0
}

/** Closes and frees a peer's data channel and connection off the caller's thread. */
class PeerCloseTask(
    private val engine: WebRtcEngine,
    private val dc: org.webrtc.DataChannel?,
    private val pc: org.webrtc.PeerConnection?
) : Runnable {
    override fun run() {
        runCatching { dc?.close(); dc?.dispose() }
        runCatching { pc?.close(); pc?.dispose() }
    }
}

/** Stores the local candidate type of the peer's selected candidate pair in pendingSeqs, where StatsReporter reads it. */
class StatsObserver(private val engine: WebRtcEngine, private val kind: Int, private val peerId: String) :
    org.webrtc.RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: org.webrtc.RTCStatsReport) {
        val map = report.statsMap
        val pair = map.values.firstOrNull { it.members["state"] == "succeeded" } ?: return
        val type = WebRtcEngine.getCandidateType(pair, map, "localCandidateId") ?: return
        engine.pendingSeqs[peerId] = type
    }
}
