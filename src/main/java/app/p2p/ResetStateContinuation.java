package app.p2p;

import base.ControlParser;
import concurrent.TaskScope;
import continuation.ResumeHandle;
import core.UnitValue;
import flow.AtomicStateRef;
import functions.Lambda2;
import intrinsics.SuspendMarker;
import suspend.SuspendFunctionBase;

/** Reinicia el motor P2P: cierra los peers viejos, limpia el estado y vuelve a conectar. */
public final class ResetStateContinuation extends SuspendFunctionBase implements Lambda2 {
        public ResetStateContinuation(int arity, ResumeHandle completion) { super(arity, completion); }
        @Override public final ResumeHandle create(Object obj, ResumeHandle completion) { return new ResetStateContinuation(2, completion); }
        @Override public final Object invoke(Object obj, Object obj2) { return ((ResetStateContinuation) create((TaskScope) obj, (ResumeHandle) obj2)).invokeSuspend(UnitValue.INSTANCE); }
        @Override public final Object invokeSuspend(Object result) {
            SuspendMarker suspended = SuspendMarker.COROUTINE_SUSPENDED; ControlParser.throwIfFailed(result);
            P2PManager.peers.clear(); WebRtcEngine engine = P2PManager.rtcEngine; if (engine != null) engine.closeAll(); P2PManager.activePeers.clear();
        AtomicStateRef flow = P2PManager.stateFlow; Object current; while (!flow.compareAndSet(current = flow.getValue(), ConnectionState.copy((ConnectionState) current, false, "", null, 0,0,0,0,false, null, 0,0.0, null, null, 8173))) {} P2PManager manager = P2PManager.instance; P2PManager.connectSocket(P2PManager.user, P2PManager.password, true);
            return UnitValue.INSTANCE;
        }
}
