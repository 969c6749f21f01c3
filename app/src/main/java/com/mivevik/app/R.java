package com.mivevik.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        
        public static int app_name = 0x7f0c0003;
        public static int notification_channel_name = 0x7f0c006a;
        public static int notification_channel_desc = 0x7f0c0069;
        public static int sync_clipboard_send_action = 0x7f0c0073;
        public static int default_web_client_id = 0x7f0c0022;
        public static int google_api_key = 0x7f0c0029;
        public static int google_app_id = 0x7f0c002a;
        public static int google_crash_reporting_api_key = 0x7f0c002b;
        public static int google_storage_bucket = 0x7f0c002c;
        public static int gcm_defaultSenderId = 0x7f0c0028;
        public static int project_id = 0x7f0c006d;
    }

    public static final class drawable {
        private drawable() {}
        
        public static int ic_notification = 0x7f060020;
        public static int ic_action_copy = 0x7f060015;
        public static int ic_action_open_link = 0x7f060016;
        public static int ic_app_logo = 0x7f060017;
        public static int ic_launcher_background = 0x7f06001e;
        public static int ic_launcher_foreground = 0x7f06001f;
    }

    public static final class mipmap {
        private mipmap() {}
        
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        
        public static int Theme_MiveVik = 0x7f0d0009;
        public static int Theme_MiveVik_Transparent = 0x7f0d000a;
    }
}
