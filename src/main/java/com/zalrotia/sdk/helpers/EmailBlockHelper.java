/*
 * Keeps a persistent block on sending e-mail for uploaded files. The block is a set of claim ids
 * plus a global block-until time. The singleton loads both from a preferences store on first use.
 * Static methods change them from direct calls or from Firebase Cloud Messaging data payloads, and
 * every change writes back at once. isEmailBlockedForFile checks a file's claim id against the
 * current list and time.
 */
package com.zalrotia.sdk.helpers;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.Log;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.models.BaseModel;

public class EmailBlockHelper {

    private static final String TAG = EmailBlockHelper.class.getSimpleName();

    /**
     * Created lazily by getInstance, so the first call to any static method loads the stored list
     * and block time.
     */
    private static EmailBlockHelper instance;

    /**
     * Claim ids whose e-mail is blocked. The add paths skip ids already present, and the whole
     * list is stored as JSON after each change.
     */
    private List<Integer> blockList;
    /**
     * Epoch milliseconds until which e-mail is blocked for every claim. A value at or before the
     * current time blocks nothing by itself.
     */
    private long blockTime;
    private final EmailBlockStore store;

    private EmailBlockHelper() {
        store = StoreBox.create(LvgApplication.getContext(), EmailBlockStore.class);

        // An empty or absent JSON string falls back to an empty list, so later contains and add
        // calls never meet a null list.
        String blockListJson = store.getBlockListAsJson();
        if (!TextUtils.isEmpty(blockListJson)) {
            Type typeOfBlockList = getTypeOfBlockList();
            blockList = BaseModel.getGson().fromJson(blockListJson, typeOfBlockList);
        } else {
            blockList = new ArrayList<>();
        }

        blockTime = store.getBlockTime();

    }


    public static EmailBlockHelper getInstance() {
        if(instance == null){
            instance = new EmailBlockHelper();
        }
        return instance;
    }


    /**
     * Serialises the whole in-memory list, e.g. [12, 15], and overwrites the stored JSON, so
     * callers must change the list before calling this.
     */
    private static void storeCurrentBlockList() {
        Type type = getInstance().getTypeOfBlockList();
        String blockListJson = BaseModel.getGson().toJson(getInstance().blockList,type);
        getInstance().store.setBlockListAsJson(blockListJson);
    }


    private Type getTypeOfBlockList(){
        return new TypeToken<List<Integer>>(){}.getType();
    }


    public static boolean isEmailBlockedForFile(UploadFiles uploadFiles){
        boolean isEmailBlocked = false;

        // A missing file, or a claim id of zero or below, is reported as not blocked even while a
        // global block time is in force.
        if (uploadFiles == null ||uploadFiles.getClaimId() <= 0) {
            return isEmailBlocked;
        }

        int claimId = uploadFiles.getClaimId();
        long currentTime = System.currentTimeMillis();
        // Either condition is enough. With blockTime one second ahead of now, every claim is
        // blocked; once it has passed, only listed ids are.
        if(getInstance().blockTime > currentTime || getInstance().blockList.contains(claimId)){
            isEmailBlocked = true;
        }

        return isEmailBlocked;
    }


    public static void addClaimToBlockList(Integer claimId){
        if(claimId == null || getInstance().blockList.contains(claimId)){
            return;
        }

        getInstance().blockList.add(claimId);
        storeCurrentBlockList();
    }


    public static void removeClaimFromBlockList(Integer claimId){
        if(claimId == null || !getInstance().blockList.contains(claimId)){
            return;
        }

        // Passing an Integer selects List.remove(Object), so the value is removed rather than the
        // element at that index. The store is rewritten only when something was actually removed.
        if(getInstance().blockList.remove(claimId)){
            storeCurrentBlockList();
        }
    }


    public static void setBlocktime(long blockTime){
        getInstance().blockTime = blockTime;
        getInstance().store.setBlockTime(blockTime);
    }



    public static void blockTimeByFCM(RemoteMessage remoteMessage){
        if(remoteMessage == null || remoteMessage.getData() == null){
            return;
        }

        String blockTimeStr = remoteMessage.getData().get("block_time");
        if(TextUtils.isEmpty(blockTimeStr)){
            return;
        }

        try {
            // The pattern is read in the device's default time zone, so "2030-01-01 12:00:00"
            // means local noon. A parse failure is caught and printed, and the old block time
            // stays.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = formatter.parse(blockTimeStr);

            Log.d(TAG,"new block time: "+formatter.format(date));
            setBlocktime(date.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void blockClaimsByFCM(RemoteMessage remoteMessage){
        if(remoteMessage == null || remoteMessage.getData() == null || remoteMessage.getData().get("block_claims") == null){
            return;
        }

        try {
            // Expects a JSON array of integers such as "[12,15]". Starting from a list of [12],
            // the loop yields [12, 15], which is saved once after the loop.
            List<Integer> claims = BaseModel.getGson().fromJson(remoteMessage.getData().get("block_claims"), new TypeToken<List<Integer>>(){}.getType());

            Log.d(TAG, "blockClaimsByFCM()");
            if (claims == null) {
                return;
            }

            for (int claim : claims) {
                if (getInstance().blockList.contains(claim)) {
                    continue;
                }

                getInstance().blockList.add(claim);
            }

            storeCurrentBlockList();

        } catch (Exception e){
            e.printStackTrace();
        }

    }



    public static void unblockClaimsByFCM(){
        Log.d(TAG, "unblockClaimsByFCM()");
        // Clears every blocked claim and stores the empty list; the global block time is left as
        // it is.
        getInstance().blockList.clear();
        storeCurrentBlockList();
    }


    /**
     * Both keys live in one preferences file, and the APPLY save mode writes changes with apply
     * rather than commit.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences(value = "EMAIL_BLOCK_STORE")
    private interface EmailBlockStore {

        @KeyByString(value = "BLOCK_CLAIMS_LIST")
        String getBlockListAsJson();

        @KeyByString(value = "BLOCK_CLAIMS_LIST")
        void setBlockListAsJson(String blockJsonList);

        @KeyByString(value = "BLOCK_TIME")
        long getBlockTime();

        @KeyByString(value = "BLOCK_TIME")
        void setBlockTime(long blockTime);
    }
}
