package app.p2p;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import collect.ItemDeque;

import com.telmevex.celular.ExoPlayerPlugin$vigia$1;

/**
 * Vigía del vivo, cada 500 ms mientras está activo:
 *   1. Con recordBuffer anota en P2PManager el búfer del reproductor y la hora de la lectura.
 *   2. Detecta congelamientos: el reproductor dice que reproduce, el contador de cuadros no cambia
 *      durante 6 s o más y la posición avanza 4 s o más. Cada uno se avisa al listener junto con
 *      cuántos hubo en los últimos 10 min.
 */
public final class StallMonitor {
        public final ExoPlayerPlugin$vigia$1 player;
public final CallbackFunction listener;
        public final Handler handler;
public final TaskDispatcher checkTask;

        public long lastChangeTime;  // elapsedRealtime del último cambio de cuadros
public final ItemDeque history;

        public long lastFrames;
        public long lastPosition;
    public boolean active;
    public boolean recordBuffer;
    public int tickCount;

            public StallMonitor(ExoPlayerPlugin$vigia$1 player, CallbackFunction listener) {
 this.handler = new Handler(Looper.getMainLooper()); this.history = new ItemDeque(); this.checkTask = new TaskDispatcher(0, this);
            this.player = player;
            this.listener = listener;
                lastFrames = -1;
    }

        public static final void checkStall(StallMonitor monitor) {
            long now = SystemClock.elapsedRealtime();

            if (monitor.recordBuffer) {

                P2PManager manager = P2PManager.instance;
        long ms = monitor.player.buferMs();
        P2PManager.lbDeadline = ms < 0L ? 0L : ms;
 P2PManager.lastPollTime = System.currentTimeMillis(); }

            long pos = monitor.player.posicionMs();
            long frames = monitor.player.cuadrosVideo();
        boolean playing = monitor.player.reproduciendo();

            if (playing && frames >= 0) {
                if (frames != monitor.lastFrames) {
                    monitor.lastFrames = frames;
                    monitor.lastChangeTime = now;
                monitor.lastPosition = pos;
                    return;
                }

                if (frames >= 30) {
                    long stalledMs = now - monitor.lastChangeTime;
                if ((stalledMs >= 6000L) && (pos - monitor.lastPosition >= 4000L)) {
                        int stalledSeconds = (int)(stalledMs / 1000L);
                monitor.lastChangeTime = now;
                monitor.lastPosition = pos;
                monitor.history.addLast(now);
  // solo cuentan los de los últimos 10 min
            while (!monitor.history.isEmpty() && now - ((Number) monitor.history.first()).longValue() > 600000L) monitor.history.removeFirst();
monitor.listener.invoke(new StallEvent(pos / 1000L, monitor.history.count, stalledSeconds));
}
                }
                return;
            }

            monitor.lastChangeTime = now;
            monitor.lastPosition = pos;
            monitor.lastFrames = frames;
        }

        public final void stop(boolean interrupted) {
        active = false;
            handler.removeCallbacks(checkTask);
        if (recordBuffer) {
                P2PManager manager = P2PManager.instance;
                P2PManager.unusedWaitMs = 0L;
                    P2PManager.lastRetryTime = 0L;
        P2PManager.lbFallbackActive = false;
        P2PManager.lastPollTime = 0L;
                P2PManager.paused = interrupted;
            }
        }
    }
