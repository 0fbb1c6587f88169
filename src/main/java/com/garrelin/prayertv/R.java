package com.garrelin.prayertv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f040000;
        public static int tv_banner = 0x7f040014;
    }

    public static final class raw {
        private raw() {}
        public static int isrg_root_x1 = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
        public static int share_paths = 0x7f0c0001;
    }
}
