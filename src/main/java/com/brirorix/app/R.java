package com.brirorix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099720;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230842;

        public static int ic_launcher_foreground = 2131230843;

        public static int ic_match_activity = 2131230844;

        public static int player_widget_background = 2131230859;

        public static int splash = 2131230860;
    }

    public static final class id {
        private id() {}

        public static int widget_caption = 2131296469;

        public static int widget_eyebrow = 2131296470;

        public static int widget_note = 2131296471;

        public static int widget_root = 2131296472;

        public static int widget_row_0 = 2131296473;

        public static int widget_row_1 = 2131296474;

        public static int widget_row_2 = 2131296475;

        public static int widget_row_3 = 2131296476;

        public static int widget_scene = 2131296477;

        public static int widget_secondary = 2131296478;

        public static int widget_title = 2131296479;

        public static int widget_value = 2131296480;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;

        public static int player_widget = 2131492907;

        public static int player_widget_medium = 2131492908;

        public static int player_widget_scene = 2131492909;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_background = 2131558401;

        public static int ic_launcher_foreground = 2131558402;

        public static int ic_launcher_round = 2131558403;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689502;

        public static int atsa_distribution_channel = 2131689503;

        public static int custom_url_scheme = 2131689531;

        public static int default_web_client_id = 2131689533;

        public static int gcm_defaultSenderId = 2131689545;

        public static int google_api_key = 2131689549;

        public static int google_app_id = 2131689550;

        public static int google_crash_reporting_api_key = 2131689551;

        public static int google_storage_bucket = 2131689552;

        public static int package_name = 2131689554;

        public static int player_widget_androidinstructions = 2131689555;

        public static int player_widget_assistantname = 2131689556;

        public static int player_widget_competitionday = 2131689557;

        public static int player_widget_daysmany = 2131689558;

        public static int player_widget_daysone = 2131689559;

        public static int player_widget_description = 2131689560;

        public static int player_widget_doubles = 2131689561;

        public static int player_widget_draws = 2131689562;

        public static int player_widget_drawsone = 2131689563;

        public static int player_widget_empty = 2131689564;

        public static int player_widget_expired = 2131689565;

        public static int player_widget_iosinstructions = 2131689566;

        public static int player_widget_level = 2131689567;

        public static int player_widget_losses = 2131689568;

        public static int player_widget_lossesone = 2131689569;

        public static int player_widget_moreevents = 2131689570;

        public static int player_widget_noranking = 2131689571;

        public static int player_widget_noresults = 2131689572;

        public static int player_widget_noupcoming = 2131689573;

        public static int player_widget_openevent = 2131689574;

        public static int player_widget_openplayer = 2131689575;

        public static int player_widget_pin = 2131689576;

        public static int player_widget_playername = 2131689577;

        public static int player_widget_points = 2131689578;

        public static int player_widget_previewnote = 2131689579;

        public static int player_widget_rank = 2131689580;

        public static int player_widget_rankingchange = 2131689581;

        public static int player_widget_rankingdate = 2131689582;

        public static int player_widget_refresh = 2131689583;

        public static int player_widget_refreshfailed = 2131689584;

        public static int player_widget_registered = 2131689585;

        public static int player_widget_resultsummary = 2131689586;

        public static int player_widget_signin = 2131689587;

        public static int player_widget_singles = 2131689588;

        public static int player_widget_title = 2131689589;

        public static int player_widget_unavailable = 2131689590;

        public static int player_widget_unsupported = 2131689591;

        public static int player_widget_upcoming = 2131689592;

        public static int player_widget_updated = 2131689593;

        public static int player_widget_weeklygrowth = 2131689594;

        public static int player_widget_widgetname = 2131689595;

        public static int player_widget_wins = 2131689596;

        public static int player_widget_winsone = 2131689597;

        public static int player_widget_xp = 2131689598;

        public static int project_id = 2131689599;

        public static int title_activity_main = 2131689602;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;

        public static int AppTheme_NoActionBar = 2131755014;

        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131886080;

        public static int file_paths = 2131886081;

        public static int player_widget_info = 2131886083;
    }
}
