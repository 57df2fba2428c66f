package com.selrovik.nassdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int primary_text_default_material_dark = 2130903057;
        public static int secondary_text_default_material_dark = 2130903059;
    }
    public static final class dimen {
        private dimen() {}

        public static int notification_large_icon_width = 2130968590;
        public static int notification_large_icon_height = 2130968589;
        public static int notification_subtext_size = 2130968597;
    }
    public static final class drawable {
        private drawable() {}

        public static int notification_template_icon_bg = 2131034144;
    }
    public static final class id {
        private id() {}

        public static int action_divider = 2131099683;
        public static int cancel_action = 2131099696;
        public static int chronometer = 2131099700;
        public static int end = 2131099705;
        public static int end_padder = 2131099706;
        public static int icon = 2131099711;
        public static int info = 2131099714;
        public static int line1 = 2131099718;
        public static int line3 = 2131099719;
        public static int media_actions = 2131099720;
        public static int none = 2131099721;
        public static int normal = 2131099722;
        public static int status_bar_latest_event_content = 2131099731;
        public static int text = 2131099745;
        public static int text2 = 2131099746;
        public static int time = 2131099748;
        public static int title = 2131099749;
        public static int action0 = 2131099681;
    }
    public static final class integer {
        private integer() {}

        public static int cancel_button_image_alpha = 2131165184;
        public static int status_bar_notification_info_maxnum = 2131165186;
    }
    public static final class layout {
        private layout() {}

        public static int notification_media_action = 2131230725;
        public static int notification_media_cancel_action = 2131230726;
        public static int notification_template_big_media = 2131230727;
        public static int notification_template_big_media_narrow = 2131230729;
        public static int notification_template_media = 2131230734;
        public static int notification_template_part_chronometer = 2131230736;
        public static int notification_template_part_time = 2131230737;
    }
    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131427370;
        public static int app_name = 2131427330;
    }
}
