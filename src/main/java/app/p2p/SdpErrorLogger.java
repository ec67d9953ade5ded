/*
 * One Function1 class serves several callbacks, chosen by kind. The kind also fixes how target and
 * tag are read. For kinds 0 to 3, tag is a String put into the log line and target is cast to
 * WebRtcEngine. For any other kind, target is an android Handler, tag an EventChannel.EventSink
 * and the argument a Map.
 */
package app.p2p;

import android.os.Handler;
import android.util.Log;

import com.telmevex.celular.Descargas;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Registra los errores SDP del WebRtcEngine (tipos 0-3); con cualquier otro tipo envía un evento
 * de descarga al sink de Flutter.
 */
public final class SdpErrorLogger implements Function1 {
        /**
         * Branch selector for invoke, fixed at construction.
         */
        public final int kind;
public final Object target;
public final Object tag;

        public SdpErrorLogger(Object obj, int n, Object obj2) {
            this.target = obj;
            this.kind = n;
            this.tag = obj2;
}

        @Override
        public final Object invoke(Object message) {
            // Each branch casts its argument, so a value of the wrong type for the kind throws
            // ClassCastException.
            switch (kind) {
                case 0: {
                    String message2 = (String) message;
                    // A null message throws here before anything is logged; the WebRtcEngine cast
                    // below only checks the target's type, and its value is not used.
                    Intrinsics.checkNotNullParameter(message2, "it");
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "createAnswer error[" + (String) this.tag + "]: " + message2);
                    return Unit.INSTANCE;
                }
                case 1: {
                    String message3 = (String) message;
                    Intrinsics.checkNotNullParameter(message3, "it");
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "createOffer error[" + (String) this.tag + "]: " + message3);
                    return Unit.INSTANCE;
                }
                case 2: {
                    String message4 = (String) message;
                    Intrinsics.checkNotNullParameter(message4, "it");
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "setRemoteOffer error[" + (String) this.tag + "]: " + message4);
                    return Unit.INSTANCE;
                }
                case 3: {
                    String message5 = (String) message;
                    Intrinsics.checkNotNullParameter(message5, "it");
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "setLocalDesc error[" + (String) this.tag + "]: " + message5);
                    return Unit.INSTANCE;
                }
                default:
                    // The result is whatever postToSink returns, not Unit as in the logging
                    // branches.
                    return Descargas.postToSink((Handler) this.target, (EventChannel.EventSink) this.tag, (Map) message);
            }
        }
}
