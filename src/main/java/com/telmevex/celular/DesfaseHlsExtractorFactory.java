/*
 * Wraps an HlsExtractorFactory so that every chunk extractor it creates is decorated by
 * Desfase.envolver with the TimestampAdjuster passed for that chunk. The subtitle-related setters
 * only return this wrapper, and getOutputTextFormat returns the format it was given.
 */
package com.telmevex.celular;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.text.SubtitleParser;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class DesfaseHlsExtractorFactory implements HlsExtractorFactory {
    private final HlsExtractorFactory delegate;
    private final Desfase desfase;

    public DesfaseHlsExtractorFactory(HlsExtractorFactory factory, Desfase desfase) {
        this.delegate = factory;
        this.desfase = desfase;
    }

    @Override
    @CanIgnoreReturnValue
    public HlsExtractorFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        return this;
    }

    @Override
    @CanIgnoreReturnValue
    public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean z) {
        return this;
    }

    @Override
    public Format getOutputTextFormat(Format format) {
        return format;
    }

    @Override
    public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List list, TimestampAdjuster holder, Map map,
            ExtractorInput input, PlayerId playerId) throws IOException {
        Desfase desfase = this.desfase;
        // The delegate picks and builds the extractor from the same arguments. Only the result is
        // wrapped, with the holder as clock key, so chunks sharing a holder share corrections.
        HlsMediaChunkExtractor createExtractor = this.delegate.createExtractor(uri, format, list, holder, map, input, playerId);
        return desfase.envolver(createExtractor, holder);
    }
}
