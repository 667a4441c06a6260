package com.zalrotia.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.utils.ExternalDownloadFile;

import java.io.File;

import restmodule.models.BaseModel;
import restmodule.models.ticket.report.ReportModel;

/**
 * The last report settings from the server (used when the server cannot be reached) and a local
 * copy of the tenant's logo.
 */
public class ReportSettingsStore {

    private static final String PREFS_NAME = "REPORT_SETTINGS_STORE";
    private static final String KEY_SETTINGS = "REPORT_SETTINGS";
    private static final String TENANT_LOGO_FILE = "tenant_logo";

    private static SharedPreferences getPrefs() {
        return LvgApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void set(ReportModel.Settings settings) {
        getPrefs().edit().putString(KEY_SETTINGS, BaseModel.getGson().toJson(settings)).apply();
    }

    /**
     * The stored settings, or null when none were stored.
     */
    public static ReportModel.Settings get() {
        String json = getPrefs().getString(KEY_SETTINGS, null);
        return json == null ? null : BaseModel.getGson().fromJson(json, ReportModel.Settings.class);
    }

    /**
     * Downloads the logo named in the stored settings into the app's files.
     */
    public static void cacheTenantLogo() {
        ReportModel.Settings settings = get();
        if (settings == null || TextUtils.isEmpty(settings.getTenantLogoUrl())) {
            return;
        }
        File logo = new File(LvgApplication.getContext().getFilesDir(), TENANT_LOGO_FILE);
        new ExternalDownloadFile(logo, settings.getTenantLogoUrl()).execute();
    }
}
