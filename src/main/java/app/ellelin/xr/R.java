package app.ellelin.xr;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
    }

    public static final class id {
        private id() {}
        public static int mx_button = 0x7f05003e;
        public static int mx_minus = 0x7f05003f;
        public static int mx_plus = 0x7f050040;
        public static int mx_resize_bar = 0x7f050041;
        public static int mx_size = 0x7f050042;
        public static int mx_webview = 0x7f050043;
        public static int panel_mx_quad_grabdef = 0x7f050048;
        public static int panel_mx_quad_grabface = 0x7f050049;
        public static int panel_new = 0x7f05004a;
        public static int panel_rs_native_grab_resize = 0x7f05004b;
        public static int panel_rs_webview_grab = 0x7f05004c;
        public static int panel_rs_webview_grab_resize = 0x7f05004d;
        public static int panel_version = 0x7f05004e;
        public static int version_text = 0x7f05006c;
        public static int web_view = 0x7f05006e;
    }

    public static final class layout {
        private layout() {}
        public static int panel_matrix = 0x7f070009;
        public static int panel_matrix_resize = 0x7f07000a;
        public static int panel_matrix_web = 0x7f07000b;
        public static int panel_matrix_web_resize = 0x7f07000c;
        public static int panel_version = 0x7f07000d;
        public static int panel_webview = 0x7f07000e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int PanelAppThemeTransparent = 0x7f0a0000;
        public static int Theme_Transparent = 0x7f0a0007;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
