package com.dorrerix.mobile;

public final class R {
    private R() { }

    public static final class string {
        private string() { }

        public static int app_name = 2131427329;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_launcher_mobile_background = 2131034209;
        public static int ic_launcher_mobile_foreground = 2131034210;
        public static int ic_launcher_mobile = 2131034208;
    }

    public static final class style {
        private style() { }

        public static int Theme_DorrerixMobile = 2131492911;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 2131623936;
    }
}
