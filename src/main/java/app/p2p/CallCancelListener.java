/*
 * Wraps an OkHttp Call as a Callback whose invoke cancels the call, ignores its argument and
 * returns VoidResult.INSTANCE; both kind values behave the same.
 */
package app.p2p;

import okhttp3.Call;

import functions.Callback;
import results.VoidResult;

public final class CallCancelListener implements Callback {
    public final int kind;
    public final Call call;

    public CallCancelListener(Call call, int i) {
        this.kind = i;
        this.call = call;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                this.call.cancel();
                return VoidResult.INSTANCE;
            default:
                this.call.cancel();
                return VoidResult.INSTANCE;
        }
    }
}
