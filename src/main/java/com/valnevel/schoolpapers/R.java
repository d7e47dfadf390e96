package com.valnevel.schoolpapers;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_accent = 0x7f010000;
        public static int brand_primary = 0x7f010001;
        public static int dev_primary = 0x7f010002;
        public static int launcher_icon_background = 0x7f010003;
        public static int surface = 0x7f010004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int status_separator = 0x7f050001;

        private string() {}
    }

    public static final class plurals {
        public static int papers_shown = 0x7f040000;
        public static int pending_operations = 0x7f040001;

        private plurals() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f070000;

        private xml() {}
    }
}
