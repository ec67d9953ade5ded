/*
 * Wraps an ExtractorsFactory for progressive media. Both createExtractors overloads take the
 * delegate's candidates and pass each through Desfase.envolverTs, so only TS extractors get
 * wrapped and the rest come back as the delegate made them. Array order is kept, which matters
 * because media3 sniffs the candidates in that order.
 */
package com.telmevex.celular;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class DesfaseExtractorsFactory implements ExtractorsFactory {
    private final ExtractorsFactory delegate;
    private final Desfase desfase;

    public DesfaseExtractorsFactory(ExtractorsFactory factory, Desfase desfase) {
        this.delegate = factory;
        this.desfase = desfase;
    }

    @Override
    @Deprecated
    @CanIgnoreReturnValue
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean b) {
        return this;
    }

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        return this;
    }

    @Override
    public Extractor[] createExtractors() {
        Extractor[] createExtractors = this.delegate.createExtractors();
        // The list is sized to the delegate's array, and an empty array from the delegate yields
        // an empty array.
        Collection<Extractor> arrayList = new ArrayList<>(createExtractors.length);
        for (Extractor extractor : createExtractors) {
            arrayList.add(this.desfase.envolverTs(extractor));
        }
        return arrayList.toArray(new Extractor[0]);
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        Extractor[] createExtractors = this.delegate.createExtractors(uri, map);
        Collection<Extractor> arrayList = new ArrayList<>(createExtractors.length);
        for (Extractor extractor : createExtractors) {
            // The same wrapping is applied to the extractors the delegate picks for this URI and
            // these response headers.
            arrayList.add(this.desfase.envolverTs(extractor));
        }
        return arrayList.toArray(new Extractor[0]);
    }
}
