/* kotlin.ResultKt.createFailure: the boxed failure a caught throwable becomes. */
package base;

import kotlin.ResultKt;

public final class ControlParser {
    private ControlParser() {
    }

    public static Object failure(Throwable e) {
        return ResultKt.createFailure(e);
    }
}
