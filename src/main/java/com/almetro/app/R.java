package com.almetro.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int login_bg_gradient = 2131165271;
        public static int login_btn_bg = 2131165272;
        public static int login_input_bg = 2131165273;
        public static int login_logo = 2131165274;
    }

    public static final class id {
        private id() {}
        public static int splashOverlay = 2131230861;
        public static int webView = 2131230905;
        public static int etUsername = 2131230804;
        public static int etPassword = 2131230803;
        public static int etNickname = 2131230802;
        public static int btnPrimary = 2131230785;
        public static int tvError = 2131230892;
        public static int tvToggle = 2131230894;
        public static int tvSubtitle = 2131230893;
        public static int progressBar = 2131230834;
        public static int tvVersion = 2131230895;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int activity_login = 2131427356;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131755009;
        public static int file_paths = 2131755008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int server_url = 2131558430;
    }

    public static final class style {
        private style() {}
        public static int Theme_AlmeTro = 2131624202;
    }
}
