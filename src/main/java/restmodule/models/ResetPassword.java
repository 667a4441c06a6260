package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to a password reset request.
 */
public class ResetPassword extends BaseModel {

    @Expose
    @SerializedName("message")
    private String message;
}
