package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130772476;
        public static final int fastScrollHorizontalThumbDrawable = 2130772477;
        public static final int fastScrollHorizontalTrackDrawable = 2130772478;
        public static final int fastScrollVerticalThumbDrawable = 2130772479;
        public static final int fastScrollVerticalTrackDrawable = 2130772480;
        public static final int layoutManager = 2130772658;
        public static final int recyclerViewStyle = 2130772990;
        public static final int reverseLayout = 2130773002;
        public static final int spanCount = 2130773087;
        public static final int stackFromEnd = 2130773102;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165363;
        public static final int fastscroll_margin = 2131165364;
        public static final int fastscroll_minimum_range = 2131165365;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165373;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165374;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165375;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362187;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] RecyclerView;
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

        static {
            RecyclerView = new int[]{16842948, 16842987, 16842993, 2130772476, 2130772477, 2130772478, 2130772479,
                    2130772480, 2130772658, 2130773002, 2130773087, 2130773102};
        }

        private styleable() {
        }
    }

}
