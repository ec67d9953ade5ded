/*
 * Coroutine body that tears down and restarts P2P. It clears the peer map, closes every connection
 * through the WebRTC engine when one exists and clears the active peers. It then resets the shared
 * connection state and reconnects through connectSocket with the stored user and password.
 */
package app.p2p;

import p2p.P2PManager;


import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.Unit;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

/** Reinicia el motor P2P: cierra los peers viejos, limpia el estado y vuelve a conectar. */
public final class ResetStateContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
        public ResetStateContinuation(int arity, Continuation completion) { super(arity, completion); }
        /**
         * The receiver is ignored; each run gets a new instance with the given completion.
         */
        @Override public final Continuation create(Object obj, Continuation completion) { return new ResetStateContinuation(2, completion); }
        @Override public final Object invoke(Object obj, Object obj2) { return ((ResetStateContinuation) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE); }
        @Override public final Object invokeSuspend(Object result) {
            Object suspended = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED(); kotlin.ResultKt.throwOnFailure(result);
            P2PManager.peers.clear(); WebRtcEngine engine = P2PManager.rtcEngine; if (engine != null) engine.closeAll(); P2PManager.activePeers.clear();
        // The compareAndSet loop retries until the copied state replaces the exact value it was
        // built from, so a concurrent update is never lost. The reset comes before connectSocket,
        // so the new connection starts from the cleared state.
        MutableStateFlow flow = P2PManager.stateFlow; Object current; while (!flow.compareAndSet(current = flow.getValue(), ConnectionState.copy((ConnectionState) current, false, "", null, 0,0,0,0,false, null, 0,0.0, null, null, 8173))) {} P2PManager manager = P2PManager.instance; P2PManager.connectSocket(P2PManager.user, P2PManager.password, true);
            return Unit.INSTANCE;
        }
}
