/*
 * Holds only a private log tag constant, "TelmevexDescargas".
 */
package com.telmevex.celular;

public final class DescargasKt {
    private static final String TAG = "TelmevexDescargas";
}
