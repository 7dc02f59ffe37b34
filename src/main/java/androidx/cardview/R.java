package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130772139;
        public static final int cardCornerRadius = 2130772140;
        public static final int cardElevation = 2130772141;
        public static final int cardMaxElevation = 2130772143;
        public static final int cardPreventCornerOverlap = 2130772144;
        public static final int cardUseCompatPadding = 2130772145;
        public static final int cardViewStyle = 2130772146;
        public static final int contentPadding = 2130772307;
        public static final int contentPaddingBottom = 2130772308;
        public static final int contentPaddingLeft = 2130772310;
        public static final int contentPaddingRight = 2130772311;
        public static final int contentPaddingTop = 2130772313;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099698;
        public static final int cardview_light_background = 2131099699;
        public static final int cardview_shadow_end_color = 2131099700;
        public static final int cardview_shadow_start_color = 2131099701;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165266;
        public static final int cardview_default_elevation = 2131165267;
        public static final int cardview_default_radius = 2131165268;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131951632;
        public static final int CardView = 2131951904;
        public static final int CardView_Dark = 2131951905;
        public static final int CardView_Light = 2131951906;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {16843071, 16843072, 2130772139, 2130772140, 2130772141, 2130772143, 2130772144, 2130772145, 2130772307, 2130772308, 2130772310, 2130772311, 2130772313};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
