/*
 * Coroutine body whose only work is to reconnect the socket through P2PManager.connectSocket,
 * using the stored user and password with the flag set to true.
 */
package app.p2p;

import h2.z_2;
import O1.d_2;
import Q1.j_2;
import X1.p_2;

public final class ResumeCoroutine extends j_2 implements p_2 {
    @Override
    public final d_2 create(Object value, d_2 completion) {
        return new ResumeCoroutine(2, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call makes a new instance and runs its body directly; the body's return value is
        // ignored and unit is returned.
        ResumeCoroutine coroutine = (ResumeCoroutine) create((z_2) scope, (d_2) continuation);
        K1.j_2 unit = K1.j_2.a;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        P1.a_2 coroutineSuspendedObject = P1.a_2.COROUTINE_SUSPENDED;
        a.a_2.U(result);
        P2PManager p2PManager = P2PManager.instance;
        P2PManager.connectSocket(P2PManager.user, P2PManager.password, true);
        return K1.j_2.a;
    }

    public ResumeCoroutine(int arity, d_2 completion) {
        super(arity, completion);
    }
}
