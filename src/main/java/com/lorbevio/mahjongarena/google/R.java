package com.lorbevio.mahjongarena.google;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int ga_autoActivityTracking = 2131034117;
        public static int ga_debug = 2131034118;
        public static int ga_reportUncaughtExceptions = 2131034119;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131099673;
        public static int control_normal = 2131099749;
        public static int fab_pressed = 2131099810;
        public static int full_dark = 2131099813;
        public static int primary = 2131100605;
        public static int primary_dark = 2131100606;
        public static int toolbar_title = 2131100627;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131230903;
        public static int icon = 2131231109;
        public static int notify = 2131231450;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;
    }

    public static final class raw {
        private raw() {}

        public static int gtm_wvb44lb = 2131886085;
    }

    public static final class string {
        private string() {}

        public static int achievement_architect = 2131951644;
        public static int achievement_artist = 2131951645;
        public static int achievement_builder = 2131951646;
        public static int achievement_lockpicker = 2131951647;
        public static int achievement_magic_shield = 2131951648;
        public static int achievement_magnetism = 2131951649;
        public static int achievement_meloman = 2131951650;
        public static int achievement_pyrotechnist = 2131951651;
        public static int achievement_shooting_stars = 2131951652;
        public static int achievement_stonemason = 2131951653;
        public static int achievement_townplanner = 2131951654;
        public static int app_id = 2131951656;
        public static int app_name = 2131951657;
        public static int app_name_full = 2131951658;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951695;
        public static int default_web_client_id = 2131951775;
        public static int facebook_app_id = 2131951851;
        public static int firebase_database_url = 2131951855;
        public static int ga_trackingId = 2131951856;
        public static int gamehelper_app_misconfigured = 2131951857;
        public static int gamehelper_license_failed = 2131951858;
        public static int gamehelper_sign_in_failed = 2131951859;
        public static int gamehelper_unknown_error = 2131951860;
        public static int gcm_defaultSenderId = 2131951861;
        public static int google_api_key = 2131951862;
        public static int google_app_id = 2131951863;
        public static int google_crash_reporting_api_key = 2131951864;
        public static int google_storage_bucket = 2131951865;
        public static int leaderboard_total_score = 2131951881;
        public static int package_name = 2131952083;
        public static int project_id = 2131952090;
    }

    public static final class style {
        private style() {}

        public static int ActivityTheme = 2132017152;
        public static int AppBaseTheme = 2132017164;
        public static int AppTheme = 2132017165;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132148228;
    }
}
