package app.p2p;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Request;

import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import p2p.P2PManager;

public final class PlayerReporter {
    public static int reportCount;
    public static volatile Pair<String, String> credenciales;
    public static long windowStartMs;
    public static final PlayerReporter INSTANCE = new PlayerReporter();
    public static final List config = CollectionsKt.listOf(new String[]{XorHexDecoder.decodeHex(""), XorHexDecoder.decodeHex("")});
    public static final Regex urlCanal = new Regex("^(https?://[^/?#]+)/(?:live/)?([^/?#]+)/([^/?#]+)/(\\d+)\\.(?:ts|m3u8)(?:\\?.*)?$");
    public static final long[] RETRY_DELAYS_MS = {30000, 120000, 300000};
    public static final kotlin.Lazy httpClient = LazyKt.lazy(new HttpClientFactory(0));
    public static final HashMap recentReports = new HashMap();

    public static String estadoP2p() {
        ConnectionState connectionState = (ConnectionState) P2PManager.stateFlow.getValue();
        ChannelRoute channelRoute = connectionState.mode;
        String str2 = connectionState.statusLabel;
        String str3 = connectionState.notice;
        int iOrdinal = channelRoute.ordinal();
        if (iOrdinal == 0) {
            if (str3.length() > 0) {
                return "" + str3;
            }
            return "P2P \u00b7 conectando";
        }
        if (iOrdinal != 1) {
            if (iOrdinal != 2) {
                throw new NoWhenBranchMatchedException();
            }
            return "Directo";
        }
        if (str2.length() > 0) {
            return str2.toString();
        }
        return "" + connectionState.openPeers + "" + (str3.length() > 0 ? "" + str3 : "");
    }

    public static String maskCredentials(String str) {
        String strReplaceAll = Pattern.compile("/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/", 66).matcher(str).replaceAll("/$1/-/-/");
        Intrinsics.checkNotNullExpressionValue(strReplaceAll, "replaceAll(...)");
        String strReplaceAll2 = Pattern.compile("(username|password|clave|usuario)=[^&\\s]+", 66).matcher(strReplaceAll).replaceAll("$1=-");
        Intrinsics.checkNotNullExpressionValue(strReplaceAll2, "replaceAll(...)");
        return strReplaceAll2;
    }

    public static void enviar(Context context, String str, JSONObject jSONObject, Function1 result) {
        enviar(context, str, jSONObject, result, RETRY_DELAYS_MS);
    }

