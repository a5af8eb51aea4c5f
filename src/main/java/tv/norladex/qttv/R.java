package tv.norladex.qttv;

/** Resource IDs. */
public final class R {
    private R() {
    }

    public static final class string {
        public static int bundle_local_qt_libs = 2131361793;
        public static int use_local_qt_libs = 2131361814;
        public static int system_libs_prefix = 2131361813;
        public static int static_init_classes = 2131361811;
        public static int fatal_error_msg = 2131361810;

        private string() {
        }
    }

    public static final class array {
        public static int bundled_libs = 2130771968;
        public static int qt_libs = 2130771970;
        public static int load_local_libs = 2130771969;

        private array() {
        }
    }

    public static final class xml {
        public static int qtprovider_paths = 2131558400;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130903044;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131034112;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;

        private mipmap() {
        }
    }
}
