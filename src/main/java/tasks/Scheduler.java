/* Starts a coroutine in a scope: kotlinx.coroutines.BuildersKt.launch with default context and start. */
package tasks;

import kotlin.jvm.functions.Function2;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class Scheduler {
    private Scheduler() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Job launch(CoroutineScope scope, Function2 block) {
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    @SuppressWarnings("rawtypes")
    public static Job schedule(CoroutineScope scope, Function2 block) {
        // Alias of launch, with the same scope, defaults and returned Job.
        return launch(scope, block);
    }
}
