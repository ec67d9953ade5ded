/*
 * Keeps the state of the suspending WebRtcEngine.requestPiece between suspensions; its fields hold
 * that call's locals. On resumption it stores the result, sets the high bit of suspendState, and
 * re-enters requestPiece with this object as the continuation.
 */
package app.p2p;

public final class SignalingContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public long timeout;
    public String tag;
    public kotlinx.coroutines.CompletableDeferred call;
    public final WebRtcEngine engine;
    public boolean finished;
    public Object result;
    public int suspendState;

    public SignalingContinuation(WebRtcEngine webRtcEngine, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.engine = webRtcEngine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.suspendState |= Integer.MIN_VALUE;
        return this.engine.requestPiece(null, null, null, this);
    }
}
