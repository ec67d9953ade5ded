package app.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmevex.celular.ExoPlayerPlugin;

import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSource;

public final class CallbackFunction implements kotlin.jvm.functions.Function1 {
    public final int selector;
    public final Object target;

    public CallbackFunction(int i, Object obj) {
        this.selector = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.selector) {
                case 0:
                    Context context = (Context) this.target;
                    String str = (String) obj;
                    String suffix;
                    if (str == null || (suffix = " (código " + str + ").") == null) {
                        suffix = ".";
                    }
                    new Handler(Looper.getMainLooper()).post(new TaskDispatcher2(context, 2, "La imagen se congeló otra vez y se recargó el canal. Se mandó un registro a soporte" + suffix));
                    return kotlin.Unit.INSTANCE;
                case 1:
                    kotlin.jvm.internal.Ref.ObjectRef byteHolder = (kotlin.jvm.internal.Ref.ObjectRef) this.target;
                    BufferedSource availableDataWithCrc = (BufferedSource) obj;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(availableDataWithCrc, "");
                    byteHolder.element = availableDataWithCrc.readByteArray();
                    return kotlin.Unit.INSTANCE;
                case 2:
                    PeerInfo pageRequest = (PeerInfo) obj;
                    Integer num = (Integer) ((ConcurrentHashMap) this.target).get(pageRequest.peerId);
                    return num == null ? 0 : num;
                case 3:
                    java.util.Collection collection = (java.util.Collection) this.target;
                    return obj == collection ? "(this Collection)" : String.valueOf(obj);
                default:
                    ((ExoPlayerPlugin) this.target).onFrozenImage((StallMonitor.Info) obj);
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
