/*
 * Runs one of many small jobs, chosen by taskId, on whatever thread executes it, with target and
 * argument cast to the types that job needs. Job 0 is the accept loop of the local HLS proxy and
 * spawns job 1 for each connection. Job 1 parses one HTTP request, routes it to the playlist or
 * segment handler, and closes the socket. Other jobs show a toast, tear down a WebRTC data channel
 * and peer connection, forward maps to Flutter event listeners, or update fields on the objects
 * passed in and report changes through them.
 */
package app.p2p;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.telmevex.celular.Descargas;
import com.telmevex.celular.ExoPlayerPlugin;

import io.flutter.plugin.common.EventChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import androidx.media3.common.Format;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TaskDispatcher2 implements Runnable {
    /**
     * Selects the job in run. Values not listed there fall to the default, which expects a K0.h_2
     * target and a Typeface argument.
     */
    public final int taskId;
    /**
     * The meaning and type of target and argument depend on taskId; a mismatch surfaces as a
     * ClassCastException from run.
     */
    public final Object target;
    public final Object argument;

    public TaskDispatcher2(
            WebRtcEngine engine,
            DataChannel channel,
            PeerConnection connection) {
        // This form always builds job 3. Either channel or connection may be null, and job 3 skips
        // whichever one is.
        this.taskId = 3;
        this.target = channel;
        this.argument = connection;
    }

    public TaskDispatcher2(Object target, int taskId, Object argument) {
        this.taskId = taskId;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Only the Format is kept as argument; jobs 8 and 17 read it.
     */
    public TaskDispatcher2(Object target, Format format, DecoderReuseEvaluation evaluation, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.argument = format;
    }

    @Override
    public final void run() {
        try {
            int i = this.taskId;
            Object obj = this.target;
            switch (i) {
                case 0: {
                    HlsProxyServer hlsProxyServer = (HlsProxyServer) obj;
                    // Each accepted socket is handed to this pool, so a slow client does not block
                    // further accepts.
                    Executor threadPool = (ExecutorService) this.argument;
                    AtomicBoolean atomicBoolean = hlsProxyServer.running;
                    Log.d("HlsProxy", "Proxy HLS activo en puerto " + hlsProxyServer.port);
                    // The running flag is rechecked only after accept returns or throws, because
                    // accept blocks until one of those happens.
                    while (atomicBoolean.get()) {
                        try {
                            ServerSocket serverSocket = hlsProxyServer.serverSocket;
                            Intrinsics.checkNotNull(serverSocket);
                            Socket accept = serverSocket.accept();
                            threadPool.execute(new TaskDispatcher2(hlsProxyServer, 1, accept));
                        } catch (Exception e) {
                            // Errors are logged only while running is still set. Failures caused
                            // by shutting down therefore pass silently, and the loop then exits.
                            if (atomicBoolean.get()) {
                                Log.e("HlsProxy", "Accept: " + e.getMessage());
                            }
                        }
                    }
                    return;
                }

                case 1: {
                    HlsProxyServer hlsProxyServer2 = (HlsProxyServer) obj;
                    Socket socket = (Socket) this.argument;
                    Intrinsics.checkNotNull(socket);
                    try {
                        try {
                            serve: {
                                try {
                                    // Sets a 15 second read timeout. If setting it fails, the
                                    // error is swallowed and the request is still served.
                                    socket.setSoTimeout(15000);
                                } catch (Throwable timeoutError) {
                                    ResultKt.createFailure(timeoutError);
                                }
                                InputStream inputStream = socket.getInputStream();
                                // The reader decodes UTF-8 with an 8192-character buffer, and the
                                // same reader consumes the request line and every header line.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                                OutputStream outputStream = socket.getOutputStream();
                                String requestLine = reader.readLine();
                                // A closed connection, or a request line with fewer than two
                                // space-separated parts, gets no response; the socket is still
                                // closed below.
                                if (requestLine == null) {
                                    break serve;
                                }
                                List requestParts = StringsKt.split(requestLine, new String[]{" "}, false, 0);
                                if (requestParts.size() < 2) {
                                    break serve;
                                }
                                String requestTarget = (String) requestParts.get(1);
                                // Splits the target at the first '?'. "/seg?c=abc&n=12" gives path
                                // "/seg" and query "c=abc&n=12", and a target without '?' gives an
                                // empty query.
                                int queryStart = StringsKt.indexOf(requestTarget, '?', 0, false);
                                String path = queryStart >= 0 ? requestTarget.substring(0, queryStart) : requestTarget;
                                String query = queryStart >= 0 ? requestTarget.substring(queryStart + 1) : "";
                                Map queryParams = HlsProxyServer.parseQuery(query);
                                // Read headers up to the blank line; an empty User-Agent counts as none
                                String userAgent = null;
                                while (true) {
                                    String headerLine = reader.readLine();
                                    if (headerLine == null || headerLine.length() == 0) {
                                        break;
                                    }
                                    // The header name is matched case-insensitively, and if the
                                    // header repeats, the last occurrence decides the value.
                                    if (StringsKt.startsWith(headerLine, "User-Agent:", true)) {
                                        String value = StringsKt.trim((CharSequence)
                                                StringsKt.substringAfter(headerLine, ':', headerLine)).toString();
                                        userAgent = value.length() > 0 ? value : null;
                                    }
                                }
                                // Both paths serve the playlist, and missing c and url parameters
                                // become empty strings.
                                if (path.equals("/hls.m3u8") || path.equals("/hls")) {
                                    String channelParam = (String) queryParams.get("c");
                                    String channelId = channelParam == null ? "" : channelParam;
                                    String urlParam = (String) queryParams.get("url");
                                    String playlistUrl = urlParam != null ? urlParam : "";
                                    Intrinsics.checkNotNull(outputStream);
                                    hlsProxyServer2.handlePlaylistRequest(channelId, playlistUrl, outputStream, userAgent);
                                    break serve;
                                }
                                if (path.equals("/seg")) {
                                    String segmentChannel = "";
                                    String channelParam = (String) queryParams.get("c");
                                    if (channelParam != null) {
                                        segmentChannel = channelParam;
                                    }
                                    // A missing or non-numeric n leaves -1, which is still passed
                                    // to serveSegment; n=12 gives 12.
                                    int segmentNumber = -1;
                                    String numberParam = (String) queryParams.get("n");
                                    if (numberParam != null) {
                                        Integer parsed = StringsKt.toIntOrNull(numberParam);
                                        if (parsed != null) {
                                            segmentNumber = parsed;
                                        }
                                    }
                                    Intrinsics.checkNotNull(outputStream);
                                    HlsProxyServer.serveSegment(segmentChannel, segmentNumber, outputStream);
                                    break serve;
                                }
                                Intrinsics.checkNotNull(outputStream);
                                byte[] bytes = "Not Found".getBytes(Charsets.UTF_8);
                                // Any other path gets a 404 with a plain-text "Not Found" body.
                                HlsProxyServer.writeResponse(outputStream, 404, "text/plain", bytes);
                            }
                        } catch (Exception e2) {
                            // An exception while serving is logged and ends the request; the
                            // socket is closed afterwards.
                            Log.e("HlsProxy", "Cliente: " + e2.getMessage());
                        }
                    } catch (Throwable fatal) {
                        // Reached by throwables that the Exception handler does not take: the
                        // socket is closed, then the throwable is rethrown.
                        CloseableKt.closeFinally(socket, fatal);
                        throw fatal;
                    }
                    // The connection is closed after every request, so each socket serves exactly
                    // one request.
                    socket.close();
                    return;
                }

                case 2:
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText((Context) obj, (String) this.argument, 1).show();
                    return;

                case 3: {
                    DataChannel dataChannel = (DataChannel) obj;
                    PeerConnection peerConnection = (PeerConnection) this.argument;
                    // Each close and dispose runs in its own try, so a failure in one still lets
                    // the rest run. Each object is closed before it is disposed, and the data
                    // channel is handled before the connection.
                    if (dataChannel != null) {
                        try {
                            dataChannel.close();
                        } catch (Throwable e3) {
                            ResultKt.createFailure(e3);
                        }
                    }
                    if (dataChannel != null) {
                        try {
                            dataChannel.dispose();
                        } catch (Throwable e4) {
                            ResultKt.createFailure(e4);
                        }
                    }
                    if (peerConnection != null) {
                        try {
                            peerConnection.close();
                        } catch (Throwable e5) {
                            ResultKt.createFailure(e5);
                        }
                    }
                    if (peerConnection != null) {
                        try {
                            peerConnection.dispose();
                        } catch (Throwable e6) {
                            ResultKt.createFailure(e6);
                        }
                    }
                    return;
                }

                case 4: {
                    D1.g_2 poller = (D1.g_2) obj;
                    D1.f_2 pollThread = (D1.f_2) this.argument;
                    // pollThread.b runs before pollThread is stored in poller.f, and poller.e runs
                    // only after both of those steps.
                    pollThread.b.run();
                    poller.f = pollThread;
                    poller.e.run();
                    return;
                }

                case 5: {
                    D1.i_2 registry = (D1.i_2) obj;
                    D1.g_2 call = (D1.g_2) this.argument;
                    // Everything below holds the registry's monitor, so the moves between o and n
                    // and the calls to e do not interleave with other code synchronized on it.
                    synchronized (registry) {
                        // The copy is taken before call is added. The loop below therefore calls e
                        // on the members n had beforehand, and calls it on call a second time only
                        // if call was already there.
                        HashSet others = new HashSet<>(registry.n);
                        registry.o.remove(call);
                        registry.n.add(call);
                        D1.f_2 current = call.f;
                        C.k_2 binding;
                        // The p entry keyed by call.f.a() is removed, when that key is non-null,
                        // unless call.f and its a field both exist and k() on a.j returns true.
                        if (current == null || (binding = current.a) == null || !((D1.e_2) binding.j).k()) {
                            D1.f_2 latest = call.f;
                            if ((latest != null ? latest.a() : null) != null) {
                                HashMap pending = registry.p;
                                D1.f_2 removed = call.f;
                                pending.remove(removed != null ? removed.a() : null);
                            }
                        }
                        registry.e(call);
                        for (D1.g_2 other : (HashSet<D1.g_2>) others) {
                            registry.e(other);
                        }
                    }
                    return;
                }

                case 6: {
                    V.q_2 source = (V.q_2) obj;
                    ((n0.f_2) this.argument).a(source.c());
                    return;
                }

                case 7: {
                    Z.E_2 player = (Z.E_2) obj;
                    W0.x_2 update = (W0.x_2) this.argument;
                    // B is reduced by update.b, and the rest of this job runs only when B reaches
                    // exactly 0; earlier updates only record C and D.
                    int pendingOperations = player.B -= update.b;
                    // When update.c is set, its d is stored in C, and D marks that C must be taken
                    // into account in the position calculation below.
                    if (update.c) {
                        player.C = update.d;
                        player.D = true;
                    }
                    if (pendingOperations == 0) {
                        S.W_2 timeline = ((Z.b0_2) update.e).a;
                        if (!player.a0.a.p() && timeline.p()) {
                            player.b0 = -1;
                            player.c0 = 0L;
                        }
                        if (!timeline.p()) {
                            List timelines = Arrays.asList(((Z.g0_2) timeline).h);
                            // The element count of h must equal the size of player.o, because each
                            // entry of o receives the element at its own index.
                            V.a_2.h(timelines.size() == player.o.size());
                            for (int index = 0; index < timelines.size(); index++) {
                                ((Z.D_2) player.o.get(index)).b = (S.W_2) timelines.get(index);
                            }
                        }
                        long positionUs = -9223372036854775807L;
                        boolean positionChanged = true;
                        // positionChanged becomes false when the b and d of update.e equal a0.b
                        // and a0.s. Otherwise positionUs is d, plus period.e when timeline.p() and
                        // b.b() are both false. When D was not set, positionUs keeps its initial
                        // value.
                        if (player.D) {
                            if (((Z.b0_2) update.e).b.equals(player.a0.b) && ((Z.b0_2) update.e).d == player.a0.s) {
                                positionChanged = false;
                            }
                            if (positionChanged) {
                                if (!timeline.p() && !((Z.b0_2) update.e).b.b()) {
                                    Z.b0_2 playbackInfo = (Z.b0_2) update.e;
                                    j0.A_2 periodId = playbackInfo.b;
                                    long requestedPosition = playbackInfo.d;
                                    Object periodUid = periodId.a;
                                    S.U_2 period = player.n;
                                    timeline.g(periodUid, period);
                                    positionUs = requestedPosition + period.e;
                                } else {
                                    positionUs = ((Z.b0_2) update.e).d;
                                }
                            }
                        } else {
                            positionUs = -9223372036854775807L;
                            positionChanged = false;
                        }
                        // D is cleared before E is called, so the next update starts without it.
                        player.D = false;
                        player.E((Z.b0_2) update.e, 1, positionChanged, player.C, positionUs, -1);
                    }
                    return;
                }

                case 8: {
                    b0.p_2 listener = (b0.p_2) obj;
                    Format format = (Format) this.argument;
                    Z.B_2 component = listener.b;
                    int sdkLevel = V.y_2.a;
                    Z.E_2 player = component.j;
                    // The format is stored in K_3 before event 1009 is reported through analytics.
                    player.K_3 = format;
                    a0.f_2 analytics = player.q;
                    analytics.i(analytics.e(), 1009, new a0.b_2(11));
                    return;
                }

                case 9: {
                    b0.p_2 listener = (b0.p_2) obj;
                    synchronized ((DecoderCounters) this.argument) {
                    }
                    Z.B_2 component = listener.b;
                    int sdkLevel = V.y_2.a;
                    Z.E_2 player = component.j;
                    a0.f_2 analytics = player.q;
                    analytics.i(analytics.c((j0.A_2) analytics.m.e), 1013, new a0.b_2(7));
                    // K_3 is cleared only after event 1013 has been reported.
                    player.K_3 = null;
                    return;
                }

                case 10: {
                    C.k_2 holder = (C.k_2) obj;
                    b0.M_2 config = (b0.M_2) this.argument;
                    b0.p_2 eventDispatcher = ((b0.O_2) holder.j).P0;
                    Handler handler = eventDispatcher.a;
                    // With no handler, the config is dropped rather than delivered.
                    if (handler != null) {
                        handler.post(new b0.n(eventDispatcher, config, 2));
                    }
                    return;
                }

                case 11:
                    ((EventChannel.EventSink) obj).success((Map) this.argument);
                    return;

                case 12:
                    ((ExoPlayerPlugin) obj).sendEvent((Map) this.argument);
                    return;

                case 13: {
                    d0.s_2 tracker = (d0.s_2) obj;
                    d0.k_2 segment = (d0.k_2) this.argument;
                    C.k_2 holder = tracker.l;
                    Uri uri = segment.m;
                    ((e0.b_2) ((d0.m_2) holder.j).k.m.get(uri)).c(true);
                    return;
                }

                case 14: {
                    e0.b_2 playlistBundle = (e0.b_2) obj;
                    Uri uri2 = (Uri) this.argument;
                    // r is cleared before d(uri) runs.
                    playlistBundle.r = false;
                    playlistBundle.d(uri2);
                    return;
                }

                case 15: {
                    j0.N_2 mediaPeriod = (j0.N_2) obj;
                    q0.z_2 seekMap = (q0.z_2) this.argument;
                    mediaPeriod.I = mediaPeriod.A == null ? seekMap : new q0.q_2(-9223372036854775807L);
                    mediaPeriod.J = seekMap.f();
                    boolean unknownLength = false;
                    // K is true only when P is false and seekMap.f() returns that value. L then
                    // becomes 7; for any other duration, such as 5000, K stays false and L becomes
                    // 1.
                    if (!mediaPeriod.P && seekMap.f() == -9223372036854775807L) {
                        unknownLength = true;
                    }
                    mediaPeriod.K = unknownLength;
                    mediaPeriod.L = !unknownLength ? 1 : 7;
                    // When E is set, p.t receives J, seekMap.b() and K; otherwise w() is called.
                    if (mediaPeriod.E) {
                        mediaPeriod.p.t(mediaPeriod.J, seekMap.b(), mediaPeriod.K);
                    } else {
                        mediaPeriod.w();
                    }
                    return;
                }

                case 16: {
                    b0.p_2 listener = (b0.p_2) obj;
                    VideoSize videoSize = (VideoSize) this.argument;
                    Z.B_2 component = listener.b;
                    int sdkLevel = V.y_2.a;
                    Z.E_2 player = component.j;
                    player.Y = videoSize;
                    // Y is updated before event 25 is sent through l.
                    player.l.e(25, new Z.z_2(videoSize));
                    return;
                }

                case 17: {
                    b0.p_2 listener = (b0.p_2) obj;
                    Format format = (Format) this.argument;
                    Z.B_2 component = listener.b;
                    int sdkLevel = V.y_2.a;
                    Z.E_2 player = component.j;
                    player.J = format;
                    a0.f_2 analytics = player.q;
                    analytics.i(analytics.e(), 1017, new a0.b_2(9));
                    return;
                }

                default:
                    ((K0.h_2) obj).e((Typeface) this.argument);
                    return;
            }
        } catch (Throwable thrown) {
            // Runnable.run declares no checked exceptions, so an IOException, such as one from
            // socket.close, escapes as it is rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
