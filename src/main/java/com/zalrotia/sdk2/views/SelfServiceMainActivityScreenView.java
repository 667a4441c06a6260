/*
 * Holds the views of the self-service ticket screen, found once from the inflated root, and
 * exposes narrow setters the screen uses to fill and wire them. Click handling is passed in: the
 * back arrow reports through ViewCallback, and each button or area takes an OnClickListener from
 * the caller. The main button's text and handler come from the flow name, and the three horizontal
 * media strips take their adapters and item-click listeners from the screen. clearStoredValues
 * detaches those adapters when the screen is done.
 */
package com.zalrotia.sdk2.views;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.helpers.AntiFraudHelper;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.AttachmentsAdapter;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.adapters.PhotosAdapter;
import com.zalrotia.sdk2.adapters.VideosAdapter;

import restmodule.models.LvgSettings;
import restmodule.models.profile.UserProfile;

/**
 * The views of the self-service ticket screen (layout activity_self_service_main): header with the
 * sync badge, customer, owner contact, the three media strips and the action buttons.
 */
public class SelfServiceMainActivityScreenView implements LifecycleObserver {

    /**
     * Implemented by the owning screen; called when the header's back arrow is tapped.
     */
    public interface ViewCallback {
        void onViewBackPressed();
    }

    private final TextView tvTitle;
    private final View syncBox;
    private final TextView tvSyncCount;
    private final ProgressBar pbSync;
    private final TextView tvCustomerName;
    private final TextView tvCustomerAddress;
    private final View ownerBlock;
    private final TextView tvOwnerName;
    private final TextView tvOwnerPhone;
    private final TextView tvOwnerEmail;
    private final Button btnEmail;
    private final Button btnPhone;
    private final Button btnNotes;
    private final View reviewBlock;
    private final RecyclerView rvPhotos;
    private final RecyclerView rvVideos;
    private final RecyclerView rvAttachments;
    private final View btnPlusPhotos;
    private final View btnPlusVideos;
    private final View btnPlusAttachments;
    private final Button btnMainAction;
    private final View btnOffline;
    private final View btnScan;
    private final View btnGallery;
    private final View btnAttachment;
    private final View btnBackup;
    private final View ivBack;

