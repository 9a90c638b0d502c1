/*
 * Holds the settings the account SDK is started with: credentials, server address, language,
 * device data, channel, area, social settings and two privacy flags. merge overlays one instance
 * onto another and keeps the existing values where the incoming ones are empty. The privacy
 * methods derive isDefaultPrivacyAgree and isCheckPrivacyAgree from gameArea and the Korea setting
 * read from ConfigManager. toString prints every field but masks the secret ones.
 */
package com.obterex.sdk.account;

import com.obterex.sdk.account.impl.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class FPInfo {
    /**
     * App id
     */
    public String AppId;
    /**
     * App secret
     */
    public String AppSecret;
    /**
     * api key
     */
    public String ApiKey;
    /**
     * e.g. @"v1"
     */
    public String ApiVersion = "v1";
    /**
     * 服务器地址
     */
    public String ServerUrl;
    /**
     * eg. en
     */
    public String lang;
    public String SmVOrganization;
    public String SmVAppid;
    public String fpDeviceId;
    public String fpDeviceToken;
    /**
     * 渠道标识
     */
    public String pkgChannel;
    /**
     * api IV
     */
    public byte[] ApiIV;
    /**
     * Whether to show account login windows
     */
    public boolean isShowAccountLogin = false;
    /**
     * 游戏区域 Application Area
     */
    public FPAccountAreaEnum gameArea = FPAccountAreaEnum.GLOBAL;

    /**
     * merge adds the incoming entries and replaces those with equal keys, but never removes an
     * entry.
     */
    public Map<String, JSONObject> socialConfig = new HashMap<>();

    /**
     * 是否默认同意隐私政策
     * default allow privacy
     */
    public boolean isDefaultPrivacyAgree = false;


    /**
     * 是否校验用户隐私政策同意
     * <p>
     * 登录时根据此参数，决策是不是要去检测，用户是否同意了游戏隐私政策 Whether to check the user's consent to the game privacy policy
     * </p>
     */
    public boolean isCheckPrivacyAgree = false;

    /**
     * 同意隐私政策
     */
    public void agreePrivacy() {
        // Sets only the default; isCheckPrivacyAgree keeps its value.
        isDefaultPrivacyAgree = true;
    }

    public void restoreAgreePrivacy() {
        // Korea turns the default agreement off and any other setting turns it on, and then the
        // check flag is recomputed.
        boolean isKorea = ConfigManager.getInstance().isKorea();
        isDefaultPrivacyAgree = !isKorea;
        resetPrivacyAgreeCheckState();
    }

    public void resetPrivacyAgreeCheckState() {
        boolean isKorea = ConfigManager.getInstance().isKorea();
        // The check applies only outside CN and outside Korea: GLOBAL with Korea off gives true,
        // while CN gives false whatever the Korea setting.
        isCheckPrivacyAgree = gameArea != FPAccountAreaEnum.CN && !isKorea;
    }

    /**
     * 合并
     */
    public void merge(FPInfo fpInfo) {

        // Strings are copied only when they are non-null and non-empty, so an empty field in the
        // argument never clears a value that is set; a null argument throws NullPointerException.
        if (null != fpInfo.AppId && !fpInfo.AppId.isEmpty()) {
            AppId = fpInfo.AppId;
        }
        if (null != fpInfo.AppSecret && !fpInfo.AppSecret.isEmpty()) {
            AppSecret = fpInfo.AppSecret;
        }
        if (null != fpInfo.ApiKey && !fpInfo.ApiKey.isEmpty()) {
            ApiKey = fpInfo.ApiKey;
        }
        if (null != fpInfo.ServerUrl && !fpInfo.ServerUrl.isEmpty()) {
            ServerUrl = fpInfo.ServerUrl;
        }
        if (null != fpInfo.lang && !fpInfo.lang.isEmpty()) {
            lang = fpInfo.lang;
        }
        if (null != fpInfo.pkgChannel && !fpInfo.pkgChannel.isEmpty()) {
            pkgChannel = fpInfo.pkgChannel;
        }
        if (null != fpInfo.SmVOrganization && !fpInfo.SmVOrganization.isEmpty()) {
            SmVOrganization = fpInfo.SmVOrganization;
        }
        if (null != fpInfo.SmVAppid && !fpInfo.SmVAppid.isEmpty()) {
            SmVAppid = fpInfo.SmVAppid;
        }
        if (null != fpInfo.fpDeviceId && !fpInfo.fpDeviceId.isEmpty()) {
            fpDeviceId = fpInfo.fpDeviceId;
        }
        if (null != fpInfo.fpDeviceToken && !fpInfo.fpDeviceToken.isEmpty()) {
            fpDeviceToken = fpInfo.fpDeviceToken;
        }
        // A null area leaves the current one in place.
        if (null != fpInfo.gameArea && gameArea != fpInfo.gameArea) {
            gameArea = fpInfo.gameArea;
        }

        // An IV of 8 bytes or fewer is ignored, while a 16-byte array replaces the current one.
        if (null != fpInfo.ApiIV && fpInfo.ApiIV.length > 8) {
            ApiIV = fpInfo.ApiIV;
        }

        // Copied unconditionally, so merging an instance that still has the default false turns
        // the login window off again.
        isShowAccountLogin = fpInfo.isShowAccountLogin;

        // ApiVersion and both privacy flags are not merged, so they keep this object's values.
        socialConfig.putAll(fpInfo.socialConfig);
    }


    @Override
    public String toString() {
        // ApiIV becomes a String only so it can pass through mask, and a null array becomes an
        // empty string.
        return "FPInfo{" +
                "AppId='" + AppId + '\'' +
                ", AppSecret='" + mask(AppSecret) + '\'' +
                ", ApiKey='" + mask(ApiKey) + '\'' +
                ", ApiIV='" + mask(new String(fixNull(ApiIV))) + '\'' +
                ", ApiVersion='" + ApiVersion + '\'' +
                ", ServerUrl='" + ServerUrl + '\'' +
                ", lang='" + lang + '\'' +
                ", SmVOrganization='" + SmVOrganization + '\'' +
                ", SmVAppid='" + SmVAppid + '\'' +
                ", fpDeviceId='" + fpDeviceId + '\'' +
                ", fpDeviceToken='" + fpDeviceToken + '\'' +
                ", pkgChannel='" + pkgChannel + '\'' +
                ", isShowAccountLogin=" + isShowAccountLogin +
                ", gameArea=" + gameArea +
                ", socialConfig=" + socialConfig +
                ", isDefaultPrivacyAgree=" + isDefaultPrivacyAgree +
                ", isCheckPrivacyAgree=" + isCheckPrivacyAgree +
                '}';
    }

    // hides secret values so they never reach the log
    private static String mask(String value) {
        // Null or empty is returned unchanged, so the log still shows whether a secret was set.
        if (null == value || value.isEmpty()) {
            return value;
        }
        return "***";
    }

    private static byte[] fixNull(byte[] data) {
        if (null == data) {
            return new byte[0];
        }
        return data;
    }
}
