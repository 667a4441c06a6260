/*
 * A row that ties an offline recording session to its claim and to the time it was last updated.
 * Recorded files point to it through their demonstration column.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * An offline recording session of a claim; its recorded files point to it.
 */
@Table(name = "demonstrations")
public class Demonstrations extends Model {
    @Column(name = "Claims")
    private Claims claims;
    @Column(name = "update_at")
    private Date updateAt;

    public Demonstrations() {
    }

    public static Demonstrations createLocalDemonstration(Claims claims) {
        Demonstrations demonstration = new Demonstrations();
        demonstration.claims = claims;
        demonstration.updateAt = new Date();
        // Saved at once, so the returned object already has a row id that other rows can link to.
        demonstration.save();
        return demonstration;
    }

    public Claims getClaims() {
        return claims;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }
}