    /**
     * Every id must exist in the root layout. A missing view leaves a null field, which fails as
     * soon as it is used, first in the layout-manager loop or on the back-arrow listener below.
     */
    public SelfServiceMainActivityScreenView(View root, ViewCallback callback) {
        tvTitle = root.findViewById(R.id.tvTitle);
        ivBack = root.findViewById(R.id.ivBack);
        syncBox = root.findViewById(R.id.syncBox);
        tvSyncCount = root.findViewById(R.id.tvSyncCount);
        pbSync = root.findViewById(R.id.pbSync);
        tvCustomerName = root.findViewById(R.id.tvCustomerName);
        tvCustomerAddress = root.findViewById(R.id.tvCustomerAddress);
        ownerBlock = root.findViewById(R.id.ownerBlock);
        tvOwnerName = root.findViewById(R.id.tvOwnerName);
        tvOwnerPhone = root.findViewById(R.id.tvOwnerPhone);
        tvOwnerEmail = root.findViewById(R.id.tvOwnerEmail);
        btnEmail = root.findViewById(R.id.btnEmail);
        btnPhone = root.findViewById(R.id.btnPhone);
        btnNotes = root.findViewById(R.id.btnNotes);
        reviewBlock = root.findViewById(R.id.reviewBlock);
        rvPhotos = root.findViewById(R.id.rvPhotos);
        rvVideos = root.findViewById(R.id.rvVideos);
        rvAttachments = root.findViewById(R.id.rvAttachments);
        btnPlusPhotos = root.findViewById(R.id.btnPlusPhotos);
        btnPlusVideos = root.findViewById(R.id.btnPlusVideos);
        btnPlusAttachments = root.findViewById(R.id.btnPlusAttachments);
        btnMainAction = root.findViewById(R.id.btnMainAction);
        btnOffline = root.findViewById(R.id.btnOffline);
        btnScan = root.findViewById(R.id.btnScan);
        btnGallery = root.findViewById(R.id.btnGallery);
        btnAttachment = root.findViewById(R.id.btnAttachment);
        btnBackup = root.findViewById(R.id.btnBackup);

        // All three media lists scroll sideways as single-row strips.
        for (RecyclerView list : new RecyclerView[]{rvPhotos, rvVideos, rvAttachments}) {
            list.setLayoutManager(new LinearLayoutManager(root.getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
        // The back arrow is wired here, so the callback is needed at construction; every other
        // listener is set later through the setters.
        ivBack.setOnClickListener(v -> callback.onViewBackPressed());
    }

    public void setOfflineButtonListener(View.OnClickListener listener) {
        btnOffline.setOnClickListener(listener);
    }

    public void setScanButtonListener(View.OnClickListener listener) {
        btnScan.setOnClickListener(listener);
    }

    public void setGalleryButtonListener(View.OnClickListener listener) {
        btnGallery.setOnClickListener(listener);
    }

    public void setAttachmentButtonListener(View.OnClickListener listener) {
        btnAttachment.setOnClickListener(listener);
    }

    public void setEmailButtonListener(View.OnClickListener listener) {
        btnEmail.setOnClickListener(listener);
    }

    public void setPhoneButtonListener(View.OnClickListener listener) {
        btnPhone.setOnClickListener(listener);
    }

    public void setNoteButtonListener(View.OnClickListener listener) {
        btnNotes.setOnClickListener(listener);
    }

    /**
     * The whole sync badge is the touch target, not just the progress bar.
     */
    public void setProgressListener(View.OnClickListener listener) {
        syncBox.setOnClickListener(listener);
    }

    /**
     * Taps on the customer address go to this listener.
     */
    public void setOnMapClickListener(View.OnClickListener listener) {
        tvCustomerAddress.setOnClickListener(listener);
    }

    public void setPlusButtonPicturesListener(View.OnClickListener listener) {
        btnPlusPhotos.setOnClickListener(listener);
    }

    public void setPlusButtonVideoListener(View.OnClickListener listener) {
        btnPlusVideos.setOnClickListener(listener);
    }

    public void setPlusButtonAttachment(View.OnClickListener listener) {
        btnPlusAttachments.setOnClickListener(listener);
    }

    public void setBackUpClickListener(View.OnClickListener listener) {
        btnBackup.setOnClickListener(listener);
    }

    /**
     * Upload progress of the current file, in percent.
     */
    public void setProgress(int percent) {
        // The value is used as-is on the bar, so it matches a percentage only while the bar's
        // maximum is 100.
        pbSync.setProgress(percent);
    }

    /**
     * Shows the sync badge with the number of files still to upload.
     */
    public void enableProgress(int count) {
        // The count is shown as plain text, for example 3 becomes "3"; disableProgress hides the
        // badge again.
        syncBox.setVisibility(View.VISIBLE);
        tvSyncCount.setText(String.valueOf(count));
    }

    public void disableProgress() {
        syncBox.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void fillCustomer(String name, String address) {
        tvCustomerName.setText(name);
        tvCustomerAddress.setText(address);
        // TextUtils.isEmpty treats null and "" alike, so a missing name or address hides its line
        // instead of leaving a blank row.
        tvCustomerName.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        tvCustomerAddress.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
    }

    public void setNotesCount(int count) {
        // The count is passed into the string resource, which decides the wording around the
        // number.
        btnNotes.setText(btnNotes.getContext().getString(R.string.self_service_notes_count, count));
    }

    public void fillContact(UserProfile owner) {
        // A null owner hides the whole contact block, so stale contact details are never shown.
        if (owner == null) {
            ownerBlock.setVisibility(View.GONE);
            return;
        }
        ownerBlock.setVisibility(View.VISIBLE);
        // The display name is built from the owner after converting it to a contact, so the
        // formatter gets the same shape it uses for contacts.
        tvOwnerName.setText(TextFormatterUtils.contactDisplayedName(UserProfile.ownerToContact(owner)));
        tvOwnerPhone.setText(owner.getPhone());
        tvOwnerEmail.setText(owner.getEmail());
    }

    /**
     * The main button does the settings' flow: a call ("voip"), live video ("live"), photos
     * ("photo"), or offline capture when the others are off ("disabled").
     */
    public void updateViewByFlow(String flow, AntiFraudHelper mainAction) {
        int text;
        // The flow must not be null, because a switch on a null String throws
        // NullPointerException. Any unknown value, such as "", falls to the disabled text.
        switch (flow) {
            case "voip":
                text = R.string.self_service_flow_voip;
                break;
            case "live":
                text = R.string.self_service_flow_live;
                break;
            case "photo":
                text = R.string.self_service_flow_photo;
                break;
            default:
                text = R.string.self_service_flow_disabled;
                break;
        }
        btnMainAction.setText(text);
        // The anti-fraud helper is the click handler itself, so every flow runs the same handler;
        // only the label changes.
        btnMainAction.setOnClickListener(mainAction);
    }

    public void updateViewBySettings(LvgConf lvgConf, LvgSettings lvgSettings, Claims claim) {
        btnBackup.setVisibility(lvgConf.isBackUpEnabled() ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the back arrow's space in the header, so the title does not shift; the
        // backup button is GONE and frees its space.
        ivBack.setVisibility(lvgConf.isBackBtnEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    public void setAdaptersToStartPosition() {
        // Returns each strip to its first item, for example after its data has been replaced.
        rvPhotos.scrollToPosition(0);
        rvVideos.scrollToPosition(0);
        rvAttachments.scrollToPosition(0);
    }

    /**
     * Shows the photos/videos/documents block (the ticket's gallery).
     */
    public void setReviewBlockAsEnabled(boolean enabled) {
        // GONE removes the whole media block from layout rather than leaving an empty gap.
        reviewBlock.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setVideoAdapter(VideosAdapter adapter, LvgBaseAdapter.OnAdapterClickListener listener) {
        // The item-click listener is set on the adapter before it is attached, so its items
        // already use that listener when first bound.
        adapter.setAdapterClickListener(listener);
        rvVideos.setAdapter(adapter);
    }

    public void setPhotoAdapter(PhotosAdapter adapter, LvgBaseAdapter.OnAdapterClickListener listener) {
        adapter.setAdapterClickListener(listener);
        rvPhotos.setAdapter(adapter);
    }

    public void setAttachmentAdapter(AttachmentsAdapter adapter, LvgBaseAdapter.OnAdapterClickListener listener) {
        adapter.setAdapterClickListener(listener);
        rvAttachments.setAdapter(adapter);
    }

    /**
     * Detaches the lists' adapters (and so the screen's click listeners) when the screen closes.
     */
    public void clearStoredValues() {
        // Setting each adapter to null drops the lists' references to the adapters and the
        // listeners they hold. The strips are empty until new adapters are set.
        rvPhotos.setAdapter(null);
        rvVideos.setAdapter(null);
        rvAttachments.setAdapter(null);
    }
}
