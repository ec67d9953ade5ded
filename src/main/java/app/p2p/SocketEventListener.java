/*
 * Routes Socket.IO tracker events to handlers that change the shared static state in P2PManager
 * and the WebRTC engine held there. Each instance is bound to one event id, and call dispatches on
 * it, taking the first event argument as the payload. Connection events reset tracker attempts and
 * the watchdog, then rejoin any channel that was open. Signalling events feed offers, answers and
 * ICE candidates into the engine's connections map. Error events choose direct mode, a retry job
 * or a tracker switch, and every ConnectionState change goes through a compare-and-set loop on
 * stateFlow so concurrent updates are not lost.
 */
package app.p2p;

import android.util.Log;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import collections.SocketArgs;
import runtime.Checks;
import tasks.Scheduler;
import text.StringUtils;
import app.p2p.ControlParser;
import p2p.P2PManager;

/** Callback de los eventos del tracker de Socket.IO: eventId elige qué evento atiende. */
public final class SocketEventListener implements Emitter.Listener {
    /**
     * Event ids matched in call; any id outside 0 to 14 falls to the default branch, which treats
     * the payload as a notice that ends the source role.
     */
    static final int TRACKER_CONNECTED = 0, ORIGIN_SOURCE = 1, PEER_LEFT = 2, CACHED = 3,
        OFFER = 4, ANSWER = 5, ICE = 6, SOCKET_DISCONNECT = 7, ERROR = 8, PEER_JOIN = 9,
        REGISTERED = 10, TRACKERS = 11, PASE_LINEA = 12, LB_PERMIT = 13, FEATURES = 14;

    /**
     * Consecutive default-branch errors tolerated before rotating, and only when more than one
     * tracker is listed; with 3 trackers at index 2, the third failure moves to (2 + 1) % 3 = 0.
     */
    private static final int TRACKER_FAILS_PER_HOST = 3;

    /**
     * Fixed at construction, so one instance serves exactly one event.
     */
    public final int eventId;

