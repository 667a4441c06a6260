/*
 * Holds one note of a ticket as Gson reads it from the server: its id, the ticket it belongs to,
 * its text, a nested Author and two timestamps. The getters and setters pass values through
 * unchanged, so any field missing from the JSON stays null.
 */
package restmodule.models.ticket.notes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import restmodule.models.ticket.Author;

/**
 * A note written on a ticket.
 */
public class Note {

    @Expose
    @SerializedName("id")
    private Integer id;

    /**
     * Filled from the JSON key ticket_id. The Java name differs from that key, so a search for the
     * wire name has to use ticket_id.
     */
    @Expose
    @SerializedName("ticket_id")
    private Integer claimId;

    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("author")
    private Author author;

    @Expose
    @SerializedName("created_at")
    private Date createdAt;

    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getClaimId() {
        return claimId;
    }

    public void setClaimId(Integer claimId) {
        this.claimId = claimId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
