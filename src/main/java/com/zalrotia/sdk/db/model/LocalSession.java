package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import restmodule.models.BaseModel;
import restmodule.models.Session;

/**
 * The session a claim was loaded under, kept with the claim (as the session's JSON) so that the
 * claim can be reopened offline.
 */
@Table(name = "local_sessions")
public class LocalSession extends Model {
    @Column(name = "session_json")
    private String sessionJson;

    public LocalSession() {
    }

    public LocalSession(Session session) {
        sessionJson = BaseModel.getGson().toJson(session, Session.class);
    }

    public Session toSession() {
        return BaseModel.getGson().fromJson(sessionJson, Session.class);
    }
}
