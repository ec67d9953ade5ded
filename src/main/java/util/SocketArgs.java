/* Socket.IO ack arguments: kotlin.collections.ArraysKt.firstOrNull under another name. */
package util;

public final class SocketArgs {
    private SocketArgs() {
    }

    public static Object firstArg(Object[] args) {
        return kotlin.collections.ArraysKt.firstOrNull(args);
    }
}
