/*
 * Starts the sign-in activity, either as a fresh task that clears the back stack or on top of the
 * current screen.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgAuthActivity;

/**
 * Opens the sign-in screen.
 */
public class StartAuthActivity {

    public static Class getAuthActivityClass() {
        return LvgAuthActivity.class;
    }

    /**
     * Sign-in becomes the only screen of the task.
     */
    public static void run(AppCompatActivity activity) {
        Intent intent = new Intent(activity, getAuthActivityClass());
        // NEW_TASK together with CLEAR_TASK drops every activity already in the task, so Back
        // cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Keeps the current stack, so Back returns to the caller.
     */
    public static void runWithoutFlags(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, getAuthActivityClass()));
    }
}
