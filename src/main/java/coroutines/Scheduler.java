/* kotlinx.coroutines.BuildersKt.runBlocking on EmptyCoroutineContext, for a TimedSegmentFetch. */
package coroutines;

import app.p2p.TimedSegmentFetch;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public final class Scheduler {
    private Scheduler() {
    }

    /**
     * Blocks the calling thread until fetch.run finishes and returns its result. run receives
     * runBlocking's continuation, so when it suspends it resumes through that continuation.
     */
    public static Object runBlocking(TimedSegmentFetch fetch) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new kotlin.jvm.functions.Function2<Object, Object, Object>() {
                @Override
                public Object invoke(Object scope, Object continuation) {
                    return fetch.run((kotlin.coroutines.Continuation) continuation);
                }
            });
        } catch (InterruptedException e) {
            // Passed on unchanged, as from Kotlin, without declaring it.
            throw Scheduler.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown while javac
        // treats the call as throwing an unchecked RuntimeException.
        throw (T) thrown;
    }
}
