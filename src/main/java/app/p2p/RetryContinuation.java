/*
 * Holds the saved locals and resume point of P2PManager.fetchFromPeer while it is suspended.
 */
package app.p2p;

import O1.d_2;
import Q1.c_2;

public final class RetryContinuation extends c_2 {
    public long startedAt;
    public int attempts;
    public SegmentMeta pendingRequest;
    public PeerInfo trackedCache;
    public PieceBuffer fetchSource;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        P2PManager p2PManager = P2PManager.instance;
        // Re-enters fetchFromPeer with null and zero arguments, passing this frame after storing
        // the resume result and setting the sign bit of label.
        return P2PManager.fetchFromPeer(null, null, null, null, 0, this);
    }

    public Object result;

    public RetryContinuation(d_2 completion) {
        super(completion);
    }
}
