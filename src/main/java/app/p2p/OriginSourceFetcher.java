/*
 * Runs a blocking OkHttp call inside a coroutine and streams a successful body to a consumer.
 * create copies the call, offset and consumer into a fresh instance and stores the coroutine
 * scope, and invoke chains create with invokeSuspend. invokeSuspend executes the call, hands the
 * body source to the consumer on 200 or 206, closes the response, and turns any thrown error into
 * a false result.
 */
package app.p2p;

import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * Coroutine body that executes an origin HTTP call and hands the response body
 * to a consumer.
 *
 * Result: {@code true} if the body was passed to the consumer, {@code false} on a
 * non-200/206 status, a missing body or any failure.
 */
public final class OriginSourceFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
	/**
	 * @param call Prepared OkHttp call.
	 * @param offset Bytes to skip when the server answers 200 instead of 206.
	 * @param sink Stream consumer.
	 * @param completion Coroutine continuation.
	 */
	public OriginSourceFetcher(Call call, int offset, Function1 sink, Continuation completion) {
		// Arity 2 matches the Function2 shape of (scope, continuation).
		super(2, completion);
		this.call = call;
		this.offset = offset;
		this.sink = sink;
	}

	public final Call call;
	public final int offset;
	public final Function1 sink;
	/**
	 * Holds the coroutine scope that create passes in; invokeSuspend casts it but reads nothing
	 * from it.
	 */
	public Object scope;

	@Override
	public final Continuation create(Object value, Continuation completion) {
		int offset = this.offset;
		Function1 sink = this.sink;
		OriginSourceFetcher fetcher = new OriginSourceFetcher(call, offset, sink, completion);
		fetcher.scope = value;
		return fetcher;
	}

	@Override
	public final Object invoke(Object value, Object completion) {
		// Each invocation runs on a new instance, so concurrent runs never share the scope field.
		return ((OriginSourceFetcher) create(((CoroutineScope) value), ((Continuation) completion))).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(Object state) {
		CoroutineScope coroutineScope = (CoroutineScope) scope;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if resumed with a failure; the body never suspends, so state is normally the
        // Unit passed by invoke.
        ResultKt.throwOnFailure(state);
        Call call = this.call;
        Function1 sink = this.sink;
        Object result;
        try {
            Response response = call.execute();
            boolean served = false;
            try {
                if (response.code() != 200 && response.code() != 206) {
                    Log.w("P2PManager", "Origen de Bolivia: HTTP " + response.code());
                } else {
                    ResponseBody body = response.body();
                    if (body != null) {
                        BufferedSource source = body.source();
                        if (source != null) {
                            // A full (200) response starts at byte 0, so move to the requested offset.
                            if (response.code() == 200 && offset > 0) {
                                // For example, an offset of 1024 discards the first 1024 bytes; if
                                // the body is shorter, okio throws EOFException, which ends as a
                                // false result.
                                source.skip((long) offset);
                            }
                            // The consumer must read synchronously, because the response is closed
                            // right after this returns.
                            sink.invoke(source);
                            served = true;
                        }
                    }
                }
            } catch (Throwable failure) {
                // Closes the response, attaching any close error as suppressed, then lets the
                // outer catch turn the error into a failure.
                CloseableKt.closeFinally(response, failure);
                throw failure;
            }
            response.close();
            result = Boolean.valueOf(served);
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }

        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        // A cancelled call throws by design, so only failures of uncancelled calls are logged.
        if (error != null && !call.isCanceled()) {
            Log.w("P2PManager", "Origen de Bolivia: " + error.getMessage());
        }
        return result instanceof Result.Failure ? Boolean.FALSE : result;
	}
}
