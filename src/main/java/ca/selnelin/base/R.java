package ca.selnelin.base;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f04_0000;
    }

    public static final class drawable {
        public static final int ic_launcher_fg = 0x7f02_0000;
        public static final int ic_stat = 0x7f02_0001;
    }

    public static final class color {
        public static final int icon_background = 0x7f01_0000;
        public static final int navy = 0x7f01_0001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f03_0000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f05_0000;
    }
}
