/*
 * Maps the assistance content for a place, a list of guide steps plus a help block, and holds two
 * separate persistence paths. updateStoredModel writes a model into the current ticket's locally
 * stored details. The checklist methods keep a map from request id to a list of strings, stored as
 * one JSON string in file preferences through StoreBox. storeCheckList always reads the whole map
 * through getAllStoredLists, replaces one entry and writes the whole map back.
 */
package restmodule.models;

import android.content.Context;
import android.util.LongSparseArray;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.ticket.TicketDetailed;

public class AssistanceModel {

    /**
     * StoreBox builds the implementation of this interface; both methods use the same SAVED_JSON
     * key in the ASSISTANCE_STORE file, and APPLY mode saves without waiting for the write to
     * finish.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("ASSISTANCE_STORE")
    interface Store {
        @KeyByString("SAVED_JSON")
        String getJson();

        @KeyByString("SAVED_JSON")
        void saveJson(String json);
    }
    /**
     * One guide step; forward, parent and backward uids refer to other steps by their uid. Only
     * the checked flag has a setter, so every other field is fixed once parsed.
     */
    public static class Guide {

        public boolean isChecked() {
            return isChecked;
        }

        public String getKind() {
            return kind;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getUid() {
            return uid;
        }

        public String getForward_uid() {
            return forward_uid;
        }

        public String getParent_uid() {
            return parent_uid;
        }

        public String getBackward_uid() {
            return backward_uid;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        @SerializedName("uid")
        private String uid;
        @SerializedName("kind")
        private String kind;
        @SerializedName("title")
        private String title;
        @SerializedName("key")
        private String key;
        @SerializedName("label")
        private String label;
        /**
         * Primitive boolean, so it stays false when "checked" is missing from the JSON.
         */
        @SerializedName("checked")
        private boolean isChecked;
        @SerializedName("forward_uid")
        private String forward_uid;
        @SerializedName("parent_uid")
        private String parent_uid;
        @SerializedName("backward_uid")
        private String backward_uid;

    }

    /**
     * Help block with a title and a list of message strings.
     */
    public static class Help {
        public String getTitle() {
            return title;
        }

        public List<String> getMessages() {
            return messages;
        }

        @SerializedName("title")
        private String title;
        @SerializedName("messages")
        private List<String> messages;
    }

    public String getPlace() {
        return place;
    }

    public List<Guide> getGuideList() {
        return guideList;
    }

    public Help getHelp() {
        return help;
    }

    @SerializedName("place")
    private String place;
    @SerializedName("guide")
    private List<Guide> guideList;
    @SerializedName("help")
    private Help help;

    /**
     * Resolves the current ticket id through the claim record to the locally stored detailed
     * ticket. It then replaces that ticket's whole assistance list with a one-element list holding
     * model, so any earlier models are dropped, and saves the ticket locally. Synchronized on the
     * class so two calls here cannot interleave their read and write.
     */
    public static synchronized void updateStoredModel(AssistanceModel model) {
        TicketDetailed claim = ClaimDetails.fromLocal(Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId()).getTicketId());
        List<AssistanceModel> assistanceModelList = new ArrayList<>();
        assistanceModelList.add(model);
        claim.setAssistanceModelList(assistanceModelList);
        ClaimDetails.toLocal(claim);
    }

    public static List<String> getStoredCheckList(Context context, Long requestId) {
        // A null id maps to slot 0, so every request without an id shares one checklist.
        requestId = requestId == null ? 0 : requestId;
        // When no list is stored for the id, a new empty list is returned; it is not saved.
        return getAllStoredLists(context).get(requestId, new ArrayList<String>());
    }

    /**
     * Reads and parses the whole saved JSON on every call; when parsing yields null, an empty
     * array is returned so callers can put into it directly.
     */
    public static LongSparseArray<List<String>> getAllStoredLists(Context context) {
        Store store = StoreBox.create(context, Store.class);
        // The anonymous TypeToken subclass keeps the full generic type, which Gson needs to build
        // LongSparseArray<List<String>> instead of an erased raw type.
        Type longSparseType = new TypeToken<LongSparseArray<List<String>>>() {}.getType();
        LongSparseArray<List<String>> longSparseArray = BaseModel.getGson().fromJson(store.getJson(), longSparseType);
        return longSparseArray == null ? new LongSparseArray<List<String>>() : longSparseArray;
    }

    /**
     * Example: with {5:[a]} saved, storeCheckList(ctx, [b], null) maps the id to 0 and saves
     * {0:[b], 5:[a]}; calling it again for id 5 replaces [a] instead of appending to it.
     */
    public static void storeCheckList(Context context, List<String> checkList, Long requestId) {
        requestId = requestId == null ? 0 : requestId;
        LongSparseArray<List<String>> longSparseArray = getAllStoredLists(context);
        longSparseArray.put(requestId, checkList);
        Store store = StoreBox.create(context, Store.class);
        Type longSparseType = new TypeToken<LongSparseArray<List<String>>>() {}.getType();
        String json = BaseModel.getGson().toJson(longSparseArray, longSparseType);
        store.saveJson(json);
    }
}
