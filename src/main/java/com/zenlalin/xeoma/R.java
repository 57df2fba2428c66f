package com.zenlalin.xeoma;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f030002;
        public static int screenBack = 0x7f030012;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f040000;
        public static int activity_vertical_margin = 0x7f040001;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner = 0x7f050000;
        public static int ic_launcher = 0x7f050016;
        public static int ic_stat_notification = 0x7f050017;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 0x7f060025;
        public static int buttonClose = 0x7f06002f;
        public static int textView = 0x7f060063;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f080000;
        public static int activity_main_wd = 0x7f080001;

        private layout() {
        }
    }

    public static final class menu {
        public static int main = 0x7f090000;

        private menu() {
        }
    }

    public static final class string {
        public static int action_settings = 0x7f0b0000;
        public static int app_name = 0x7f0b0002;
        public static int default_notification_channel_id = 0x7f0b0015;
        public static int default_notification_channel_name = 0x7f0b0016;
        public static int default_web_client_id = 0x7f0b0017;
        public static int dialog_key_continue = 0x7f0b0018;
        public static int dialog_key_settings = 0x7f0b0019;
        public static int dialog_text = 0x7f0b001a;
        public static int firebase_database_url = 0x7f0b001c;
        public static int gcm_defaultSenderId = 0x7f0b001d;
        public static int google_api_key = 0x7f0b001e;
        public static int google_app_id = 0x7f0b001f;
        public static int google_crash_reporting_api_key = 0x7f0b0020;
        public static int google_storage_bucket = 0x7f0b0021;
        public static int newsletter_channel_id = 0x7f0b0022;
        public static int newsletter_channel_name = 0x7f0b0023;
        public static int project_id = 0x7f0b0024;
        public static int shared_dir_caption = 0x7f0b0025;
        public static int shared_dir_error = 0x7f0b0026;
        public static int shared_dir_ignore = 0x7f0b0027;
        public static int shared_dir_later = 0x7f0b0028;
        public static int shared_dir_ok = 0x7f0b0029;
        public static int update_manually = 0x7f0b002b;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 0x7f0c0000;
        public static int AppTheme = 0x7f0c0001;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 0x7f0e0000;

        private xml() {
        }
    }
}
