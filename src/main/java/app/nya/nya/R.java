package app.nya.nya;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034180;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_stat_nya = 2131165299;
        public static int launch_background = 2131165300;
        public static int tv_banner = 2131165318;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 2131755009;

        private xml() {
        }
    }
}
