/*
 * Keeps a static reference to the Application instance so that static helpers anywhere in the code
 * can reach the application context, strings and colors. The two clear methods reset shared state
 * held in CommonSingleton, and onCreate schedules the upload job.
 */
package com.zalrotia.sdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;

public class LvgApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    private static LvgApplication lvgApplication;

    public LvgApplication() {
        // The reference is assigned in the constructor, so getContext and the helpers built on it
        // throw a NullPointerException if called before the Application has been constructed.
        lvgApplication = this;
    }

    public static Context getContext() {
        return lvgApplication.getApplicationContext();
    }

    public static String toString(int id) {
        return getContext().getString(id);
    }

    public static void clearAwsSettings() {
        CommonSingleton.getInstance().setAwsAuditClient(null);
        CommonSingleton.getInstance().setAwsUploadClient(null);
    }

    public static void clearCameraSettings() {
        CommonSingleton.getInstance().clearOfflineDemonstration();
        CommonSingleton.getInstance().setDemonstration(null);
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setRecording(false);
    }

    public static int toColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LvgUploadJobService.planJob();
    }
}
