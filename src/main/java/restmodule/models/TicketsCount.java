package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to a deep link sent to the server: how many tickets it concerns.
 */
public class TicketsCount extends BaseModel {

    @Expose
    @SerializedName("count")
    private Integer count;
}
