package com.lordania.partner;

/**
 * R — Android resource IDs.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131034140;
        public static int lordania_logo = 2131034154;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
    }

    public static final class color {
        private color() {}

        public static int launcher_background = 2130903055;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
        public static int google_api_key = 2131427362;
        public static int google_app_id = 2131427363;
        public static int project_id = 2131427427;
        public static int gcm_defaultSenderId = 2131427361;
        public static int google_storage_bucket = 2131427365;
        public static int google_crash_reporting_api_key = 2131427364;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131623936;
        public static int network_security_config = 2131623937;
    }

    public static final class style {
        private style() {}

        public static int Theme_Partner = 2131492874;
    }
}
