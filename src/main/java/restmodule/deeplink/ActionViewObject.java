package restmodule.deeplink;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Target type for BaseDeepLink.createObject when the action is ticket_view: the ticket to open.
 */
public class ActionViewObject extends BaseDeepLink {
    @Expose
    @SerializedName("id")
    public Integer id;
}
