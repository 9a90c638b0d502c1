/*
 * Stores strings and longs under keys. Serialized objects are stored as Base64 strings under their
 * own keys. Every call reopens the preferences through the current activity's application context.
 * Writes use apply, so they land in memory at once and reach disk in the background.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The SDK's storage in the app's shared preferences, so that it survives a restart of the app.
 * Objects are kept Java-serialized, as Base64 text.
 */
public final class LocalStorageUtils {

    private static final String LOG_TAG = "sdk-log-Storage";
    /**
     * One preferences file holds every key the SDK keeps, device_id among them, so keys must not
     * clash across callers.
     */
    private static final String PREFS_NAME = "obterex_sdk";

    private static SharedPreferences prefs() {
        // Requires KGTools to hold an activity; only readObject checks for that before coming
        // here.
        return KGTools.getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        // apply updates the in-memory copy first, so a retrieve right afterwards already sees the
        // new value.
        prefs().edit().putString(key, value).apply();
    }

    public static void save(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String retrieve(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static long retrieveLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void wipe(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void writeObject(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The try-with-resources block closes, and so flushes, the stream before the bytes are
            // read. The array therefore holds the whole object.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            // NO_WRAP keeps the Base64 on one line, and readObject decodes with the same flag.
            save(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // Failures, such as a value that cannot be serialized, are only logged, and the key
            // keeps its previous value.
            KGLog.w(LOG_TAG, "[LocalStorageUtils|writeObject] failed: " + key, e);
        }
    }

    /**
     * Null when nothing is stored, the SDK has no activity yet, or the object no longer reads.
     */
    public static Object readObject(String key) {
        // Lets readObject be called before an activity exists; it returns null instead of failing
        // in prefs().
        if (KGTools.getActivity() == null) {
            return null;
        }
        String value = retrieve(key, null);
        if (value == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)))) {
            // Returns an Object for the caller to cast. A class that changed since it was written
            // fails here and falls to the catch.
            return in.readObject();
        } catch (Exception e) {
            // Bad Base64 or an unreadable object gives null, the same as a missing value, and the
            // stored string stays in place.
            KGLog.w(LOG_TAG, "[LocalStorageUtils|readObject] failed: " + key, e);
            return null;
        }
    }
}
