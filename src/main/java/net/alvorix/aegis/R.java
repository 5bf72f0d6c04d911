package net.alvorix.aegis;

public final class R {
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f010002;
        public static final int ic_launcher_foreground = 0x7f010003;
        public static final int aegis_window_bg = 0x7f010001;
        public static final int aegis_dialog_bg = 0x7f010000;
    }
    public static final class layout {
        public static final int aegis_spinner_item = 0x7f020001;
        public static final int aegis_spinner_dropdown_item = 0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class style {
        public static final int AegisTheme = 0x7f040001;
        public static final int AegisDialog = 0x7f040000;
    }
    public static final class xml {
        public static final int backup_rules = 0x7f050000;
        public static final int data_extraction_rules = 0x7f050001;
    }
}
