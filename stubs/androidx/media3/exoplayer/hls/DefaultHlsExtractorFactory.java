/*
 * Stand-in for media3-exoplayer-hls (not served here): picks a served media3 extractor for a
 * segment by sniffing it (TS, else ADTS, TS when neither matches) and wraps it as a chunk extractor.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.media3.common.Format;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class DefaultHlsExtractorFactory implements HlsExtractorFactory {
    @Override
    public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List<Format> muxedCaptionFormats,
            TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders,
            ExtractorInput input, PlayerId playerId) throws IOException {
        // Only TS and ADTS are sniffed, and the uri, format, caption, header and player arguments
        // are ignored; media3 also tries fragmented MP4, MP3, AC-3 and WebVTT, guided by the file
        // type.
        Extractor ts = new TsExtractor(TsExtractor.MODE_HLS, timestampAdjuster, new DefaultTsPayloadReaderFactory());
        for (Extractor candidate : new Extractor[] {ts, new AdtsExtractor()}) {
            boolean found;
            try {
                found = candidate.sniff(input);
            } finally {
                input.resetPeekPosition();
            }
            if (found) return new Bundled(candidate, timestampAdjuster);
        }
        return new Bundled(ts, timestampAdjuster);
    }

    private static final class Bundled implements HlsMediaChunkExtractor {
        private static final PositionHolder POSITION_HOLDER = new PositionHolder();
        private final Extractor extractor;
        private final TimestampAdjuster timestampAdjuster;

        Bundled(Extractor extractor, TimestampAdjuster timestampAdjuster) {
            this.extractor = extractor;
            this.timestampAdjuster = timestampAdjuster;
        }

        @Override
        public void init(ExtractorOutput output) {
            extractor.init(output);
        }

        @Override
        public boolean read(ExtractorInput input) throws IOException {
            return extractor.read(input, POSITION_HOLDER) == Extractor.RESULT_CONTINUE;
        }

        @Override
        public boolean isPackedAudioExtractor() {
            return extractor instanceof AdtsExtractor;
        }

        @Override
        public boolean isReusable() {
            return extractor instanceof TsExtractor;
        }

        @Override
        public HlsMediaChunkExtractor recreate() {
            // Here a reusable extractor is not rejected; media3 refuses recreate on one.
            return new Bundled(extractor instanceof AdtsExtractor ? new AdtsExtractor()
                    : new TsExtractor(TsExtractor.MODE_HLS, timestampAdjuster, new DefaultTsPayloadReaderFactory()),
                    timestampAdjuster);
        }

        @Override
        public void onTruncatedSegmentParsed() {
            extractor.seek(0, 0);
        }
    }
}
