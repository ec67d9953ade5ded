package app.p2p;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import p2p.P2PManager;

import collections.CollectionUtils;
import collections.ListUtils;
import collections.MapUtils;
import core.CrashEntry;
import core.Outcome;
import core.PlaylistSegment;
import coroutines.Scheduler;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import runtime.Checks;
import text.GroupValues;
import text.LineIterator;
import text.StringPredicates;
import text.StringUtils;
import text.TextCharsets;
import text.TextMatch;
import text.TextPattern;

/**
 * Proxy HLS local que atiende al reproductor en 127.0.0.1.
 *
 * Sirve por HTTP local:
 *  - Una lista m3u8 reescrita: en modo directo los segmentos apuntan a su URL
 *    original; en modo P2P apuntan a /seg?c=canal&n=N.
 *  - /seg?c=canal&n=N: el segmento de la caché de peers; si no está, se espera
 *    a que llegue de los peers o del load balancer.
 *
 * Se comunica con P2PManager a través de sus campos estáticos.
 */
public final class HlsProxyServer {

    /**
     * Matches only the last path component, such as "seg_42.ts", capturing 1 to 9 digits. Even
     * 999999999 stays below Integer.MAX_VALUE, so the parse to int cannot overflow.
     */
    public static final TextPattern SEGMENT_PATTERN = new TextPattern("^seg_(\\d{1,9})\\.ts$");

    // Tags que pertenecen al segmento siguiente y no a la cabecera de la lista.
    public static final Set<String> PASSTHROUGH_TAGS = SetsKt.setOf(new String[]{
            "#EXTINF", "#EXT-X-DISCONTINUITY", "#EXT-X-PROGRAM-DATE-TIME",
            "#EXT-X-BYTERANGE", "#EXT-X-KEY", "#EXT-X-MAP", "#EXT-X-GAP"});

    /**
     * Loopback port, used both for binding in start and inside every local URL built by proxyUrl
     * and rewritePlaylist.
     */
    public final int port;

    /**
     * getAndSet(true) in start lets only the first caller bind. A failed bind resets it to false
     * so a later start can retry.
     */
    public final AtomicBoolean running;
    /**
     * Assigned inside start under lock, bound with a backlog of 50 connections.
     */
    public ServerSocket serverSocket;
    /**
     * Runs the TaskDispatcher2 submitted by start. If it reports being shut down, start replaces
     * it before binding.
     */
    public ExecutorService executor;
    /**
     * Pool handed to the dispatcher. Like the executor, it is rebuilt in start when it reports
     * being shut down.
     */
    public ThreadPoolExecutor workers;
    /**
     * Serializes start, so the executor checks, pool replacement and binding happen as one step.
     */
    public final Object lock;

    /**
     * One OkHttp client reused by every fetchPlaylist call, with a 10 s connect timeout and a 20 s
     * read timeout.
     */
    public final OkHttpClient client;

    /**
     * Creates the executors and the HTTP client but binds no socket. Nothing listens until start
     * is called.
     */
    public HlsProxyServer(int port) {
        this.port = port;
        this.running = new AtomicBoolean(false);
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        Checks.checkNotNullValue("newSingleThreadExecutor(...)", newSingleThreadExecutor);
        this.executor = newSingleThreadExecutor;
        this.workers = newWorkerPool();
        this.lock = new Object();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        this.client = builder.connectTimeout(10L, unit).readTimeout(20L, unit).build();
    }

