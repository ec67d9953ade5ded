package app.p2p;

import kotlin.text.Regex;

public abstract class UrlRedactor {
        /** Segmentos usuario/clave tras /live, /movie o /series. */
        public static final Regex LIVE_PATH_PATTERN;
        /** Query params username/password. */
        public static final Regex CREDENTIAL_PARAM_PATTERN;
        /** user:pass@ en la parte authority de una URL absoluta. */
        public static final Regex USERINFO_PATTERN;

        static {
            LIVE_PATH_PATTERN = new Regex("(/|%2F)(live|movie|series)(/|%2F)[^/%?&]+(/|%2F)[^/%?&]+");
            CREDENTIAL_PARAM_PATTERN = new Regex("([?&](?:username|password)=)[^&]*");
            USERINFO_PATTERN = new Regex("://[^/@\\s]+:[^/@\\s]+@");
        }

        /**
         * Versión de la URL para logs: censura las rutas /live|movie|series/usuario/clave,
         * los parámetros username/password y el user:pass embebido en el host.
         */
        public static final String redact(String url) {
            String out = LIVE_PATH_PATTERN.replace(url, new FieldExtractor(14));
            out = CREDENTIAL_PARAM_PATTERN.replace(out, new FieldExtractor(15));
            return USERINFO_PATTERN.toPattern().matcher(out).replaceAll("://***:***@");
        }
}
