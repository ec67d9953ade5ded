/*
 * Coroutine body whose only work is to reconnect the socket through P2PManager.connectSocket,
 * using the stored user and password with the flag set to true.
 */
package app.p2p;

import p2p.P2PManager;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ResumeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ResumeCoroutine(2, completion);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Each call makes a new instance and runs its body directly; the body's return value is
        // ignored and unit is returned.
        ResumeCoroutine coroutine = (ResumeCoroutine) create((CoroutineScope) scope, (Continuation) continuation);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object coroutineSuspendedObject = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();
        kotlin.ResultKt.throwOnFailure(result);
        P2PManager p2PManager = P2PManager.instance;
        P2PManager.connectSocket(P2PManager.user, P2PManager.password, true);
        return kotlin.Unit.INSTANCE;
    }

    public ResumeCoroutine(int arity, Continuation completion) {
        super(arity, completion);
    }
}
