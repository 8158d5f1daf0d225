package com.selralio.reknewalbum;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165371;
        public static int ic_launcher_foreground = 2131165372;
        public static int splash = 2131165459;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034225;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_NoActionBar = 2131951628;
        public static int AppTheme_NoActionBarLaunch = 2131951629;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int custom_url_scheme = 2131886148;
        public static int package_name = 2131886269;
        public static int title_activity_main = 2131886745;

        private string() {}
    }

    public static final class xml {
        public static int config = 2132082689;
        public static int file_paths = 2132082690;

        private xml() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }
}
