package com.pelverel.nvideo;

public final class R {
    public static final class attr {
        public static final int border_color=0x7f010002;
        public static final int border_width=0x7f010001;
        public static final int corner_max_radius=0x7f010000;
        public static final int radius_ratio=0x7f010003;
    }
    public static final class color {
        public static final int left_menu_pressed=0x7f060000;
    }
    public static final class id {
        public static final int image_relative_qid=0x7f070000;
    }
    public static final class string {
        public static final int app_short_name=0x7f080000;
        public static final int country_code_select_title=0x7f080004;
        public static final int record_saved_as=0x7f080001;
        public static final int snapshot_saved_as=0x7f080002;
        public static final int app_name_tip=0x7f080003;
        public static final int country_code_select=0x7f080005;
        public static final int country_code_add=0x7f080006;
        public static final int binding_countrycode=0x7f080007;
    }
    public static final class styleable {
        public static final int[] round_corner_image_view={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int round_corner_image_view_corner_max_radius=0;
        public static final int round_corner_image_view_border_width=1;
        public static final int round_corner_image_view_border_color=2;
        public static final int round_corner_image_view_radius_ratio=3;
    }
}
