/*
 * Device and digest helpers: HMAC-SHA256 and MD5 as lowercase hex, the Android ID, a random device
 * id kept per install through LocalStorageUtils, the locale's language, and the wlan0 hardware
 * address. The digests and the address all pass through the one hex encoder at the end.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceUtils {

    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Lowercase hex of HMAC-SHA256(data) under key.
     */
    public static String encryptHmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This install's device id: made once and kept in local storage.
     */
    public static String getDeviceId(Context context) {
        // Storage is reached through the activity held by KGTools, so one must be set before this
        // call.
        String deviceId = LocalStorageUtils.retrieve(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // A new random UUID in its 36-character text form. It is made again only when storage
            // no longer holds the old one, for example after the app's data is cleared.
            deviceId = UUID.randomUUID().toString();
            LocalStorageUtils.save(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static String getLanguage(Locale locale) {
        // Gives the locale's lowercase language code, such as "en".
        return locale.getLanguage();
    }

    /**
     * The wlan0 hardware address, or null where the device does not give it.
     */
    public static String getMacAddress(Context context) {
        try {
            // getByName returns null when no interface has this name. That case, a missing address
            // and any exception all lead to null.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] address = wlan == null ? null : wlan.getHardwareAddress();
            // The six address bytes become 12 hex digits with no separators.
            return address == null ? null : toHex(address);
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide. The checked exception is
            // rethrown unchecked so that callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits: 0x0a prints as "0a" thanks to the zero
            // pad, and a negative byte such as -1 prints as "ff", because the formatter treats a
            // Byte as unsigned for %x.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
