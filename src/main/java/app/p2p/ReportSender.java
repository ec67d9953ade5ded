package app.p2p;

import android.util.Log;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import core.Outcome;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

public final class ReportSender implements Runnable {
    public final Object callback;
    public final Object offsets;
    public final Object request;
    public final int selector;
    public final Object url;

    public ReportSender(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.selector = i;
        this.offsets = obj;
        this.callback = obj2;
        this.request = obj3;
        this.url = obj4;
    }

    @Override
    public final void run() {
        try {
            switch (this.selector) {
                case 0: {
                    long[] delays = (long[]) this.offsets;
                    Function1 onDone = (Function1) this.callback;
                    Request httpRequest = (Request) this.request;
                    String path = (String) this.url;
                    // One immediate attempt, then one more after each delay.
                    long[] waits = Arrays.copyOf(new long[]{0L}, delays.length + 1);
                    System.arraycopy(delays, 0, waits, 1, delays.length);
                    String code = null;
                    for (long wait : waits) {
                        if (wait > 0L) {
                            Thread.sleep(wait);
                        }
                        Object result;
                        try (Response response = ((OkHttpClient) PlayerReporter.httpClient.getValue()).newCall(httpRequest).execute()) {
                            if (response.isSuccessful()) {
                                Object parsed;
                                try {
                                    ResponseBody body = response.body();
                                    String text = body != null ? body.string() : null;
                                    parsed = new JSONObject(text == null ? "" : text).optString("code");
                                } catch (Throwable e) {
                                    parsed = ResultKt.createFailure(e);
                                }
                                result = parsed instanceof Result.Failure ? "" : parsed;
                            } else {
                                int status = response.code();
                                // Client errors other than 429 are final; anything else is retried.
                                result = (400 <= status && status < 500 && status != 429) ? "" : null;
                            }
                        } catch (Throwable e) {
                            result = ResultKt.createFailure(e);
                        }
                        Throwable error = Outcome.exceptionOrNull(result);
                        if (error != null) {
                            Log.w("TelmevexP2P", "No se pudo mandar el registro al panel (" + path + "): " + error.getMessage());
                        }
                        if (result instanceof Result.Failure) {
                            result = null;
                        }
                        code = (String) result;
                        if (code != null) {
                            break;
                        }
                    }
                    if (onDone != null) {
                        onDone.invoke(code != null && code.length() != 0 ? code : null);
                    }
                    return;
                }
                default: {
                    c0.f_2 eventInfo = (c0.f_2) this.offsets;
                    j0.A_2 periodId = (j0.A_2) this.request;
                    j0.w loadData = (j0.w) this.url;
                    ((j0.E_2) this.callback).g(eventInfo.a, periodId, loadData);
                    return;
                }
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
