package com.example.audio_notification;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int actualImageScaleType = 2130903081;
        public static int actualImageUri = 2130903082;
        public static int backgroundImage = 2130903100;
        public static int fadeDuration = 2130903184;
        public static int failureImage = 2130903185;
        public static int failureImageScaleType = 2130903186;
        public static int overlayImage = 2130903430;
        public static int placeholderImage = 2130903438;
        public static int placeholderImageScaleType = 2130903439;
        public static int pressedStateOverlayImage = 2130903445;
        public static int progressBarAutoRotateInterval = 2130903446;
        public static int progressBarImage = 2130903447;
        public static int progressBarImageScaleType = 2130903448;
        public static int retryImage = 2130903459;
        public static int retryImageScaleType = 2130903460;
        public static int roundAsCircle = 2130903462;
        public static int roundBottomLeft = 2130903464;
        public static int roundBottomRight = 2130903465;
        public static int roundTopLeft = 2130903468;
        public static int roundTopRight = 2130903469;
        public static int roundWithOverlayColor = 2130903471;
        public static int roundedCornerRadius = 2130903472;
        public static int roundingBorderColor = 2130903473;
        public static int roundingBorderPadding = 2130903474;
        public static int roundingBorderWidth = 2130903475;
        public static int viewAspectRatio = 2130903568;
    }

    public static final class id {
        private id() {}
        public static int center = 2131230848;
        public static int centerCrop = 2131230849;
        public static int centerInside = 2131230850;
        public static int desc = 2131230932;
        public static int fitCenter = 2131230954;
        public static int fitEnd = 2131230955;
        public static int fitStart = 2131230956;
        public static int fitXY = 2131230957;
        public static int focusCrop = 2131230963;
        public static int image = 2131231021;
        public static int iv_close = 2131231042;
        public static int iv_next = 2131231055;
        public static int iv_play = 2131231056;
        public static int iv_pre = 2131231059;
        public static int none = 2131232277;
        public static int title = 2131232447;
    }

    public static final class layout {
        private layout() {}
        public static int normal_notification = 2131427773;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int banner = 2131558400;
        public static int close = 2131558401;
        public static int next = 2131558417;
        public static int pause = 2131558418;
        public static int play = 2131558419;
        public static int prev = 2131558420;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689505;
    }

    public static final class styleable {
        private styleable() {}
        public static int GenericDraweeHierarchy_actualImageScaleType = 0;
        public static int GenericDraweeHierarchy_backgroundImage = 1;
        public static int GenericDraweeHierarchy_fadeDuration = 2;
        public static int GenericDraweeHierarchy_failureImage = 3;
        public static int GenericDraweeHierarchy_failureImageScaleType = 4;
        public static int GenericDraweeHierarchy_overlayImage = 5;
        public static int GenericDraweeHierarchy_placeholderImage = 6;
        public static int GenericDraweeHierarchy_placeholderImageScaleType = 7;
        public static int GenericDraweeHierarchy_pressedStateOverlayImage = 8;
        public static int GenericDraweeHierarchy_progressBarAutoRotateInterval = 9;
        public static int GenericDraweeHierarchy_progressBarImage = 10;
        public static int GenericDraweeHierarchy_progressBarImageScaleType = 11;
        public static int GenericDraweeHierarchy_retryImage = 12;
        public static int GenericDraweeHierarchy_retryImageScaleType = 13;
        public static int GenericDraweeHierarchy_roundAsCircle = 14;
        public static int GenericDraweeHierarchy_roundBottomEnd = 15;
        public static int GenericDraweeHierarchy_roundBottomLeft = 16;
        public static int GenericDraweeHierarchy_roundBottomRight = 17;
        public static int GenericDraweeHierarchy_roundBottomStart = 18;
        public static int GenericDraweeHierarchy_roundTopEnd = 19;
        public static int GenericDraweeHierarchy_roundTopLeft = 20;
        public static int GenericDraweeHierarchy_roundTopRight = 21;
        public static int GenericDraweeHierarchy_roundTopStart = 22;
        public static int GenericDraweeHierarchy_roundWithOverlayColor = 23;
        public static int GenericDraweeHierarchy_roundedCornerRadius = 24;
        public static int GenericDraweeHierarchy_roundingBorderColor = 25;
        public static int GenericDraweeHierarchy_roundingBorderPadding = 26;
        public static int GenericDraweeHierarchy_roundingBorderWidth = 27;
        public static int GenericDraweeHierarchy_viewAspectRatio = 28;
        public static int[] GenericDraweeHierarchy = {
                2130903081, 2130903100, 2130903184, 2130903185,
                2130903186, 2130903430, 2130903438, 2130903439,
                2130903445, 2130903446, 2130903447, 2130903448,
                2130903459, 2130903460, 2130903462, 2130903463,
                2130903464, 2130903465, 2130903466, 2130903467,
                2130903468, 2130903469, 2130903470, 2130903471,
                2130903472, 2130903473, 2130903474, 2130903475,
                2130903568
        };
        public static int SimpleDraweeView_actualImageResource = 0;
        public static int SimpleDraweeView_actualImageUri = 1;
        public static int SimpleDraweeView_backgroundImage = 2;
        public static int SimpleDraweeView_fadeDuration = 3;
        public static int SimpleDraweeView_failureImage = 4;
        public static int SimpleDraweeView_failureImageScaleType = 5;
        public static int SimpleDraweeView_overlayImage = 6;
        public static int SimpleDraweeView_placeholderImage = 7;
        public static int SimpleDraweeView_placeholderImageScaleType = 8;
        public static int SimpleDraweeView_pressedStateOverlayImage = 9;
        public static int SimpleDraweeView_progressBarAutoRotateInterval = 10;
        public static int SimpleDraweeView_progressBarImage = 11;
        public static int SimpleDraweeView_progressBarImageScaleType = 12;
        public static int SimpleDraweeView_retryImage = 13;
        public static int SimpleDraweeView_retryImageScaleType = 14;
        public static int SimpleDraweeView_roundAsCircle = 15;
        public static int SimpleDraweeView_roundBottomEnd = 16;
        public static int SimpleDraweeView_roundBottomLeft = 17;
        public static int SimpleDraweeView_roundBottomRight = 18;
        public static int SimpleDraweeView_roundBottomStart = 19;
        public static int SimpleDraweeView_roundTopEnd = 20;
        public static int SimpleDraweeView_roundTopLeft = 21;
        public static int SimpleDraweeView_roundTopRight = 22;
        public static int SimpleDraweeView_roundTopStart = 23;
        public static int SimpleDraweeView_roundWithOverlayColor = 24;
        public static int SimpleDraweeView_roundedCornerRadius = 25;
        public static int SimpleDraweeView_roundingBorderColor = 26;
        public static int SimpleDraweeView_roundingBorderPadding = 27;
        public static int SimpleDraweeView_roundingBorderWidth = 28;
        public static int SimpleDraweeView_viewAspectRatio = 29;
        public static int[] SimpleDraweeView = {
                2130903080, 2130903082, 2130903100, 2130903184,
                2130903185, 2130903186, 2130903430, 2130903438,
                2130903439, 2130903445, 2130903446, 2130903447,
                2130903448, 2130903459, 2130903460, 2130903462,
                2130903463, 2130903464, 2130903465, 2130903466,
                2130903467, 2130903468, 2130903469, 2130903470,
                2130903471, 2130903472, 2130903473, 2130903474,
                2130903475, 2130903568
        };
    }
}
