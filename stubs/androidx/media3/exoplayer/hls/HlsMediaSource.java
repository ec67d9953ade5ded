/*
 * Stand-in for media3-exoplayer-hls (not served here). A thread loads the m3u8 playlist (a master
 * playlist's first variant), turns each segment into a served ProgressiveMediaSource whose extractor
 * comes from the HlsExtractorFactory, and appends them to a ConcatenatingMediaSource; live
 * playlists (no #EXT-X-ENDLIST) start 3 segments from the end and are reloaded every target
 * duration. AES-128 segments are read through DecryptingDataSource.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import media.stream.DataChunkLoader;
import media.stream.DecryptingDataSource;

public final class HlsMediaSource extends WrappingMediaSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private HlsExtractorFactory extractorFactory = new DefaultHlsExtractorFactory();

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorFactory(HlsExtractorFactory extractorFactory) {
            this.extractorFactory = extractorFactory != null ? extractorFactory : new DefaultHlsExtractorFactory();
            return this;
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory, extractorFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private final HlsExtractorFactory extractorFactory;
    private final ConcatenatingMediaSource segments;
    private volatile boolean released;
    private volatile IOException error;
    private Thread loader;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, HlsExtractorFactory extractorFactory) {
        super(new ConcatenatingMediaSource());
        this.segments = (ConcatenatingMediaSource) mediaSource;
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorFactory = extractorFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public Timeline getInitialTimeline() {
        return null;
    }

    @Override
    protected void prepareSourceInternal() {
        released = false;
        Handler handler = Util.createHandlerForCurrentLooper();
        loader = new Thread(() -> load(handler), "HlsPlaylist");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) throw error;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void releaseSourceInternal() {
        released = true;
        if (loader != null) loader.interrupt();
        super.releaseSourceInternal();
    }

    private void load(Handler handler) {
        Uri uri = mediaItem.localConfiguration.uri;
        long lastSeq = Long.MIN_VALUE;
        boolean first = true;
        while (!released) {
            long targetMs = 2000;
            boolean ended = false;
            try {
                String[] lines = read(uri).split("\r?\n");
                for (int i = 0; i < lines.length; i++) {
                    // Only the first variant after #EXT-X-STREAM-INF is loaded and the others are
                    // dropped, whereas media3's HlsMediaSource exposes all variants for adaptive
                    // track selection.
                    if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                        while (++i < lines.length && (lines[i].isEmpty() || lines[i].startsWith("#"))) {}
                        if (i < lines.length) uri = UriUtil.resolveToUri(uri.toString(), lines[i].trim());
                        lines = read(uri).split("\r?\n");
                        break;
                    }
                }
                List<MediaSource> nuevos = new ArrayList<>();
                long seq = 0;
                byte[] key = null;
                String iv = null;
                // Tags other than target duration, media sequence, end list and key are skipped,
                // so #EXT-X-MAP init sections, byte ranges and discontinuities are not honoured,
                // unlike media3.
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        targetMs = Long.parseLong(line.substring(22).trim()) * 1000;
                    } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        seq = Long.parseLong(line.substring(22).trim());
                    } else if (line.startsWith("#EXT-X-ENDLIST")) {
                        ended = true;
                    } else if (line.startsWith("#EXT-X-KEY:")) {
                        String keyUri = attribute(line, "URI");
                        key = "AES-128".equals(attribute(line, "METHOD")) && keyUri != null
                                ? readBytes(UriUtil.resolveToUri(uri.toString(), keyUri)) : null;
                        iv = attribute(line, "IV");
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        if (seq > lastSeq) {
                            byte[] ivBytes = key == null ? null : ivBytes(iv, seq);
                            nuevos.add(segment(UriUtil.resolveToUri(uri.toString(), line), key, ivBytes));
                            lastSeq = seq;
                        }
                        seq++;
                    }
                }
                if (first && !ended && nuevos.size() > 3) nuevos = new ArrayList<>(nuevos.subList(nuevos.size() - 3, nuevos.size()));
                segments.addMediaSources(nuevos);
                if (first) handler.post(() -> { if (!released) prepareChildSource(); });
                first = false;
            } catch (IOException e) {
                if (first) {
                    error = e;
                    return;
                }
            }
            if (ended) return;
            try {
                Thread.sleep(targetMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private String read(Uri uri) throws IOException {
        return new String(readBytes(uri), StandardCharsets.UTF_8);
    }

    private byte[] readBytes(Uri uri) throws IOException {
        DataChunkLoader chunk = new DataChunkLoader(dataSourceFactory.createDataSource(), new DataSpec(uri),
                C.DATA_TYPE_MANIFEST, new Format.Builder().build(), C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET);
        chunk.buffer = new byte[0];
        chunk.load();
        return chunk.data;
    }

    private static String attribute(String line, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static byte[] ivBytes(String iv, long seq) {
        byte[] raw = iv != null ? new BigInteger(iv.substring(2), 16).toByteArray() : BigInteger.valueOf(seq).toByteArray();
        byte[] out = new byte[16];
        int n = Math.min(raw.length, 16);
        System.arraycopy(raw, raw.length - n, out, 16 - n, n);
        return out;
    }

    private MediaSource segment(Uri uri, byte[] key, byte[] iv) {
        DataSource.Factory source = key == null ? dataSourceFactory
                : () -> new DecryptingDataSource(dataSourceFactory.createDataSource(), key, iv);
        // Each segment plays as its own ProgressiveMediaSource inside a ConcatenatingMediaSource,
        // not as chunks of one HLS period as in media3.
        return new ProgressiveMediaSource.Factory(source, () -> new Extractor[] {new SegmentExtractor(uri)})
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /** Runs one segment through the chunk extractor the factory picks for it. */
    private final class SegmentExtractor implements Extractor {
        private final Uri uri;
        private ExtractorOutput output;
        private HlsMediaChunkExtractor chunk;

        SegmentExtractor(Uri uri) {
            this.uri = uri;
        }

        @Override
        public boolean sniff(ExtractorInput input) {
            return true;
        }

        @Override
        public void init(ExtractorOutput output) {
            this.output = output;
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            if (chunk == null) {
                // Each segment gets an empty Format, null caption formats, empty headers and a new
                // TimestampAdjuster starting at 0, where media3 passes the playlist's values and
                // shares adjusters across segments.
                chunk = extractorFactory.createExtractor(uri, new Format.Builder().build(), null, new TimestampAdjuster(0),
                        Collections.emptyMap(), input, PlayerId.UNSET);
                chunk.init(output);
            }
            return chunk.read(input) ? RESULT_CONTINUE : RESULT_END_OF_INPUT;
        }

        @Override
        public void seek(long position, long timeUs) {
            chunk = null;
        }

        @Override
        public void release() {}
    }
}
