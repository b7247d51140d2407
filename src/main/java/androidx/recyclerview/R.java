package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int fastScrollEnabled = 2130968805;
        public static final int fastScrollHorizontalThumbDrawable = 2130968806;
        public static final int fastScrollHorizontalTrackDrawable = 2130968807;
        public static final int fastScrollVerticalThumbDrawable = 2130968808;
        public static final int fastScrollVerticalTrackDrawable = 2130968809;
        public static final int layoutManager = 2130968877;
        public static final int recyclerViewStyle = 2130968953;
        public static final int reverseLayout = 2130968956;
        public static final int spanCount = 2130968995;
        public static final int stackFromEnd = 2130969001;

        private attr() {}
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165368;
        public static final int fastscroll_margin = 2131165369;
        public static final int fastscroll_minimum_range = 2131165370;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165386;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165387;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165388;

        private dimen() {}
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362284;

        private id() {}
    }

    public static final class styleable {
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968877, 2130968956, 2130968995, 2130969001};

        private styleable() {}
    }
}
