/* Socket.IO event arguments: kotlin.collections.ArraysKt.firstOrNull under another name. */
package collections;

public final class SocketArgs {
    private SocketArgs() {
    }

    public static Object firstOrNull(Object[] args) {
        return kotlin.collections.ArraysKt.firstOrNull(args);
    }
}
