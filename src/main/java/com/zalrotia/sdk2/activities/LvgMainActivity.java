/*
 * Main screen built on the claim selection screen. Its intent factories clear the activities above
 * it, and starter also opens it in a new task. On creation it registers the Firebase database in
 * the background, then preloads the logged-in user's avatar or requests the profile from the
 * server.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.ImageUtils;

import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

public class LvgMainActivity extends LvgSelectClaimsActivity {

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, LvgMainActivity.class);
        // CLEAR_TOP removes activities stacked above an existing instance, so returning here does
        // not pile up copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getIntentNewTask(Context context) {
        Intent intent = new Intent(context, LvgMainActivity.class);
        // Adds NEW_TASK to the same intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;

    }

    public static void starter(AppCompatActivity context) {
        Intent intent = getIntentNewTask(context);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new LvgAsyncTask<>(() -> {
            // Runs off the main thread through LvgAsyncTask, passing null where startStream passes
            // a real token.
            FCM.registerFirebaseDatabaseByToken(getApplicationContext(), null);
            return null;
        }).execute();

        Users user = Users.getCurrentUserLogin();
        // With no logged-in user neither the preload nor the profile request happens.
        if (user != null) {
            UserProfile userProfile = user.getUserProfile();

            if (userProfile != null) {
                ImageUtils.preload(userProfile);
            } else {
                // No cached profile: request it from the server
                Session session = SessionPrefs.getSession();
                getNet().getUserProfile(getApplicationContext(), new NetMetaData(1, hashCode), session);
            }
        }
    }
}
