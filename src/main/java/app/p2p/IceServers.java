package app.p2p;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;

/**
 * Servidores STUN fijos y lectura de las credenciales TURN, que caducan.
 */
public abstract class IceServers {

    /** Servidores STUN fijos. */
    public static final List<String> STUN_SERVERS = kotlin.collections.CollectionsKt.listOf(new String[]{
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302"});

    /** TURN actual. */
    public static volatile TurnServer cachedIceServer = null;

    /**
     * Convierte un objeto JSON en un TurnServer con las URLs "turn" y sus credenciales,
     * o null si no trae TURN válido. Tolerante: ignora campos ausentes.
     */
    public static TurnServer parseTurnServer(JSONObject ice) {
        if (ice == null) return null;
        JSONArray urlsArr = ice.optJSONArray("urls");
        if (urlsArr == null) return null;
        List<String> urls = new ArrayList<>();
        IntRange indices = kotlin.ranges.RangesKt.until(0, urlsArr.length());
        Iterator iterator = indices.iterator();
        while (((IntIterator) iterator).hasNext()) {
            String u = urlsArr.optString(((IntIterator) iterator).nextInt()); Intrinsics.checkNotNull(u); if (kotlin.text.StringsKt.startsWith(u, "turn", false)) {
            if (u != null) urls.add(u); }
        }
        String username = ice.optString("username", "");
        String credential = ice.optString("credential", "");
        long caduca = ice.optLong("caduca", 0L);
        Intrinsics.checkNotNull(username); Intrinsics.checkNotNull(credential);
        if (urls.isEmpty() || username.length() == 0 || credential.length() == 0 || caduca <= 0L) return null;
        return new TurnServer(urls, username, credential, caduca);
    }

    /** TURN servers with their credentials, valid until expiresAt (seconds). */
    public static final class TurnServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        public final long expiresAt;

        public TurnServer(List<String> urls, String username, String password, long expiresAt) {
            this.urls = urls; this.username = username; this.password = password; this.expiresAt = expiresAt;
        }
    }
}
