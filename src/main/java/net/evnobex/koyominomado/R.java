package net.evnobex.koyominomado;

public final class R {
    public static final class dimen {
        public static int widget_min_resize_1_cell = 2131034137;
        public static int widget_min_resize_2_cells = 2131034138;
        public static int widget_min_resize_4_cells = 2131034139;
        private dimen() {}
    }

    public static final class drawable {
        public static int ic_leaf = 2131099685;
        public static int scene_autumn = 2131099699;
        public static int scene_spring = 2131099700;
        public static int scene_summer = 2131099701;
        public static int scene_winter = 2131099702;
        public static int widget_preview = 2131099703;
        public static int widget_preview_painted = 2131099704;
        public static int widget_setup_background = 2131099705;
        private drawable() {}
    }

    public static final class id {
        public static int widget_setup = 2131165904;
        private id() {}
    }

    public static final class layout {
        public static int widget_setup = 2131362962;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131492867;
        public static int widget_add_manually = 2131492966;
        public static int widget_description = 2131492967;
        public static int widget_setup = 2131492968;
        private string() {}
    }

    public static final class xml {
        public static int koyomi_widget_info = 2131689472;
        public static int large_widget_info = 2131689473;
        public static int small_widget_info = 2131689474;
        public static int strip_widget_info = 2131689475;
        public static int tall_widget_info = 2131689476;
        public static int wide_widget_info = 2131689477;
        private xml() {}
    }

    private R() {}
}
