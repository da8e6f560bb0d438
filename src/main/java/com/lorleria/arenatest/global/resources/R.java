package com.lorleria.arenatest.global.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int network_security_config=0x7f100000;
    }

    public static final class string {
        private string() {}

        public static final int default_web_client_id=0x7f0d0059;
        public static final int facebook_app_id=0x7f0d005a;
        public static final int fb_login_protocol_scheme=0x7f0d005b;
        public static final int firebase_database_url=0x7f0d005d;
        public static final int gcm_defaultSenderId=0x7f0d005f;
        public static final int google_api_key=0x7f0d0060;
        public static final int google_app_id=0x7f0d0061;
        public static final int google_crash_reporting_api_key=0x7f0d0062;
        public static final int google_storage_bucket=0x7f0d0063;
        public static final int project_id=0x7f0d0078;
    }

    public static final class raw {
        private raw() {}

        public static final int push_sound_1=0x7f0c0000;
    }

    public static final class layout {
        private layout() {}

        public static final int pz_notification=0x7f0a0047;
        public static final int pz_webview=0x7f0a0048;
    }

    public static final class id {
        private id() {}

        public static final int background=0x7f08005e;
        public static final int close=0x7f080074;
        public static final int icon=0x7f0800ad;
        public static final int message=0x7f0800df;
        public static final int title=0x7f080145;
        public static final int webView=0x7f08016b;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_stat_ic_notification=0x7f0700a5;
        public static final int pz_notification_bg=0x7f0700c0;
        public static final int pz_webview_close=0x7f0700c1;
    }
}
