package com.zalrotia.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotia.sdk.LvgApplication;

import restmodule.models.BaseModel;
import restmodule.models.Session;

/**
 * The signed-in user's session, kept as JSON in its own preferences file.
 */
public class SessionPrefs {

    private static final String PREFS_NAME = "lvg_session";
    private static final String KEY_SESSION = "session";

    private static SharedPreferences prefs() {
        return LvgApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when nobody is signed in.
     */
    public static Session getSession() {
        String json = prefs().getString(KEY_SESSION, null);
        return json == null ? null : BaseModel.getGson().fromJson(json, Session.class);
    }

    public static boolean isSession() {
        return getSession() != null;
    }

    public static void saveSession(Session session) {
        prefs().edit().putString(KEY_SESSION, BaseModel.getGson().toJson(session)).apply();
    }

    public static void clear() {
        prefs().edit().remove(KEY_SESSION).apply();
    }
}
