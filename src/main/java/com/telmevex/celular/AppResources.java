/*
 * Holds integer resource identifiers, grouped by resource type into nested classes. Each class has
 * a private constructor so it cannot be instantiated. The fields are public static but not final,
 * so code can reassign them and every reader sees the new value.
 */
package com.telmevex.celular;

public final class AppResources {
    private AppResources() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034164;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_aviso_partido = 2131165279;
        public static int ic_launcher_foreground = 2131165286;
        public static int launch_background = 2131165287;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131558400;
        public static int isrg_root_x2 = 2131558401;

        private raw() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {
        }
    }
}
