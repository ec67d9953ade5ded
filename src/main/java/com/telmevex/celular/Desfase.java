/*
 * Wraps media3 extractor factories so that audio and video samples sharing a clock get their
 * timestamps shifted into line when one track starts far from the rest. progresivo and hls wrap
 * the extractors that the factories create. Each extractor's output passes through salida, whose
 * audio and video tracks ask correccion for a per-type offset keyed by a clock object. HLS chunks
 * use the loader's TimestampAdjuster as that key, and progressive TS extractors use their own
 * wrapper.
 */
package com.telmevex.celular;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ts.TsExtractor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alinea entre sí las pistas de audio y video que comparten un mismo reloj.
 *
 * La primera muestra que llega fija el ancla de su reloj; cada pista calcula
 * una sola vez su corrección (ancla menos su primer tiempo) y la suma a todas
 * sus muestras. Las pistas que no se apartan más de [UMBRAL_US] no se tocan.
 * Los relojes se guardan con clave débil, así que se sueltan junto con su dueño.
 */
public final class Desfase {

    /** Holder del reloj de cada clave: la suma por tipo y el ancla. */
    public static final class Reloj {
        private long ancla = C.TIME_UNSET;
        private final HashMap<Integer, Long> suma = new HashMap<>();

        public final long getAncla() {
            return ancla;
        }

        public final HashMap<Integer, Long> getSuma() {
            return suma;
        }

        public final void setAncla(long ancla) {
            this.ancla = ancla;
        }
    }

    /** Desfase, en µs, hasta el cual una pista se deja como viene. */
    public static final long UMBRAL_US = 60_000_000L;

    /**
     * correccion still locks the map explicitly, so the lookup and the put of a new Reloj happen
     * as one step.
     */
    private final Map<Object, Reloj> relojes =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }

    /**
     * Read only in salida's track(), so a change affects tracks created afterwards, not ones
     * already wrapped.
     */
    private volatile boolean activo;

    public final boolean getActivo() {
        return activo;
    }

    public final void setActivo(boolean activo) {
        this.activo = activo;
    }

    /** Corrección de una pista: ancla menos su primer tiempo, calculada una vez por tipo. */
    final long correccion(Object clave, int tipo, long baseTimeUs) {
        Reloj reloj;
        synchronized (relojes) {
            reloj = relojes.get(clave);
            if (reloj == null) {
                reloj = new Reloj();
                relojes.put(clave, reloj);
            }
        }
        // The per-clock lock makes the first call of each type see a consistent anchor. Whichever
        // type arrives first sets the anchor to its own start time and so gets 0.
        synchronized (reloj) {
            Long guardada = reloj.suma.get(tipo);
            if (guardada == null) {
                if (reloj.ancla == C.TIME_UNSET) reloj.ancla = baseTimeUs;
                // Example: video first at 10,000,000 µs sets the anchor. Audio starting at
                // 95,000,000 µs gives −85,000,000, past the threshold, so audio moves back 85 s
                // and the log reports 85000 ms. Audio at 40,000,000 µs would give −30,000,000 and
                // stay at 0.
                long corr = reloj.ancla - baseTimeUs;
                // Lo que no supera el umbral no se corrige.
                if (Math.abs(corr) <= UMBRAL_US) corr = 0L;
                // Zero is stored too, so each type is decided once per clock. Later tracks of that
                // type get the stored value whatever their own start time.
                reloj.suma.put(tipo, corr);
                if (corr != 0L) {
                    Log.i("TELMEVEX", "la pista de " + (tipo == 1 ? "audio" : "video")
                            + " trae el reloj corrido " + (-corr / 1000)
                            + " ms del resto: se corrige");
                }
                return corr;
            }
            return guardada;
        }
    }

    /** Envuelve solo los extractores TS; el resto, intacto. */
    final Extractor envolverTs(Extractor delegado) {
        // The TS wrapper returns itself from getUnderlyingImplementation, so an extractor that is
        // already wrapped fails this check and is not wrapped twice.
        if (!(delegado.getUnderlyingImplementation() instanceof TsExtractor)) return delegado;
        return new DesfaseTsExtractor(delegado, this);
    }

    /** Decora el extractor HLS con el reloj del [holder] del cargador. */
    final HlsMediaChunkExtractor envolver(HlsMediaChunkExtractor delegado, TimestampAdjuster holder) {
        return new DesfaseHlsChunkExtractor(delegado, this, holder);
    }

    /** Cuelga un envolvedor de pistas sobre la salida del extractor. */
    final ExtractorOutput salida(ExtractorOutput output, Object clave) {
        return new DesfaseExtractorOutput(output, this, clave);
    }

    public final ExtractorsFactory progresivo(ExtractorsFactory delegado) {
        return new DesfaseExtractorsFactory(delegado, this);
    }

    public final HlsExtractorFactory hls(HlsExtractorFactory delegado) {
        return new DesfaseHlsExtractorFactory(delegado, this);
    }
}
