/*
 * Stores one Gson-encoded LvgSettings for each pair of object type and id, and the pair of two
 * nulls holds the global settings. find builds the exact-key query, updateSetting inserts or
 * overwrites that row, and findSettings decodes it; Claims reads the settings of a ticket this
 * way.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import restmodule.models.BaseModel;
import restmodule.models.LvgSettings;

/**
 * Server settings kept per object ("user", "ticket" with its id), or the global ones when the
 * object type and id are null.
 */
@Table(name = "settings")
public class Settings extends Model {
    @Column(name = "object_type")
    private String objectType;
    @Column(name = "object_id")
    private Integer objectId;
    @Column(name = "json")
    private String json;

    public Settings() {
    }

    private static Settings find(String objectType, Integer objectId) {
        From from = new Select().from(Settings.class);
        if (objectType == null) {
            // A null key needs IS NULL, because =? compared with NULL matches nothing in SQL; this
            // is how the global row is found.
            from.where("object_type IS NULL");
        } else {
            from.where("object_type=?", objectType);
        }
        if (objectId == null) {
            from.and("object_id IS NULL");
        } else {
            from.and("object_id=?", objectId);
        }
        return from.executeSingle();
    }

    /**
     * The settings stored for exactly this object, or null.
     */
    public static LvgSettings findSettings(String objectType, Integer objectId) {
        Settings settings = find(objectType, objectId);
        // The JSON is decoded on each call, so each caller gets a new object.
        return settings == null ? null : BaseModel.getGson().fromJson(settings.json, LvgSettings.class);
    }

    public static void updateSetting(String objectType, Integer objectId, LvgSettings lvgSettings) {
        if (lvgSettings == null) {
            // Null settings leave any stored entry unchanged.
            return;
        }
        Settings settings = find(objectType, objectId);
        // No row exists for this key yet, so one is created; each key therefore keeps a single
        // row.
        if (settings == null) {
            settings = new Settings();
            settings.objectType = objectType;
            settings.objectId = objectId;
        }
        settings.json = BaseModel.getGson().toJson(lvgSettings, LvgSettings.class);
        settings.save();
    }
}