    public SocketEventListener(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public final void call(Object... os) {
        switch (eventId) {
            case TRACKER_CONNECTED: {
                // En el tracker principal se cancela la tarea de vigilancia; en otro se arranca
                Log.d("P2PManager", "Socket.IO conectado al tracker " + (P2PManager.trackerIndex + 1));
                // A successful connection restarts the failure count that the ERROR branch
                // compares with TRACKER_FAILS_PER_HOST.
                P2PManager.trackerAttempts = 0;
                // On index 0 any running watchdog is cancelled and dropped; on any other index a
                // new one starts only if none is active, so repeated connects never stack two
                // watchdogs.
                if (P2PManager.trackerIndex == 0) {
                    if (P2PManager.tickJob != null) P2PManager.tickJob.cancel(null);
                    P2PManager.tickJob = null;
                } else if (P2PManager.tickJob == null || !P2PManager.tickJob.isActive()) {
                    P2PManager.tickJob = Scheduler.launch(P2PManager.scope, new MainServerWatchdog(2, null));
                }
                {
                    // Retries until compareAndSet wins, so a state change made by another thread
                    // between get and set is reread instead of overwritten.
                    ConnectionState v;
                    do {
                        v = P2PManager.stateFlow.getValue();
                    } while (!P2PManager.stateFlow.compareAndSet(v, ConnectionState.copy((ConnectionState) v, true, null, null, 0, 0, 0, 0, false, null, 0, 0.0, "", null, 6142)));
                }
                // Si había un canal antes del corte, se limpia el estado y se vuelve a entrar en él
                String reenter = P2PManager.channelId;
                if (reenter != null) {
                    // Peers, every RTC connection and the active set are emptied so the rejoin
                    // starts without anything from the previous session.
                    P2PManager.peers.clear();
                    WebRtcEngine rtc = P2PManager.rtcEngine;
                    if (rtc != null) rtc.closeAll();
                    P2PManager.activePeers.clear();
                    {
                        ConnectionState v;
                        do {
                            v = P2PManager.stateFlow.getValue();
                        } while (!P2PManager.stateFlow.compareAndSet(v, ConnectionState.copy((ConnectionState) v, false, "", null, 0, 0, 0, 0, false, null, 0, 0.0, null, null, 8173)));
                    }
                    // Cleared before switchChannel, so that call sees no current channel while it
                    // enters the saved one.
                    P2PManager.channelId = null;
                    P2PManager.switchChannel(reenter);
                }
                return;
            }
            case ORIGIN_SOURCE: {
                // A null argument array or a first argument that is not a JSONObject leaves obj
                // null, and the event is ignored.
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject obj = data instanceof JSONObject ? (JSONObject) data : null;
                if (obj != null) {
                    // optString yields an empty string for a missing key, so the channel passed on
                    // is never null.
                    String chan = obj.optString("channelId");
                    JSONObject origen = obj.optJSONObject("origen");
                    P2PManager.onOriginSource(chan, origen);
                }
                return;
            }
            case PEER_LEFT: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject obj = data instanceof JSONObject ? (JSONObject) data : null;
                if (obj != null) {
                    String pid = obj.optString("peerId");
                    if (pid != null) {
                        P2PManager.peers.remove(pid);
                        P2PManager.peerStats.remove(pid);
                        WebRtcEngine rtc = P2PManager.rtcEngine;
                        if (rtc != null) rtc.closePeer(pid);
                        P2PManager.refreshPeerCount();
                    }
                }
                return;
            }
            case CACHED: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject obj = data instanceof JSONObject ? (JSONObject) data : null;
                if (obj != null) {
                    // Absent fields default to seq -1 and bytes 0; the segment is registered with
                    // the final argument true.
                    int seqReg = obj.optInt("seq", -1);
                    P2PManager.registerSegment(obj.optString("sha256"), seqReg, obj.optInt("bytes", 0), true);
                }
                return;
            }
            case OFFER: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String fromPeerId = payload.optString("fromPeerId");
                    // optString returns "" when the key is missing, so an empty sender becomes
                    // null and the offer is dropped.
                    if (fromPeerId.length() <= 0) fromPeerId = null;
                    JSONObject offerJson;
                    // Offers from vetoed peers or without an offer object are dropped before any
                    // connection is created.
                    if (fromPeerId != null && !P2PManager.vetoedPeers.contains(fromPeerId)
                        && (offerJson = payload.optJSONObject("offer")) != null) {
                        WebRtcEngine rtc = P2PManager.rtcEngine;
                        if (rtc != null) {
                            ConcurrentHashMap connections = rtc.peerConnections;
                            // Un peer nuevo solo entra si no se ha llegado al límite de conexiones
                            if (!connections.containsKey(fromPeerId)) {
                                int size = connections.size();
                                int maxPeers = rtc.maxPeers;
                                if (size >= maxPeers) {
                                    Log.d("WebRtcEngine",
                                        "L\u00edmite de " + maxPeers + " alcanzado, rechazando offer de "
                                        + StringUtils.take(8, fromPeerId));
                                    return;
                                }
                            }
                            // When createPeerConnection gives null nothing is stored, the lookup
                            // below finds no connection and the offer is dropped.
                            if (!connections.containsKey(fromPeerId)) {
                                PeerConnection created = rtc.createPeerConnection(fromPeerId);
                                if (created != null) {
                                    connections.put(fromPeerId, created);
                                }
                            }
                            // Read back from the map so an existing connection and a newly created
                            // one take the same path.
                            PeerConnection connection = (PeerConnection) connections.get(fromPeerId);
                            if (connection != null) {
                                // The type comes from the "type" string through fromCanonicalForm
                                // and the SDP text from "sdp"; the success handler gets the sender
                                // and connection, the error handler only the sender.
                                SessionDescription description = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(offerJson.optString("type")),
                                    offerJson.optString("sdp"));
                                connection.setRemoteDescription(rtc.newSdpObserver(null,
                                    new PendingCandidateFlusher(1, rtc, fromPeerId, connection),
                                    new SdpErrorLogger(rtc, 2, fromPeerId)), description);
                            }
                        }
                    }
                }
                return;
            }
            case ANSWER: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String fromPeerId = payload.optString("fromPeerId");
                    if (fromPeerId.length() <= 0) fromPeerId = null;
                    JSONObject answerJson;
                    if (fromPeerId != null
                        && (answerJson = payload.optJSONObject("answer")) != null) {
                        WebRtcEngine rtc = P2PManager.rtcEngine;
                        if (rtc != null) {
                            // Answers apply only to a connection that already exists; an answer
                            // from an unknown sender is dropped and creates nothing.
                            PeerConnection connection = (PeerConnection) rtc.peerConnections.get(fromPeerId);
                            if (connection != null) {
                                SessionDescription description = new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(answerJson.optString("type")),
                                    answerJson.optString("sdp"));
                                // Unlike the offer path, no error handler is passed.
                                connection.setRemoteDescription(rtc.newSdpObserver(null,
                                    new PendingCandidateFlusher(0, rtc, fromPeerId, connection),
                                    null), description);
                            }
                        }
                    }
                }
                return;
            }
            case ICE: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String fromPeerId = payload.optString("fromPeerId");
                    if (fromPeerId.length() <= 0) fromPeerId = null;
                    JSONObject candidate;
                    if (fromPeerId != null
                        && (candidate = payload.optJSONObject("candidate")) != null) {
                        WebRtcEngine rtc = P2PManager.rtcEngine;
                        if (rtc != null) {
                            // A missing sdpMLineIndex becomes 0 and missing strings become empty.
                            IceCandidate ice = new IceCandidate(candidate.optString("sdpMid"),
                                candidate.optInt("sdpMLineIndex"),
                                candidate.optString("candidate"));
                            PeerConnection connection = (PeerConnection) rtc.peerConnections.get(fromPeerId);
                            // Candidates go straight in once the remote description is set; before
                            // that they are queued per sender, and candidates for a sender with no
                            // connection are dropped.
                            if (connection != null && connection.getRemoteDescription() != null) {
                                connection.addIceCandidate(ice);
                            } else if (connection != null) {
                                // Sin descripción remota todavía: se guardan hasta 128 candidatos
                                ConcurrentHashMap pending = rtc.peerCandidates;
                                Object queued = pending.get(fromPeerId);
                                if (queued == null) {
                                    queued = new CopyOnWriteArrayList<>();
                                    // putIfAbsent settles a race between two threads creating the
                                    // list: the loser adopts the winner's list, so no candidate is
                                    // added to a list that was never stored.
                                    Object previous = pending.putIfAbsent(fromPeerId, queued);
                                    if (previous != null) {
                                        queued = previous;
                                    }
                                }
                                CopyOnWriteArrayList list = (CopyOnWriteArrayList) queued;
                                // Capped at 128 per sender; the 129th and later candidates are
                                // dropped without notice.
                                if (list.size() < 128) {
                                    list.add(ice);
                                }
                            }
                        }
                    }
                }
                return;
            }
            case SOCKET_DISCONNECT:
                Log.d("P2PManager", "Socket.IO desconectado");
                // Origin role and last channel are forgotten, while channelId stays set so the
                // next TRACKER_CONNECTED can rejoin that channel.
                P2PManager.originChannelId = null;
                P2PManager.originSource = null;
                P2PManager.lastChannelId = null;
                {
                    ConnectionState v;
                    do {
                        v = P2PManager.stateFlow.getValue();
                    } while (!P2PManager.stateFlow.compareAndSet(v, ConnectionState.copy((ConnectionState) v, false, "", null, 0, 0, 0, 0, false, null, 0, 0.0, null, null, 8188)));
                }
                return;
            case ERROR: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject data2 = data instanceof JSONObject ? (JSONObject) data : null;
                // A JSON payload supplies "message", empty if absent; otherwise an Exception's
                // message is used, and a null message or any other payload ends as "", so err is
                // never null for the switch.
                String err = data2 != null ? data2.optString("message") : null;
                if (err == null) {
                    Exception exc = (Exception) (data instanceof Exception ? data : null);
                    err = exc != null ? exc.getMessage() : null;
                    if (err == null) err = "";
                }
                Log.w("P2PManager", "El tracker no deja entrar: " + err);
                switch (err) {
                    case "no_autorizado": {
                        // Sin autorización la línea pasa a directo y se olvida el pase guardado
                        P2PManager.directMode = true;
                        // The stored pass is removed only with a non-empty user and an application
                        // context; authParams is edited only when present, and the route change
                        // needs a current channel.
                        if (P2PManager.user.length() > 0 && P2PManager.appContext != null) {
                            P2PManager.appContext.getSharedPreferences("p2p_pase_linea", 0)
                                .edit().remove(P2PManager.user).apply();
                        }
                        if (P2PManager.authParams != null) P2PManager.authParams.remove("paseLinea");
                        String current = P2PManager.channelId;
                        if (current != null) P2PManager.setChannelMode(current, ChannelRoute.DIRECTO);
                        {
                            ConnectionState v;
                            do {
                                v = P2PManager.stateFlow.getValue();
                            } while (!P2PManager.stateFlow.compareAndSet(v, ConnectionState.copy((ConnectionState) v, false, null, null, 0, 0, 0, 0, false, null, 0, 0.0, "l\u00ednea sin P2P", null, 6143)));
                        }
                        return;
                    }
                    // "conexiones" shows "línea llena" in the state, the other two show
                    // "reintentando"; any earlier statusJob is cancelled before the new
                    // SocketConnector starts, so only one retry job is tracked.
                    case "conexiones":
                    case "intentos":
                    case "reintentar": {
                        {
                            ConnectionState v;
                            do {
                                v = P2PManager.stateFlow.getValue();
                            } while (!P2PManager.stateFlow.compareAndSet(v, ConnectionState.copy((ConnectionState) v, false, null, null, 0, 0, 0, 0, false, null, 0, 0.0, err.equals("conexiones") ? "l\u00ednea llena" : "reintentando", null, 6143)));
                        }
                        if (P2PManager.statusJob != null) P2PManager.statusJob.cancel(null);
                        P2PManager.statusJob = Scheduler.launch(P2PManager.scope, new SocketConnector(2, null));
                        return;
                    }
                    default:
                        {
                            ConnectionState v;
                            do {
                                v = P2PManager.stateFlow.getValue();
                            } while (!P2PManager.stateFlow.compareAndSet(v, ConnectionState.copy((ConnectionState) v, false, null, null, 0, 0, 0, 0, false, null, 0, 0.0, "sin tracker", null, 6143)));
                        }
                        // Con varios trackers, tras varios fallos seguidos se pasa al siguiente
                        P2PManager.trackerAttempts++;
                        if (P2PManager.trackers.size() > 1
                            && P2PManager.trackerAttempts >= TRACKER_FAILS_PER_HOST) {
                            int sig = (P2PManager.trackerIndex + 1) % P2PManager.trackers.size();
                            P2PManager.switchTracker(sig, "no contesta: " + err);
                            return;
                        }
                        // Setting processId to -1 makes later errors skip this block until
                        // something sets it again, so one streak of failures launches at most one
                        // ResumeCoroutine.
                        if (P2PManager.processId >= 0) {
                            P2PManager.processId = -1;
                            P2PManager.pase = null;
                            P2PManager.pending = null;
                            Scheduler.launch(P2PManager.scope, new ResumeCoroutine(2, null));
                        }
                        return;
                }
            }
            case PEER_JOIN: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String peerId = payload.optString("peerId");
                    if (peerId.length() <= 0) peerId = null;
                    if (peerId != null && !P2PManager.vetoedPeers.contains(peerId)) {
                        // Missing fields default to role "ayudante", "cerca" 4 and the current
                        // time; segments are parsed into a set of ints.
                        P2PManager.peers.put(peerId, new PeerInfo(peerId,
                            P2PManager.parseIntSet(payload.optJSONArray("segments")),
                            payload.optString("papel", "ayudante"),
                            System.currentTimeMillis(),
                            payload.optInt("cerca", 4)));
                        P2PManager.refreshPeerCount();
                        // Malla por orden de id: inicia la conexión el de id mayor
                        String myId = ((ConnectionState) P2PManager.stateFlow.getValue()).peerId;
                        if (myId.length() > 0 && myId.compareTo(peerId) > 0) {
                            WebRtcEngine rtc = P2PManager.rtcEngine;
                            if (rtc != null) rtc.connectPeer(peerId);
                        }
                    }
                }
                return;
            }
            case REGISTERED: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String canalId = payload.optString("channelId");
                    // Solo con isWifiOrCable() esta instalación hace de fuente del canal actual
                    if (canalId != null && canalId.equals(P2PManager.channelId)) {
                        if (P2PManager.isWifiOrCable()) {
                            // Origin fields are reset only when the source channel changes; a
                            // repeat registration for the same channel keeps them and just polls
                            // again.
                            if (!Checks.areEqual(P2PManager.originChannelId, canalId)) {
                                P2PManager.originChannelId = canalId;
                                P2PManager.originSource = null;
                                P2PManager.originSeq = 0;
                                P2PManager.originFetchedAt = 0L;
                                Log.i("P2PManager",
                                    "Fuente del canal " + canalId + ": bajo del LB cada trozo nuevo y lo reparto");
                            }
                            P2PManager.pollOrigin();
                        }
                    }
                }
                return;
            }
            case TRACKERS: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                // Non-JSON payloads are passed as null, so onTrackerAssigned runs for every event
                // of this kind.
                P2PManager.onTrackerAssigned(data instanceof JSONObject ? (JSONObject) data : null);
                return;
            }
            case PASE_LINEA: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String token = payload.optString("pase");
                    long vence = payload.optLong("vence");
                    // El pase se guarda como "vence|pase" bajo la clave de la línea y pasa a authParams
                    if (token.length() != 0 && token.length() <= 400 && vence > 0 && P2PManager.user.length() != 0) {
                        if (P2PManager.appContext != null) {
                            P2PManager.appContext.getSharedPreferences("p2p_pase_linea", 0)
                                .edit().putString(P2PManager.user, vence + "|" + token).apply();
                        }
                        if (P2PManager.authParams != null) P2PManager.authParams.put("paseLinea", token);
                    }
                }
                return;
            }
            case LB_PERMIT: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    String chan = payload.optString("channelId");
                    // Permits for another channel, or with no channelId, are ignored.
                    if (chan.length() > 0 && chan.equals(P2PManager.channelId)) {
                        P2PManager.onLbPermit(chan, payload);
                    }
                }
                return;
            }
            case FEATURES: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    JSONObject control = payload.optJSONObject("control");
                    // config is replaced only when a "control" object is present; otherwise the
                    // previous config stays.
                    if (control != null) P2PManager.config = ControlParser.parse(control);
                    String canal = payload.optString("canal");
                    // Con "rehacer" = 1 para el canal actual (o sin canal) se rehace la entrada,
                    // solo con el socket conectado y fuera del modo directo
                    if (payload.optInt("rehacer", 0) == 1) {
                        // An empty canal applies to whatever channel is current.
                        if (canal.length() == 0 || canal.equals(P2PManager.channelId)) {
                            String current = P2PManager.channelId;
                            if (current != null) {
                                Socket socket = P2PManager.socket;
                                if (socket != null && socket.connected() && !P2PManager.directMode) {
                                    P2PManager.onWatched(current);
                                }
                            }
                        }
                    }
                }
                return;
            }
            default: {
                Object data = os != null ? SocketArgs.firstOrNull(os) : null;
                JSONObject payload = data instanceof JSONObject ? (JSONObject) data : null;
                if (payload != null) {
                    // Every event id outside the listed ones lands here; when the channel differs
                    // from originChannelId the source role is left untouched.
                    String chan = payload.optString("channelId");
                    // Deja de ser fuente si el aviso es del canal del que lo era
                    if (chan != null && Checks.areEqual(P2PManager.originChannelId, chan)) {
                        P2PManager.originChannelId = null;
                        P2PManager.originSource = null;
                        Log.i("P2PManager", "Ya no soy fuente del canal " + chan + ": vuelvo a pedir a los peers");
                    }
                }
                return;
            }
        }
    }
}
