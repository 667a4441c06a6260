/*
 * Models one inspection ticket as the server's JSON gives it and converts it to a row of the local
 * Claims table. Gson fills the annotated fields, including a nested Customer, SourceTag, owner
 * profile and assistance list, while isLocal and localThumbnail carry state that exists only on
 * the device. Status is kept as both a number and a text; setTicketStatus writes the two together,
 * and getTicketStatus maps the number back to the TicketStatus enum. The coordinates are two
 * nullable doubles that the LatLng and Location setters set or clear as a pair. toLocalModel
 * copies the fields onto an existing or a new Claims row.
 */
package restmodule.models.ticket;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.Claims;

import java.util.Date;
import java.util.List;

import restmodule.models.AssistanceModel;
import restmodule.models.BaseModel;
import restmodule.models.profile.UserProfile;

/**
 * This model represent a ticket (an inspection of a customer's claim).
 */
public class Ticket extends BaseModel {

    /**
     * The ticket states the server uses, with their number and text.
     */
    public enum TicketStatus {
        /**
         * getTicketStatus matches on these numbers and returns the first hit, so each number must
         * stay unique. The text is what setTicketStatus stores as statusText.
         */
        TICKET_STATUS_OPEN(100, "Open"),
        TICKET_STATUS_ASSIGNED(150, "Assigned"),
        TICKET_STATUS_PROGRESS(200, "In progress"),
        TICKET_STATUS_CLOSED(300, "Closed");

        private final int status;
        private final String statusText;

        TicketStatus(int status, String statusText) {
            this.status = status;
            this.statusText = statusText;
        }

        public int getStatus() {
            return status;
        }

        public String getStatusText() {
            return statusText;
        }
    }

    /**
     * Boxed, so a ticket with no server id stays null, and toLocalModel then falls back to 0 for
     * its lookup.
     */
    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("reference_uid")
    private String referenceUid;

    @Expose
    @SerializedName("claim_number")
    private String claimNumber;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("customer_id")
    private Integer customerId;

    @Expose
    @SerializedName("customer")
    private Customer customer;

    @Expose
    @SerializedName("latitude")
    private Double latitude;

    @Expose
    @SerializedName("longitude")
    private Double longitude;

    @Expose
    @SerializedName("source_tag")
    private SourceTag sourceTag;

    /**
     * Typed as Object, so Gson fills it with its generic tree form (maps, lists, strings, doubles)
     * of whatever JSON arrives under this key.
     */
    @Expose
    @SerializedName("custom_fields")
    private Object customFields;

    @Expose
    @SerializedName("video_capture")
    private String videoCapture;

    /**
     * Raw server number. getTicketStatus maps 100, 150, 200 and 300 to the enum and anything else,
     * or null, to open.
     */
    @Expose
    @SerializedName("status")
    private Integer status;

    @Expose
    @SerializedName("status_text")
    private String statusText;

    @Expose
    @SerializedName("created_at")
    private Date createdAt;

    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;

    @Expose
    @SerializedName("refreshed_at")
    private Date refreshedAt;

    @Expose
    @SerializedName("job_completed_at")
    private Date jobCompletedAt;

    @Expose
    @SerializedName("arrival_confirmed_at")
    private Date arrivalConfirmedAt;

    @Expose
    @SerializedName("inspection_completed_at")
    private Date inspectionCompletedAt;

    @Expose
    @SerializedName("owner_id")
    private Integer ownerId;

    @Expose
    @SerializedName("owner")
    private UserProfile owner;

    /**
     * This primitive boolean, like the ones below it, reads as false when its key is absent from
     * the JSON.
     */
    @Expose
    @SerializedName("is_assigned")
    private boolean assigned;

    @Expose
    @SerializedName("is_assigned_to_me")
    private boolean assignedToMe;

    @Expose
    @SerializedName("sliders_workflow")
    private String slidersWorkflow;

    @Expose
    @SerializedName("do_not_serve_closed_tickets")
    private boolean doNotServeClosedTickets;

    @Expose
    @SerializedName("gallery_enabled")
    private boolean galleryEnabled;

    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @Expose
    @SerializedName("assistance")
    private List<AssistanceModel> assistanceModelList;

    /**
     * True for a ticket created on the device and not yet known to the server.
     */
    public boolean isLocal;

    /**
     * Path of a thumbnail kept on the device for a ticket without a server one.
     */
    public String localThumbnail;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getReferenceUid() {
        return referenceUid;
    }

    public void setReferenceUid(String referenceUid) {
        this.referenceUid = referenceUid;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Null unless both coordinates are known.
     */
    public LatLng getLatLng() {
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        }
        return null;
    }

    /**
     * A null point clears both coordinates, so getLatLng then returns null; this method never
     * leaves the pair half set.
     */
    public void setLatLng(LatLng latLng) {
        latitude = latLng != null ? latLng.latitude : null;
        longitude = latLng != null ? latLng.longitude : null;
    }

