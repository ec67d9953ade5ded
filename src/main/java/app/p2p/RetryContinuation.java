/*
 * Holds the saved locals and resume point of P2PManager.fetchFromPeer while it is suspended.
 */
package app.p2p;

import p2p.P2PManager;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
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

    public RetryContinuation(Continuation completion) {
        super(completion);
    }
}
