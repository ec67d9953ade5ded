package app.p2p;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import kotlin.collections.ArrayDeque;

import p2p.P2PManager;
import p2p.PlaybackProbe;

/**
 * Vigía del vivo, cada 500 ms mientras está activo:
 *   1. Con p2p anota en P2PManager el búfer del reproductor y la hora de la lectura.
 *   2. Detecta congelamientos: el reproductor dice que reproduce, el contador de cuadros no cambia
 *      durante 6 s o más y la posición avanza 4 s o más. Cada uno se avisa al listener junto con
 *      cuántos hubo en los últimos 10 min.
 */
public final class StallMonitor {
        public final PlaybackProbe player;
public final kotlin.jvm.functions.Function1<StallMonitor.Info, ?> listener;
        public final Handler handler;
public final TaskDispatcher chequeo;

        public long ultimoAvanceMs;  // elapsedRealtime del último cambio de cuadros
public final ArrayDeque<Long> history;

        public long ultimosCuadros;
        public long lastPosition;
    public boolean activo;
    public boolean p2p;
    public int tickCount;
    public long congeladoMs;

            public StallMonitor(PlaybackProbe player, kotlin.jvm.functions.Function1<StallMonitor.Info, ?> listener) {
 this.handler = new Handler(Looper.getMainLooper()); this.history = new ArrayDeque<>(); this.chequeo = new TaskDispatcher(0, this);
            this.player = player;
            this.listener = listener;
                ultimosCuadros = -1;
    }

        public static final void checkStall(StallMonitor monitor) {
            long now = SystemClock.elapsedRealtime();

            if (monitor.p2p) {

                P2PManager manager = P2PManager.instance;
        long ms = monitor.player.buferMs();
        P2PManager.lbDeadline = ms < 0L ? 0L : ms;
 P2PManager.lastPollTime = System.currentTimeMillis(); }

            long pos = monitor.player.posicionMs();
            long frames = monitor.player.cuadrosVideo();
        boolean playing = monitor.player.reproduciendo();

            if (playing && frames >= 0) {
                if (frames != monitor.ultimosCuadros) {
                    monitor.ultimosCuadros = frames;
                    monitor.ultimoAvanceMs = now;
                monitor.lastPosition = pos;
                    return;
                }

                if (frames >= 30) {
                    long stalledMs = now - monitor.ultimoAvanceMs;
                if ((stalledMs >= 6000L) && (pos - monitor.lastPosition >= 4000L)) {
                        int stalledSeconds = (int)(stalledMs / 1000L);
                monitor.ultimoAvanceMs = now;
                monitor.lastPosition = pos;
                monitor.history.addLast(now);
  // solo cuentan los de los últimos 10 min
            while (!monitor.history.isEmpty() && now - ((Number) monitor.history.first()).longValue() > 600000L) monitor.history.removeFirst();
monitor.listener.invoke(new Info(pos / 1000L, monitor.history.size(), stalledSeconds));
}
                }
                return;
            }

            monitor.ultimoAvanceMs = now;
            monitor.lastPosition = pos;
            monitor.ultimosCuadros = frames;
        }

        public final void detener(boolean interrupted) {
        activo = false;
            handler.removeCallbacks(chequeo);
        if (p2p) {
                P2PManager manager = P2PManager.instance;
                P2PManager.unusedWaitMs = 0L;
                    P2PManager.lastRetryTime = 0L;
        P2PManager.lbFallbackActive = false;
        P2PManager.lastPollTime = 0L;
                P2PManager.paused = interrupted;
            }
        }
    
    /** Posición en segundos, veces en los últimos 10 min y segundos con la imagen quieta. */
    public static final class Info {
        public final long position;
        public final int times;
        public final int seconds;

        public Info(long position, int times, int seconds) {
            this.position = position;
            this.times = times;
            this.seconds = seconds;
        }
    }
}
