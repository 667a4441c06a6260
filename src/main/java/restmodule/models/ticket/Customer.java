/*
 * Holds a ticket's customer as the server sends it (name, postal address, account uid and phone)
 * and builds display strings from it. getDisplayedName and getFullAddress both go through join,
 * which skips null or empty parts so that missing fields leave no stray separators. Every field is
 * a String, so the class can be Java-serialized as it stands.
 */
package restmodule.models.ticket;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The customer a ticket is about.
 */
public class Customer implements Serializable {

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("zip")
    private String zip;

    @Expose
    @SerializedName("account_uid")
    private String accountUid;

    @Expose
    @SerializedName("phone")
    private String phone;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getAccountUid() {
        return accountUid;
    }

    public void setAccountUid(String accountUid) {
        this.accountUid = accountUid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * First and last name joined by a space, leaving out the missing ones.
     */
    public String getDisplayedName() {
        return join(" ", firstName, lastName);
    }

    /**
     * Address, city, state and zip joined by commas, leaving out the missing ones; withZip false
     * leaves the zip out too.
     */
    public String getFullAddress(boolean withZip) {
        return join(", ", address, city, state, withZip ? zip : null);
    }

    /**
     * Keeps, in order, each part that TextUtils.isEmpty finds neither null nor empty. For example,
     * getFullAddress(true) with address "1 Main St", a null city, state "TX" and zip "75001" gives
     * "1 Main St, TX, 75001".
     */
    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // The separator goes only before a kept part that already has text ahead of it, so
                // the result never starts or ends with one.
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part);
            }
        }
        // When no part is kept, the result is the empty string, not null.
        return builder.toString();
    }
}
