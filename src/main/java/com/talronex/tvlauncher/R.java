package com.talronex.tvlauncher;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int greyOnBlack = 2131099749;
        public static int redAccent = 2131100417;
        public static int white = 2131100434;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner_bottom = 2131230841;
        public static int banner_left = 2131230842;
        public static int banner_side = 2131230843;
        public static int bg_update_dialog = 2131230844;
        public static int ic_logo = 2131230949;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnLater = 2131361882;
        public static int btnUpdate = 2131361883;
        public static int rootContainer = 2131362192;
        public static int tvChangelog = 2131362303;
        public static int tvTitle = 2131362304;
        public static int tvVersion = 2131362305;

        private id() {
        }
    }

    public static final class layout {
        public static int dialog_update = 2131558444;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int hdmi = 2131886189;
        public static int logo = 2131886195;
        public static int no_internet = 2131886353;
        public static int settings = 2131886369;
        public static int tv = 2131886378;
        public static int watch = 2131886379;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TvLauncher = 2131952284;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132082688;
        public static int network_security_config = 2132082689;

        private xml() {
        }
    }
}