    /**
     * Follows the same pair rule as setLatLng, taking the coordinates from an Android Location.
     */
    public void setLocationAsLatLng(Location location) {
        latitude = location != null ? location.getLatitude() : null;
        longitude = location != null ? location.getLongitude() : null;
    }

    public SourceTag getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(SourceTag sourceTag) {
        this.sourceTag = sourceTag;
    }

    public Object getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Object customFields) {
        this.customFields = customFields;
    }

    public String getVideoCapture() {
        return videoCapture;
    }

    public void setVideoCapture(String videoCapture) {
        this.videoCapture = videoCapture;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Writes the number and the text from one enum value so they cannot disagree. The argument
     * must be non-null, because its getters are called directly.
     */
    public void setTicketStatus(TicketStatus ticketStatus) {
        this.status = ticketStatus.getStatus();
        this.statusText = ticketStatus.getStatusText();
    }

    /**
     * The state whose number is the status; OPEN for an unknown one.
     */
    public TicketStatus getTicketStatus() {
        // Scans the four states in turn. Status 150 returns ASSIGNED, while 250 or null finds no
        // match and falls through to OPEN, so callers cannot tell an unknown status from a real
        // open one.
        for (TicketStatus ticketStatus : TicketStatus.values()) {
            if (status != null && ticketStatus.getStatus() == status) {
                return ticketStatus;
            }
        }
        return TicketStatus.TICKET_STATUS_OPEN;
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

    public Date getRefreshedAt() {
        return refreshedAt;
    }

    public void setRefreshedAt(Date refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public Date getJobCompletedAt() {
        return jobCompletedAt;
    }

    public void setJobCompletedAt(Date jobCompletedAt) {
        this.jobCompletedAt = jobCompletedAt;
    }

    public Date getArrivalConfirmedAt() {
        return arrivalConfirmedAt;
    }

    public void setArrivalConfirmedAt(Date arrivalConfirmedAt) {
        this.arrivalConfirmedAt = arrivalConfirmedAt;
    }

    public Date getInspectionCompletedAt() {
        return inspectionCompletedAt;
    }

    public void setInspectionCompletedAt(Date inspectionCompletedAt) {
        this.inspectionCompletedAt = inspectionCompletedAt;
    }

    public Integer getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public UserProfile getOwner() {
        return owner;
    }

    public void setOwner(UserProfile owner) {
        this.owner = owner;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public boolean isAssignedToMe() {
        return assignedToMe;
    }

    public String getSlidersWorkflow() {
        return slidersWorkflow;
    }

    public boolean isDoNotServeClosedTickets() {
        return doNotServeClosedTickets;
    }

    public boolean isGalleryEnabled() {
        return galleryEnabled;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public List<AssistanceModel> getAssistanceModelList() {
        return assistanceModelList;
    }

    public void setAssistanceModelList(List<AssistanceModel> assistanceModelList) {
        this.assistanceModelList = assistanceModelList;
    }

    /**
     * The claim row of this ticket: the stored row of ticket localTicketId (0: of this ticket's
     * id) updated with this ticket's values, or a new row when none is stored. Not saved.
     */
    public Claims toLocalModel(int localTicketId) {
        Claims claim = null;
        // A non-zero localTicketId wins; otherwise the server id is used, else 0. For example, (0,
        // id 42) looks up 42, (7, id 42) looks up 7, and (0, id null) skips the lookup.
        int lookupId = localTicketId != 0 ? localTicketId : (id != null ? id : 0);
        if (lookupId != 0) {
            claim = Claims.getClaimById(lookupId);
        }
        // Covers both a skipped lookup and a lookup that found nothing, so claim is never null
        // below.
        if (claim == null) {
            claim = new Claims();
        }
        // These server values overwrite the row's own values even when they are null, as with id,
        // status or the coordinates.
        claim.setTicketId(id);
        claim.setCustomerId(customerId);
        claim.setStatus(status);
        claim.setStatusText(statusText);
        claim.setClaimNumber(claimNumber);
        // Without a customer, the name, address and phone of a reused row are left as they were,
        // not cleared.
        if (customer != null) {
            claim.setLastName(customer.getLastName());
            claim.setFirstName(customer.getFirstName());
            claim.setAddress(customer.getAddress());
            claim.setCity(customer.getCity());
            claim.setState(customer.getState());
            claim.setZip(customer.getZip());
            claim.setPhone(customer.getPhone());
        }
        // Dates are stored as epoch milliseconds, with 0 standing for a missing date.
        claim.setCreatedAt(createdAt != null ? createdAt.getTime() : 0);
        claim.setUpdatedAt(updatedAt != null ? updatedAt.getTime() : 0);
        claim.setRefreshedAt(refreshedAt != null ? refreshedAt.getTime() : 0);
        claim.setLongitude(longitude);
        claim.setLatitude(latitude);
        claim.setReferenceUID(referenceUid);
        claim.setOwnerId(ownerId);
        claim.setIsLocal(isLocal);
        return claim;
    }
}
