/*
 * Resume point for P2PManager.fetchRanges: it saves the resumed value, sets label's sign bit to
 * mark a resumption, then re-enters fetchRanges with itself, which reads its state back from this
 * object.
 */
package app.p2p;

import p2p.P2PManager;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateContinuation extends ContinuationImpl {
    public CoroutineScope L$0;
    public Object result;
    public int label;
    public final P2PManager this$0;

    public StateContinuation(P2PManager manager, kotlin.coroutines.Continuation completion) {
        super(completion);
        this$0 = manager;
    }

    @Override public final Object invokeSuspend(Object obj) { result = obj; label |= 0x80000000; return this$0.fetchRanges(null, null, null, this); }
}
