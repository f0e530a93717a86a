package com.obnevio.inspectonmobile;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_background = 2131034145;
        public static int brand_on_primary = 2131034146;
        public static int brand_primary = 2131034147;
        public static int brand_primary_dark = 2131034148;
        public static int brand_secondary = 2131034149;
        public static int brand_surface = 2131034150;

        private color() {}
    }

    public static final class drawable {
        public static int floating_bubble_background = 2131165318;
        public static int floating_panel_background = 2131165319;
        public static int ic_app_icon = 2131165320;
        public static int top_bar_background = 2131165415;

        private drawable() {}
    }

    public static final class id {
        public static int browserFrame = 2131230808;
        public static int closeButton = 2131230826;
        public static int goButton = 2131230900;
        public static int inspectorBubble = 2131230920;
        public static int inspectorPanel = 2131230921;
        public static int loadingBar = 2131230938;
        public static int panelHandle = 2131231031;
        public static int panelOutputText = 2131231032;
        public static int panelPageText = 2131231033;
        public static int panelStatusText = 2131231034;
        public static int urlInput = 2131231170;
        public static int webView = 2131231179;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int bubble_text = 2131623972;
        public static int close_text = 2131623984;
        public static int drag_text = 2131623985;
        public static int go_button_text = 2131623991;
        public static int limitation_text = 2131623995;
        public static int no_output_text = 2131624096;
        public static int page_text_template = 2131624097;
        public static int panel_title = 2131624098;
        public static int source_loading_text = 2131624110;
        public static int source_unavailable_text = 2131624111;
        public static int url_hint = 2131624113;

        private string() {}
    }

    public static final class style {
        public static int Theme_InspectOnMobile = 2131690023;

        private style() {}
    }
}
