package com.example.imagescan;

public final class R {

    public static final class menu {
        public static final int activity_main = 2131492864;
    }

    public static final class layout {
        public static final int grid_child_item = 2130903075;
        public static final int grid_group_item = 2130903076;
        public static final int main = 2130903093;
        public static final int show_image_activity = 2130903129;
    }

    public static final class id {
        public static final int menu_settings = 2131558895;
        public static final int ok_button = 2131558405;
        public static final int bottom_layout = 2131558404;
        public static final int framelayout = 2131558546;
        public static final int child_image = 2131558547;
        public static final int child_checkbox = 2131558548;
        public static final int group_image = 2131558549;
        public static final int group_count = 2131558550;
        public static final int group_title = 2131558551;
        public static final int main_grid = 2131558599;
        public static final int child_grid = 2131558721;
    }

    public static final class drawable {
        public static final int albums_bg = 2130837512;
        public static final int albums_icon_bg = 2130837513;
        public static final int checkupdate_n = 2130837610;
        public static final int checkupdate_p = 2130837611;
        public static final int checkupdate_style = 2130837612;
        public static final int ic_launcher = 2130837703;
        public static final int friends_sends_pictures_no = 2130837690;
        public static final int friends_sends_pictures_select_icon_unselected = 2130837692;
        public static final int friends_sends_pictures_select_icon_selected = 2130837691;
        public static final int pictures_select_icon = 2130837776;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131099667;
        public static final int AppTheme = 2131099668;
    }

    public static final class string {
        public static final int app_name = 2131230830;
        public static final int hello_world = 2131230832;
        public static final int menu_settings = 2131230833;
    }
}
