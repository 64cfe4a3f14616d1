package com.example.parkdaily;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131230946;
        public static int ic_launcher_monochrome = 2131230947;
        public static int night_meadow_stars = 2131230948;
        public static int sunny_morning_meadow = 2131230962;
        public static int tabler_accessible = 2131230963;
        public static int tabler_alert_triangle = 2131230964;
        public static int tabler_alert_triangle_filled = 2131230965;
        public static int tabler_arrows_maximize = 2131230966;
        public static int tabler_arrows_up = 2131230967;
        public static int tabler_award = 2131230968;
        public static int tabler_barbell = 2131230969;
        public static int tabler_bed = 2131230970;
        public static int tabler_bolt = 2131230971;
        public static int tabler_brain = 2131230972;
        public static int tabler_chart_bar = 2131230973;
        public static int tabler_chart_line = 2131230974;
        public static int tabler_circle_check = 2131230975;
        public static int tabler_circle_check_filled = 2131230976;
        public static int tabler_droplet = 2131230977;
        public static int tabler_flame = 2131230978;
        public static int tabler_flame_filled = 2131230979;
        public static int tabler_info_circle = 2131230980;
        public static int tabler_leaf = 2131230981;
        public static int tabler_medal = 2131230982;
        public static int tabler_movie = 2131230983;
        public static int tabler_pencil = 2131230984;
        public static int tabler_pill = 2131230985;
        public static int tabler_pill_filled = 2131230986;
        public static int tabler_plus = 2131230987;
        public static int tabler_settings = 2131230988;
        public static int tabler_share_2 = 2131230989;
        public static int tabler_star = 2131230990;
        public static int tabler_star_filled = 2131230991;
        public static int tabler_stretching = 2131230992;
        public static int tabler_sun = 2131230993;
        public static int tabler_sun_filled = 2131230994;
        public static int tabler_text_size = 2131230995;
        public static int tabler_trash = 2131230996;
        public static int tabler_user = 2131230997;
        public static int tabler_volume = 2131230998;
        public static int tabler_volume_off = 2131230999;
        public static int tabler_walk = 2131231000;
        public static int tabler_x = 2131231001;
        public static int tabler_yoga = 2131231002;
        public static int tabler_circle_dashed = 2131231003;

        private drawable() {}
    }

    public static final class font {
        public static int dm_sans_bold = 2131296256;
        public static int dm_sans_medium = 2131296257;
        public static int dm_sans_regular = 2131296258;
        public static int dm_sans_semibold = 2131296259;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class raw {
        public static int big_2_uebung = 2131755008;

        private raw() {}
    }

    public static final class layout {
        public static int glance_default_loading_layout = 2131558780;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int shortcut_voice_log_long = 2131820735;
        public static int shortcut_voice_log_short = 2131820736;

        private string() {}
    }

    public static final class style {
        public static int Theme_ParkDaily = 2131886419;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int next_dose_widget_info = 2132017155;
        public static int shortcuts = 2132017156;

        private xml() {}
    }
}
