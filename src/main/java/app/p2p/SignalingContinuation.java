/*
 * Keeps the state of the suspending WebRtcEngine.requestPiece between suspensions; its fields hold
 * that call's locals. On resumption it stores the result, sets the high bit of suspendState, and
 * re-enters requestPiece with this object as the continuation.
 */
package app.p2p;

public final class SignalingContinuation extends Q1.c_2 {
    public long timeout;
    public String tag;
    public h2.p_2 call;
    public final WebRtcEngine engine;
    public boolean finished;
    public Object result;
    public int suspendState;

    public SignalingContinuation(WebRtcEngine webRtcEngine, Q1.c_2 continuation) {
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
