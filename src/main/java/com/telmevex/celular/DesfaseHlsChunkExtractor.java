/*
 * Decorates an HLS chunk extractor so its output passes through Desfase.salida keyed by the
 * loader's TimestampAdjuster. Every chunk sharing that adjuster therefore shares one clock; all
 * other calls go straight to the delegate.
 */
package com.telmevex.celular;

import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

import java.io.IOException;

/** Decora el extractor HLS para que sus pistas usen el reloj del [timestampAdjuster] del cargador. */
public final class DesfaseHlsChunkExtractor implements HlsMediaChunkExtractor {
    private final HlsMediaChunkExtractor delegate;
    private final Desfase desfase;
    private final TimestampAdjuster timestampAdjuster;

    public DesfaseHlsChunkExtractor(HlsMediaChunkExtractor extractor, Desfase desfase, TimestampAdjuster timestampAdjuster) {
        this.delegate = extractor;
        this.desfase = desfase;
        this.timestampAdjuster = timestampAdjuster;
    }

    @Override
    public void init(ExtractorOutput output) {
        // Only the output is swapped: the delegate writes into the Desfase output, which wraps its
        // audio and video tracks.
        delegate.init(this.desfase.salida(output, this.timestampAdjuster));
    }

    @Override
    public boolean read(ExtractorInput input) throws IOException {
        return this.delegate.read(input);
    }

    @Override
    public HlsMediaChunkExtractor recreate() {
        Desfase desfase = this.desfase;
        HlsMediaChunkExtractor recreate = this.delegate.recreate();
        // The recreated delegate is wrapped again with the same adjuster, so it keeps the clock
        // key and the corrections already stored for it.
        return desfase.envolver(recreate, this.timestampAdjuster);
    }

    @Override
    public boolean isPackedAudioExtractor() {
        return this.delegate.isPackedAudioExtractor();
    }

    @Override
    public boolean isReusable() {
        return this.delegate.isReusable();
    }

    @Override
    public void onTruncatedSegmentParsed() {
        this.delegate.onTruncatedSegmentParsed();
    }
}
