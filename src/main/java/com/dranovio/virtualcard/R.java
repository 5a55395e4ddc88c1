package com.dranovio.virtualcard;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f020000;
        public static int background = 0x7f020003;
        public static int foreground = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_app = 0x7f030000;
        public static int ic_bluetooth = 0x7f030001;
        public static int logo_ed_visit_card = 0x7f030008;

        private drawable() {}
    }

    public static final class id {
        public static int home_content = 0x7f05002d;
        public static int screen_scroll = 0x7f05003a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {}
    }

    public static final class string {
        public static int app_logo_description = 0x7f080001;
        public static int app_name = 0x7f080002;
        public static int bt_available_title = 0x7f080003;
        public static int bt_back = 0x7f080004;
        public static int bt_cancel = 0x7f080005;
        public static int bt_enable_denied = 0x7f080006;
        public static int bt_publish_notifications_blocked = 0x7f080007;
        public static int bt_publish_permissions_denied = 0x7f080008;
        public static int bt_select_own = 0x7f080009;
        public static int bt_stop_publish = 0x7f08000a;
        public static int bt_unavailable = 0x7f08000b;
        public static int bt_visibility_denied = 0x7f08000c;
        public static int color_hue_value = 0x7f080014;
        public static int color_lightness_value = 0x7f080015;
        public static int color_role_accent = 0x7f080016;
        public static int color_role_header = 0x7f080017;
        public static int color_saturation_value = 0x7f080018;
        public static int color_selected_format = 0x7f080019;
        public static int contact_line = 0x7f08001a;
        public static int home_description = 0x7f08001b;
        public static int studio_name = 0x7f08001d;

        private string() {}
    }

    public static final class style {
        public static int Theme_EDVirtualCard = 0x7f090005;
        public static int Theme_EDVirtualCard_Base = 0x7f090006;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0000;

        private xml() {}
    }
}