    public static void enviar(Context context, String str, JSONObject jSONObject, Function1 result, long[] jArr) {
        P2PManager p2PManager = P2PManager.INSTANCE;
        String appPlatform = P2PManager.appPlatform;
        Pair<String, String> crashEntry = credenciales;
        String str2 = crashEntry != null ? crashEntry.getFirst() : null;
        if (str2 == null) {
            str2 = "";
        }
        Object androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Throwable e) {
            androidId = e;
        }
        String deviceId = (String) (androidId instanceof Throwable ? null : androidId);
        if (deviceId == null) {
            deviceId = "";
        }
        String data = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(data, "toString(...)");
        FormBody.Builder bodyDData = new FormBody.Builder().add("data", data);
        Intrinsics.checkNotNullParameter(appPlatform, "<this>");
        // The app name is the part before the first '-', the version the part after it.
        int iN0 = appPlatform.indexOf('-');
        String appName;
        if (iN0 == -1) {
            appName = appPlatform;
        } else {
            appName = appPlatform.substring(0, iN0);
            Intrinsics.checkNotNullExpressionValue(appName, "substring(...)");
        }
        FormBody formBodyBuild = bodyDData.add("app", StringsKt.take(appName.length() == 0 ? appPlatform : appName, 30)).add("platform", "android").add("version", StringsKt.take(StringsKt.substringAfterLast(appPlatform, '-', ""), 20)).add("model", StringsKt.take(Build.MANUFACTURER + " " + Build.MODEL, 120)).add("user", StringsKt.take(str2, 80)).add("device_id", StringsKt.take(deviceId, 80)).build();
        Request requestBuild = new Request.Builder().url(SocketEvents.panelBaseUrl + str).post(formBodyBuild).build();
        new Thread(new ReportSender(jArr, result, requestBuild, str, 0)).start();
    }

    public static boolean esP2p(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        P2PManager p2PManager = P2PManager.INSTANCE;
        return str.startsWith("http://127.0.0.1:" + P2PManager.proxyPort + "/");
    }

    public static String canalId(String str) {
        Intrinsics.checkNotNullParameter(str, "url");
        P2PManager p2PManager = P2PManager.INSTANCE;
        if (esP2p(str)) {
            String str2 = P2PManager.channelId;
            return str2 == null ? "" : str2;
        }
        Regex pattern = urlCanal;
        String string = str.trim();
        pattern.getClass();
        Intrinsics.checkNotNullParameter(string, "input");
        Matcher matcher = pattern.toPattern().matcher(string);
        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
        MatchResult match = !matcher.matches() ? null : pattern.matchEntire(string);
        if (match != null) {
            // Segment URL: group 4 is the stream id.
            return match.getGroupValues().get(4);
        }
        MatchResult pathMatch = new Regex("/(live|movie|series)/[^/]+/[^/]+/([^/?#]+)").find(str, 0);
        if (pathMatch != null) {
            return pathMatch.getGroupValues().get(1) + "/" + pathMatch.getGroupValues().get(2);
        }
        String strX0 = StringsKt.substringBefore(str, '?', str);
        return StringsKt.substringAfterLast(strX0, '/', strX0);
    }

    public static void reportarFallo(Context context, String str, String str2, String str3, Map map) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(str2, "canal");
            Intrinsics.checkNotNullParameter(str3, "detalle");
            Intrinsics.checkNotNullParameter(map, "extra");
            long jCurrentTimeMillis = System.currentTimeMillis();
            HashMap map2 = recentReports;
            synchronized (map2) {
                if (jCurrentTimeMillis - windowStartMs > 86400000) {
                    windowStartMs = jCurrentTimeMillis;
                    reportCount = 0;
                }
                String str4 = str + "|" + str2;
                int i = reportCount;
                // At most 20 reports a day, and one per type and channel every ten minutes.
                if (i >= 20) {
                    return;
                }
                Long l = (Long) map2.get(str4);
                if (jCurrentTimeMillis - (l != null ? l.longValue() : 0L) < 600000) {
                    return;
                }
                map2.put(str4, Long.valueOf(jCurrentTimeMillis));
                reportCount = i + 1;
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("tipo", str);
            jSONObject.put("detalle", StringsKt.take(maskCredentials(str3), 500));
            jSONObject.put("canal", str2);
            jSONObject.put("p2p", credenciales != null ? estadoP2p() : "apagado");
            jSONObject.put("android", Build.VERSION.SDK_INT);
            jSONObject.put("hora", jCurrentTimeMillis);
            if (credenciales != null) {
                P2PManager p2PManager = P2PManager.INSTANCE;
                ConnectionState state = (ConnectionState) P2PManager.mutableStateFlow.getValue();
                P2PStats stats = P2PManager.stats;
                String mode = state.mode.name().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(mode, "toLowerCase(...)");
                Map mapW = MapsKt.mapOf(new Pair[]{new Pair("red", P2PManager.networkType()), new Pair("tracker", P2PManager.trackerIndex), new Pair("conectado", state.connected), new Pair("modo", mode), new Pair("", state.statusLabel), new Pair("aviso", state.notice), new Pair("peers", state.peers), new Pair("peersAbiertos", state.openPeers), new Pair("deSemilla", stats.fromSeed), new Pair("deAyudante", stats.fromHelper), new Pair("", stats.onTime), new Pair("perdidos", stats.lost), new Pair("tarde", stats.late), new Pair("", stats.obtained), new Pair("primeraImagenMs", stats.firstImageMs), new Pair("cortes", stats.cuts), new Pair("msCortes", stats.cutMs), new Pair("buferMs", P2PManager.lbDeadline), new Pair("", P2PManager.getRequiredSpeed())});
                for (Map.Entry entry : (Set<Map.Entry>) mapW.entrySet()) {
                    String str5 = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (value == null) {
                        value = JSONObject.NULL;
                    }
                    jSONObject.put(str5, value);
                }
            }
            for (Map.Entry entry2 : (Set<Map.Entry>) map.entrySet()) {
                String str6 = (String) entry2.getKey();
                Object value2 = entry2.getValue();
                if (value2 instanceof String) {
                    value2 = maskCredentials((String) value2);
                } else if (value2 == null) {
                    value2 = JSONObject.NULL;
                }
                jSONObject.put(str6, value2);
            }
            Log.i("TelmevexP2P", "Fallo " + str + " en el canal " + str2 + ": " + maskCredentials(str3) + " (se manda al panel)");
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            enviar(applicationContext, "/api/app/fallo", jSONObject, null, RETRY_DELAYS_MS);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Avisa al usuario con un toast que el reporte llegó a soporte, con su código si lo hay. */
    public static void manejarAviso(Context context, String codigo) {
        new CallbackFunction(0, context).invoke(codigo.isEmpty() ? null : codigo);
    }
}
