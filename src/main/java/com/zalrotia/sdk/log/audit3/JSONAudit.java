/*
 * Builder for one audit record: create() stamps created_at, each setter adds a field and returns
 * the same object for chaining, and toString() turns the fields into a JSON object with the shared
 * Gson from BaseModel.
 */
package com.zalrotia.sdk.log.audit3;

import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import restmodule.models.BaseModel;

/**
 * One audit record: what happened (event type and status) to which object, at which level.
 */
public class JSONAudit {

    /**
     * Insertion-ordered, so the JSON lists created_at first and then the fields in call order;
     * calling a setter twice keeps the first position with the last value.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    private JSONAudit() {
        fields.put("created_at", DateUtilities.getDateTimeAsISOString(new Date()));
    }

    public static JSONAudit create() {
        return new JSONAudit();
    }

    public JSONAudit objectType(String objectType) {
        return put("object_type", objectType);
    }

    public JSONAudit objectId(String objectId) {
        return put("object_id", objectId);
    }

    public JSONAudit eventType(String eventType) {
        return put("event_type", eventType);
    }

    public JSONAudit eventStatus(String eventStatus) {
        return put("event_status", eventStatus);
    }

    public JSONAudit level(String level) {
        return put("level", level);
    }

    private JSONAudit put(String key, String value) {
        fields.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return BaseModel.getGson().toJson(fields);
    }
}
