/* Kotlin stdlib pieces: ResultKt.throwOnFailure, ResultKt.createFailure, CloseableKt.closeFinally. */
package base;

import java.io.Closeable;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;

public final class ControlParser {
    private ControlParser() {
    }

    public static void throwIfFailed(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static Object failure(Throwable e) {
        return ResultKt.createFailure(e);
    }

    public static void closeAfterError(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
