/*
 * Gson model of the server's demonstration record, with id, code, uuid hash, ticket id and start
 * time. When read with BaseModel's Gson, started_at must match its millisecond date format.
 * ticketId and startedAt have no getters.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A live-stream session of a ticket, created on the server before a stream starts.
 */
public class Demonstration extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("uuid_hash")
    private String uuidHash;

    @Expose
    @SerializedName("ticket_id")
    private Integer ticketId;

    @Expose
    @SerializedName("started_at")
    private Date startedAt;

    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getUuidHash() {
        return uuidHash;
    }
}
