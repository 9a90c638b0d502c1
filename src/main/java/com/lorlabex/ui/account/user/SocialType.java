package com.lorlabex.ui.account.user;

/**
 * The social platforms whose user data a session keeps.
 */
public enum SocialType {
    Facebook, VK, WeChat, GooglePlus, LorlaBex, Twitter, HW
}
