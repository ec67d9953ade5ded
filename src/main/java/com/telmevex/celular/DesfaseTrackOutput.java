/*
 * Wraps one audio or video TrackOutput and shifts every sample time by the correction Desfase
 * assigns to its clock key and type. Format and sample bytes pass through unchanged; only
 * sampleMetadata alters anything. The correction is requested once, with the track's first sample
 * time, and cached in suma.
 */
package com.telmevex.celular;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;

/**
 * Suma a cada muestra de la pista la corrección de su reloj, calculada con la
 * primera muestra y heredada por las siguientes.
 */
public final class DesfaseTrackOutput implements TrackOutput {
    private final TrackOutput delegate;
    private final Desfase desfase;
    private final Object clockKey;
    private final int type;

    private Long suma;

    public DesfaseTrackOutput(TrackOutput trackOutput, Desfase desfase, Object clockKey, int type) {
        this.delegate = trackOutput;
        this.desfase = desfase;
        this.clockKey = clockKey;
        this.type = type;
    }

    @Override
    public void format(Format format) {
        this.delegate.format(format);
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
        return this.delegate.sampleData(input, length, allowEndOfInput, sampleDataPart);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
        // Example: with a cached correction of −85,000,000 µs, a sample at 95,500,000 µs goes on
        // at 10,500,000 µs. A correction of 0 leaves times as they are.
        Long anterior = this.suma;
        long longValue;
        if (anterior != null) {
            longValue = anterior.longValue();
        } else {
            longValue = this.desfase.correccion(this.clockKey, this.type, timeUs);
            this.suma = Long.valueOf(longValue);
        }
        this.delegate.sampleMetadata(timeUs + longValue, flags, size, offset, cryptoData);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
        this.delegate.sampleData(data, length, sampleDataPart);
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        // The short overloads call the ones taking a sampleDataPart with 0, so every byte path
        // ends in the same pass-through.
        return sampleData(input, length, allowEndOfInput, 0);
    }

    @Override
    public void sampleData(ParsableByteArray data, int length) {
        sampleData(data, length, 0);
    }
}
