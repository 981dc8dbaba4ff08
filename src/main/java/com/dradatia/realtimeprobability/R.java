package com.dradatia.realtimeprobability;

/** Android resource identifiers. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 2130968577;
        public static int ic_launcher_foreground = 2130968586;
        public static int ic_launcher_adaptive_foreground = 2130968585;
        public static int ic_tab_matches = 2130968589;
        public static int ic_tab_account = 2130968588;
        public static int ic_chat = 2130968584;
        public static int ic_open_app = 2130968587;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
    }

    public static final class string {
        private string() {
        }

        public static int account_title = 2131296256;
        public static int already_latest = 2131296257;
        public static int app_name = 2131296259;
        public static int app_subtitle = 2131296260;
        public static int cancel = 2131296268;
        public static int chat_login_required = 2131296269;
        public static int chat_placeholder = 2131296270;
        public static int chat_send = 2131296271;
        public static int chat_standard = 2131296272;
        public static int chat_vip_required = 2131296273;
        public static int check_update = 2131296274;
        public static int checking_update = 2131296275;
        public static int close = 2131296276;
        public static int close_overlay = 2131296278;
        public static int create_and_login = 2131296284;
        public static int current_version = 2131296285;
        public static int decider = 2131296286;
        public static int download_update = 2131296289;
        public static int draw = 2131296290;
        public static int edit = 2131296292;
        public static int email = 2131296293;
        public static int enable = 2131296294;
        public static int founder_title = 2131296295;
        public static int live_now = 2131296298;
        public static int loading_matches = 2131296299;
        public static int login_register_hint = 2131296300;
        public static int login_register_title = 2131296301;
        public static int logout = 2131296302;
        public static int matches_title = 2131296360;
        public static int network_error = 2131296362;
        public static int nickname = 2131296363;
        public static int no_data = 2131296364;
        public static int no_matches = 2131296365;
        public static int open_app = 2131296367;
        public static int overlay_notification_channel = 2131296368;
        public static int overlay_notification_text = 2131296369;
        public static int overlay_notification_title = 2131296370;
        public static int overlay_running = 2131296371;
        public static int overlay_status = 2131296372;
        public static int overlay_stopped = 2131296373;
        public static int password = 2131296374;
        public static int permission_required = 2131296375;
        public static int points = 2131296376;
        public static int project_football = 2131296378;
        public static int project_lol = 2131296379;
        public static int redeem = 2131296382;
        public static int redeem_code = 2131296383;
        public static int redeem_title = 2131296384;
        public static int refresh = 2131296385;
        public static int registration_reward = 2131296386;
        public static int retry = 2131296388;
        public static int save_profile = 2131296389;
        public static int show = 2131296391;
        public static int show_messages = 2131296392;
        public static int tab_account = 2131296399;
        public static int tab_matches = 2131296400;
        public static int tap_check_update = 2131296401;
        public static int update_available = 2131296405;
        public static int update_check_failed = 2131296406;
        public static int version_update = 2131296409;
        public static int profile_edit = 2131296377;
        public static int remember_password_warning = 2131296387;
        public static int continue_label = 2131296283;
        public static int confirm_password = 2131296280;
        public static int confirm_password_title = 2131296281;
        public static int valid_until = 2131296408;
        public static int update_required = 2131296407;
        public static int connecting = 2131296282;
    }
}
