package restmodule.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;
import restmodule.models.ticket.Contact;

/**
 * A user's profile: name, phone, email, avatar, and the upload target for a new avatar.
 */
public class UserProfile extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("avatar_url")
    private String avatarUrl;

    @Expose
    @SerializedName("uploading")
    private Uploading uploading;

    private String internalAvatarPath;

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Uploading getUploading() {
        return uploading;
    }

    public String getInternalAvatarPath() {
        return internalAvatarPath;
    }

    public void setInternalAvatarPath(String internalAvatarPath) {
        this.internalAvatarPath = internalAvatarPath;
    }

    /**
     * Same user when both have the same id.
     */
    public boolean itIsMe(UserProfile me) {
        return me != null && id != null && id.equals(me.getId());
    }

    /**
     * The ticket owner as a contact of the OWNER type.
     */
    public static Contact ownerToContact(UserProfile owner) {
        return new Contact(owner, Contact.OWNER, owner != null ? owner.getPhone() : null);
    }

    /**
     * Where to upload a file: the bucket (a URL), the key in it and the upload's uuid.
     */
    public static class Uploading {
        @Expose
        @SerializedName("uuid_hash")
        private String uuidHash;

        @Expose
        @SerializedName("bucket")
        private String bucket;

        @Expose
        @SerializedName("key")
        private String key;

        public String getUuidHash() {
            return uuidHash;
        }

        public String getBucket() {
            return bucket;
        }

        public String getKey() {
            return key;
        }
    }
}
