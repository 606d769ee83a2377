package com.lanrono.player;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099712;
        public static int colorPrimary = 2131099713;
        public static int colorPrimaryDark = 2131099714;
        public static int ic_launcher_background = 2131099736;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_car_act_queue = 2131230895;
        public static int ic_car_act_shuffle = 2131230896;
        public static int ic_car_artist = 2131230897;
        public static int ic_car_disc = 2131230898;
        public static int ic_car_folder = 2131230899;
        public static int ic_car_heart = 2131230900;
        public static int ic_car_heart_on = 2131230901;
        public static int ic_car_mix = 2131230902;
        public static int ic_car_new = 2131230903;
        public static int ic_car_shuffle = 2131230904;
        public static int ic_car_shuffle_on = 2131230905;
        public static int ic_launcher_background = 2131230941;
        public static int ic_launcher_foreground = 2131230942;
        public static int splash = 2131231174;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131624035;
        public static int package_name = 2131624086;
        public static int title_activity_main = 2131624089;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 2131820544;
        public static int config = 2131820545;
        public static int file_paths = 2131820546;
    }
}
