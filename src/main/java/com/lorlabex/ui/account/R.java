package com.lorlabex.ui.account;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int kg_ui_account__bind_and_unbind_item_margin_ver = 2131165492;
        public static final int kg_ui_account__kg_account_list_item_padding_hor = 2131165493;
        public static final int kg_ui_account__kg_role_avatar_margin = 2131165494;
        public static final int kg_ui_account__kg_role_item_margin_hor = 2131165495;
        public static final int kg_ui_account__kg_role_item_top_margin = 2131165496;

        private dimen() {}
    }

    public static final class id {
        public static final int kg_ui_account__btn_container = 2131362274;
        public static final int kg_ui_account__content_area = 2131362275;
        public static final int kg_ui_account__keep_login = 2131362276;
        public static final int kg_ui_account__keep_login_text = 2131362277;
        public static final int kg_ui_account__kg_account_and_arrow = 2131362278;
        public static final int kg_ui_account__kg_avatar = 2131362279;
        public static final int kg_ui_account__logo_and_lorlabex = 2131362280;
        public static final int kg_ui_account__one_key_binding = 2131362281;
        public static final int kg_ui_account__other_platform = 2131362282;
        public static final int kg_ui_account__other_platform_top_divider = 2131362283;
        public static final int kg_ui_account__role_avatar = 2131362284;
        public static final int kg_ui_account__role_count = 2131362285;
        public static final int kg_ui_account__role_king = 2131362286;
        public static final int kg_ui_account__role_level = 2131362287;
        public static final int kg_ui_account__role_name = 2131362288;
        public static final int kg_ui_account__start_new_game = 2131362289;
        public static final int kg_ui_account__switch_account_hint = 2131362290;
        public static final int kg_ui_account__tips = 2131362291;
        public static final int kg_ui_account__tips_bg = 2131362292;
        public static final int kg_ui_account__tips_dot_def = 2131362293;
        public static final int kg_ui_account__tips_dot_second = 2131362294;

        private id() {
        }
    }

    public static final class string {

        public static final int kg_ui_account__account = 2131886722;
        public static final int kg_ui_account__account_bind_hint = 2131886723;
        public static final int kg_ui_account__account_bind_or_unbind = 2131886724;
        public static final int kg_ui_account__account_manager = 2131886725;
        public static final int kg_ui_account__bind = 2131886726;
        public static final int kg_ui_account__bind_current_role = 2131886727;
        public static final int kg_ui_account__bind_failed = 2131886728;
        public static final int kg_ui_account__bind_failed_hint = 2131886729;
        public static final int kg_ui_account__bind_kg_account = 2131886730;
        public static final int kg_ui_account__bind_succeed = 2131886731;
        public static final int kg_ui_account__cancel = 2131886732;
        public static final int kg_ui_account__cancel_keep_login_status_hint = 2131886733;
        public static final int kg_ui_account__cancel_login_status = 2131886734;
        public static final int kg_ui_account__cannot_switch = 2131886735;
        public static final int kg_ui_account__closed = 2131886736;
        public static final int kg_ui_account__confirm = 2131886737;
        public static final int kg_ui_account__contact_customer_service = 2131886738;
        public static final int kg_ui_account__contact_the_game_moderator = 2131886739;
        public static final int kg_ui_account__current_account_already_login = 2131886740;
        public static final int kg_ui_account__current_account_in_use_and_cannot_delete = 2131886741;
        public static final int kg_ui_account__current_account_invalid_and_please_login_again = 2131886742;
        public static final int kg_ui_account__current_account_invalid_and_switch_to_recently_login = 2131886743;
        public static final int kg_ui_account__delete_succeed = 2131886744;
        public static final int kg_ui_account__dot = 2131886745;
        public static final int kg_ui_account__faq = 2131886746;
        public static final int kg_ui_account__fb_account = 2131886747;
        public static final int kg_ui_account__google_account = 2131886748;
        public static final int kg_ui_account__having_been_bound = 2131886749;
        public static final int kg_ui_account__keep_login = 2131886750;
        public static final int kg_ui_account__keep_login_status = 2131886751;
        public static final int kg_ui_account__keep_login_status_failed_hint = 2131886752;
        public static final int kg_ui_account__king = 2131886753;
        public static final int kg_ui_account__level = 2131886754;
        public static final int kg_ui_account__login = 2131886755;
        public static final int kg_ui_account__login_invalid_and_hide_account = 2131886756;
        public static final int kg_ui_account__login_more_account = 2131886757;
        public static final int kg_ui_account__name = 2131886758;
        public static final int kg_ui_account__no_bound_roles = 2131886759;
        public static final int kg_ui_account__not_bound = 2131886760;
        public static final int kg_ui_account__not_open_keep_login_status = 2131886761;
        public static final int kg_ui_account__not_switch_this_role = 2131886762;
        public static final int kg_ui_account__one_key_bind_failed_hint = 2131886763;
        public static final int kg_ui_account__one_key_binding = 2131886764;
        public static final int kg_ui_account__open = 2131886765;
        public static final int kg_ui_account__open_keep_login_hint = 2131886766;
        public static final int kg_ui_account__open_keep_login_status = 2131886767;
        public static final int kg_ui_account__open_succeed = 2131886768;
        public static final int kg_ui_account__other_platform_account = 2131886769;
        public static final int kg_ui_account__refresh = 2131886770;
        public static final int kg_ui_account__register = 2131886771;
        public static final int kg_ui_account__register_new_account = 2131886772;
        public static final int kg_ui_account__role_list_refresh_hint = 2131886773;
        public static final int kg_ui_account__role_list_tips = 2131886774;
        public static final int kg_ui_account__role_number = 2131886775;
        public static final int kg_ui_account__start_new_game = 2131886776;
        public static final int kg_ui_account__start_new_game_hint_1 = 2131886777;
        public static final int kg_ui_account__start_new_game_hint_2 = 2131886778;
        public static final int kg_ui_account__start_new_game_hint_3 = 2131886779;
        public static final int kg_ui_account__sure = 2131886780;
        public static final int kg_ui_account__sure_delete_account_hint = 2131886781;
        public static final int kg_ui_account__sure_one_key_bind_hint = 2131886782;
        public static final int kg_ui_account__sure_switch_role_1 = 2131886783;
        public static final int kg_ui_account__sure_switch_role_2 = 2131886784;
        public static final int kg_ui_account__sure_unbind_hint = 2131886785;
        public static final int kg_ui_account__switch_account = 2131886786;
        public static final int kg_ui_account__switch_account_failed = 2131886787;
        public static final int kg_ui_account__switch_account_hint = 2131886788;
        public static final int kg_ui_account__switch_account_to = 2131886789;
        public static final int kg_ui_account__switch_role_failed = 2131886790;
        public static final int kg_ui_account__switch_role_to_same_social_platform = 2131886791;
        public static final int kg_ui_account__this_account_no_role = 2131886792;
        public static final int kg_ui_account__tips = 2131886793;
        public static final int kg_ui_account__tips_status_0_0 = 2131886794;
        public static final int kg_ui_account__tips_status_0_1 = 2131886795;
        public static final int kg_ui_account__tips_status_1 = 2131886796;
        public static final int kg_ui_account__tips_status_2 = 2131886797;
        public static final int kg_ui_account__tips_status_3 = 2131886798;
        public static final int kg_ui_account__tips_status_4 = 2131886799;
        public static final int kg_ui_account__unbind = 2131886800;
        public static final int kg_ui_account__unbind_failed = 2131886801;
        public static final int kg_ui_account__unbind_social_platform_failed = 2131886802;
        public static final int kg_ui_account__unbind_succeed = 2131886803;
        public static final int kg_ui_account__vk_account = 2131886804;
        public static final int kg_ui_account__wechat_account = 2131886805;
        public static final int kg_ui_account__what_is_lorlabex = 2131886806;

        private string() {
        }
    }
}
