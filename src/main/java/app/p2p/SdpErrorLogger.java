package app.p2p;

import android.os.Handler;
import android.util.Log;

import com.telmevex.celular.Descargas;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import checks.Checks;
import core.UnitValue;
import functions.Lambda1;

/**
 * Registra los errores SDP del WebRtcEngine (tipos 0-3); con cualquier otro tipo envía un evento
 * de descarga al sink de Flutter.
 */
public final class SdpErrorLogger implements Lambda1 {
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
            switch (kind) {
                case 0: {
                    String message2 = (String) message;
                    Checks.paramNotNull("it", message2);
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "createAnswer error[" + (String) this.tag + "]: " + message2);
                    return UnitValue.INSTANCE;
                }
                case 1: {
                    String message3 = (String) message;
                    Checks.paramNotNull("it", message3);
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "createOffer error[" + (String) this.tag + "]: " + message3);
                    return UnitValue.INSTANCE;
                }
                case 2: {
                    String message4 = (String) message;
                    Checks.paramNotNull("it", message4);
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "setRemoteOffer error[" + (String) this.tag + "]: " + message4);
                    return UnitValue.INSTANCE;
                }
                case 3: {
                    String message5 = (String) message;
                    Checks.paramNotNull("it", message5);
                    WebRtcEngine engine = (WebRtcEngine) this.target;
                    Log.e("WebRtcEngine", "setLocalDesc error[" + (String) this.tag + "]: " + message5);
                    return UnitValue.INSTANCE;
                }
                default:
                    return Descargas.postToSink((Handler) this.target, (EventChannel.EventSink) this.tag, (Map) message);
            }
        }
}
