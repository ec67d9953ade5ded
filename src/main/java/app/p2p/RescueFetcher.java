/*
 * Runs one rescue request synchronously inside a coroutine and hands the response body to a
 * consumer. The stored Call is executed. On a 200 or 206 with a body, the body source goes to
 * $consume and the result is true. A 403 or 410 either reports a permit rejection or blocks
 * load-balancer rescue for 60 s. Any other status, a missing body or a thrown error gives false.
 */
package app.p2p;

import android.util.Log;

import text.StringUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import kotlin.Result.Failure;
import core.Outcome;
import kotlin.Unit;
import p2p.P2PManager;
import continuation.ResumeHandle;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import suspend.SuspendFunctionBase;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.CoroutineScope;

// Rescate: pide el rango directamente al servidor y entrega el cuerpo a $consume.

public final class RescueFetcher extends SuspendFunctionBase implements Function2<Object, Object, Object> {
public final Call $call;
public final Function1 $consume;
    /**
     * Number of bytes to drop from the start of a 200 body; a 206 body is passed on untouched.
     */
    public final int $skipBytes;

            public RescueFetcher(Call call, int skipBytes, Function1 consume, ResumeHandle continuation) {
        super(2, continuation);
        this.$call = call;
        this.$skipBytes = skipBytes;
        this.$consume = consume;
    }

            /**
             * Builds a fresh instance bound to the new continuation, carrying the same call, skip
             * count and consumer; the receiver argument is ignored.
             */
            @Override
    public final ResumeHandle create(Object obj, ResumeHandle continuation) { int skipBytes = this.$skipBytes; Function1 consume = this.$consume; return new RescueFetcher(this.$call, skipBytes, consume, continuation); }

    @Override
    public final Object invoke(Object obj, Object obj2) { return ((RescueFetcher) create((CoroutineScope) obj, ResumeHandle.of(obj2))).invokeSuspend(Unit.INSTANCE); }


            @Override
    public final Object invokeSuspend(Object object) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED; ResultKt.throwOnFailure(object);
        P2PManager manager = P2PManager.instance; Call call = this.$call; int skipBytes = this.$skipBytes; Function1 consume = this.$consume;
                    Object outcome;
                    try {
                        Response response = call.execute();
                        boolean served;
                        try {
                            served = false;
                            int code = response.code();
                            if (!((code == 200) || (code == 206))) {
                                if (!((code == 403) || (code == 410))) { Log.w("P2PManager", "Rescate: HTTP " + response.code()); }
  else {
    String encodedPath = call.request().url().encodedPath();
                        if (StringUtils.matches(P2PEndpoints.permitPath, encodedPath)) P2PManager.onLbPermitRejected(response.code()); else {
   // The refusal is counted and logged only when no block window is running, so repeated 403/410
   // answers inside the window don't inflate stats.refused. The window is then set again to 60 s
   // from now.
   if (System.currentTimeMillis() >= P2PManager.lbBlockedUntil) { P2PManager.stats.refused++; Log.w("P2PManager", "El LB no deja rescatar a esta l\u00ednea: solo peers durante 60 s"); }
 P2PManager.lbBlockedUntil = System.currentTimeMillis() + 60000L; if (P2PManager.p2pFailed) { String channel = P2PManager.channelId; if (channel != null) P2PManager.setChannelMode(channel, ChannelRoute.DIRECTO); } }
} }
                            else {
    BufferedSource source; ResponseBody body = response.body(); if (body != null && ((source = body.source()) != null)) {
            // A 200 carries the resource from byte 0, so skipBytes bytes are skipped first to line
            // the consumer up with where a 206 would start; e.g. skipBytes 4096 drops the first
            // 4096 bytes.
            if ((response.code() == 200) && (skipBytes > 0)) source.skip(skipBytes); consume.invoke(source); served = true; }
} } catch (Throwable error) { CloseableKt.closeFinally(response, error); throw error; }
                        response.close();
                        outcome = served;
                    } catch (Throwable error) { outcome = ResultKt.createFailure(error);
            }
                    // Cancelling the call makes execute or reading fail, so failures of a
                    // cancelled call are kept out of the log.
                    Throwable failure = Outcome.exceptionOf(outcome); if (failure != null && !call.isCanceled()) {
    Log.w("P2PManager", "Rescate: " + failure.getMessage()); }
    return (Boolean) (outcome instanceof Failure ? Boolean.FALSE : outcome);
        }
}
