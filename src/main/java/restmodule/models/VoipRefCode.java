package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A VoIP reference code registered for a phone.
 */
public class VoipRefCode extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("ref_code")
    private String refCode;
}
