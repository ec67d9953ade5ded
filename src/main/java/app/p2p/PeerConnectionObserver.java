/*
 * Per-peer PeerConnection callbacks that link WebRTC events to the engine and to signaling.
 * Locally gathered ICE candidates are sent to the remote peer through P2PManager's Socket.IO
 * socket. A data channel opened by the remote side is stored in WebRtcEngine.dataChannels and
 * given a DataChannelObserver. If it is already open, the engine is told at once. FAILED or CLOSED
 * connection states close the peer in the engine, while the other callbacks only log or do
 * nothing.
 */
package app.p2p;

import p2p.P2PManager;

import android.util.Log;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public final class PeerConnectionObserver implements PeerConnection.Observer {
    public final WebRtcEngine manager;
    public final String peerId;

    @Override
    public final void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
        WebRtcEngine webRtcEngine = this.manager;
        String str = WebRtcEngine.CHANNEL_LABEL;
        String str2 = this.peerId;
        Log.d("WebRtcEngine", "PC[" + str2 + "] state: " + peerConnectionState);
        // Only FAILED and CLOSED trigger cleanup; every other state, DISCONNECTED included, is
        // only logged.
        if (peerConnectionState == PeerConnection.PeerConnectionState.FAILED || peerConnectionState == PeerConnection.PeerConnectionState.CLOSED) {
            try {
                // Errors from closePeer are logged rather than thrown back into WebRTC's callback.
                webRtcEngine.closePeer(str2);
            } catch (Exception e) {
                Log.e("WebRtcEngine", "Error cerrando PC[" + str2 + "]: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dataChannel, "dc");
        String str = WebRtcEngine.CHANNEL_LABEL;
        String str2 = this.peerId;
        Log.d("WebRtcEngine", "DataChannel recibido de " + kotlin.text.StringsKt.take(str2, 8));
        WebRtcEngine webRtcEngine = this.manager;
        // The channel is stored under this peer id before its observer is registered.
        webRtcEngine.dataChannels.put(str2, dataChannel);
        DataChannelObserver dataChannelObserver = new DataChannelObserver(webRtcEngine, str2, dataChannel);
        dataChannel.registerObserver(dataChannelObserver);
        // The state query may fail on a disposed channel; a failure counts as not open
        Object stateResult;
        try {
            stateResult = dataChannel.state();
        } catch (Throwable th) {
            stateResult = kotlin.ResultKt.createFailure(th);
        }
        // A channel that is already OPEN here gets no later OPEN state change, so onChannelOpen is
        // called directly.
        if ((stateResult instanceof kotlin.Result.Failure ? null : stateResult) == DataChannel.State.OPEN) {
            webRtcEngine.onChannelOpen(str2);
        }
    }

    @Override // org.webrtc.PeerConnection.Observer
    public final void onIceCandidate(IceCandidate iceCandidate) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(iceCandidate, "candidate");
            CrashTracker crashTracker = this.manager.signaling;
            JSONObject jSONObject = new JSONObject();
            // The field names follow the browser's RTCIceCandidateInit, with the SDP line under
            // "candidate".
            jSONObject.put("sdpMid", iceCandidate.sdpMid);
            jSONObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            jSONObject.put("candidate", iceCandidate.sdp);
            crashTracker.getClass();
            String str = this.peerId;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "targetId");
            Socket socket = P2PManager.socket;
            // With no socket the candidate is not sent and no error is raised.
            if (socket != null) {
                socket.emit(SocketEvents.ICE_CANDIDATE, new Object[]{new JSONObject().put("targetPeerId", str).put("candidate", jSONObject)});
            }
        } catch (JSONException e) {
            // JSONObject.put's checked JSONException is rethrown unchanged because this override
            // cannot declare it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        String str = WebRtcEngine.CHANNEL_LABEL;
        Log.d("WebRtcEngine", "PC[" + this.peerId + "] ICE conn: " + iceConnectionState);
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean z) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        String str = WebRtcEngine.CHANNEL_LABEL;
        Log.d("WebRtcEngine", "PC[" + this.peerId + "] ICE gather: " + iceGatheringState);
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        String str = WebRtcEngine.CHANNEL_LABEL;
        Log.d("WebRtcEngine", "PC[" + this.peerId + "] signaling: " + signalingState);
    }

    public PeerConnectionObserver(WebRtcEngine webRtcEngine, String str) {
        this.manager = webRtcEngine;
        this.peerId = str;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
