package com.briteria.dapp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int magenta = 2131099671;
        public static int stage = 2131099677;
        public static int icon_paper = 2131099670;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_google_g = 2131230830;
        public static int ic_dapp_fist = 2131230829;
        public static int ic_shortcut_dap = 2131230835;
        public static int widget_pill = 2131230854;
        public static int ic_shortcut_box = 2131230834;
        public static int ic_tab_dapp = 2131230837;
        public static int ic_wordmark = 2131230838;
        public static int ic_wordmark_letters = 2131230839;
        public static int ic_stat_dap = 2131230836;
        public static int widget_bg = 2131230853;
    }

    public static final class id {
        private id() {}
        public static int widget_ondeck = 2131361967;
        public static int widget_root = 2131361968;
        public static int widget_button = 2131361966;
    }

    public static final class layout {
        private layout() {}
        public static int widget_dap = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dapp = 2131755055;
    }

    public static final class xml {
        private xml() {}
        public static int dap_widget_info = 2131886080;
        public static int shortcuts = 2131886082;
        public static int file_paths = 2131886081;
    }

    public static final class string {
        private string() {}
        public static int widget_description = 2131689635;
        public static int app_name = 2131689475;
        public static int shortcut_dap_long = 2131689622;
        public static int shortcut_drops_long = 2131689624;
        public static int shortcut_dap_short = 2131689623;
        public static int shortcut_drops_short = 2131689625;
    }

    public static final class font {
        private font() {}
        public static int space_grotesk_variable = 2131296259;
        public static int inter_tight_variable = 2131296257;
        public static int archivo_variable = 2131296256;
    }
}
