/*
 * Wraps an OkHttp Call as a Function1 whose invoke cancels the call, ignores its argument and
 * returns Unit.INSTANCE; both kind values behave the same.
 */
package app.p2p;

import okhttp3.Call;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallCancelListener implements Function1<Object, Object> {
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
                return Unit.INSTANCE;
            default:
                this.call.cancel();
                return Unit.INSTANCE;
        }
    }
}
