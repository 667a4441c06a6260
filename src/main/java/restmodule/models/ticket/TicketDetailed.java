/*
 * Holds the full detail of a ticket as read from JSON by Gson. It adds media lists, notes,
 * contacts, a reference code and an arrival distance to the fields inherited from Ticket.
 * parseTicketFromJson fills the annotated fields. The four collection lists carry no @Expose
 * annotation and are kept apart from the JSON-mapped lists. Instance checks and static helpers
 * read the owner and contacts to tell who owns the ticket and how it can be reached, and two
 * feature checks return false at this level.
 */
package restmodule.models.ticket;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

/**
 * This model represent ticket detailed information.
 */
public class TicketDetailed extends Ticket {

    /**
     * Log tag for parse failures; the Debug suffix sets it apart from the plain class name.
     */
    private static final String TAG = TicketDetailed.class.getSimpleName() + "Debug";

    /**
     * Typed as Object so Gson keeps whatever JSON shape arrives: a string, a number (as Double),
     * an object (as a map) or an array (as a list).
     */
    @Expose
    @SerializedName("ref_code")
    private Object refCode;

    /**
     * Each list starts empty, so a ticket built without JSON returns an empty list rather than
     * null from its getter until something replaces it.
     */
    @Expose
    @SerializedName("photos")
    private List<Photo> photos = new ArrayList<Photo>();

    @Expose
    @SerializedName("videos")
    private List<Video> videos = new ArrayList<>();

    @Expose
    @SerializedName("audios")
    private List<Object> audios = new ArrayList<Object>();

    @Expose
    @SerializedName("attachments")
    private List<Attachment> attachments = new ArrayList<Attachment>();

    @Expose
    @SerializedName("notes")
    private List<Note> notes = new ArrayList<Note>();

    @Expose
    @SerializedName("contacts")
    private List<Contact> contacts = new ArrayList<>();

    /**
     * Boxed so an absent value stays null instead of reading as zero.
     */
    @Expose
    @SerializedName("arrival_distance")
    private Integer arrivalDistance;

    private List<Photo> photosCollection = new ArrayList<>();
    private List<Video> videosCollection = new ArrayList<>();
    private List<Attachment> attachmentsCollection = new ArrayList<>();
    private List<Attachment> documentAttachmentsCollection = new ArrayList<>();


    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public List<Object> getAudios() {
        return audios;
    }

    public void setAudios(List<Object> audios) {
        this.audios = audios;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public Integer getArrivalDistance() {
        return arrivalDistance;
    }

    public void setArrivalDistance(Integer arrivalDistance) {
        this.arrivalDistance = arrivalDistance;
    }

    public List<Photo> getPhotosCollection() {
        return photosCollection;
    }

    public void setPhotosCollection(List<Photo> photosCollection) {
        this.photosCollection = photosCollection;
    }

    public List<Video> getVideosCollection() {
        return videosCollection;
    }

    public void setVideosCollection(List<Video> videosCollection) {
        this.videosCollection = videosCollection;
    }

    public List<Attachment> getAttachmentsCollection() {
        return attachmentsCollection;
    }

    public void setAttachmentsCollection(List<Attachment> attachmentsCollection) {
        this.attachmentsCollection = attachmentsCollection;
    }

    public List<Attachment> getDocumentAttachmentsCollection() {
        return documentAttachmentsCollection;
    }

    public void setDocumentAttachmentsCollection(List<Attachment> documentAttachmentsCollection) {
        this.documentAttachmentsCollection = documentAttachmentsCollection;
    }

    /**
     * Compares ids through intValue because == on two Integer objects tests identity, which can
     * fail for equal ids outside the small cached range. A null profile or owner gives false, but
     * both ids must then be non-null.
     */
    public boolean amIOwner(UserProfile userProfile) {
        return userProfile != null && getOwner() != null && getOwner().getId().intValue() == userProfile.getId().intValue();
    }

    /**
     * Builds a HashSet first, so duplicates as judged by Contact's equals and hashCode collapse to
     * one; for example, contacts [A, A, me] give [A]. The result follows set iteration order, not
     * the ticket's order. Every contact needs a user profile, since itIsMe is called on it.
     */
    public static List<Contact> getUniqueContactsExcludeMe(TicketDetailed ticket, UserProfile me) {
        Set<Contact> hSet = new HashSet<>(ticket.getContacts());
        List<Contact> uniqueAndNoMe = new ArrayList<>();
        for (Contact c : hSet) {
            if (!c.getUserProfile().itIsMe(me)) {
                uniqueAndNoMe.add(c);
            }
        }
        return uniqueAndNoMe;
    }

    public Object getRefCodeObject() {
        return refCode;
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so a missing ticket, owner or phone
     * all give false; the email check below works the same way.
     */
    public static boolean weHaveContactPhone(TicketDetailed ticket) {
        return ticket != null && ticket.getOwner() != null && !TextUtils.isEmpty(ticket.getOwner().getPhone());
    }

    public static boolean weHaveContactEmail(TicketDetailed ticket) {
        return ticket != null && ticket.getOwner() != null && !TextUtils.isEmpty(ticket.getOwner().getEmail());
    }

    /**
     * Fixed to false for this type; both checks are public and non-final, so a subclass can
     * override them.
     */
    public boolean hasTrades() {
        return false;
    }

    public boolean hasAdditionalRecovering() {
        return false;
    }

    /**
     * Any parse error is logged and swallowed, so callers get null for bad JSON and must check for
     * it before use.
     */
    public static TicketDetailed parseTicketFromJson(String responseJson) {
        TicketDetailed detailed = null;
        try {
            Type ticketType = new TypeToken<TicketDetailed>() {}.getType();
            detailed = gson.fromJson(responseJson, ticketType);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return detailed;
    }

}
