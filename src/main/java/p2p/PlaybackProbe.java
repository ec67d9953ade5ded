package p2p;

/** Lecturas del reproductor que la vigía (app.p2p.StallMonitor) consulta en cada chequeo. */
public interface PlaybackProbe {
    long buferMs();

    long cuadrosVideo();

    long posicionMs();

    boolean reproduciendo();
}
