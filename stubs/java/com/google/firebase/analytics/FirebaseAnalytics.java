// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics): the served
// classes need Google Play services and a Firebase project. This one checks the event name the way
// the service does and keeps the logged events in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Names are 1 to 40 letters, digits or underscores, starting with a letter; others are dropped,
     * as the service drops them.
     */
    public void logEvent(String name, Bundle params) {
        if (name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0,39}")) {
            events.add(name);
        }
    }
}
