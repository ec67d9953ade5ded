/*
 * Creates daemon threads with one fixed name, so the work they run does not keep the JVM alive by
 * itself.
 */
package app.p2p;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "webrtc-liberador");
        thread.setDaemon(true);
        return thread;
    }
}
