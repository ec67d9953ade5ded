/*
 * Builds one segment by polling every 80 ms and handing its missing pieces to peers and to the
 * "lb" source, until every piece slot is filled or the fetch has to stop. Pieces are kept in a
 * PieceBuffer stored in failedSegments, so a later call for the same SegmentInfo object starts
 * from the pieces already received. Each pass checks the cache, the load window and the engine,
 * then dispatches to "lb", assigns pieces one by one, adds backup peers for late tail pieces and
 * gives any leftovers to one idle peer. The launched tasks share the assignment and load maps with
 * this loop. At the end the pieces are joined and checked against the expected size and hash.
 */
package app.p2p

import p2p.P2PManager

import android.util.Log
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import java.util.concurrent.ConcurrentHashMap

private const val FETCH_STEP_MS = 80L
private const val RETRY_INTERVAL_MS = 2_000L
private const val BACKUP_TRIGGER_TAIL = 2
private const val BACKUP_DEFAULT_RTT_MS = 1_200.0

suspend fun P2PManager.fetchSegmentPieces(
    index: Int,
    info: SegmentInfo,
    windowStart: Long,
    windowEnd: Long,
    channel: String,
    seedAllowedAt: Long
): ByteArray? = coroutineScope {
    var buffer = failedSegments[index]
    // The buffer is reused only for the identical SegmentInfo instance (a reference check), so a
    // replaced map entry starts with empty pieces.
    if (buffer == null || buffer.info !== info) {
        buffer = PieceBuffer(info)
        failedSegments[index] = buffer
    }
    val capturedBuffer = buffer
    // Maps a piece index to the peer id or "lb" currently responsible for it; concurrent because
    // launched tasks receive and update it.
    val assignments = ConcurrentHashMap<Int, String>()
    val assignedAt = ConcurrentHashMap<Int, Long>()
    val backupAssigned = ConcurrentHashMap<Int, String>()
    val peerLoad = ConcurrentHashMap<String, Int>()
    // Keys are "peerId:pieceIndex" for single-piece picks and "peerId:*" for whole-batch picks.
    val usedPairs = HashMap<String, Int>()
    // Allows at most one "lb" dispatch every 2,000 ms.
    var nextRetryTime = 0L

    while (true) {
        val complete = synchronized(capturedBuffer) { capturedBuffer.chunks.all { it != null } }
        if (complete) break
        val cachePath = segmentCache.read(index, info.hash)
        // A cached copy ends the fetch early: outstanding tasks are cancelled and the lookup
        // result is returned.
        if (cachePath != null) {
            coroutineContext.cancelChildren(); return@coroutineScope cachePath
        }

        // The fetch goes on only while the window allows it, the same channel is current and the
        // map still holds this exact info; abandonSegment runs only when the channel itself did
        // not change.
        val lbAllowed = canUseLb(index, windowStart, windowEnd) && currentChannelIndex == channel &&
            segmentSources[index] === info
        if (!lbAllowed) {
            coroutineContext.cancelChildren()
            if (currentChannelIndex == channel) abandonSegment(index)
            return@coroutineScope null
        }
        val engine = rtcEngine
        if (engine == null) {
            coroutineContext.cancelChildren(); return@coroutineScope null
        }

        val now = System.currentTimeMillis()
        // Example: at now=10,000, every missing piece not already on "lb" is moved to "lb",
        // including pieces held by a peer, and the next dispatch is allowed at 12,000 or later.
        if (shouldFetchFromLb(index) && now >= nextRetryTime && now >= lbBlockedUntil) {
            val toLb = ArrayList(capturedBuffer.missingPieces().filter { assignments[it] != "lb" })
            if (toLb.isNotEmpty()) {
                nextRetryTime = now + RETRY_INTERVAL_MS
                toLb.forEach { assignments[it] = "lb" }
                launch { PeerCleanup(capturedBuffer.info, capturedBuffer, toLb, assignments).run() }
            }
        }

        // Once p2p has failed, each pass only re-checks completion, the cache and "lb".
        if (p2pFailed) { delay(FETCH_STEP_MS); continue }

        // The pool holds peers that are not vetoed, have an OPEN data channel and are past any
        // cooldown.
        val pool = mutableListOf<PeerInfo>()
        peers.values.forEach { p ->
            if (p.peerId !in vetoedPeers &&
                engine.dataChannels[p.peerId]?.state() == DataChannel.State.OPEN &&
                (peerStats[p.peerId]?.cooldownUntil ?: 0L) <= System.currentTimeMillis()
            ) pool.add(p)
        }
        val nonSeeds = pool.filter { it.role != "semilla" }

        // Los pares "semilla" solo se eligen si no hay otros o si ya se llegó a seedAllowedAt
        val trySeeds = nonSeeds.isEmpty() || (nonSeeds.isNotEmpty() && now >= seedAllowedAt)
        val leastLoadedComparator = PeerPieceFilter(
            engine = engine,
            index = index,
            usedPairs = usedPairs,
            peerLoad = peerLoad
        )

        val primaryFetcher = FieldExtractor(10)
        val backupFetcher = FieldExtractor(11)
        val loadFetcher = FieldExtractor(12)

        val comparator = compareBy<PeerInfo>(
            { it: PeerInfo -> primaryFetcher.invoke(it) as Comparable<*> },
            { it: PeerInfo -> CallbackFunction(2, peerLoad).invoke(it) as Comparable<*> },
            { it: PeerInfo -> backupFetcher.invoke(it) as Comparable<*> },
            { it: PeerInfo -> loadFetcher.invoke(it) as Comparable<*> }
        )

        // Only pieces with neither a primary nor a backup owner are assigned here.
        val missingUnassigned = capturedBuffer.missingPieces().filter { !assignments.containsKey(it) && !backupAssigned.containsKey(it) }
        missingUnassigned.forEach { pieceIndex ->
            val eligible = pool.filter {
                leastLoadedComparator.invoke(it, pieceIndex)
            }
            // Shuffling before the stable sort breaks ties between equally ranked peers at random.
            val shuffled = eligible.toMutableList()
            shuffled.shuffle()
            val select = shuffled.sortedWith(comparator).filter {
                !(it.role == "semilla" && !trySeeds)
            }

            select.firstOrNull()?.let { winner ->
                assignments[pieceIndex] = winner.peerId
                // The start time feeds the backup grace check below.
                assignedAt[pieceIndex] = System.currentTimeMillis()
                peerLoad.merge(winner.peerId, 1) { old, added -> old + added }
                usedPairs.merge("${winner.peerId}:$pieceIndex", 1) { old, added -> old + added }
                launch { PageLoadTask(engine, winner, info, capturedBuffer, pieceIndex, assignments, assignedAt, peerLoad).run() }
            }
        }

        val tail = capturedBuffer.missingPieces()
        // Backups start only when two or fewer pieces are still missing.
        if (tail.size <= BACKUP_TRIGGER_TAIL) {
            tail.forEach { pieceIndex ->
                val currentAssigned = assignments[pieceIndex]?.takeIf { it != "lb" } ?: return@forEach
                if (backupAssigned.containsKey(pieceIndex)) return@forEach
                val startedAt = assignedAt[pieceIndex] ?: return@forEach
                val rtt = peerStats[currentAssigned]?.takeIf { it.samples > 0 }?.rtt?.toDouble() ?: BACKUP_DEFAULT_RTT_MS
                // Example: an rtt of 200 gives 700 ms of grace; with no samples it is 1,200 × 1.5
                // + 400 = 2,200 ms. Pieces owned by "lb" or with no start time get no backup.
                val graceMs = rtt * 1.5 + 400
                if ((now - startedAt).toDouble() < graceMs) return@forEach

                val candidateList = mutableListOf<PeerInfo>()
                pool.forEach {
                    // A backup must be a different peer than the current owner.
                    if (it.peerId != currentAssigned && leastLoadedComparator.invoke(it, pieceIndex)) {
                        candidateList.add(it)
                    }
                }
                val select = candidateList.toMutableList()
                select.shuffle()
                select.sortedWith(comparator).filter {
                    !(it.role == "semilla" && !trySeeds)
                }.firstOrNull()?.let { winner ->
                    backupAssigned[pieceIndex] = winner.peerId
                    peerLoad.merge(winner.peerId, 1) { old, added -> old + added }
                    usedPairs.merge("${winner.peerId}:$pieceIndex", 1) { old, added -> old + added }
                    stats.backupRequests++
                    launch { PieceCleanup(engine, winner, info, capturedBuffer, pieceIndex, backupAssigned, peerLoad).run() }
                }
            }
        }

        // Pieces still without any owner are all given to one peer with no load, fewer than 2
        // pending acks (a missing count is treated as 1), the segment listed, and fewer than 2
        // earlier batch picks.
        val stillMissing = capturedBuffer.missingPieces().filter { !assignments.containsKey(it) && !backupAssigned.containsKey(it) }
        if (stillMissing.isNotEmpty()) {
            val singles = pool.filter {
                (engine.pendingAcks[it.peerId] ?: 1) < 2
                    && index in it.segments
                    && (usedPairs["${it.peerId}:*"] ?: 0) < 2
                    && (peerLoad[it.peerId] ?: 0) == 0
            }
            val shuffledSingles = singles.toMutableList()
            shuffledSingles.shuffle()
            shuffledSingles.sortedWith(compareBy<PeerInfo>(
                { it: PeerInfo -> FieldExtractor(7).invoke(it) as Comparable<*> },
                { it: PeerInfo -> FieldExtractor(8).invoke(it) as Comparable<*> },
                { it: PeerInfo -> FieldExtractor(9).invoke(it) as Comparable<*> }
            )).filter { !(it.role == "semilla" && !trySeeds) }
                .firstOrNull()?.let { winner ->
                stillMissing.forEach { assignments[it] = winner.peerId }
                // Set rather than merged, because the filter above required a load of 0.
                peerLoad[winner.peerId] = 1
                usedPairs.merge("${winner.peerId}:*", 1) { old, added -> old + added }
                launch { PieceFetcher(engine, winner, index, info, capturedBuffer, stillMissing, peerLoad, assignments).run() }
            }
        }

        // Espera 80 ms antes de volver a revisar las piezas
        delay(FETCH_STEP_MS)
    }

    // Leftover primary and backup tasks are cancelled once every slot is filled.
    coroutineContext.cancelChildren()
    val segData = synchronized(capturedBuffer) {
        // Pieces are joined in index order; a null slot adds nothing.
        val size = capturedBuffer.chunks.sumOf { it?.size ?: 0 }
        ByteArray(size).also { combined ->
            var offset = 0
            capturedBuffer.chunks.forEach { arr -> arr?.let { System.arraycopy(it, 0, combined, offset, it.size); offset += it.size } }
        }
    }
    if (segData.size == info.size && hashOf(segData) == info.hash) {
        storeSegment(info.hash, index, segData); return@coroutineScope segData
    }
    // remove(key, value) drops the buffer only if it is still the one stored, so the next attempt
    // starts with empty pieces.
    Log.e("P2PManager", "Seg $index: los pedazos no forman el segmento del mapa"); failedSegments.remove(index, capturedBuffer); return@coroutineScope null
}
