/* kotlin.coroutines.jvm.internal.SuspendLambda whose create takes and returns a ResumeHandle. */
package suspend;

import continuation.ResumeHandle;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public abstract class SuspendFunctionBase extends SuspendLambda implements ResumeHandle {
    /**
     * Arity is how many parameters the lambda takes, as SuspendLambda requires; completion is
     * resumed with the result.
     */
    protected SuspendFunctionBase(int arity, ResumeHandle completion) {
        super(arity, completion);
    }

    /**
     * Subclasses build the fresh coroutine instance here; the standard create below routes into
     * it.
     */
    public abstract ResumeHandle create(Object value, ResumeHandle completion);

    @Override
    public final Continuation<kotlin.Unit> create(Object value, Continuation<?> completion) {
        // Wraps the plain Continuation in a ResumeHandle before delegating, then casts the result
        // back to the Continuation type Kotlin's runtime expects.
        return (Continuation) create(value, ResumeHandle.of(completion));
    }
}
