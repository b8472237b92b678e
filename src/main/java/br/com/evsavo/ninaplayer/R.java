package br.com.evsavo.ninaplayer;

public final class R {

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_NinaPlayer = 2131558674;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131099748;
        public static int ic_launcher_foreground = 2131099749;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131492894;

        private string() {
        }
    }

    public static final class color {
        public static int nina_navigation_bar = 2130968640;
        public static int nina_window_background = 2130968641;

        private color() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        public static int r15_debug_network_security = 2131689474;

        private xml() {
        }
    }

    private R() {
    }
}
