// Stand-in for the host's tasks in Activity.finishAffinity (Robolectric finishes the activity alone): the app's
// other activities that are not destroyed are finished too, as Android finishes the activities below it in its task
// (here the app runs in one task, of one affinity).
package com.zalrotia.standin.host;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Activity.class)
public class ShadowActivity extends org.robolectric.shadows.ShadowActivity {

    @Implementation
    protected void finishAffinity() {
        super.finishAffinity();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Stage stage : Stage.values()) {
            if (stage != Stage.DESTROYED) {
                for (Activity activity : monitor.getActivitiesInStage(stage)) {
                    activity.finish();
                }
            }
        }
    }
}
