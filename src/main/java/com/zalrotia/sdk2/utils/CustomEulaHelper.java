package com.zalrotia.sdk2.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.LvgApplication;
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

import restmodule.models.BaseModel;

/**
 * Helper class for managing custom EULA (End User License Agreement) related operations.
 */
public class CustomEulaHelper {

    /**
     * Retrieve the custom EULA text associated with a given claim.
     *
     * @param claimId The ID of the claim.
     * @return The custom EULA text, or null if not found.
     */
    public static String getTextOfCustomEula(long claimId) {
        // A claim id of 0 means the current ticket. With no current ticket, 0 is looked up as it
        // is.
        if (claimId == 0 && null != CommonSingleton.getInstance().getCurrentTicketId()) {
            claimId = CommonSingleton.getInstance().getCurrentTicketId();
        }
        Claims claim = Claims.getClaimById(claimId);
        return null != claim ? claim.getCustomEula() : null;
    }

    /**
     * Check if a claim has a custom EULA text.
     *
     * @param claimId The ID of the claim.
     * @return True if the claim has a custom EULA text, otherwise false.
     */
    private static boolean isClaimHasCustomEulaText(long claimId) {
        // The resolved id goes to getTextOfCustomEula, whose own fallback then finds a non-zero id
        // unchanged.
        if (claimId == 0 && null != CommonSingleton.getInstance().getCurrentTicketId()) {
            claimId = CommonSingleton.getInstance().getCurrentTicketId();
        }
        return !TextUtils.isEmpty(getTextOfCustomEula(claimId));
    }

    /**
     * Check if custom EULA is enabled for a given claim.
     *
     * @param claimId The ID of the claim.
     * @return True if custom EULA is enabled for the claim, otherwise false.
     */
    public static boolean isCustomEulaEnabledForClaim(long claimId) {
        if (claimId == 0 && null != CommonSingleton.getInstance().getCurrentTicketId()) {
            claimId = CommonSingleton.getInstance().getCurrentTicketId();
        }
        // Both the global config flag and non-empty EULA text on the claim are required.
        return CommonSingleton.getInstance().getLvgConf().isCustomEulaHandlingEnabled()
                && isClaimHasCustomEulaText(claimId);
    }

    /**
     * Check if the custom EULA for a given claim has been accepted.
     *
     * @param claimId The ID of the claim.
     * @return True if the custom EULA for the claim is accepted, otherwise false.
     */
    public static boolean isCustomEulaForClaimAccepted(long claimId) {
        if (claimId == 0 && null != CommonSingleton.getInstance().getCurrentTicketId()) {
            claimId = CommonSingleton.getInstance().getCurrentTicketId();
        }
        Gson gson = BaseModel.getGson();
        String listAcceptedClaims = getStore().getListAcceptedClaims();
        // An absent or empty stored list means no claim has accepted yet.
        if (TextUtils.isEmpty(listAcceptedClaims)) return false;
        List<Long> list = gson.fromJson(listAcceptedClaims, getTypeListAcceptedClaims());
        // The list is parsed as Long and claimId autoboxes to Long, so contains compares by value.
        // For example, a stored "[12,45]" and claimId 45 gives true.
        return list.contains(claimId);
    }

    /**
     * Retrieve the list of accepted text hashes for custom EULAs.
     *
     * @return A list of text hashes for accepted custom EULAs.
     */
    private static List<String> getListAcceptedTexts() {
        // Returns an empty list rather than null when nothing is stored.
        List<String> acceptedTextsList = new ArrayList<>();
        String listAcceptedTexts = getStore().getListAcceptedTexts();

        // Parse and return the list of accepted text hashes
        if (!TextUtils.isEmpty(listAcceptedTexts) && !listAcceptedTexts.equals("")) {
            acceptedTextsList = BaseModel.getGson().fromJson(listAcceptedTexts, getTypeListAcceptedTexts());
        }

        return acceptedTextsList;
    }

    /**
     * Get the type information for parsing a list of accepted claims.
     *
     * @return The type information for parsing a list of accepted claims.
     */
    private static Type getTypeListAcceptedClaims() {
        return new TypeToken<List<Long>>() {
        }.getType();
    }

    /**
     * Get the type information for parsing a list of accepted text hashes for custom EULAs.
     *
     * @return The type information for parsing a list of accepted text hashes.
     */
    private static Type getTypeListAcceptedTexts() {
        return new TypeToken<List<String>>() {
        }.getType();
    }

    // Lazily initialized EULA preferences store
    private static EulaStore store;

