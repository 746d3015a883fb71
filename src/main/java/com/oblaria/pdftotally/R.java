package com.oblaria.pdftotally;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
    public static final class color {
        public static final int brand = 0x7f010000;
        public static final int brand_dark = 0x7f010001;
        public static final int page = 0x7f010002;
        public static final int surface = 0x7f010003;
        public static final int text_primary = 0x7f010004;
        public static final int text_secondary = 0x7f010005;
    }
    public static final class drawable {
        public static final int oblaria_logo = 0x7f020001;
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
