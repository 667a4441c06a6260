/*
 * Stores each signed-in user as an ActiveAndroid row and finds the current one through the saved
 * session. Lookups go by the session's user id when it has one and fall back to its email only
 * when the id is null. updateUserBySession creates the row or refreshes it. The profile is held as
 * JSON in a column and parsed lazily into a transient object, and its first and last names are
 * copied into their own columns.
 */
package com.zalrotia.sdk.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.preferences.SessionPrefs;

import restmodule.models.BaseModel;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;

/**
 * A user who signed in on this device, found by the session's user id (or email).
 */
@Table(name = "users")
public class Users extends Model {
    @Column(name = "user_id")
    private Integer userId;
    @Column(name = "email")
    private String email;
    @Column(name = "first_name")
    private String firstName;
    @Column(name = "last_name")
    private String lastName;
    @Column(name = "user_profile")
    private String userProfileJson;
    @Column(name = "inspector_available_json")
    private String inspectorAvailableJson;

    // The parsed profile; kept on the (cached) row so that changes made to it are seen by every
    // later getCurrentUserLogin().
    private transient UserProfile userProfile;

    public Users() {
    }

    /**
     * The id decides alone: with a non-null id the email is never consulted, even when no row
     * matches. executeSingle gives the first match or null, and a session with neither id nor
     * email finds nothing.
     */
    private static Users find(Session session) {
        if (session.getId() != null) {
            return new Select().from(Users.class).where("user_id=?", session.getId()).executeSingle();
        }
        if (TextUtils.isEmpty(session.getEmail())) {
            return null;
        }
        return new Select().from(Users.class).where("email=?", session.getEmail()).executeSingle();
    }

    public static Users getCurrentUserLogin() {
        Session session = SessionPrefs.getSession();
        // With no saved session there is no current user.
        return session == null ? null : find(session);
    }

    /**
     * Stores (or refreshes) the user of this session, with the profile when one is given.
     */
    public static void updateUserBySession(Session session, UserProfile userProfile) {
        Users user = find(session);
        if (user == null) {
            user = new Users();
        }
        // Both columns are overwritten from the session on every call, including a null id when
        // the row was found by email.
        user.userId = session.getId();
        user.email = session.getEmail();
        // A null profile leaves the stored JSON and names untouched.
        if (userProfile != null) {
            user.setUserProfile(userProfile);
        }
        user.save();
    }

    public static void removeUser(Session session) {
        Users user = find(session);
        if (user != null) {
            user.delete();
        }
    }

    public static boolean isTheSameUser(Users first, Users second) {
        // Ids are compared as strings, so two null ids both become "null" and match.
        // TextUtils.equals also treats two null emails as equal. For example, ids 5 and 5 with
        // equal emails give true, and any null argument gives false.
        return first != null && second != null
                && TextUtils.equals(String.valueOf(first.userId), String.valueOf(second.userId))
                && TextUtils.equals(first.email, second.email);
    }

    public static boolean isDifferentUsers(Users first, Users second) {
        // Either argument null gives false, so a missing user counts as neither the same nor
        // different.
        return first != null && second != null && !isTheSameUser(first, second);
    }

    public Integer getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public UserProfile getUserProfile() {
        if (userProfile == null && userProfileJson != null) {
            // Parsed with Gson on the first call only, and the same object is returned afterwards.
            userProfile = BaseModel.getGson().fromJson(userProfileJson, UserProfile.class);
        }
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
        // The object and its JSON are set together so that save() writes what getUserProfile
        // returns. A null profile clears the JSON but keeps the old names.
        this.userProfileJson = userProfile == null ? null : BaseModel.getGson().toJson(userProfile, UserProfile.class);
        if (userProfile != null) {
            firstName = userProfile.getFirstName();
            lastName = userProfile.getLastName();
        }
    }

    public String getInspectorAvailableJson() {
        return inspectorAvailableJson;
    }

    public void setInspectorAvailableJson(String inspectorAvailableJson) {
        this.inspectorAvailableJson = inspectorAvailableJson;
    }
}
