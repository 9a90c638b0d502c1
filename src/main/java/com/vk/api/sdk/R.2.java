package com.vk.api.sdk;

public final class R {
    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int progress = 2131362365;
        public static int webView = 2131362553;
    }

    public static final class layout {

        private layout() {
        }

        public static int vk_webview_auth_dialog = 2131558573;
    }


    public static final class style {

        private style() {
        }


        public static int VK_Transparent = 2131886612;
    }

    public static final class string {

        private string() {
        }

        public static int vk_captcha_hint = 2131821339;
        public static int vk_confirm = 2131821340;
        public static int vk_message_login_error = 2131821341;
        public static int vk_retry = 2131821342;
    }

    public static final class bool {
        public static int com_vk_sdk_init_provider_enabled = 2131034114;

        private bool() {

        }
    }


}
