package restmodule.models.sync;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a sync error upload: the errors met while syncing offline data.
 */
public class SyncListRequest {

    @Expose
    @SerializedName("errors")
    public List<String> errors = new ArrayList<>();
}