    /**
     * Idempotent while running: a second call only refreshes shut-down executors and does not bind
     * again. A bind failure is logged and rethrown to the caller, leaving running false.
     */
    public final void start() throws IOException {
        synchronized (this.lock) {
            if (this.executor.isShutdown()) {
                ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
                Checks.checkNotNullValue("newSingleThreadExecutor(...)", newSingleThreadExecutor);
                this.executor = newSingleThreadExecutor;
            }
            if (this.workers.isShutdown()) {
                this.workers = newWorkerPool();
            }
            if (!this.running.getAndSet(true)) {
                // The pool reference is read before binding, so the dispatcher gets exactly the
                // pool that was checked above.
                ThreadPoolExecutor threadPoolExecutor = this.workers;
                try {
                    this.serverSocket = new ServerSocket(this.port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
                } catch (Exception e) {
                    // Clearing the flag before rethrowing keeps the server restartable, for
                    // example after a port-in-use error.
                    this.running.set(false);
                    Log.e("HlsProxy", "No se pudo iniciar proxy en puerto " + this.port + ": " + e.getMessage());
                    throw e;
                }
                this.executor.execute(new TaskDispatcher2(this, 0, threadPoolExecutor));
            }
        }
    }

    /**
     * Both parameters are URL-encoded as UTF-8, so a channel "a b" becomes "c=a+b", and
     * parseQuery's URLDecoder turns it back. Checked exceptions pass unchanged through rethrow.
     */
    public final String proxyUrl(String originalUrl, String channelId) {
        try {
            Checks.checkNotNullParameter("originalUrl", originalUrl);
            return "http://127.0.0.1:" + this.port + "/hls.m3u8?c=" + java.net.URLEncoder.encode(channelId, "UTF-8") + "&url=" + java.net.URLEncoder.encode(originalUrl, "UTF-8");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Master lists are returned with each line mapped by ResponseProcessor. Media lists are split
     * into header tags, (tags, URI) segment pairs and trailing #EXT-X-ENDLIST lines. Direct mode
     * resolves every URI. P2P mode emits only the last contiguous run of numbered segments that
     * puedeReclamar accepts, each as a /seg link.
     */
    public final String rewritePlaylist(String m3u8, String baseUrl, String origin, String channelId, boolean directo, Function1 puedeReclamar) throws UnsupportedEncodingException {
        Checks.checkNotNullParameter("content", m3u8);
        Checks.checkNotNullParameter("origin", origin);
        LineIterator lines = new LineIterator(m3u8);
        List vacia = CollectionsKt.emptyList();
        Iterable lineas;
        // An empty input gives an empty list and a single line gives a singleton list, so the loop
        // below sees plain strings in every case.
        if (!lines.hasNext()) {
            lineas = vacia;
        } else {
            Object primera = lines.next();
            if (!lines.hasNext()) {
                lineas = CollectionsKt.listOf(primera);
            } else {
                ArrayList todas = new ArrayList();
                todas.add(primera);
                while (lines.hasNext()) {
                    todas.add(lines.next());
                }
                lineas = todas;
            }
        }
        List<String> lineasOriginales = new ArrayList<>(CollectionUtils.sizeOrDefault(lineas));
        for (Object linea : lineas) {
            // Only a trailing '\r' is removed, so CRLF lists compare like LF lists while leading
            // spaces are kept.
            lineasOriginales.add(StringUtils.trimEnd((String) linea, '\r'));
        }
        // Playlist maestra: no tiene segmentos, se reescriben solo las URL de las variantes.
        if (!lineasOriginales.isEmpty()) {
            for (String lcel : lineasOriginales) {
                if (StringPredicates.startsWith(lcel, "#EXT-X-STREAM-INF", false)) {
                    return ListUtils.joinToString(lineasOriginales, "\n", null, null, new ResponseProcessor(this, baseUrl, origin, channelId, 0), 30) + "\n";
                }
            }
        }
        List<String> cabecera = new ArrayList<>();           // encabezado hasta el primer segmento
        List<CrashEntry> segmentos = new ArrayList<>();      // (tags acumulados, URL del segmento)
        List<String> pendientes = new ArrayList<>();         // tags esperando su segmento
        List<String> cola = new ArrayList<>();               // cola: #EXT-X-ENDLIST
        // Turns true at the first segment-level tag or URI. After that, every '#' line, even a
        // header-type one, waits in pendientes for the next URI. Example: "#EXTM3U",
        // "#EXT-X-TARGETDURATION:6", "#EXTINF:6,", "seg_10.ts" gives two header lines and one
        // segment (["#EXTINF:6,"], "seg_10.ts").
        boolean jVisto = false;
        for (String line : lineasOriginales) {
            // Blank lines and ENDLIST lines skip the jVisto update, so they never end the header.
            if (StringUtils.isBlank(line)) continue;
            if (StringPredicates.startsWith(line, "#EXT-X-ENDLIST", false)) {
                cola.add(line);
                continue;
            }
            if (StringPredicates.startsWith(line, "#", false)) {
                // The tag name is the text before ':', so "#EXTINF:6.0," is looked up as
                // "#EXTINF".
                if (!jVisto && !PASSTHROUGH_TAGS.contains(StringUtils.substringBefore(line, ':'))) {
                    cabecera.add(line);
                    continue;
                }
                pendientes.add(line);
            } else {
                // pendientes is copied before being cleared. Tags after the final URI have no
                // segment and are not output.
                segmentos.add(new CrashEntry(new ArrayList<>(pendientes), line));
                pendientes.clear();
            }
            jVisto = true;
        }
        // Direct output keeps every segment and never calls puedeReclamar.
        if (directo) {
            StringBuilder sb = new StringBuilder();
            for (String linea : cabecera) sb.append(linea).append('\n');
            for (CrashEntry crashEntry : segmentos) {
                List lista = (List) crashEntry.first;
                String uriSegmento = (String) crashEntry.second;
                for (Object tag : lista) {
                    sb.append((String) tag).append('\n');
                }
                sb.append(resolveUrl(uriSegmento, baseUrl, origin)).append('\n');
            }
            for (String linea : cola) sb.append(linea).append('\n');
            return sb.toString();
        }
        List segmentosNum = new ArrayList(CollectionUtils.sizeOrDefault(segmentos));
        for (CrashEntry segmento : segmentos) {
            // Each segment gets its seg_N number, or -1 when its URI does not match the pattern.
            segmentosNum.add(new PlaylistSegment((List) segmento.first, (String) segmento.second, Integer.valueOf(segmentNumber((String) segmento.second))));
        }
        String lineaSecuencia = null;
        for (String linea : cabecera) {
            if (StringPredicates.startsWith(linea, "#EXT-X-MEDIA-SEQUENCE", false)) {
                lineaSecuencia = linea;
                break;
            }
        }
        long secuenciaBase = 0;
        String valor;
        Long secuencia;
        // A missing ':' makes substringAfter return the whole line, which does not parse as a
        // number. A missing or unparseable sequence leaves the base at 0.
        if (lineaSecuencia != null && (valor = StringUtils.trim(StringUtils.substringAfter(lineaSecuencia, ':', lineaSecuencia)).toString()) != null && (secuencia = StringsKt.toLongOrNull(valor)) != null) {
            secuenciaBase = secuencia;
        }
        PlaylistSegment primerSegmento = (PlaylistSegment) ListUtils.firstOrNull(segmentosNum);
        // Number of the first listed segment, or -1 when the list has none. It anchors the
        // sequence renumbering below.
        int primerNumero = primerSegmento != null ? primerSegmento.third.intValue() : -1;
        // Último segmento numerado que se puede reclamar.
        int ultimoReclamable = -1;
        // The scan runs backward. After previous(), nextIndex() is the index of the element just
        // returned, so ultimoReclamable becomes the position of the latest claimable numbered
        // segment.
        ListIterator haciaAtras = segmentosNum.listIterator(segmentosNum.size());
        while (haciaAtras.hasPrevious()) {
            PlaylistSegment candidato = (PlaylistSegment) haciaAtras.previous();
            if (candidato.third.intValue() >= 0 && ((Boolean) puedeReclamar.invoke(candidato.third)).booleanValue()) {
                ultimoReclamable = haciaAtras.nextIndex();
                break;
            }
        }
        // Se extiende hacia atrás mientras los segmentos anteriores también se puedan reclamar.
        int inicio = ultimoReclamable;
        // Stops at the first unnumbered or unclaimable predecessor. For numbers 10 to 14 with 10,
        // 12 and 13 claimable, the window is [12, 13] and 10 is dropped.
        while (inicio > 0) {
            int anterior = inicio - 1;
            if (((PlaylistSegment) segmentosNum.get(anterior)).third.intValue() < 0 || !((Boolean) puedeReclamar.invoke(((PlaylistSegment) segmentosNum.get(anterior)).third)).booleanValue()) {
                break;
            }
            inicio--;
        }
        List ventana = vacia;
        // With no claimable segment the window stays empty, and the output has only the header and
        // the tail lines.
        if (ultimoReclamable >= 0) {
            ventana = segmentosNum.subList(inicio, ultimoReclamable + 1);
        }
        StringBuilder salida = new StringBuilder();
        for (String linea : cabecera) {
            // Example: a header sequence of 100, a first listed number of 10 and a window starting
            // at 12 give 12 - 10 + 100 = 102. The line is kept unchanged when the window is empty.
            if (StringPredicates.startsWith(linea, "#EXT-X-MEDIA-SEQUENCE", false) && primerNumero >= 0 && !ventana.isEmpty()) {
                // Renumera la secuencia para que empiece en el primer segmento servido.
                salida.append("#EXT-X-MEDIA-SEQUENCE:" + (((PlaylistSegment) ListUtils.first(ventana)).third.intValue() - primerNumero + secuenciaBase)).append('\n');
                continue;
            }
            salida.append(linea).append('\n');
        }
        for (Object elemento : ventana) {
            PlaylistSegment segmento = (PlaylistSegment) elemento;
            List tags = (List) segmento.first;
            int numero = segmento.third.intValue();
            for (Object tag : tags) {
                salida.append((String) tag).append('\n');
            }
            String canalCodificado = URLEncoder.encode(channelId, "UTF-8");
            // Links carry only the channel and the number, never the original URI. serveSegment
            // finds the data by number.
            salida.append("http://127.0.0.1:" + port + "/seg?c=" + canalCodificado + "&n=" + numero).append('\n');
        }
        for (String linea : cola) salida.append(linea).append('\n');
        return salida.toString();
    }

    public static int segmentNumber(String str) {
        Checks.checkNotNullParameter("uri", str);
        String ruta = StringUtils.substringBefore(str, '?');
        TextMatch matchResult = TextPattern.match(SEGMENT_PATTERN, StringUtils.substringAfterLast(ruta, '/', ruta));
        if (matchResult != null) {
            String grupo = (String) ((GroupValues) matchResult.groupValues()).get(1);
            if (grupo != null) {
                Integer numero = StringsKt.toIntOrNull(grupo);
                if (numero != null) {
                    return numero;
                }
            }
        }
        return -1;
    }

    /**
     * Waits for the channel mode and fetches the list, first from the alternate URL and then from
     * urlLista. Direct mode rewrites and answers at once. P2P mode requires seg_N segments, waits
     * up to 20 s for any of them to be published, refetches, and rewrites with a claim check.
     * Failures answer 400, 502 or 503.
     */
    public final void handlePlaylistRequest(String channelId, String urlLista, OutputStream out, String requestOrigin) throws IOException, InterruptedException {
        if (urlLista.length() == 0 || channelId.length() == 0) {
            byte[] textBytes = "Falta url o canal".getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", textBytes);
            writeResponse(out, 400, "text/plain", textBytes);
            return;
        }
        ChannelRoute chModo;
        // Global direct mode wins at once. Otherwise the channel state is polled every 100 ms for
        // up to 8 s.
        long eDeadline = System.currentTimeMillis() + 8000L;
        while (true) {
            if (P2PManager.directMode) {
                chModo = ChannelRoute.DIRECTO;
                break;
            }
            chModo = (ChannelRoute) P2PManager.channelStates.get(channelId);
            if (chModo != null && chModo != ChannelRoute.ESPERANDO) {
                break;
            }
            if (System.currentTimeMillis() < eDeadline) {
                Thread.sleep(100L);
            } else {
                // A state that is still missing or ESPERANDO at the deadline is treated as
                // ESPERANDO, which answers 503.
                chModo = ChannelRoute.ESPERANDO;
                break;
            }
        }
        if (chModo == ChannelRoute.ESPERANDO) {
            Log.w("HlsProxy", "Canal " + channelId + ": el tracker no contestó el alta, sin lista por ahora");
            byte[] textBytes = "Esperando al tracker".getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", textBytes);
            writeResponse(out, 503, "text/plain", textBytes);
            return;
        }
        String urlAlt = null;
        if (chModo == ChannelRoute.P2P) {
            // Breve espera a que el permiso del LB corresponda a este canal.
            long graceDeadline = System.currentTimeMillis() + 1500L;
            // The wait applies only while this channel is the last selected one, and it polls
            // every 50 ms for up to 1.5 s.
            while (Checks.areEqual(P2PManager.lastChannelId, channelId)) {
                LbPermit permit = P2PManager.lbPermit;
                if (Checks.areEqual(permit != null ? permit.channelId : null, channelId) || System.currentTimeMillis() >= graceDeadline) {
                    break;
                }
                Thread.sleep(50L);
            }
            String resolvedUrl = P2PManager.resolveStreamUrl(channelId);
            if (resolvedUrl != null) {
                String urlPermitida = null;
                if (StringUtils.contains(SocketEvents.trackerUrl, resolvedUrl)) urlPermitida = resolvedUrl;
                if (urlPermitida != null) urlAlt = urlPermitida + "/" + channelId + ".m3u8";
            }
        }
        // requestOrigin is forwarded only in direct mode, and fetchPlaylist sends it as the
        // User-Agent header.
        String modoDirecto = chModo == ChannelRoute.DIRECTO ? requestOrigin : null;
        // Flag 2 makes fetchPlaylist drop its header argument. On the fallback call, flag 4
        // replaces the null callback with FieldExtractor(2).
        CrashEntry lista = urlAlt != null ? fetchPlaylist(this, urlAlt, null, new FieldExtractor(1), 2) : null;
        if (lista == null) {
            lista = fetchPlaylist(this, urlLista, modoDirecto, null, 4);
        }
        if (lista == null) {
            byte[] textBytes = "Upstream error".getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", textBytes);
            writeResponse(out, 502, "text/plain", textBytes);
            return;
        }
        // first holds the final request URL, which can differ from urlLista after redirects, and
        // second holds the body.
        String urlFinal = (String) lista.first;
        String contenido = (String) lista.second;
        Checks.checkNotNullParameter("url", urlFinal);
        int ultimaBarra = StringUtils.lastIndexOf(6, urlFinal, "/");
        String baseUrl;
        if (ultimaBarra == -1) {
            baseUrl = urlFinal;
        } else {
            baseUrl = urlFinal.substring(0, ultimaBarra);
            Checks.checkNotNullValue("substring(...)", baseUrl);
        }
        Object origenObj;
        try {
            URI uri = new URI(urlFinal);
            StringBuilder origen = new StringBuilder();
            origen.append(uri.getScheme());
            origen.append("://");
            origen.append(uri.getHost());
            if (uri.getPort() != -1) {
                origen.append(":");
                origen.append(uri.getPort());
            }
            origenObj = origen.toString();
        } catch (Throwable th) {
            origenObj = ResultKt.createFailure(th);
        }
        // If the URI cannot be parsed, baseUrl stands in as the origin for root-relative segment
        // paths.
        String originUrl = (String) (Outcome.exceptionOrNull(origenObj) != null ? baseUrl : origenObj);
        if (chModo == ChannelRoute.DIRECTO) {
            byte[] textBytes = rewritePlaylist(contenido, baseUrl, originUrl, channelId, true, new FieldExtractor(0)).getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", textBytes);
            writeResponse(out, 200, "application/vnd.apple.mpegurl", textBytes);
            return;
        }
        Checks.checkNotNullParameter("content", contenido);
        LineIterator linesIter = new LineIterator(contenido);
        Iterable lineas;
        if (!linesIter.hasNext()) {
            lineas = CollectionsKt.emptyList();
        } else {
            Object primera = linesIter.next();
            if (!linesIter.hasNext()) {
                lineas = CollectionsKt.listOf(primera);
            } else {
                ArrayList todas = new ArrayList();
                todas.add(primera);
                while (linesIter.hasNext()) {
                    todas.add(linesIter.next());
                }
                lineas = todas;
            }
        }
        ArrayList raw = new ArrayList(CollectionUtils.sizeOrDefault(lineas));
        // This pass trims both ends, unlike rewritePlaylist, so indented URIs still match the
        // pattern.
        for (Object line2 : lineas) raw.add(StringUtils.trim((String) line2).toString());
        ArrayList filtrado = new ArrayList();
        for (Object item : raw) {
            String linea = (String) item;
            if (linea.length() > 0) {
                boolean esComentario = StringPredicates.startsWith(linea, "#", false);
                if (!esComentario) filtrado.add(item);
            }
        }
        List nums = new ArrayList(CollectionUtils.sizeOrDefault(filtrado));
        for (Object item : filtrado) nums.add(Integer.valueOf(segmentNumber((String) item)));
        ArrayList numerados = new ArrayList();
        for (Object item : nums) if (((Number) item).intValue() >= 0) numerados.add(item);
        // P2P addresses segments only by seg_N number, so a list without any number cannot be
        // served this way.
        if (numerados.isEmpty()) {
            Log.e("HlsProxy", "Canal " + channelId + ": la lista no trae segmentos seg_N, no se puede hacer P2P");
            byte[] textBytes = "Lista sin seg_N".getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", textBytes);
            writeResponse(out, 502, "text/plain", textBytes);
            return;
        }
        boolean sembrado = false;
        for (Object item : numerados) {
            // A single listed number present in segmentInfos is enough to count the list as
            // seeded.
            if (P2PManager.segmentInfos.containsKey(((Number) item).intValue())) {
                sembrado = true;
                break;
            }
        }
        CrashEntry refrescada = null;
        if (!sembrado) {
            // Espera a que alguna semilla publique uno de los segmentos de la lista y luego la vuelve a pedir.
            ConcurrentHashMap segInfos = P2PManager.segmentInfos;
            long sDeadline = System.currentTimeMillis() + 20000L;
            while (true) {
                // The deadline is sampled before the check, so the map is checked once more on the
                // pass after 20 s have passed.
                boolean aTiempo = System.currentTimeMillis() < sDeadline;
                for (Object item : numerados) {
                    if (segInfos.containsKey(((Number) item).intValue())) {
                        sembrado = true;
                        break;
                    }
                }
                if (sembrado) {
                    break;
                }
                if (!aTiempo) {
                    Object primero = ListUtils.first(numerados);
                    Object ultimo = ListUtils.last(numerados);
                    Log.w("HlsProxy", "Canal " + channelId + ": ninguna semilla publicó todavía los segmentos " + primero + "–" + ultimo);
                    byte[] textBytes = "Sin semilla todavía".getBytes(TextCharsets.UTF_8);
                    Checks.checkNotNullValue("getBytes(...)", textBytes);
                    writeResponse(out, 503, "text/plain", textBytes);
                    return;
                }
                Thread.sleep(250L);
            }
            // The list is refetched in the same order. If both fetches fail, the first list is
            // used.
            refrescada = urlAlt != null ? fetchPlaylist(this, urlAlt, null, new FieldExtractor(1), 2) : null;
            if (refrescada == null) {
                refrescada = fetchPlaylist(this, urlLista, modoDirecto, null, 4);
            }
        }
        CrashEntry listaFinal = refrescada == null ? lista : refrescada;
        // baseUrl and originUrl still come from the first fetch. Claimability is decided by the
        // MethodReference bound to P2PManager.instance.
        byte[] textBytes = rewritePlaylist((String) listaFinal.second, baseUrl, originUrl, channelId, false, new MethodReference(1, P2PManager.instance, P2PManager.class, "tieneHuella", "tieneHuella$app_release(I)Z", 0, 0)).getBytes(TextCharsets.UTF_8);
        Checks.checkNotNullValue("getBytes(...)", textBytes);
        writeResponse(out, 200, "application/vnd.apple.mpegurl", textBytes);
    }

    /**
     * Bit 2 clears refererHeader and bit 4 sets the callback to FieldExtractor(2). Returns (final
     * URL, body) only for a 2xx reply whose body starts with "#EXTM3U" after leading whitespace.
     * Other replies call onHttpError with the status, and any exception is logged and returns
     * null.
     */
    public static CrashEntry fetchPlaylist(HlsProxyServer server, String url, String refererHeader, FieldExtractor onHttpError, int flags) {
        if ((flags & 2) != 0) refererHeader = null;
        if ((flags & 4) != 0) onHttpError = new FieldExtractor(2);
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (refererHeader != null) builder.header("User-Agent", refererHeader);
            Response response = server.client.newCall(builder.build()).execute();
            CrashEntry result = null;
            try {
                ResponseBody body = response.body();
                String content = body != null ? body.string() : null;
                String bodyStr = content != null ? content : "";
                if (response.isSuccessful()) {
                    CharSequence recortado = "";
                    int length = bodyStr.length();
                    int i = 0;
                    // Skips leading whitespace by hand, so "\n  #EXTM3U..." is accepted, while the
                    // stored body keeps its original text.
                    while (true) {
                        if (i >= length) break;
                        if (!CharsKt.isWhitespace(bodyStr.charAt(i))) {
                            recortado = bodyStr.subSequence(i, bodyStr.length());
                            break;
                        }
                        i++;
                    }
                    if (StringPredicates.startsWith(recortado.toString(), "#EXTM3U", false)) {
                        // response.request() is the last request OkHttp made, so after a redirect
                        // the base URL comes from the final location.
                        String urlStr = response.request().url().toString();
                        result = new CrashEntry(urlStr, bodyStr);
                    }
                }
                if (result == null) {
                    android.util.Log.e("HlsProxy", "Lista: HTTP " + response.code() + " de " + UrlRedactor.redact(url));
                    onHttpError.invoke(Integer.valueOf(response.code()));
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(response, e);
                }
            }
            // Normal path close, reached after body.string() has consumed the stream.
            response.close();
            return result;
        } catch (Throwable inner) {
            Object fail = ResultKt.createFailure(inner);
            Throwable ex = Outcome.exceptionOrNull(fail);
            if (ex != null) {
                android.util.Log.e("HlsProxy", "Lista: " + ex.getMessage() + " en " + UrlRedactor.redact(url));
                fail = null;
            }
            return (CrashEntry) fail;
        }
    }

    /**
     * Serves data only for the channel in P2PManager.channelId; any other channel gets 503. It
     * reads the cache by number and key, and on a miss blocks on a TimedSegmentFetch. It then
     * records the latency and miss in the shared stats.
     */
    public static void serveSegment(String channelId, int segmentNumber, OutputStream out) throws IOException {
        if (channelId.length() == 0 || segmentNumber < 0) {
            byte[] textBytes = "Falta canal o n".getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", textBytes);
            writeResponse(out, 400, "text/plain", textBytes);
            return;
        }
        byte[] outBytes = null;
        if (channelId.equals(P2PManager.channelId)) {
            long t0 = System.currentTimeMillis();
            SegmentRef ref = (SegmentRef) P2PManager.segmentInfos.get(segmentNumber);
            if (ref != null) outBytes = P2PManager.segmentCache.read(segmentNumber, ref.key);
            if (outBytes == null) {
                ConcurrentHashMap lbReadyAt = P2PManager.lbReadyAt;
                // putIfAbsent keeps the earliest wait start if another request for the same number
                // is already waiting. The finally block removes the entry even when the fetch
                // throws.
                lbReadyAt.putIfAbsent(segmentNumber, t0);
                TimedSegmentFetch fetch = new TimedSegmentFetch(segmentNumber);
                try {
                    outBytes = (byte[]) Scheduler.runBlocking(fetch);
                } finally {
                    lbReadyAt.remove(Integer.valueOf(segmentNumber));
                }
            }
            long elapsed = System.currentTimeMillis() - t0;
            synchronized (P2PManager.stats) {
                P2PManager.stats.requests++;
                P2PManager.stats.waitSumMs += elapsed;
                if (elapsed > P2PManager.stats.waitMaxMs) P2PManager.stats.waitMaxMs = elapsed;
                if (outBytes == null) {
                    P2PManager.stats.failures++;
                } else if (segmentNumber > P2PManager.lastSegment) {
                    P2PManager.lastSegment = segmentNumber;
                }
            }
        }
        if (outBytes == null) {
            android.util.Log.w("HlsProxy", "Seg " + segmentNumber + " de " + channelId + ": no llegó a tiempo ni de peers ni del LB");
            byte[] err = "Sin peers con el segmento".getBytes(TextCharsets.UTF_8);
            Checks.checkNotNullValue("getBytes(...)", err);
            writeResponse(out, 503, "text/plain", err);
            return;
        }
        writeResponse(out, 200, "video/MP2T", outBytes);
    }

    /**
     * Writes the status line, Content-Type, Content-Length and Cache-Control: no-cache, then the
     * body, and flushes. Codes outside the five listed get the reason text "Error". The stream
     * stays open for the caller.
     */
    public static void writeResponse(OutputStream out, int status, String contentType, byte[] body) throws IOException {
        String statusText;
        if (status == 200) statusText = "OK";
        else if (status == 400) statusText = "Bad Request";
        else if (status == 404) statusText = "Not Found";
        else if (status == 502) statusText = "Bad Gateway";
        else if (status == 503) statusText = "Service Unavailable";
        else statusText = "Error";
        // Content-Length is the byte count of body, not a character count, which matters for
        // non-ASCII text.
        String head = "HTTP/1.1 " + status + " " + statusText + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-cache\r\n\r\n";
        byte[] headBytes = head.getBytes(TextCharsets.UTF_8);
        Checks.checkNotNullValue("getBytes(...)", headBytes);
        out.write(headBytes);
        out.write(body);
        out.flush();
    }

    public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        if (query.length() == 0) return MapsKt.emptyMap();
        Iterable keyValues = StringUtils.split(query, new String[]{"&"});
        ArrayList templates = new ArrayList();
        for (String keyValue : (Iterable<String>) keyValues) {
            // The first '=' splits the pair, so "url=a=b" keeps "a=b" as the value.
            int eqIndex = StringUtils.indexOf(keyValue, '=', 0, 6);
            CrashEntry entry;
            if (eqIndex > 0) {
                String decodedName = keyValue.substring(0, eqIndex);
                Checks.checkNotNullValue("substring(...)", decodedName);
                eqIndex++;
                String decodedValue = keyValue.substring(eqIndex);
                Checks.checkNotNullValue("substring(...)", decodedValue);
                entry = new CrashEntry(decodedName, URLDecoder.decode(decodedValue, "UTF-8"));
            } else {
                entry = null;
            }
            if (entry != null) templates.add(entry);
        }
        return MapUtils.toMap(templates);
    }

    public static String resolveUrl(String line, String base, String origin) {
        Checks.checkNotNullParameter("line", line);
        Checks.checkNotNullParameter("origin", origin);
        if (StringPredicates.startsWith(line, "http", false)) return line;
        if (StringPredicates.startsWith(line, "/", false)) return origin + line;
        return base + "/" + line;
    }

    public static ThreadPoolExecutor newWorkerPool() {
        // Sixteen threads and a queue of 32 tasks. When both are full, CallerRunsPolicy runs the
        // task on the submitting thread, which slows accepting instead of rejecting.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(16, 16, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(32), new ThreadPoolExecutor.CallerRunsPolicy());
        // Lets even core threads end after 60 s idle, so an unused server holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    // Relanza cualquier Throwable sin declararlo.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The method never returns normally. Callers write "throw rethrow(th)" only to satisfy the
        // compiler's flow check.
        throw (T) thrown;
    }
}
