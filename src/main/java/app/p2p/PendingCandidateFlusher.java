/*
 * Drains the ICE candidates queued for one peer in WebRtcEngine.peerCandidates and adds each one
 * to that peer's PeerConnection. With variant 0 that is all it does. With any other value it then
 * asks the connection for an answer. The answer's success callback is a SessionDescriptionHandler
 * of variant 1, which sets the answer locally and signals it to the peer. Its error callback is an
 * SdpErrorLogger for the same peer.
 */
package app.p2p;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;

public final class PendingCandidateFlusher implements kotlin.jvm.functions.Function0 {
    // 0: only flush queued candidates, otherwise also create an answer
    public final int variant;
    public final PeerConnection connection;
    public final String peerId;
    public final WebRtcEngine owner;

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                WebRtcEngine webRtcEngine = this.owner;
                String str = this.peerId;
                PeerConnection peerConnection = this.connection;
                // The queue is removed rather than read, so a second run finds nothing and re-adds
                // no candidate. A null result means no candidates were queued for this peer.
                CopyOnWriteArrayList copyOnWriteArrayList = (CopyOnWriteArrayList) webRtcEngine.peerCandidates.remove(str);
                if (copyOnWriteArrayList != null) {
                    // CopyOnWriteArrayList iterates over a snapshot, so a candidate appended to
                    // the removed list during the loop is not added.
                    Iterator it = copyOnWriteArrayList.iterator();
                    while (it.hasNext()) {
                        peerConnection.addIceCandidate((IceCandidate) it.next());
                    }
                }
                return kotlin.Unit.INSTANCE;
            default:
                WebRtcEngine webRtcEngine2 = this.owner;
                String str2 = this.peerId;
                PeerConnection peerConnection2 = this.connection;
                CopyOnWriteArrayList copyOnWriteArrayList2 = (CopyOnWriteArrayList) webRtcEngine2.peerCandidates.remove(str2);
                if (copyOnWriteArrayList2 != null) {
                    Iterator it2 = copyOnWriteArrayList2.iterator();
                    while (it2.hasNext()) {
                        peerConnection2.addIceCandidate((IceCandidate) it2.next());
                    }
                }
                // The answer is requested only after all queued candidates have been handed to the
                // connection. It is created with empty MediaConstraints.
                String str3 = this.peerId;
                MediaConstraints mediaConstraints = new MediaConstraints();
                SdpObserver sdpObserver = this.owner.newSdpObserver(new SessionDescriptionHandler(1, this.owner, this.peerId, this.connection), null, new SdpErrorLogger(this.owner, 0, str3));
                peerConnection2.createAnswer(sdpObserver, mediaConstraints);
                return kotlin.Unit.INSTANCE;
        }
    }

    public PendingCandidateFlusher(int i, WebRtcEngine webRtcEngine, String str, PeerConnection peerConnection) {
        this.variant = i;
        this.owner = webRtcEngine;
        this.peerId = str;
        this.connection = peerConnection;
    }
}
