/*
 * Carries one contact of a ticket as Gson reads it: a user profile, a role string and a phone
 * number. The constructor sets all three, and nothing changes them afterwards. The role is
 * compared against the OWNER, ADJUSTER and ESTIMATOR strings. Equality and hashing look only at
 * the profile's id, not the whole profile, so contacts built from different profile objects of the
 * same user match in sets and maps.
 */
package restmodule.models.ticket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import restmodule.models.profile.UserProfile;

/**
 * A person to contact about a ticket, with their role on it.
 */
public class Contact {

    /**
     * These are the expected values of contactType, but the field is a plain String, so nothing
     * limits it to these three.
     */
    public static final String OWNER = "owner";
    public static final String ADJUSTER = "adjuster";
    public static final String ESTIMATOR = "estimator";

    @Expose
    @SerializedName("user_profile")
    private UserProfile userProfile;

    @Expose
    @SerializedName("contact_type")
    private String contactType;

    @Expose
    @SerializedName("phone")
    private String phone;

    public Contact(UserProfile userProfile, String contactType, String phone) {
        this.userProfile = userProfile;
        this.contactType = contactType;
        this.phone = phone;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public String getContactType() {
        return contactType;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The same person (profile id) in the same role with the same phone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) o;
        // A missing profile counts as a null id, so two contacts without profiles are equal when
        // their role and phone match.
        Integer userId = userProfile != null ? userProfile.getId() : null;
        Integer otherUserId = other.userProfile != null ? other.userProfile.getId() : null;
        return Objects.equals(userId, otherUserId) && Objects.equals(contactType, other.contactType)
                && Objects.equals(phone, other.phone);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, which keeps the two consistent for
        // hash-based collections.
        return Objects.hash(userProfile != null ? userProfile.getId() : null, contactType, phone);
    }
}
