package com.obvano.vpn;

/** R — ресурсы приложения. */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}
        public static int Theme_AmneziaVPN = 2131427338;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_power_on = 2130968583;
        public static int ic_power_off = 2130968582;
        public static int splash_logo = 2130968597;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
}
