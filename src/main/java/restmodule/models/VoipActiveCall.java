package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An active VoIP call of a contact.
 */
public class VoipActiveCall extends BaseModel {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("status")
    private String status;
}
