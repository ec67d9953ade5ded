/* The cause-chain steps of the player's error report: the next cause, and a cause cut to 200 characters. */
package com.telmevex.celular;

import kotlin.text.StringsKt;

public final class ErrorCauses {
    private ErrorCauses() {
    }

    public static Throwable unwrapCause(Throwable t) {
        return t.getCause();
    }

    public static String describeCause(Throwable t) {
        return StringsKt.take(t.toString(), 200);
    }
}
