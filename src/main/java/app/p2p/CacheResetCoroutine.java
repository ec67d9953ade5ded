/*
 * Coroutine body that drops all known peers and closes the WebRTC engine's connections when an
 * engine exists. It then clears the active peers, resets the shared channel state, and reconnects
 * the socket with the stored user and password.
 */
package app.p2p;

import p2p.P2PManager;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class CacheResetCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new CacheResetCoroutine(2, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // invoke builds a fresh instance and runs its body directly, always returning unit rather
        // than the body's result.
        CacheResetCoroutine coroutine = (CacheResetCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object coroutineSuspendedObject = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        kotlin.ResultKt.throwOnFailure(result);
        P2PManager.peers.clear();
        WebRtcEngine webRtcEngine = P2PManager.rtcEngine;
        if (webRtcEngine != null) {
            webRtcEngine.closeAll();
        }
        P2PManager.activePeers.clear();
        kotlinx.coroutines.flow.MutableStateFlow atomicStateRef = P2PManager.stateFlow;
        // Reset the channel state with a compare-and-set retry loop.
        while (true) {
            // The state is re-read on every pass, so if another writer won the race, the copy is
            // built from the latest value.
            Object value = atomicStateRef.getValue();
            if (atomicStateRef.compareAndSet(value, ConnectionState.copy((ConnectionState) value, false, "", null, 0, 0, 0, 0, false, null, 0, 0.0, null, null, 8173))) {
                break;
            }
        }
        P2PManager p2PManager = P2PManager.instance;
        P2PManager.connectSocket(P2PManager.user, P2PManager.password, true);
        return kotlin.Unit.INSTANCE;
    }

    public CacheResetCoroutine(int arity, Continuation completion) {
        super(arity, completion);
    }
}
