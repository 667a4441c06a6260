/*
 * Gson model of the server answer, holding an id and the is_assigned flag; it has no getters.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to accepting a ticket assignment.
 */
public class Assigned extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("is_assigned")
    private Boolean isAssigned;
}
