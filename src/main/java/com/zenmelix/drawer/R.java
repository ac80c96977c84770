package com.zenmelix.drawer;

public final class R {
    public static final class styleable {
        public static final int DrawerLayout_scrim_color = 0;
        public static final int Drawer_contentId = 3;
        public static final int Drawer_edgeDraggable = 4;
        public static final int Drawer_handleId = 2;
        public static final int Drawer_shadow = 1;
        public static final int Drawer_type = 0;
        public static final int[] Drawer = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972};
        public static final int[] DrawerLayout = {2130771973};
    }
    public static final class integer {
        public static final int drawer_min_fling_velocity = 2131165184;
    }
    public static final class id {
        public static final int bottom = 2131623936;
        public static final int left = 2131623937;
        public static final int right = 2131623938;
        public static final int top = 2131623939;
    }
    public static final class attr {
        public static final int contentId = 2130771971;
        public static final int edgeDraggable = 2130771972;
        public static final int handleId = 2130771970;
        public static final int scrim_color = 2130771973;
        public static final int shadow = 2130771969;
        public static final int type = 2130771968;
    }
}
