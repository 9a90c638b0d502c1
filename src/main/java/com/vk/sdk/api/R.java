package com.vk.sdk.api;

public final class R {

    public static final class bool {
        public static final int com_vk_sdk_init_provider_enabled = 2131034115;

        private bool() {
        }
    }

    public static final class id {
        public static final int progress = 2131362437;
        public static final int webView = 2131362662;

        private id() {
        }
    }

    public static final class layout {
        public static final int vk_webview_auth_dialog = 2131558616;

        private layout() {
        }
    }

    public static final class string {
        public static final int vk_captcha_hint = 2131886994;
        public static final int vk_confirm = 2131886995;
        public static final int vk_message_login_error = 2131886996;
        public static final int vk_retry = 2131886997;

        private string() {
        }
    }

    public static final class style {
        public static final int VK_Transparent = 2131952190;

        private style() {
        }
    }

    private R() {
    }
}
