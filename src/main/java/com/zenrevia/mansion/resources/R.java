package com.zenrevia.mansion.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131231027;
        public static int ic_notification_large = 2131231028;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131886131;
        public static int default_android_client_id = 2131886199;
        public static int default_web_client_id = 2131886202;
        public static int firebase_database_url = 2131886264;
        public static int gcm_defaultSenderId = 2131886266;
        public static int google_api_key = 2131886267;
        public static int google_app_id = 2131886268;
        public static int google_crash_reporting_api_key = 2131886269;
        public static int google_storage_bucket = 2131886270;
        public static int project_id = 2131886304;

        private string() {}
    }

    public static final class style {
        public static int MTTheme = 2131951820;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2132082691;
        public static int provider_paths = 2132082692;

        private xml() {}
    }
}
