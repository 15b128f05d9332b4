package com.welmelix.notes;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int widget_root = 0x7f0800ca;
        public static int widget_list = 0x7f0800c9;
        public static int widget_empty = 0x7f0800c4;
        public static int widget_add = 0x7f0800c3;
        public static int widget_item_root = 0x7f0800c6;
        public static int widget_item_title = 0x7f0800c8;
        public static int widget_item_subtitle = 0x7f0800c7;
        public static int widget_item_complete = 0x7f0800c5;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int welmelix_widget = 0x7f0b0021;
        public static int welmelix_widget_item = 0x7f0b0022;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int widget_background = 0x7f070079;
        public static int widget_add_background = 0x7f070078;
        public static int ic_widget_complete = 0x7f070064;
        public static int ic_widget_complete_checked = 0x7f070065;
        public static int ic_stat_welmelix = 0x7f070062;
        public static int splash = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_launcher_background = 0x7f070060;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
        public static int shortcut_new_note_short = 0x7f0d0029;
        public static int shortcut_new_note_long = 0x7f0d0028;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int title_activity_main = 0x7f0d002b;
        public static int package_name = 0x7f0d0026;
        public static int widget_name = 0x7f0d0033;
        public static int widget_description = 0x7f0d002e;
        public static int widget_recent = 0x7f0d0034;
        public static int widget_mark_complete = 0x7f0d0031;
        public static int widget_mark_incomplete = 0x7f0d0032;
        public static int widget_add_note = 0x7f0d002c;
        public static int widget_add_symbol = 0x7f0d002d;
        public static int widget_empty_title = 0x7f0d0030;
        public static int widget_empty_subtitle = 0x7f0d002f;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 0x7f100000;
        public static int welmelix_widget_info = 0x7f100002;
        public static int file_paths = 0x7f100001;
        public static int shortcuts = 0x7f100003;
    }

    public static final class style {
        private style() {
        }

        public static int WelmelixWidgetText = 0x7f0e00ae;
        public static int WelmelixWidgetTitle = 0x7f0e00af;
        public static int WelmelixWidgetSubtitle = 0x7f0e00ad;
        public static int WelmelixWidgetRow = 0x7f0e00ac;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme = 0x7f0e0005;
        public static int WelmelixWidgetComplete = 0x7f0e00ab;
    }
}
