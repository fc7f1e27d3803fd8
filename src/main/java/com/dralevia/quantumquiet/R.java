package com.dralevia.quantumquiet;

/**
 * Resource IDs used at runtime.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class color {
        private color() {}
        public static int window_bg = 0x7f02000b;
        public static int teal      = 0x7f020007;
        public static int pink      = 0x7f020006;
        public static int violet    = 0x7f02000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_quiet = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int ic_launcher_background = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int Theme_QuantumQuiet = 0x7f0a000a;
    }
}
