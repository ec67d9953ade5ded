/*
 * A Runnable whose kind value picks one of fifteen actions to run on payload, which is cast to the
 * type that action needs. Kinds 0 to 13 each have a case, and any other value goes to the default.
 * The actions are unrelated: waiting on an executor, disposing a WebRTC factory, draining a
 * pending list, delivering a message, dispatching pause and stop events, counter updates, and
 * single calls into other objects.
 */
package app.p2p;

import android.util.Log;

import com.telmevex.celular.DescargasService;

import io.flutter.plugin.platform.PlatformViewsController;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import core.Outcome;

import kotlin.ResultKt;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object payload;

    public TaskRunner(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            ExecutorService executorService = (ExecutorService) this.payload;
            try {
                // Waits up to two seconds for the executor to finish; if it has not finished,
                // shutdownNow interrupts whatever is still running.
                boolean completed = executorService.awaitTermination(2L, TimeUnit.SECONDS);
                if (!completed) {
                    executorService.shutdownNow();
                    return;
                }
                return;
            }
            catch (Throwable awaitError) {
                // An interruption or other failure while waiting ends the task without calling
                // shutdownNow.
                ResultKt.createFailure(awaitError);
                return;
            }
            case 1:
            WebRtcEngine webRtcEngine = (WebRtcEngine) this.payload;
            Object result = null;
            try {
                webRtcEngine.getPeerConnectionFactory().dispose();
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                result = unit;
            }
            catch (Throwable disposeError) {
                result = ResultKt.createFailure(disposeError);
            }
            // A failing dispose is logged as a warning instead of being rethrown.
            Throwable throwable = Outcome.exceptionOrNull(result);
            if (throwable != null) {
                Log.w("WebRtcEngine", "No se pudo liberar la fábrica WebRTC: " + throwable.getMessage());
                return;
            }
            return;
            case 2:
            D1.e_2 dispatcher = (D1.e_2) this.payload;
            ArrayList pending = dispatcher.f;
            while (true) {
                // Only the head task runs, and only while field l is null. It is removed after
                // running, so a task that throws stays first, and one that sets l halts the drain.
                if (!pending.isEmpty() && dispatcher.l == null) {
                    ((E1.f_2)pending.get(0)).a.run();
                    pending.remove(0);
                }
                else {
                    return;
                }
            }
            case 3:
            Z.e0_2 message = (Z.e0_2)this.payload;
            try {
                if (false) {
                    throw (Z.m_2) null;
                }
                synchronized (message) {
                }
                try {
                    message.a.c(message.d, message.e);
                }
                finally {
                    // Marking the message in finally means it is marked even when delivery throws.
                    message.b(true);
                }
                return;
            }
            catch (Z.m_2 deliveryError) {
                V.a_2.m("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", deliveryError);
                throw new RuntimeException(deliveryError);
            }
            case 4:
            a0.f_2 collector = (a0.f_2)this.payload;
            collector.i(collector.a(), 1028, new a0.b_2(18));
            collector.o.d();
            return;
            case 5:
            ((fragment.app.G_2)this.payload).invalidateMenu();
            return;
            case 6:
            activity.n activityOwner = (activity.n)this.payload;
            Runnable runnable = activityOwner.k;
            if (runnable != null) {
                runnable.run();
                // The runnable runs at most once per assignment. It is cleared only after it
                // returns, so if it throws, the field stays set.
                activityOwner.k = null;
            }
            return;
            case 7:
            lifecycle.v_2 lifecycleOwner = (lifecycle.v_2)this.payload;
            lifecycle.p_2 registry = lifecycleOwner.o;
            // Pause is dispatched when counter k is zero. Stop follows only when j is also zero
            // and pause has been dispatched, which keeps pause ahead of stop.
            if (lifecycleOwner.k == 0) {
                lifecycleOwner.l = true;
                registry.e(lifecycle.h_2.ON_PAUSE);
            }
            if (lifecycleOwner.j == 0 && lifecycleOwner.l) {
                registry.e(lifecycle.h_2.ON_STOP);
                lifecycleOwner.m = true;
            }
            return;
            case 8:
            b0.L_2 controller = (b0.L_2)this.payload;
            // Once k0 reaches 300000, the flag is raised and the counter restarts from zero.
            if (controller.k0 >= 300000L) {
                ((b0.O_2)controller.s.j).Z0 = true;
                controller.k0 = 0L;
            }
            return;
            case 9:
            Log.w("TaskRunner", "DescargasService corre su bucle en su propio hilo");
            return;
            case 10:
            ((C.k_2)this.payload).C();
            return;
            case 11:
            g0.g_2 latch = (g0.g_2)this.payload;
            Object lock = latch.a;
            synchronized (lock) {
                // A latch with m set is left alone. Otherwise l drops by one: l=1 reaches 0 and
                // calls a(), while l=0 goes to -1 and records an IllegalStateException in n
                // instead.
                if (latch.m) {
                    break;
                }
                long remaining = latch.l - 1L;
                latch.l = remaining;
                if (remaining <= 0L) {
                    if (remaining < 0L) {
                        IllegalStateException failure = new IllegalStateException();
                        synchronized (latch.a) {
                            latch.n = failure;
                        }
                        break;
                    }
                    latch.a();
                    break;
                }
            }
            return;
            case 12:
            PlatformViewsController.b((PlatformViewsController)this.payload);
            return;
            case 13:
            o0.f_2 refCounter = (o0.f_2)this.payload;
            int count = refCounter.k - 1;
            refCounter.k = count;
            if (count <= 0) {
                // Going from k=1 to 0 calls c.a(), while a negative count throws with that count
                // as the message.
                if (count < 0) {
                    throw new IllegalStateException(String.valueOf(refCounter.k));
                }
                refCounter.c.a();
                return;
            }
            return;
            default:
            ((K0.h_2)this.payload).getClass();
            return;
        }
    }

    /**
     * source is not stored, so this constructor behaves like the two-argument one.
     */
    public TaskRunner(Object source, int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
}
