/*
 * Converts LvgSettings to and from a JSON string so the StoreBox preferences layer can keep it as
 * text. Both directions share one static Gson with a fixed date pattern, which leaves out final,
 * transient and static fields, so those are neither written nor restored. A null value maps to
 * null either way.
 */
package com.zalrotia.sdk.utils.storebox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import net.orange_box.storebox.adapters.base.BaseStringTypeAdapter;

import restmodule.models.LvgSettings;

public class SettingGsonStoreBoxAdapter extends BaseStringTypeAdapter<LvgSettings> {

    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
            .excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create();

    @Override
    public String adaptForPreferences(LvgSettings settings) {
        if (settings != null) {
            // A new anonymous TypeToken is built on each call to hand Gson the declared type
            // LvgSettings.
            Type type = new TypeToken<LvgSettings>() {
            }.getType();
            return GSON.toJson(settings, type);
        }
        return null;
    }

    @Override
    public LvgSettings adaptFromPreferences(String json) {
        if (json != null) {
            Type type = new TypeToken<LvgSettings>() {
            }.getType();

            return GSON.fromJson(json, type);
        }
        return null;
    }
}
