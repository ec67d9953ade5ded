/*
 * Handles socket acknowledgements in one of two modes chosen by kind. Kind 0 processes the
 * tracker's reply to a channel join, and any other kind passes an origin payload to P2PManager for
 * a launch service. For kind 0, an error reply switches the channel to direct mode, hands over to
 * onTrackerAssigned, or schedules a JoinRetryTask. A successful reply updates config, the TURN
 * server, the heartbeat timeout and the shared AtomicStateRef. It then either disables P2P with a
 * block reason, or records segment fingerprints, known peers and a crash-tracking marker before
 * starting peer connections.
 */
package app.p2p;

import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import io.socket.client.Ack;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.p2p.ControlParser;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.Job;
import tasks.Scheduler;
import text.StringUtils;
import kotlin.collections.ArraysKt;
import p2p.P2PManager;

public final class PeerJoinAck implements Ack {
    /**
     * Selects the branch in call: 0 handles the join reply, and every other value handles the
     * origin payload.
     */
    public final int kind;
    /**
     * Holds a String channel id for kind 0 and a PlayerLaunchService otherwise; call casts it
     * without checking.
     */
    public final Object target;

    public PeerJoinAck(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void call(Object[] objArr) {
        String baseCanal;
        Object objFirstArg;
        ConnectionState connectionStateValue;
        switch (this.kind) {
            case 0:
                baseCanal = (String) this.target;
                // A null argument array yields null here, so the ack returns without effect.
                objFirstArg = objArr != null ? ArraysKt.firstOrNull(objArr) : null;
                JSONObject jSONObject = objFirstArg instanceof JSONObject ? (JSONObject) objFirstArg : null;
                // Drops stale replies: if the manager has moved to another channel since the join
                // was sent, nothing changes.
                if (jSONObject == null || !Objects.equals(P2PManager.channelId, baseCanal)) {
                    return;
                }
                P2PManager p2PManager = P2PManager.INSTANCE;
                // The "" default makes a missing error key read as success.
                String strOptString = jSONObject.optString("error", "");
                if (Objects.equals(strOptString, "canal_sin_p2p")) {
                    Log.i("P2PManager", "Canal " + baseCanal + " sin P2P según el tracker: directo");
                    // The channel will not use peers, so any running peer job is cancelled before
                    // switching to direct mode.
                    Job baseTask = P2PManager.peersJob;
                    if (baseTask != null) {
                        baseTask.cancel(null);
                    }
                    // Clears lastChannelId only if it still points at this channel, leaving a
                    // newer value alone.
                    if (Objects.equals(P2PManager.lastChannelId, baseCanal)) {
                        P2PManager.lastChannelId = null;
                    }
                    P2PManager.setChannelMode(baseCanal, ChannelRoute.DIRECTO);
                    return;
                }
                if (Objects.equals(strOptString, "otro_proceso")) {
                    P2PManager.onTrackerAssigned(jSONObject);
                    return;
                }
                // Every remaining outcome (rejection, missing peerId or success) clears
                // lastChannelId when it names this channel.
                if (Objects.equals(P2PManager.lastChannelId, baseCanal)) {
                    P2PManager.lastChannelId = null;
                }
                if (strOptString.length() > 0) {
                    Log.e("P2PManager", "Alta rechazada: " + strOptString + " — reintentando en 3 s");
                    // Cancels any pending status job before replacing it, so this code leaves only
                    // one JoinRetryTask scheduled.
                    Job statusJob = P2PManager.statusJob;
                    if (statusJob != null) {
                        statusJob.cancel(null);
                    }
                    P2PManager.statusJob = Scheduler.schedule(P2PManager.scope, new JoinRetryTask(baseCanal, null));
                    return;
                }
                String strOptString2 = jSONObject.optString("peerId", "");
                // A reply with neither an error nor a peerId is retried the same way as a
                // rejection, without logging.
                if (strOptString2.length() == 0) {
                    Job statusJob2 = P2PManager.statusJob;
                    if (statusJob2 != null) {
                        statusJob2.cancel(null);
                    }
                    P2PManager.statusJob = Scheduler.schedule(P2PManager.scope, new JoinRetryTask(baseCanal, null));
                    return;
                }
                P2PManager.pendingAccept = null;
                JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("control");
                if (jSONObjectOptJSONObject != null) {
                    P2PManager.config = ControlParser.parse(jSONObjectOptJSONObject);
                }
                List servers = IceServers.STUN_SERVERS;
                // The TURN server is replaced only when parsing yields one, so a missing "turn"
                // key keeps the previous server.
                IceServers.TurnServer iceServer = IceServers.parseTurnServer(jSONObject.optJSONObject("turn"));
                if (iceServer != null) {
                    IceServers.cachedIceServer = iceServer;
                }
                // For example, a missing interval gives 15000, 2000 is raised to 5000, and 90000
                // is capped at 60000.
                P2PManager.timeoutMs = RangesKt.coerceIn(jSONObject.optLong("heartbeatInterval", 15000L), 5000L, 60000L);
                P2PManager.onLbPermit(baseCanal, jSONObject);
                // Atomically mark the state as registered with the assigned peer id and channel
                MutableStateFlow state = P2PManager.state;
                // Rereads the state and retries compareAndSet until no other writer changed it
                // between the read and the write.
                do {
                    connectionStateValue = (ConnectionState) state.getValue();
                } while (!state.compareAndSet(connectionStateValue, ConnectionState.copy(connectionStateValue, true, strOptString2, baseCanal, 0, 0, 0, 0, false, null, 0, 0.0D, "", null, 6136)));
                // A locally recorded block reason takes precedence, and the tracker's "motivo" is
                // consulted only when there is none.
                String blockReason = P2PManager.getBlockReason(baseCanal);
                if (blockReason == null) {
                    blockReason = jSONObject.optString("motivo");
                    if (blockReason.length() == 0) {
                        // For example, soloLb=1 with an empty motivo gives "tracker", while a
                        // missing soloLb gives null and keeps P2P enabled.
                        blockReason = "tracker";
                    }
                    // The tracker's reason only applies when the channel is LB-only
                    if (jSONObject.optInt("soloLb", 0) != 1) {
                        blockReason = null;
                    }
                }
                if (blockReason != null) {
                    // Returns before the channel is marked P2P, so no fingerprints, peers or
                    // connections are set up.
                    P2PManager.disableP2p(baseCanal, blockReason);
                    Log.i("P2PManager", "Canal " + baseCanal + " sin P2P (" + blockReason + "): todo del LB");
                    return;
                }
                // Recovers from an earlier P2P failure recorded while on this same channel by
                // clearing the flag and the reason, then updating the shared state.
                if (P2PManager.p2pFailed && P2PManager.p2pFailed && Objects.equals(P2PManager.channelId, baseCanal)) {
                    Log.i("P2PManager", "Canal " + baseCanal + " vuelve al P2P (antes sin P2P por " + P2PManager.stopReason + ")");
                    P2PManager.p2pFailed = false;
                    P2PManager.stopReason = "";
                    MutableStateFlow state2 = P2PManager.state;
                    // Uses the same compare-and-set retry loop as above, this time resetting state
                    // fields after the recovery.
                    do {
                        connectionStateValue = (ConnectionState) state2.getValue();
                    } while (!state2.compareAndSet(connectionStateValue, ConnectionState.copy(connectionStateValue, false, null, null, 0, 0, 0, 0, false, null, 0, 0.0D, null, "", 4095)));
                }
                JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("huellas");
                if (jSONArrayOptJSONArray != null) {
                    int length = jSONArrayOptJSONArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jSONObjectOptJSONObject3 = jSONArrayOptJSONArray.optJSONObject(i);
                        if (jSONObjectOptJSONObject3 != null) {
                            // Missing keys default to seq -1 and bytes 0; entries that are not
                            // objects are skipped.
                            int iOptInt = jSONObjectOptJSONObject3.optInt("seq", -1);
                            String strOptString7 = jSONObjectOptJSONObject3.optString("sha256");
                            P2PManager.registerSegment(strOptString7, iOptInt, jSONObjectOptJSONObject3.optInt("bytes", 0), false);
                        }
                    }
                }
                // The channel is switched to P2P only after the tracker's fingerprints are
                // registered.
                P2PManager.setChannelMode(baseCanal, ChannelRoute.P2P);
                long jCurrentTimeMillis = System.currentTimeMillis();
                // Writes nothing if the preferences have not been set.
                SharedPreferences sharedPreferences = CrashTracker.prefs;
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editorEdit = sharedPreferences.edit();
                    if (editorEdit != null) {
                        // Stores "pid|time|time|channel" under "abierto", with both timestamps
                        // equal at join, and apply writes it asynchronously.
                        SharedPreferences.Editor editorPutString = editorEdit.putString("abierto", Process.myPid() + "|" + jCurrentTimeMillis + "|" + jCurrentTimeMillis + "|" + baseCanal);
                        if (editorPutString != null) {
                            editorPutString.apply();
                        }
                    }
                }
                JSONArray jSONArrayOptJSONArray2 = jSONObject.optJSONArray("peers");
                if (jSONArrayOptJSONArray2 != null) {
                    int length2 = jSONArrayOptJSONArray2.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        JSONObject jSONObjectOptJSONObject4 = jSONArrayOptJSONArray2.optJSONObject(i2);
                        if (jSONObjectOptJSONObject4 != null) {
                            String strOptString8 = jSONObjectOptJSONObject4.optString("peerId");
                            // An empty peerId becomes null, so such entries are skipped along with
                            // ignored peers.
                            if (strOptString8.length() <= 0) {
                                strOptString8 = null;
                            }
                            if (strOptString8 != null && !P2PManager.ignoredPeers.contains(strOptString8)) {
                                ConcurrentHashMap<String, PeerInfo> peers = P2PManager.peers;
                                Set intSet = P2PManager.parseSegments(jSONObjectOptJSONObject4.optJSONArray("segments"));
                                // Missing fields default to role "ayudante" and "cerca" 4; put
                                // replaces any existing entry with the same id.
                                String strOptString9 = jSONObjectOptJSONObject4.optString("papel", "ayudante");
                                peers.put(strOptString8, new PeerInfo(strOptString8, intSet, strOptString9, System.currentTimeMillis(), jSONObjectOptJSONObject4.optInt("cerca", 4)));
                                // Only connect to peers whose id sorts below ours
                                if (strOptString2.compareTo(strOptString8) > 0) {
                                    // Lexicographic comparison means that of two peers "b" and
                                    // "a", only "b" calls connectPeer("a").
                                    WebRtcEngine rtcService = P2PManager.rtcEngine;
                                    if (rtcService != null) {
                                        rtcService.connectPeer(strOptString8);
                                    }
                                }
                            }
                        }
                    }
                    // The count is refreshed only when the reply carried a peers array.
                    P2PManager.refreshPeerCount();
                }
                P2PManager.prefetchRecent();
                P2PManager.checkNetwork();
                // Logs just the last 8 characters of our peer id, together with the current peer
                // and fingerprint totals.
                Log.d("P2PManager", "Unido a " + baseCanal + " como " + StringUtils.takeLast(8, strOptString2) + " (" + P2PManager.peers.size() + " peers, " + P2PManager.segmentInfos.size() + " huellas)");
                return;
            default:
                OriginSource playerLaunchService = (OriginSource) this.target;
                objFirstArg = objArr != null ? ArraysKt.firstOrNull(objArr) : null;
                JSONObject jSONObject2 = objFirstArg instanceof JSONObject ? (JSONObject) objFirstArg : null;
                // Ignores the payload unless this service is still the manager's current origin
                // source.
                if (jSONObject2 != null && P2PManager.originSource == playerLaunchService) {
                    P2PManager p2PManager13 = P2PManager.INSTANCE;
                    baseCanal = playerLaunchService.channelId;
                    P2PManager.onOriginSource(baseCanal, jSONObject2.optJSONObject("origen"));
                    return;
                }
                return;
        }
    }
}
