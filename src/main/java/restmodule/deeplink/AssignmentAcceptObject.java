/*
 * Holds the payload of an assignment-accept deep link: assignment details such as the customer,
 * timestamps, coordinates and status, on top of the shared deep-link fields. An instance can be
 * produced by passing this class to BaseDeepLink.createObject, which re-parses the stored raw
 * JSON.
 */
package restmodule.deeplink;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import restmodule.models.ticket.Customer;

public class AssignmentAcceptObject extends BaseDeepLink {
    @Expose
    public Integer id;
    @Expose
    @SerializedName("reference_uid")
    public String referenceUID;
    @Expose
    @SerializedName("Customer")
    public Customer customer;
    @Expose
    @SerializedName("created_at")
    public Date createdAt;
    @Expose
    @SerializedName("updated_at")
    public Date updatedAt;
    @Expose
    @SerializedName("latitude")
    public Double latitude;
    @Expose
    @SerializedName("longitude")
    public Double longitude;
    @Expose
    @SerializedName("is_assigned")
    public Boolean isAssigned;
    @Expose
    @SerializedName("status")
    public Integer status;
    @Expose
    @SerializedName("status_text")
    public String statusText;
    @Expose
    @SerializedName("source_tag_id")
    public Integer sourceTagId;


    /**
     * Returns null unless both coordinates were present, because the boxed Doubles stay null when
     * the JSON omits them; for example, a payload with only "latitude" yields null rather than a
     * point at longitude zero.
     */
    public LatLng getLocation() {
        if (latitude != null && longitude != null) {
            return new LatLng(latitude, longitude);
        }
        return null;
    }
}
