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

import org.json.JSONObject;

public final class PlayerReporter {
    public static int reportCount;
    public static volatile K1.d_2 sessionInfo;
    public static long windowStartMs;
    public static final PlayerReporter INSTANCE = new PlayerReporter();
    public static final List FALLBACK_HOSTS = L1.l_2.a0(new String[]{StringDecoder.decode(""), StringDecoder.decode("")});
    public static final g2.f_2 URL_PATTERN = new g2.f_2("^(https?://[^/?#]+)/(?:live/)?([^/?#]+)/([^/?#]+)/(\\d+)\\.(?:ts|m3u8)(?:\\?.*)?$", 0);
    public static final long[] RETRY_DELAYS_MS = {30000, 120000, 300000};
    public static final K1.g_2 httpClient = new K1.g_2(new HttpClientFactory(0));
    public static final HashMap recentReports = new HashMap();

    public static String describeStatus() {
        ConnectionState connectionState = (ConnectionState) P2PManager.stateFlow.j.b();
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
                throw new K1.b_2();
            }
            return "Directo";
        }
        if (str2.length() > 0) {
            return str2.toString();
        }
        return B.h_2.e(connectionState.openPeers, "", str3.length() > 0 ? "" + str3 : "");
    }

    public static String maskCredentials(String str) {
        String strReplaceAll = Pattern.compile("/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/", 66).matcher(str).replaceAll("/$1/-/-/");
        Y1.h_2.d("replaceAll(...)", strReplaceAll);
        String strReplaceAll2 = Pattern.compile("(username|password|clave|usuario)=[^&\\s]+", 66).matcher(strReplaceAll).replaceAll("$1=-");
        Y1.h_2.d("replaceAll(...)", strReplaceAll2);
        return strReplaceAll2;
    }

    public static void sendReport(Context context, String str, JSONObject jSONObject, SessionDescriptionHandler result, long[] jArr) {
        P2PManager p2PManager = P2PManager.INSTANCE;
        String appPlatform = P2PManager.appPlatform;
        K1.d_2 crashEntry = sessionInfo;
        String str2 = crashEntry != null ? (String) crashEntry.j : null;
        if (str2 == null) {
            str2 = "";
        }
        Object androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Throwable e) {
            androidId = a.a_2.n(e);
        }
        String deviceId = (String) (androidId instanceof K1.e_2 ? null : androidId);
        if (deviceId == null) {
            deviceId = "";
        }
        String data = jSONObject.toString();
        Y1.h_2.d("toString(...)", data);
        FormBody.Builder bodyDData = new FormBody.Builder().add("data", data);
        Y1.h_2.e("<this>", appPlatform);
        // The app name is the part before the first '-', the version the part after it.
        int iN0 = g2.h_2.n0(appPlatform, '-', 0, 6);
        String appName;
        if (iN0 == -1) {
            appName = appPlatform;
        } else {
            appName = appPlatform.substring(0, iN0);
            Y1.h_2.d("substring(...)", appName);
        }
        FormBody formBodyBuild = bodyDData.add("app", g2.h_2.y0(30, appName.length() == 0 ? appPlatform : appName)).add("platform", "android").add("version", g2.h_2.y0(20, g2.h_2.w0(appPlatform, '-', ""))).add("model", g2.h_2.y0(120, Build.MANUFACTURER + " " + Build.MODEL)).add("user", g2.h_2.y0(80, str2)).add("device_id", g2.h_2.y0(80, deviceId)).build();
        Request requestBuild = new Request.Builder().url(SocketEvents.panelBaseUrl + str).post(formBodyBuild).build();
        new Thread(new ReportSender(jArr, result, requestBuild, str, 0)).start();
    }

    public static boolean isLocalProxyUrl(String str) {
        Y1.h_2.e("url", str);
        P2PManager p2PManager = P2PManager.INSTANCE;
        return g2.p_2.c0(str, "http://127.0.0.1:" + P2PManager.proxyPort + "/", false);
    }

    public static String resolveChannelKey(String str) {
        Y1.h_2.e("url", str);
        P2PManager p2PManager = P2PManager.INSTANCE;
        if (isLocalProxyUrl(str)) {
            String str2 = P2PManager.channelId;
            return str2 == null ? "" : str2;
        }
        g2.f_2 pattern = URL_PATTERN;
        String string = g2.h_2.z0(str).toString();
        pattern.getClass();
        Y1.h_2.e("input", string);
        Matcher matcher = pattern.j.matcher(string);
        Y1.h_2.d("matcher(...)", matcher);
        g2.e_2 match = !matcher.matches() ? null : new g2.e_2(matcher, string);
        if (match != null) {
            // Segment URL: group 4 is the stream id.
            return (String) ((g2.d_2) match.a()).get(4);
        }
        g2.e_2 pathMatch = g2.f_2.a(new g2.f_2("/(live|movie|series)/[^/]+/[^/]+/([^/?#]+)"), str);
        if (pathMatch != null) {
            return ((g2.d_2) pathMatch.a()).get(1) + "/" + ((g2.d_2) pathMatch.a()).get(2);
        }
        String strX0 = g2.h_2.x0(str, '?');
        return g2.h_2.w0(strX0, '/', strX0);
    }

    public static void logFailure(Context context, String str, String str2, String str3, Map map) {
        try {
            Y1.h_2.e("context", context);
            Y1.h_2.e("canal", str2);
            Y1.h_2.e("detalle", str3);
            Y1.h_2.e("extra", map);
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
            jSONObject.put("detalle", g2.h_2.y0(500, maskCredentials(str3)));
            jSONObject.put("canal", str2);
            jSONObject.put("", sessionInfo != null ? describeStatus() : "apagado");
            jSONObject.put("android", Build.VERSION.SDK_INT);
            jSONObject.put("hora", jCurrentTimeMillis);
            if (sessionInfo != null) {
                P2PManager p2PManager = P2PManager.INSTANCE;
                ConnectionState state = (ConnectionState) P2PManager.mutableStateFlow.b();
                P2PStats stats = P2PManager.stats;
                String mode = state.mode.name().toLowerCase(Locale.ROOT);
                Y1.h_2.d("toLowerCase(...)", mode);
                Map mapW = L1.w.Z(new K1.d_2[]{new K1.d_2("red", P2PManager.networkType()), new K1.d_2("tracker", P2PManager.trackerIndex), new K1.d_2("conectado", state.connected), new K1.d_2("modo", mode), new K1.d_2("", state.statusLabel), new K1.d_2("aviso", state.notice), new K1.d_2("peers", state.peers), new K1.d_2("peersAbiertos", state.openPeers), new K1.d_2("deSemilla", stats.fromSeed), new K1.d_2("deAyudante", stats.fromHelper), new K1.d_2("", stats.fromPeers), new K1.d_2("perdidos", stats.lost), new K1.d_2("tarde", stats.late), new K1.d_2("", stats.received), new K1.d_2("primeraImagenMs", stats.firstFrameMs), new K1.d_2("cortes", stats.stalls), new K1.d_2("msCortes", stats.stallMs), new K1.d_2("buferMs", P2PManager.bufferMs), new K1.d_2("", P2PPrefs.readLimit())});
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
            Y1.h_2.d("getApplicationContext(...)", applicationContext);
            sendReport(applicationContext, "/api/app/fallo", jSONObject, null, RETRY_DELAYS_MS);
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
