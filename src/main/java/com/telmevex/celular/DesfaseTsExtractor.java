/*
 * Wraps a TS extractor so that the tracks it creates pass through Desfase.salida with this wrapper
 * as clock key. Each wrapped extractor thus has its own clock, dropped from the weak map along
 * with the wrapper. Reading, sniffing, seeking and release are delegated.
 */
package com.telmevex.celular;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.checkerframework.dataflow.qual.SideEffectFree;

/** Envuelve un extractor TS para que sus pistas salgan por la salida de [Desfase]; el resto, intacto. */
public final class DesfaseTsExtractor implements Extractor {
    private final Extractor delegate;
    private final Desfase desfase;

    public DesfaseTsExtractor(Extractor extractor, Desfase desfase) {
        this.delegate = extractor;
        this.desfase = desfase;
    }

    @Override
    @SideEffectFree
    public Extractor getUnderlyingImplementation() {
        // Returning itself instead of the TS extractor makes Desfase.envolverTs see a non-TS
        // implementation and leave this wrapper as it is.
        return this;
    }

    @Override
    public void init(ExtractorOutput output) {
        // The output wrapper is installed here, so it is in place before the delegate emits any
        // track.
        this.delegate.init(this.desfase.salida(output, this));
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return this.delegate.read(input, seekPosition);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return this.delegate.sniff(input);
    }

    @Override
    public void seek(long position, long timeUs) {
        this.delegate.seek(position, timeUs);
    }

    @Override
    public void release() {
        this.delegate.release();
    }

    @Override
    public List getSniffFailureDetails() {
        return ImmutableList.of();
    }
}
