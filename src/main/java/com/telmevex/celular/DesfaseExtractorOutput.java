/*
 * Wraps an ExtractorOutput so that, while Desfase is active, each audio or video track it hands
 * out is wrapped to correct sample times under the given clock key. Seek maps and endTracks pass
 * through.
 */
package com.telmevex.celular;

import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

public final class DesfaseExtractorOutput implements ExtractorOutput {
    private final ExtractorOutput delegate;
    private final Desfase desfase;
    private final Object clockKey;

    public DesfaseExtractorOutput(ExtractorOutput output, Desfase desfase, Object clockKey) {
        this.delegate = output;
        this.desfase = desfase;
        this.clockKey = clockKey;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.delegate.seekMap(seekMap);
    }

    @Override
    public TrackOutput track(int id, int type) {
        // The delegate track is created first in every case. activo is checked per track at
        // creation time, so other track types, and tracks made while inactive, get the plain
        // output.
        TrackOutput track = this.delegate.track(id, type);
        // Solo se corrigen las pistas de audio (1) y video (2).
        return (this.desfase.getActivo() && (type == 1 || type == 2)) ?
                new DesfaseTrackOutput(track, this.desfase, this.clockKey, type) : track;
    }

    @Override
    public void endTracks() {
        this.delegate.endTracks();
    }
}
