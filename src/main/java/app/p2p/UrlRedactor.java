package app.p2p;

import text.Logger;
import text.PatternOption;

public abstract class UrlRedactor {
        /** Segmentos usuario/clave tras /live, /movie o /series. */
        public static final Logger LIVE_PATH_PATTERN;
        /** Query params username/password. */
        public static final Logger CREDENTIAL_PARAM_PATTERN;
        /** user:pass@ en la parte authority de una URL absoluta. */
        public static final Logger USERINFO_PATTERN;

        static {
            PatternOption[] options = PatternOption.values();
            LIVE_PATH_PATTERN = new Logger("(/|%2F)(live|movie|series)(/|%2F)[^/%?&]+(/|%2F)[^/%?&]+", 0);
            CREDENTIAL_PARAM_PATTERN = new Logger("([?&](?:username|password)=)[^&]*", 0);
            USERINFO_PATTERN = new Logger("://[^/@\\s]+:[^/@\\s]+@");
        }

        /**
         * Versión de la URL para logs: censura las rutas /live|movie|series/usuario/clave,
         * los parámetros username/password y el user:pass embebido en el host.
         */
        public static final String redact(String url) {
            String out = LIVE_PATH_PATTERN.replace(url, new FieldExtractor(14));
            out = CREDENTIAL_PARAM_PATTERN.replace(out, new FieldExtractor(15));
            return USERINFO_PATTERN.pattern.matcher(out).replaceAll("://***:***@");
        }
}
