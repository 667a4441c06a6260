/*
 * Launches the claim detail screen. Every overload passes null or false for the arguments it lacks
 * to the five-argument starter, which sets static fields on LvgBaseClaimDetailActivity, records
 * the claim in the user's claim history and starts the activity with extras.
 */
package com.zalrotia.sdk2.activities.starters;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.activities.LvgBaseClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;
import com.zalrotia.sdk2.common.LvgHistory;

import restmodule.deeplink.BaseDeepLink;

public class StartClaimDetailActivity {

    public static void starter(
            AppCompatActivity appCompatActivity,
            Integer claimId,
            boolean enableReturnActivity) {
        starter(appCompatActivity, claimId, null, null, enableReturnActivity);
    }

    public static void starter(
            AppCompatActivity appCompatActivity,
            Integer claimId,
            BaseDeepLink baseDeepLink) {
        starter(appCompatActivity, claimId, baseDeepLink, null, false);
    }

    public static void starter(
            AppCompatActivity appCompatActivity,
            Integer claimId,
            Long localFileId) {
        starter(appCompatActivity, claimId, null, localFileId, false);
    }

    public static void starter(
            AppCompatActivity appCompatActivity,
            Integer claimId) {
        starter(appCompatActivity, claimId, null, null, false);
    }


    public static void starter(
            AppCompatActivity appCompatActivity,
            Integer claimId,
            BaseDeepLink baseDeepLink,
            Long localFileId,
            boolean enableReturnActivity) {
        // Set before the intent is built, so the target activity can read these statics as well as
        // the extras.
        LvgBaseClaimDetailActivity.baseDeepLink = baseDeepLink;
        LvgBaseClaimDetailActivity.claimId = claimId;

        LvgHistory.updateHistory(appCompatActivity.getApplication(), claimId, LvgHistory.Type.USER_CLAIM_HISTORY);

        Intent intent = new Intent(appCompatActivity, getClaimDetailActivityClass());
        // Only a deep-link launch adds NEW_TASK and CLEAR_TOP and puts the deep link and the claim
        // id in the extras.
        if (baseDeepLink != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("deepLinkBundle", baseDeepLink);
            intent.putExtra("claimIdBundle", claimId);
        }
        intent.putExtra("MODE_ENABLE_RETURN_ACTIVITY", enableReturnActivity);
        // Put even when null, alongside the return-mode flag.
        intent.putExtra("localFileBundle", localFileId);
        appCompatActivity.startActivity(intent);
    }

    /**
     * The one place that chooses the target class for every overload.
     */
    public static Class getClaimDetailActivityClass() {
        return LvgClaimDetailActivity.class;
    }
}
