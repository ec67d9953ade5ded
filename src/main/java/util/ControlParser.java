/* Kotlin stdlib pieces: SetsKt.setOf, CollectionsKt.listOf, ResultKt.createFailure, CloseableKt.closeFinally. */
package util;

import java.io.Closeable;
import java.util.List;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;

public final class ControlParser {
    private ControlParser() {
    }

    public static Set setOf(Object[] elements) {
        return SetsKt.setOf(elements);
    }

    public static List listOf(Object element) {
        return CollectionsKt.listOf(element);
    }

    public static Object createFailure(Throwable e) {
        return ResultKt.createFailure(e);
    }

    public static Object wrapFailure(Throwable e) {
        return ResultKt.createFailure(e);
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
