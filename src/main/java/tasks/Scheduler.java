/* Starts a coroutine in a scope: kotlinx.coroutines.BuildersKt.launch with default context and start. */
package tasks;

import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class Scheduler {
    private Scheduler() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Job launch(CoroutineScope scope, Function2 block) {
        return BuildersKt.launch$default(scope, null, null, block, 3, null);
    }

    @SuppressWarnings("rawtypes")
    public static Job schedule(CoroutineScope scope, Function2 block) {
        return launch(scope, block);
    }
}
