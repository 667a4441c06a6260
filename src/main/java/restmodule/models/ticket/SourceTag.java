package restmodule.models.ticket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where a ticket came from: a source tag of the tenant, or the tenant itself.
 */
public class SourceTag {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("tenant_id")
    private String tenantId;

    @Expose
    @SerializedName("name")
    private String name;

    /**
     * The tag's id, or the tenant id when the ticket has no tag of its own.
     */
    public String getSourceTagOrTenantId() {
        return id != null ? id : tenantId;
    }
}
