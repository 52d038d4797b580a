package cn.bralero.joyreader;

public final class R {
    private R() {}

    public static final class color {
        public static int sidebar_background = 0x7f010004;
        public static int separator = 0x7f010003;
        public static int selected = 0x7f010002;
        public static int text_primary = 0x7f010005;
        public static int text_secondary = 0x7f010006;
        public static int unread_blue = 0x7f010007;
        public static int reading_background = 0x7f010001;
        public static int reader_background = 0x7f010000;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f020000;
        public static int pill = 0x7f020001;
        public static int row_selected = 0x7f020002;
        public static int unread_dot = 0x7f020003;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {}
    }
}
