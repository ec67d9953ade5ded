/* A kotlin.coroutines.Continuation under another name; of() adapts any continuation to it. */
package continuation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public interface ResumeHandle extends Continuation<Object> {
    /**
     * An existing ResumeHandle is returned as it is, and any other Continuation is wrapped in a
     * handle that forwards getContext and resumeWith to it. Anything else throws
     * ClassCastException at the cast; null passes the cast but fails on first use.
     */
    static ResumeHandle of(Object completion) {
        if (completion instanceof ResumeHandle) return (ResumeHandle) completion;
        Continuation<Object> target = (Continuation<Object>) completion;
        return new ResumeHandle() {
            @Override
            public CoroutineContext getContext() {
                return target.getContext();
            }

            @Override
            public void resumeWith(Object result) {
                target.resumeWith(result);
            }
        };
    }
}
