package com.zalrotia.sdk.preferences;

import com.zalrotia.sdk.utils.storebox.SettingGsonStoreBoxAdapter;

import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.method.TypeAdapter;
import net.orange_box.storebox.annotations.type.FilePreferences;

import restmodule.models.LvgSettings;

/**
 * The last server settings, kept as JSON.
 */
@FilePreferences("lvg_server_settings")
public interface ServerSettingPrefs {

    @KeyByString("settings")
    @TypeAdapter(SettingGsonStoreBoxAdapter.class)
    LvgSettings getSettings();

    @KeyByString("settings")
    @TypeAdapter(SettingGsonStoreBoxAdapter.class)
    void setSettings(LvgSettings settings);
}
