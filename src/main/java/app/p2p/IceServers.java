package app.p2p;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import checks.Checks;
import collect.ListBuilders;
import numbers.RangeUtils;
import ranges.IntSpan;
import ranges.IntSpanIterator;
import text.StringPredicates;

/**
 * Servidores STUN fijos y lectura de las credenciales TURN, que caducan.
 */
public abstract class IceServers {

    /** Servidores STUN fijos. */
    public static final List<String> STUN_SERVERS = ListBuilders.fromArray(new String[]{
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
        IntSpan indices = RangeUtils.until(0, urlsArr.length());
        Iterator iterator = indices.iterator();
        while (((IntSpanIterator) iterator).hasMore) {
            String u = urlsArr.optString(((IntSpanIterator) iterator).nextInt()); Checks.notNull(u); if (StringPredicates.startsWith(u, "turn", false)) {
            if (u != null) urls.add(u); }
        }
        String username = ice.optString("username", "");
        String credential = ice.optString("credential", "");
        long caduca = ice.optLong("caduca", 0L);
        Checks.notNull(username); Checks.notNull(credential);
        if (urls.isEmpty() || username.length() == 0 || credential.length() == 0 || caduca <= 0L) return null;
        return new TurnServer(urls, username, credential, caduca);
    }

}
