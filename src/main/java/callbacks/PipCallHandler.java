/*
 * Method-call handler of the picture-in-picture channel; its index picks the MainActivity entry
 * point the call goes to (15 = onPipCall).
 */
package callbacks;

import com.telmevex.celular.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class PipCallHandler implements MethodChannel.MethodCallHandler {
    private final int index;
    private final MainActivity activity;

    public PipCallHandler(int index, MainActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (index) {
            case 15:
                MainActivity.onPipCall(activity, call, result);
                return;
            default:
                result.notImplemented();
        }
    }
}
