package com.huawei.android.hms.base;

public final class R {
    private R() {
    }

    public static final class color {
        public static int emui_color_gray_1 = 2131034175;
        public static int emui_color_gray_10 = 2131034176;
        public static int emui_color_gray_7 = 2131034177;

        private color() {
        }
    }

    public static final class id {
        public static int enable_service_text = 2131230939;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_endisable_service = 2131427356;

        private layout() {
        }
    }

    public static final class string {
        public static int hms_apk_not_installed_hints = 2131689920;
        public static int hms_bindfaildlg_message = 2131689921;
        public static int hms_bindfaildlg_title = 2131689922;
        public static int hms_confirm = 2131689923;
        public static int hms_is_spoof = 2131689924;
        public static int hms_spoof_hints = 2131689926;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Translucent = 2131755174;

        private style() {
        }
    }
}
