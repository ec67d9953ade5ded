/*
 * Coroutine body that drops all known peers and closes the WebRTC engine's connections when an
 * engine exists. It then clears the active peers, resets the shared channel state, and reconnects
 * the socket with the stored user and password.
 */
package app.p2p;

import h2.z_2;
import O1.d_2;
import Q1.j_2;
import X1.p_2;

public final class CacheResetCoroutine extends j_2 implements p_2 {
    @Override
    public final d_2 create(Object value, d_2 completion) {
        return new CacheResetCoroutine(2, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // invoke builds a fresh instance and runs its body directly, always returning unit rather
        // than the body's result.
        CacheResetCoroutine coroutine = (CacheResetCoroutine) create((z_2) scope, (d_2) continuation);
        K1.j_2 unit = K1.j_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        P1.a_2 coroutineSuspendedObject = P1.a_2.COROUTINE_SUSPENDED;
        a.a_2.U(result);
        P2PManager.peers.clear();
        WebRtcEngine webRtcEngine = P2PManager.rtcEngine;
        if (webRtcEngine != null) {
            webRtcEngine.closeAll();
        }
        P2PManager.activePeers.clear();
        k2.u_2 atomicStateRef = P2PManager.stateFlow;
        // Reset the channel state with a compare-and-set retry loop.
        while (true) {
            // The state is re-read on every pass, so if another writer won the race, the copy is
            // built from the latest value.
            Object value = atomicStateRef.b();
            if (atomicStateRef.a(value, ChannelState.copy((ChannelState) value, false, "", null, 0, 0, 0, 0, false, null, 0, 0.0, null, null, 8173))) {
                break;
            }
        }
        P2PManager p2PManager = P2PManager.instance;
        P2PManager.connectSocket(P2PManager.user, P2PManager.password, true);
        return K1.j_2.a;
    }

    public CacheResetCoroutine(int arity, d_2 completion) {
        super(arity, completion);
    }
}
