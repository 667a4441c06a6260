package com.zalrotia.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The terms documents (the SDK's own and those the app registers) and the user's acceptance of
 * the SDK terms, which is kept until the app's data is cleared.
 */
public class TermsHelper {

    public static final String ZALROTIA_TERMS = "ZALROTIA_TERMS";
    public static final String ZALROTIA_PRIVACY = "ZALROTIA_PRIVACY";

    private static final String PREFS_NAME = "lvg_terms";
    private static final String KEY_ACCEPTED = "zalrotia_terms_accepted";

    private static final Map<String, Integer> FILES = new HashMap<>();

    static {
        FILES.put(ZALROTIA_TERMS, R.raw.zalrotia_terms);
        FILES.put(ZALROTIA_PRIVACY, R.raw.zalrotia_privacy);
    }

    /**
     * Registers a raw document under a key, which the terms screen then shows.
     */
    public static void addCustomFileToStorage(String key, int rawRes) {
        FILES.put(key, rawRes);
    }

    /**
     * The text of the document registered under the key, or null when there is none.
     */
    public static String getFileText(String key) {
        Integer rawRes = FILES.get(key);
        if (rawRes == null) {
            return null;
        }
        try (InputStream in = LvgApplication.getContext().getResources().openRawResource(rawRes)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isZalrotiaTermsAccepted() {
        return prefs().getBoolean(KEY_ACCEPTED, false);
    }

    public static void setZalrotiaTermsAccepted() {
        prefs().edit().putBoolean(KEY_ACCEPTED, true).apply();
    }

    private static SharedPreferences prefs() {
        return LvgApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