    /**
     * Get the EulaStore instance for managing EULA-related data.
     *
     * @return The EulaStore instance.
     */
    private static EulaStore getStore() {
        if (null == store) {
            // Created on first use against the application context, and every later call reuses
            // it.
            store = StoreBox.create(LvgApplication.getContext(), EulaStore.class);
        }
        return store;
    }

    /**
     * Set the custom EULA for a given claim as accepted.
     *
     * @param claimId The ID of the claim for which to accept the custom EULA.
     */
    public static void setCustomEulaForClaimAsAccepted(long claimId) {
        if (claimId == 0 && null != CommonSingleton.getInstance().getCurrentTicketId()) {
            claimId = CommonSingleton.getInstance().getCurrentTicketId();
        }

        List<Long> listAcceptedClaims = new ArrayList<>();
        Gson gson = BaseModel.getGson();
        Type typeListAcceptedClaims = getTypeListAcceptedClaims();
        EulaStore store = getStore();
        String claims = store.getListAcceptedClaims();

        // Parse and update the list of accepted claims
        if (!TextUtils.isEmpty(claims) && !claims.equals("")) {
            listAcceptedClaims = gson.fromJson(claims, typeListAcceptedClaims);
        }
        // Duplicates are skipped, so each claim id appears at most once in the stored JSON.
        if (!listAcceptedClaims.contains(claimId)) {
            listAcceptedClaims.add(claimId);
            String json = gson.toJson(listAcceptedClaims, typeListAcceptedClaims);
            store.setListAcceptedClaims(json);
        }

        List<String> listAcceptedTexts = new ArrayList<>();
        Type typeListAcceptedTexts = getTypeListAcceptedTexts();
        String textHashes = store.getListAcceptedTexts();

        // Parse and update the list of accepted text hashes
        if (!TextUtils.isEmpty(textHashes) && !textHashes.equals("")) {
            listAcceptedTexts = gson.fromJson(textHashes, typeListAcceptedTexts);
        }
        // A text hash is recorded only when the claim has non-empty EULA text. The claim id above
        // is stored either way.
        String customEulaText = getTextOfCustomEula(claimId);
        if (!TextUtils.isEmpty(customEulaText)) {
            // Stored as the decimal string of String.hashCode(), so identical texts on different
            // claims share one entry, and distinct texts can collide.
            String customEulaTextHash = customEulaText.hashCode() + "";

            if (!listAcceptedTexts.contains(customEulaTextHash)) {
                listAcceptedTexts.add(customEulaTextHash);
                String json = BaseModel.getGson().toJson(listAcceptedTexts, typeListAcceptedTexts);
                store.setListAcceptedTexts(json);
            }
        }
    }

    /**
     * Check if the custom EULA for a given claim has changed.
     *
     * @param claimId The ID of the claim.
     * @return True if the custom EULA for the claim has changed, otherwise false.
     */
    public static boolean checkCustomEulaChanged(long claimId) {
        if (claimId == 0 && null != CommonSingleton.getInstance().getCurrentTicketId()) {
            claimId = CommonSingleton.getInstance().getCurrentTicketId();
        }

        // A claim without EULA text never counts as changed, whatever its acceptance state.
        if (TextUtils.isEmpty(getTextOfCustomEula(claimId))) return false;

        // "Changed" means enabled and not yet accepted for this claim id. The stored text hashes
        // are not consulted.
        return isCustomEulaEnabledForClaim(claimId) && !isCustomEulaForClaimAccepted(claimId);
    }

    /**
     * Clear all stored lists related to EULA acceptance.
     */
    public static void clearAllStoredLists() {
        // Both keys are set to null, which every reader above treats as an empty list.
        getStore().setListAcceptedTexts(null);
        getStore().setListAcceptedClaims(null);
    }

    /**
     * Interface for EULA preferences storage.
     */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("EULA_STORE")
    private interface EulaStore {
        /**
         * Each getter and setter pair must share one key string, or reads and writes go to
         * different entries. APPLY makes writes asynchronous.
         */
        @KeyByString("LIST_ACCEPTED_EULA_CLAIMS")
        String getListAcceptedClaims();

        @KeyByString("LIST_ACCEPTED_EULA_CLAIMS")
        void setListAcceptedClaims(String claims);

        @KeyByString("LIST_ACCEPTED_EULA_TEXTS")
        String getListAcceptedTexts();

        @KeyByString("LIST_ACCEPTED_EULA_TEXTS")
        void setListAcceptedTexts(String texts);
    }
}
