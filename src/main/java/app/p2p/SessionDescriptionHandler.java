/*
 * One callback type with three behaviours, chosen by variant. Variant 0 applies a newly created
 * SDP offer as the local description and relays it to the target peer as an OFFER over
 * P2PManager's Socket.IO socket. Variant 1 does the same for an answer. Any other value logs a
 * frozen-frame report and forwards it to a listener. The two constructors fill the same untyped
 * fields with different objects, so connection and owner are cast back according to variant.
 * PendingCandidateFlusher builds the variant 1 handler as the success callback of createAnswer.
 */
package app.p2p;

import p2p.P2PManager;

import android.util.Log;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class SessionDescriptionHandler implements kotlin.jvm.functions.Function1 {
    // 0: local offer created, 1: local answer created, 2: frozen-frame report
    public final int variant;
    /**
     * A PeerConnection for the offer and answer variants, or a FrozenFrameCounter for the
     * frozen-frame variant.
     */
    public final Object connection;
    /**
     * Holds the target peer id for SDP variants and the channel name for the frozen-frame variant.
     */
    public final String peerId;
    /**
     * A WebRtcEngine for the SDP variants, or a FrozenFrameListener otherwise.
     */
    public final Object owner;

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (variant) {
                case 0:
                    SessionDescription sessionDescription = (SessionDescription) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sessionDescription, "sdp");
                    WebRtcEngine webRtcEngine = (WebRtcEngine) owner;
                    PeerConnection peerConnection = (PeerConnection) connection;
                    String str = peerId;
                    // The local description is applied before the offer is signalled, and its
                    // observer reports errors through an SdpErrorLogger for this peer.
                    peerConnection.setLocalDescription(webRtcEngine.newSdpObserver(null, null, new SdpErrorLogger(webRtcEngine, 3, str)), sessionDescription);

                    CrashTracker crashTracker = webRtcEngine.signaling;
                    JSONObject jSONObject = new JSONObject();
                    // canonicalForm yields the lowercase type string, such as "offer", that the
                    // remote side expects in the type field.
                    jSONObject.put("type", sessionDescription.type.canonicalForm());
                    jSONObject.put("sdp", sessionDescription.description);
                    crashTracker.getClass();
                    Socket socket = P2PManager.socket;
                    if (socket != null) {
                        // When the socket is null nothing is sent, but the log line below is still
                        // written.
                        socket.emit(SocketEvents.OFFER, new Object[]{new JSONObject().put("targetPeerId", str).put("offer", jSONObject)});
                    }
                    Log.d("WebRtcEngine", "Offer enviado a " + kotlin.text.StringsKt.take(str, 8));
                    return kotlin.Unit.INSTANCE;
                case 1:
                    SessionDescription sessionDescription2 = (SessionDescription) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sessionDescription2, "answer");
                    WebRtcEngine webRtcEngine2 = (WebRtcEngine) owner;
                    PeerConnection peerConnection2 = (PeerConnection) connection;
                    String str2 = peerId;
                    webRtcEngine2.getClass();
                    // Unlike the offer path, no SdpErrorLogger is passed for setting the answer.
                    peerConnection2.setLocalDescription(webRtcEngine2.newSdpObserver(null, null, null), sessionDescription2);

                    CrashTracker crashTracker2 = webRtcEngine2.signaling;
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("type", sessionDescription2.type.canonicalForm());
                    jSONObject2.put("sdp", sessionDescription2.description);
                    crashTracker2.getClass();
                    Socket socket2 = P2PManager.socket;
                    if (socket2 != null) {
                        // The payload has the same shape as the offer, but the description goes
                        // under the "answer" key.
                        socket2.emit(SocketEvents.ANSWER, new Object[]{new JSONObject().put("targetPeerId", str2).put("answer", jSONObject2)});
                    }
                    Log.d("WebRtcEngine", "Answer enviado a " + kotlin.text.StringsKt.take(str2, 8));
                    return kotlin.Unit.INSTANCE;
                default:
                    kotlin.jvm.functions.Function1 frozenFrameListener = (kotlin.jvm.functions.Function1) owner;
                    StallMonitor.Info frozenFrameCounter = (StallMonitor.Info) connection;
                    String str3 = peerId;
                    String str4 = (String) obj;
                    // The count is read before the listener runs, so the log shows the value at
                    // report time.
                    int i = frozenFrameCounter.times;
                    // A null code is shown as a placeholder only in the log; the listener still
                    // receives the original null obj.
                    if (str4 == null) {
                        str4 = "sin código";
                    }
                    Log.i("TelmevexP2P", "Registro de imagen congelada (" + i + " veces, canal " + str3 + "): " + str4);
                    frozenFrameListener.invoke(obj);
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable th) {
            // JSONObject.put can throw the checked JSONException, which is rethrown unchanged
            // instead of being wrapped.
            throw sneakyThrow(th);
        }
    }

    public SessionDescriptionHandler(int i, WebRtcEngine webRtcEngine, String str, PeerConnection peerConnection) {
        this.variant = i;
        this.connection = peerConnection;
        this.owner = webRtcEngine;
        this.peerId = str;
    }

    /**
     * The frozen-frame variant reuses connection for the counter and peerId for the channel name.
     */
    public SessionDescriptionHandler(StallMonitor.Info frozenFrameCounter, String channel, kotlin.jvm.functions.Function1 frozenFrameListener) {
        this.variant = 2;
        this.connection = frozenFrameCounter;
        this.peerId = channel;
        this.owner = frozenFrameListener;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
