package com.zalrotia.sdk.helpers;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.Demonstration;

/**
 * Shares the link of the running live session (its demonstration code) through the system share
 * sheet. Without a running stream there is nothing to share and the user is told so.
 */
public class ShareHelper {
    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public void actionShare(boolean isStreaming) {
        Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
        if (!isStreaming || demonstration == null) {
            LvgDialogs.showErrorAlert((AppCompatActivity) activity, "ShareNoStream",
                    activity.getString(R.string.warning), activity.getString(R.string.share_start_stream_first), null);
            return;
        }
        String url = CommonUtils.getShareUrl(demonstration.getCode());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_live_session));
        send.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_live_session)));
    }
}
