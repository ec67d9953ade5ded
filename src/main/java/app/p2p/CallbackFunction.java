package app.p2p;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telmevex.celular.ExoPlayerPlugin;

import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSource;

public final class CallbackFunction implements X1.l_2 {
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
                    if (str == null || (suffix = B.h_2.j(" (código ", str, ").")) == null) {
                        suffix = ".";
                    }
                    new Handler(Looper.getMainLooper()).post(new ToastRunnable(context, 2, "La imagen se congeló otra vez y se recargó el canal. Se mandó un registro a soporte" + suffix));
                    return K1.j_2.a;
                case 1:
                    Y1.p_2 byteHolder = (Y1.p_2) this.target;
                    BufferedSource availableDataWithCrc = (BufferedSource) obj;
                    Y1.h_2.e("", availableDataWithCrc);
                    byteHolder.j = availableDataWithCrc.readByteArray();
                    return K1.j_2.a;
                case 2:
                    PageRequest pageRequest = (PageRequest) obj;
                    Integer num = (Integer) ((ConcurrentHashMap) this.target).get(pageRequest.key);
                    return num == null ? 0 : num;
                case 3:
                    L1.a_2 collection = (L1.a_2) this.target;
                    return obj == collection ? "(this Collection)" : String.valueOf(obj);
                default:
                    return ExoPlayerPlugin.onFrozenImage((ExoPlayerPlugin) this.target, (PlayerEvent) obj);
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
