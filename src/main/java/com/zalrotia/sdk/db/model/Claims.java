/*
 * Maps each ticket to a row in the claims table and converts rows into the Ticket objects the
 * screens use. The current claim is tracked in CommonSingleton by its row id. Lookups go either by
 * row id or by ticket id, and which overload runs depends on whether a Long or an int is passed.
 * Per-ticket settings come from Settings under the "ticket" type, and file counts come from
 * UploadFiles rows linked to the claim. A claim still flagged local is run through the SyncTasks
 * queue on a background executor before callers get it back as a server claim.
 */
package com.zalrotia.sdk.db.model;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import restmodule.models.LvgSettings;
import restmodule.models.Session;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.Ticket;
import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * The local copy of a ticket. getId() is the row id (the app's "current ticket id"), getTicketId()
 * the server ticket id (a local id while the claim exists only on the device).
 */
@Table(name = "claims")
public class Claims extends Model {
    private static boolean isChange;

    @Column(name = "ticket_id")
    private int ticketId;
    @Column(name = "customer_id")
    private Integer customerId;
    @Column(name = "status")
    private Integer status;
    @Column(name = "status_text")
    private String statusText;
    @Column(name = "claim_number")
    private String claimNumber;
    @Column(name = "first_name")
    private String firstName;
    @Column(name = "last_name")
    private String lastName;
    @Column(name = "address")
    private String address;
    @Column(name = "city")
    private String city;
    @Column(name = "state")
    private String state;
    @Column(name = "zip")
    private String zip;
    @Column(name = "phone")
    private String phone;
    @Column(name = "created_at")
    private long createdAt;
    @Column(name = "updated_at")
    private long updatedAt;
    @Column(name = "refreshed_at")
    private long refreshedAt;
    @Column(name = "longitude")
    private Double longitude;
    @Column(name = "latitude")
    private Double latitude;
    @Column(name = "reference_uid")
    private String referenceUID;
    @Column(name = "owner_id")
    private Integer ownerId;
    @Column(name = "is_local")
    private boolean isLocal;
    @Column(name = "request_id")
    private String requestID;
    @Column(name = "user")
    private Users user;
    /**
     * getSelfServiceFlowClaimsCount counts the rows where this link is set.
     */
    @Column(name = "session")
    private LocalSession session;

    /**
     * ActiveAndroid needs this no-argument constructor to build objects from query results.
     */
    public Claims() {
    }

    /**
     * By row id (the app's current ticket id).
     */
    public static Claims getClaimById(Long id) {
        // A null current id, meaning nothing is selected, gives null without running a query.
        if (id == null) {
            return null;
        }
        // @Table sets no id column, so Id is ActiveAndroid's default primary key, the value
        // getId() returns.
        return new Select().from(Claims.class).where("Id=?", id).executeSingle();
    }

    /**
     * By server (or local) ticket id.
     */
    public static Claims getClaimById(int ticketId) {
        // An int argument picks this overload and a Long picks the row-id one, so the literal type
        // matters: getClaimById(5) searches ticket_id, while getClaimById(5L) searches Id.
        return new Select().from(Claims.class).where("ticket_id=?", ticketId).executeSingle();
    }

    public static List<Claims> getAllLocalClaims() {
        // Claims flagged as created on the device, whatever their other fields.
        return new Select().from(Claims.class).where("is_local=?", true).execute();
    }

    /**
     * Every stored claim, newest first, or nearest first when sorted by location and the location
     * is known.
     */
    public static List<Claims> getClaims(boolean sortByLocation) {
        // Newest first is the base order. The location sort below reorders it only when a location
        // is available.
        List<Claims> claims = new Select().from(Claims.class).orderBy("updated_at desc").execute();
        // When sortByLocation is false no location is read, and an unknown location also keeps the
        // newest-first order.
        final Location location = sortByLocation ? LvgLocationManager.getCurrentLocation() : null;
        if (location != null) {
            // Collections.sort is stable, so claims at equal distance, including every claim
            // without coordinates, keep their newest-first order. For example, claims at 300 m,
            // with no coordinates, and at 40 m come out as 40 m, 300 m, then the one without
            // coordinates.
            Collections.sort(claims, (a, b) -> Double.compare(a.distanceTo(location), b.distanceTo(location)));
        }
        return claims;
    }

    private double distanceTo(Location location) {
        if (latitude == null || longitude == null) {
            // A claim missing either coordinate sorts after every claim that has both.
            return Double.MAX_VALUE;
        }
        float[] results = new float[1];
        // Writes the distance in meters from the given location to this claim into results[0].
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0];
    }

    public static List<Ticket> searchClaim(String query) {
        // The query can match anywhere inside each of the five fields, and a % or _ typed by the
        // user acts as a LIKE wildcard.
        String like = "%" + query + "%";
        List<Claims> claims = new Select().from(Claims.class)
                .where("claim_number LIKE ? or first_name LIKE ? or last_name LIKE ? or address LIKE ? or city LIKE ?",
                        like, like, like, like, like)
                .orderBy("updated_at desc").execute();
        List<Ticket> tickets = new ArrayList<>();
        for (Claims claim : claims) {
            tickets.add(toTicket(claim));
        }
        return tickets;
    }

    /**
     * Null when no claim has this ticket id.
     */
    public static Ticket fromLocal(int ticketId) {
        Claims claim = getClaimById(ticketId);
        return claim == null ? null : toTicket(claim);
    }

    public static Ticket toTicket(Claims claim) {
        Ticket ticket = new Ticket();
        // The Ticket takes the ticket id, not the row id.
        ticket.setId(claim.ticketId);
        ticket.setCustomerId(claim.customerId);
        ticket.setStatus(claim.status);
        ticket.setStatusText(claim.statusText);
        ticket.setClaimNumber(claim.claimNumber);
        Customer customer = new Customer();
        customer.setFirstName(claim.firstName);
        customer.setLastName(claim.lastName);
        customer.setAddress(claim.address);
        customer.setCity(claim.city);
        customer.setState(claim.state);
        customer.setZip(claim.zip);
        customer.setPhone(claim.phone);
        ticket.setCustomer(customer);
        // Timestamps are stored as epoch milliseconds, so a column that was never set holds 0 and
        // becomes the epoch date rather than null.
        ticket.setCreatedAt(new Date(claim.createdAt));
        ticket.setUpdatedAt(new Date(claim.updatedAt));
        ticket.setRefreshedAt(new Date(claim.refreshedAt));
        // LatLng is set only when both coordinates are stored.
        if (claim.latitude != null && claim.longitude != null) {
            ticket.setLatLng(new LatLng(claim.latitude, claim.longitude));
        }
        ticket.setReferenceUid(claim.referenceUID);
        ticket.setOwnerId(claim.ownerId);
        // The local flag is copied so the Ticket also marks claims that exist only on the device.
        ticket.isLocal = claim.isLocal;
        return ticket;
    }

    public static Claims getSelectedCurrentTicket() {
        // Null when nothing is selected or when the selected row no longer exists.
        return getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
    }

    public static void setSelectCurrentTicketId(Long id) {
        // Expects a row id, the same value getSelectedCurrentTicket looks up.
        CommonSingleton.getInstance().setCurrentTicketId(id);
    }

    /**
     * Selects the stored claim of this ticket id. One not stored yet (a link's ticket after the
     * session changed) is stored now with the current session, as the claim detail stores it; the
     * ticket screen fills it in.
     */
    public static void setSelectCurrentTicketId(int ticketId) {
        Claims claim = getClaimById(ticketId);
        if (claim == null) {
            claim = new Claims();
            claim.setTicketId(ticketId);
            // setSession saves this new LocalSession first, so the claim row can link to it.
            claim.setSession(Session.toLocalSession(SessionPrefs.getSession()));
            // Saved before getId is read, because a model has no row id until it is saved.
            claim.save();
        }
        CommonSingleton.getInstance().setCurrentTicketId(claim.getId());
    }

    /**
     * Claims opened in the self-service flow, i.e. kept with a session.
     */
    public static int getSelfServiceFlowClaimsCount() {
        return new Select().from(Claims.class).where("session IS NOT NULL").count();
    }

    public static void setIsChange(boolean change) {
        isChange = change;
    }

    /**
     * A claim made offline is created on the server first (through the sync queue); the callback
     * gets the claim once it is a server claim, on the main thread.
     */
    public static void syncWithServerIfNeed(Context context, final Claims claim, final Callback<Claims> callback) {
        // A null claim or a server claim goes straight to success on the calling thread, with no
        // background work; a null claim is passed through as null.
        if (claim == null || !claim.isLocal()) {
            callback.success(claim, null);
            return;
        }
        // The handler is bound to the main looper so the result can be posted back from the
        // executor thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        CommonSingleton.submit(() -> {
            // Runs the pending ticket sync tasks on the executor thread before the claim is read
            // again.
            SyncTasks.runSyncTicketSyncTasks();
            // Read again by row id from the table, so the result reflects what the sync tasks
            // stored rather than the caller's in-memory object.
            final Claims synced = getClaimById(claim.getId());
            handler.post(() -> {
                // Success only if the row still exists and is no longer flagged local; otherwise
                // the failure carries a RetrofitError wrapping an IllegalStateException.
                if (synced != null && !synced.isLocal()) {
                    callback.success(synced, null);
                } else {
                    callback.failure(RetrofitError.unexpectedError("",
                            new IllegalStateException("The claim is not created on the server yet")));
                }
            });
        });
    }

    /**
     * The settings the server gave for this ticket (stored by Settings.updateSetting), or null.
     */
    private LvgSettings getTicketSettings() {
        // Looked up by ticket id, not row id, under the "ticket" object type.
        return Settings.findSettings("ticket", ticketId);
    }

    public String getCustomEula() {
        LvgSettings settings = getTicketSettings();
        return settings == null ? null : settings.getCustomEula();
    }

    public long getMaxAttachmentSizeInBytes() {
        LvgSettings settings = getTicketSettings();
        // 0 when the server gave no settings for this ticket.
        return settings == null ? 0L : settings.getMaxAttachmentSizeInBytes();
    }

    public String getMeasurementsSystemUnit() {
        LvgSettings settings = getTicketSettings();
        return settings == null ? null : settings.getMeasurementsSystemUnit();
    }

    public boolean isMeasurementsEnabled() {
        LvgSettings settings = getTicketSettings();
        // Measurements count as disabled when no settings are stored.
        return settings != null && settings.isMeasurementsEnabled();
    }

    public String getBackButtonLabel() {
        LvgSettings settings = getTicketSettings();
        return settings == null ? null : settings.getBackButtonLabel();
    }

    /**
     * Files of this claim, and those of them already uploaded.
     */
    public int getTotalFiles() {
        // Counts the UploadFiles rows whose Claims column links to this claim row, whatever their
        // status or type.
        return new Select().from(UploadFiles.class).where("Claims=?", this).count();
    }

    public int getUploadedFiles() {
        // The same rows as getTotalFiles, narrowed to those with aws_is_upload set.
        return new Select().from(UploadFiles.class).where("Claims=?", this).and("aws_is_upload=?", true).count();
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public void setClaimNumber(String claimNumber) {
        this.claimNumber = claimNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setRefreshedAt(long refreshedAt) {
        this.refreshedAt = refreshedAt;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setReferenceUID(String referenceUID) {
        this.referenceUID = referenceUID;
    }

    public void setOwnerId(Integer ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public Users getUser() {
        return user;
    }

    public LocalSession getSession() {
        return session;
    }

    /**
     * A new session is saved first, since the claim row keeps its id.
     */
    public void setSession(LocalSession session) {
        if (session != null && session.getId() == null) {
            session.save();
        }
        this.session = session;
    }
}
