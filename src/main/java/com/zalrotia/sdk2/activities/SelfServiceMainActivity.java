/*
 * Runs the self-service screen for one ticket. It loads the ticket's detail from the server and
 * merges the server's photos, videos and documents with local upload rows into the screen's lists.
 * It also starts the capture, gallery, document and Google Photos flows and hands their results to
 * SaveHelper workers. The usual order is: onResume calls initListeners to load the claim, then
 * either reuses the cached static ticket or requests it (reply id 27 or 31). fillTicketDetail
 * fills the screen from that reply and requests settings (reply id 4), which updateUIbySettings
 * applies. EventBus events drive the upload progress bar, the save spinner and silent reloads.
 */
package com.zalrotia.sdk2.activities;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.LvgBackupActivity;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.activities.events.EventCloseStreamActivity;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.AntiFraudHelper;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.activities.starters.StartClaimsActivity;
import com.zalrotia.sdk2.activities.starters.StartNotesActivity;
import com.zalrotia.sdk2.adapters.AttachmentsAdapter;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.adapters.PhotosAdapter;
import com.zalrotia.sdk2.adapters.VideosAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.dialog.LoadDocumentDialog;
import com.zalrotia.sdk2.helpers.AttachmentHelper;
import com.zalrotia.sdk2.helpers.SaveHelper;
import com.zalrotia.sdk2.model.GalleryFile;
import com.zalrotia.sdk2.model.RefCodeModel;
import com.zalrotia.sdk2.model.VideoDemonstration;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.starters.Sdk3CameraStarter;
import com.zalrotia.sdk2.utils.ClaimStatus;
import com.zalrotia.sdk2.utils.CustomEulaHelper;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.zalrotia.sdk2.utils.TelephonyUtils;
import com.zalrotia.sdk2.views.SelfServiceMainActivityScreenView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.BaseModel;
import restmodule.models.LvgSettings;
import restmodule.models.NetMetaData;
import restmodule.models.Session;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.video.Video;

/**
 * The activity is also the screen view's ViewCallback, so a back press in the view reaches
 * onViewBackPressed and then follows the same claims-count rule as the system back button.
 */
public class SelfServiceMainActivity extends LvgAbstractActivity implements SelfServiceMainActivityScreenView.ViewCallback {

    /**
     * Request codes for the Google Photos picks. isGooglePhotosContent treats all three alike, so
     * their results all go to uploadContentViaGooglePhotos rather than to the type switch in
     * onActivityResult.
     */
    public static final int PICK_MULTIMEDIA_GOOGLE_PHOTOS = 1006;
    public static final int PICK_PHOTO_GOOGLE_PHOTOS = 1007;
    public static final int PICK_VIDEO_GOOGLE_PHOTOS = 1008;

    private static final String TAG = SelfServiceMainActivity.class.getSimpleName();
    /**
     * Static, so it outlives a recreated activity. onCreate drops it only on a fresh start, and
     * onDestroy drops it only when finishing. Every click listener and several helpers check it
     * for null because it is empty until the first detail reply arrives.
     */
    private static TicketDetailed ticketDetailed;
    /**
     * Shared by the offline camera and live streaming. Its result goes through pickMediaResults,
     * and then, with no type chosen, the upload job is started at once.
     */
    private static final int REQ_ID_STREAM_ACTIVITY = 1003;
    /**
     * PICK_MEDIA results are split into image and video helpers by pickMediaResults.
     * PICK_DOCUMENTS, PICK_IMAGE and PICK_VIDEO each map to one SaveHelper type ("generic",
     * "image", "video") in onActivityResult.
     */
    private final static int PICK_MEDIA = 1001;
    private final static int PICK_DOCUMENTS = 1002;
    private static final int PICK_IMAGE = 1004;
    private static final int PICK_VIDEO = 1005;
    /**
     * Groups of videos rebuilt by makeVideoAsDemonstration. videoClickListener indexes this list
     * with the adapter position it receives.
     */
    private ArrayList<VideoDemonstration> videoDemonstrationList;
    /**
     * Reloaded from the current ticket id on each initListeners call and replaced from each
     * ticket-detail reply, so it is set before any button action or adapter merge reads it.
     */
    protected volatile Claims claim;
    /**
     * Holds every SaveHelper started here, so onDestroy can unhook the shared UI callback from
     * each one. Created lazily by getSaveHelpers.
     */
    private List<SaveHelper> mSaveHelpers;
    /**
     * Optional in the layout. When it is present, it stands in for the spinner dialog in
     * showSpinnerDialog and dismissSpinnerDialog.
     */
    private RelativeLayout rlSplash;
    private TextView splashTextView;

    private SelfServiceMainActivityScreenView screenView;
    /**
     * Read once in onCreate. It decides whether the photo and video dialogs offer a third, Google
     * Photos entry, and selectContentFromGooglePhotos returns at once without it.
     */
    private boolean isGooglePhotosInstalled;
    /**
     * A single callback shared by all SaveHelpers started from this screen, built once in
     * onCreate.
     */
    private SaveHelper.NotifyUiCallback mNotifyUiCallback;

    protected boolean isGooglePhotosInstalled() {
        return isGooglePhotosInstalled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so a ticket cached by an earlier instance is dropped.
        // On recreation it is kept, and onResume rebuilds the lists from it without a network
        // call.
        if (savedInstanceState == null) {
            ticketDetailed = null;
        }
        isGooglePhotosInstalled = CommonUtils.isGooglePhotosInstalled();
        mNotifyUiCallback = makeNewNotifyUICallback();

        // Marks the details screen as open. onDestroy clears the flag only when the activity is
        // really finishing, not on a configuration change.
        CommonSingleton.getInstance().setSelfServiceDetailsOpened(true);

        setContentView(R.layout.activity_self_service_main);

        rlSplash = findViewById(R.id.rlSplash);
        // The splash starts visible and stays up until the first dismissSpinnerDialog call.
        if (rlSplash != null) {
            rlSplash.setVisibility(View.VISIBLE);
            splashTextView = findViewById(R.id.customSplashMessage);
        }

        screenView = new SelfServiceMainActivityScreenView(findViewById(android.R.id.content), this);
        // Registered as a lifecycle observer so the screen view receives this activity's lifecycle
        // callbacks.
        getLifecycle().addObserver(screenView);
        // The report wizard; offline it builds a report that is sent later.
        findViewById(R.id.btnReport).setOnClickListener(v ->
                LvgReportActivity.start(this, claim.getTicketId(), !CommonUtils.isHasInternetConnection()));

        VoipController.init(SelfServiceMainActivity.class, true);
        // The disclaimer opens on top while this activity keeps running. onResume finishes this
        // activity if the terms are still not accepted on return.
        if (!TermsHelper.isZalrotiaTermsAccepted())
            LvgDisclaimerActivity.startActivity(this, SelfServiceMainActivity.class);

        // The custom EULA check uses the argument 0 here. If that EULA is enabled and not
        // accepted, the disclaimer opens and this activity finishes before initViews.
        if (CustomEulaHelper.isCustomEulaEnabledForClaim(0) && !CustomEulaHelper.isCustomEulaForClaimAccepted(0)) {
            LvgDisclaimerActivity.startActivity(this, SelfServiceMainActivity.class);
            finish();
            return;
        }

        initViews();

        // The base deep link is cleared before the list of already-added attachments is prepared.
        CommonSingleton.getInstance().setBaseDeepLink(null);
        AttachmentHelper.prepareListAlreadyAdded();
    }

    /**
     * SaveHelper reports through this callback, which moves the work onto the UI thread. An empty
     * action or message is ignored, and so is any action other than the two handled. PROGRESS_INFO
     * shows its message in the spinner. PROGRESS_ERROR removes the spinner and shows the message
     * in an error alert.
     */
    private SaveHelper.NotifyUiCallback makeNewNotifyUICallback() {
        return (action, message) -> {
            if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(message)) {
                runOnUiThread(() -> {
                    switch (action) {
                        case "PROGRESS_INFO":
                            showSpinnerDialog(message);
                            break;
                        case "PROGRESS_ERROR":
                            dismissSpinnerDialog();
                            LvgDialogs.showErrorAlert(SelfServiceMainActivity.this, "error_save_helper_ui_update", "", message, null);
                            break;
                    }
                });
            }
        };
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void initListeners() {
        // Runs on every resume. It reloads the claim for the current ticket id and re-binds the
        // guarded buttons, handing each AntiFraudHelper the ticket id and the action to run.
        claim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
        int ticketId = claim.getTicketId();
        // The offline button opens the camera with the default config, while the scan button takes
        // a photo as an attachment.
        screenView.setOfflineButtonListener(new AntiFraudHelper(SelfServiceMainActivity.this, ticketId, () -> captureOfflinePhotoAndVideo(null)));
        screenView.setScanButtonListener(new AntiFraudHelper(SelfServiceMainActivity.this, ticketId, () -> takePhoto(true)));

        screenView.setGalleryButtonListener(new AntiFraudHelper(SelfServiceMainActivity.this, ticketId, SelfServiceMainActivity.this::uploadMediaFilesFromGallery));

        screenView.setAttachmentButtonListener(new AntiFraudHelper(SelfServiceMainActivity.this, ticketId, () -> uploadDocuments(null)));

        screenView.setEmailButtonListener(v -> sendEmail());

        screenView.setPhoneButtonListener(v -> cellularCall());

        screenView.setNoteButtonListener(v -> StartNotesActivity.run(SelfServiceMainActivity.this, ticketDetailed, false));

        screenView.setProgressListener(v -> startActivity(new Intent(SelfServiceMainActivity.this, LvgSyncFilesActivity.class)));

    }

    @Override
    protected void onResume() {
        // initListeners runs first because it loads claim, which the detail request, the adapter
        // merge and updateUIbySettings all read.
        super.onResume();
        if (!TermsHelper.isZalrotiaTermsAccepted())
            finish();

        initListeners();
        updateSyncProgress();

        // With no cached ticket, the detail is fetched with the spinner shown. With one, the lists
        // and plus buttons are rebuilt locally, and the server settings stored from the last
        // settings reply are applied.
        if (ticketDetailed == null)
            updateTicketDetails(false);
        else {
            makeAdapters(ticketDetailed);
            makeListenersForPlusButtons();
            updateUIbySettings(CommonSingleton.getInstance().getServerSetting());
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Checked on every post-resume, so returning from the permission screen without all
        // permissions opens it again.
        if (!PermissionUtil.checkPermissions(this, Injection.injectPermissions())) {
            PermissionRequestActivity.starter(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploading(EventUploadInfo event) {
        updateSyncProgress();
        screenView.setProgress(event.currentUploadFileProgress);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete event) {
        updateSyncProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks the shared UI callback from every helper, then forgets them. This happens on
        // every destroy, configuration changes included.
        if (getSaveHelpers().size() > 0) {
            for (SaveHelper saveHelper : getSaveHelpers()) {
                saveHelper.setUiNotifyCallback(null);
            }
        }
        getSaveHelpers().clear();
        // Only a real finish ends the call, clears the cached ticket and the view's stored values,
        // and marks the details screen closed.
        if (isFinishing()) {
            stopCall();
            ticketDetailed = null;
            screenView.clearStoredValues();
            CommonSingleton.getInstance().setSelfServiceDetailsOpened(false);
        }
    }

    /**
     * Stops VoIP, turns off calling in the sdk2 CommonSingleton (a different class from the one
     * imported), closes any open stream screen and puts the app into offline mode.
     */
    private void stopCall() {
        VoipController.globalStop();
        com.zalrotia.sdk2.utils.CommonSingleton.getInstance().setCanCall(false);
        EventCloseStreamActivity.postEventCloseStreamActivity();
        CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
    }

    @Override
    public void onNewNetEvent(NetEvent event) {
        super.onNewNetEvent(event);

        // Replies are routed by request id. 31 is the detail requested with an FCM token, 27 the
        // detail without one, and 4 the settings. Both detail replies fill the screen, log a
        // "view" audit and request settings under this activity's hashCode, so that reply returns
        // here as case 4.
        switch (event.getMetaData().getRequestId()) {
            case 31: {
                TicketDetailed ticketDetailed = event.getPayload();
                // The claim field is replaced by the local model built from the reply.
                claim = ticketDetailed.toLocalModel(ticketDetailed.getId());
                // The ref code object is turned into a RefCodeModel by a JSON round trip. When
                // that yields null, the stored VoIP ref code is left as it was.
                RefCodeModel refCodeModel = RefCodeModel.fromJSON(BaseModel.toJSON(ticketDetailed.getRefCodeObject()), RefCodeModel.class);
                if (refCodeModel != null) {
                    VoipController.getPrefs().setRefCode(refCodeModel.getRefCode());
                    VoipController.getPrefs().setRefCodeID(refCodeModel.getRefId());
                }

                fillTicketDetail(ticketDetailed);
                Audit.add(JSONAudit.create()
                        .objectType("ticket")
                        .objectId(String.valueOf(ticketDetailed.getId()))
                        .level("tenant")
                        .eventType("view")
                        .eventStatus("success"));
                getNet().getSettings(new NetMetaData(4, hashCode), "ticket", ticketDetailed.getId());
            }
            break;
            case 27: {
                TicketDetailed ticketDetailed = event.getPayload();
                claim = ticketDetailed.toLocalModel(ticketDetailed.getId());
                fillTicketDetail(ticketDetailed);
                Audit.add(JSONAudit.create()
                        .objectType("ticket")
                        .objectId(String.valueOf(ticketDetailed.getId()))
                        .level("tenant")
                        .eventType("view")
                        .eventStatus("success"));
                getNet().getSettings(new NetMetaData(4, hashCode), "ticket", ticketDetailed.getId());
            }
            break;
            case 4: {
                LvgSettings lvgSettings = event.getPayload();
                CommonSingleton.getInstance().setServerSetting(lvgSettings);
                // The settings are stored before the UI is updated, and updateUIbySettings stores
                // them again.
                updateUIbySettings(lvgSettings);
            }
            break;
        }

    }

    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        // Removes the spinner before the base class shows the error message, so the alert is not
        // left under the splash.
        dismissSpinnerDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick still starts the upload job and posts FILE_SAVE_STOPPED.
        // onEventUpdateUI then clears the spinner and reloads the loaded ticket from local data.
        if (RESULT_OK != resultCode) {
            LvgUploadJobService.startImmediately(TAG + " onActivityResult()");
            EventUpdateUI.postUISaveFileStopped(null);
            return;
        }

        // Offline, an alert warns that only local files can be used. The save starts only if the
        // user presses OK, while online it starts at once.
        if (isGooglePhotosContent(requestCode)) {
            if (!CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showErrorAlert(this, "GooglePhotosInternetAllert", getString(R.string.error_no_network),
                        getString(R.string.only_local_files),
                        new LvgDialogs.OnOk() {
                            @Override
                            public void ok() {
                                uploadContentViaGooglePhotos(data);
                            }
                        }
                );
            } else {
                uploadContentViaGooglePhotos(data);
            }
            return;
        }

        // Worked example: PICK_IMAGE sets "image" and starts SaveHelper(data, …, "image").
        // PICK_MEDIA returns after pickMediaResults. REQ_ID_STREAM_ACTIVITY and any unlisted code
        // leave type null and only start the upload job.
        String type = null;
        switch (requestCode) {
            case PICK_MEDIA:
                pickMediaResults(data);
                return;
            case PICK_DOCUMENTS:
                type = "generic";
                break;
            case REQ_ID_STREAM_ACTIVITY:
                pickMediaResults(data);
                break;
            case PICK_IMAGE:
                type = "image";
                break;
            case PICK_VIDEO:
                type = "video";
                break;
        }

        if (!TextUtils.isEmpty(type)) {
            // The helper reads the picked content from the result intent. It is kept in
            // getSaveHelpers so onDestroy can unhook its callback.
            final SaveHelper saveHelper = new SaveHelper(data, getApplicationContext(), claim, type);
            saveHelper.setUiNotifyCallback(mNotifyUiCallback);
            saveHelper.start();
            getSaveHelpers().add(saveHelper);
        } else {
            LvgUploadJobService.startImmediately(TAG + " onActivityResult() -> attachment as image");
        }
    }

    /**
     * The URIs carried in ClipData are saved; a single pick may carry its URI as the data alone. A
     * null intent, no URI at all, zero items or all-null URIs return without starting a SaveHelper.
     */
    private void uploadContentViaGooglePhotos(Intent data) {
        if (data == null) {
            return;
        }
        ClipData clipData = data.getClipData();
        if (clipData == null && data.getData() != null) {
            clipData = ClipData.newRawUri(null, data.getData());
        }
        if (clipData == null) {
            return;
        }
        if (clipData.getItemCount() == 0) {
            return;
        }
        List<Uri> myUris = new ArrayList<>();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            if (uri != null) {
                myUris.add(uri);
            }
        }
        if (myUris.size() > 0) {
            // Every URI found goes into one helper, which is wired to the same UI callback as the
            // intent-based helpers.
            SaveHelper saveHelper = SaveHelper.saveContentViaGooglePhotos(myUris, claim);
            saveHelper.setUiNotifyCallback(mNotifyUiCallback);
            saveHelper.start();
            getSaveHelpers().add(saveHelper);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventRefreshClaimDetail(EventRefreshClaimDetail event) {
        EventBus.getDefault().removeStickyEvent(event);
        updateTicketDetails(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        // The progress bar is refreshed for every UI event, whichever element it names.
        updateSyncProgress();
        switch (event.element) {
            case FILE_SAVE_STARTED: {
                // Any spinner already showing is dismissed before the "preparing files" spinner is
                // shown, so the message is replaced rather than stacked.
                dismissSpinnerDialog();
                showSpinnerDialog(getString(R.string.preparing_files_for_uploading));
            }
            break;
            // Rebuilds the ticket from local ClaimDetails using the cached ticket's id; before the
            // detail has loaded there is no ticket to rebuild yet.
            case FILE_SAVE_STOPPED: {
                // Offline file processing is started before the screen is redrawn from local data
                // and the spinner is removed.
                EventPrepareOfflineFiles.postStartProcessFile();
                if (ticketDetailed != null)
                    fillTicketDetail(ClaimDetails.fromLocal(ticketDetailed.getId()));
                dismissSpinnerDialog();
            }
            break;
        }

    }

    private void updateSyncProgress() {
        // The total comes from EventUploadInfo. When it is zero or less, the bar is reset to 0 and
        // then disabled; otherwise it shows the count.
        int count = EventUploadInfo.getTotalUploadFile();
        if (count > 0) {
            screenView.enableProgress(count);
        } else {
            screenView.enableProgress(0);
            screenView.disableProgress();
        }
    }

    /**
     * The picked list comes from the "files" extra, or from GalleryPresenter's selection when
     * "files_in_helper" is set. With neither extra the list is empty and the spinner is removed.
     */
    private void pickMediaResults(Intent data) {
        if (data == null) {
            return;
        }

        showSpinnerDialog();

        List<GalleryFile> allData = new ArrayList<>();
        if (data.hasExtra("files")) {
            allData = data.getParcelableArrayListExtra("files");
        } else if (data.hasExtra("files_in_helper")) {
            allData = GalleryPresenter.getInstance().getSelectedGalleryFiles();
        }
        List<GalleryFile> photosData = new ArrayList<>();
        List<GalleryFile> videoData = new ArrayList<>();
        for (GalleryFile item : allData) {
            // The size is a string parsed as a long, so a non-numeric size throws
            // NumberFormatException. Files of zero bytes are skipped.
            if (Long.parseLong(item.getFileSize()) == 0) {
                continue;
            }
            // Anything that is not MEDIA_TYPE_IMAGE goes to the video list. For example, picks of
            // an image (10 bytes), a video (0 bytes) and another non-image (5 bytes) give one
            // image helper and one video helper for the 5-byte item.
            String type = (item.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) ? "image" : "video";
            switch (type) {
                case "image":
                    photosData.add(item);
                    break;
                case "video":
                    videoData.add(item);
                    break;
            }
        }

        // When nothing is left to save, no helper will report back, so the spinner is removed
        // here.
        if (photosData.size() == 0 && videoData.size() == 0) {
            dismissSpinnerDialog();
            return;
        }

        if (photosData.size() > 0) {
            final SaveHelper saveHelper = new SaveHelper(photosData, getApplicationContext(), claim, "image");
            saveHelper.setUiNotifyCallback(mNotifyUiCallback);
            saveHelper.start();
            getSaveHelpers().add(saveHelper);
        }

        if (videoData.size() > 0) {
            final SaveHelper saveHelper = new SaveHelper(videoData, getApplicationContext(), claim, "video");
            saveHelper.setUiNotifyCallback(mNotifyUiCallback);
            saveHelper.start();
            getSaveHelpers().add(saveHelper);
        }
    }

    /**
     * The static ticket is set first because fillCustomer, fillContact, fillNotesMenuItem and
     * makeVideoAsDemonstration read the static field rather than td. The ticket's server status is
     * then copied into the stored claim.
     */
    private void fillTicketDetail(TicketDetailed td) {
        SelfServiceMainActivity.ticketDetailed = td;

        screenView.setTitle(TextFormatterUtils.ticketName(td));

        fillCustomer();

        fillContact();

        fillNotesMenuItem();

        makeAdapters(td);
        makeListenersForPlusButtons();

        // This local variable hides the claim field, so only the stored Claims row for the ticket
        // id is updated and saved.
        Claims claim = Claims.getClaimById(SelfServiceMainActivity.ticketDetailed.getId());
        claim.setStatus(SelfServiceMainActivity.ticketDetailed.getStatus());
        claim.save();

    }

    private void fillCustomer() {
        // With no customer, the view is cleared and no map listener is set.
        if (ticketDetailed.getCustomer() == null) {
            screenView.fillCustomer(null, null);
            return;
        }
        String customerName = ticketDetailed.getCustomer().getDisplayedName();
        String address = ticketDetailed.getCustomer().getFullAddress(false);
        // The address is URI-encoded into the query. The map intent uses FLAG_ACTIVITY_NO_HISTORY,
        // so the opened screen is not kept in the back stack.
        final String navigationUrl = "http://maps.google.co.in/maps?q=" + Uri.encode(address);
        screenView.fillCustomer(customerName, address);
        screenView.setOnMapClickListener(v1 -> {
            Intent mapsInt = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUrl));
            mapsInt.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(mapsInt);
        });
    }

    private void fillNotesMenuItem() {
        // The notes list must be non-null, because its size is read directly.
        int notesCount = ticketDetailed.getNotes().size();
        screenView.setNotesCount(notesCount);
    }

    private void fillContact() {
        screenView.fillContact(ticketDetailed.getOwner());
    }

    private void updateTicketDetails(boolean silent) {
        // A silent reload, from the refresh event, leaves the spinner hidden.
        if (!silent)
            showSpinnerDialog();
        Claims claim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
        // With no stored session, the session is cleared and the user is sent to sign in, so no
        // request is made.
        if (claim.getSession() == null) {
            Session.clearSession(this);
            StartAuthActivity.run(this);
            return;
        }
        // Incoming calls need an FCM token sent with the request (reply 31). Otherwise the detail
        // is requested without a token (reply 27).
        if (CommonSingleton.getInstance().getLvgConf().isIncomingCallEnabled()) {
            updateTicketDetailsWithFcmToken();
        } else {
            final Session session = claim.getSession().toSession();
            getNet().getSelfServiceTicketDetails(new NetMetaData(27, hashCode), session, claim.getTicketId(), null);
        }
    }

    private void updateTicketDetailsWithFcmToken() {
        Claims claim = Claims.getClaimById(CommonSingleton.getInstance().getCurrentTicketId());
        final Session session = claim.getSession().toSession();
        // The detail reply uses id 31 with a token. Its routing also stores the VoIP ref code.
        if (FCM.isPlayServicesAvailable()) {
            FCM.getInstance().requestFirebaseToken(new FCM.FirebaseTokenListener() {
                @Override
                public void onSuccess(String fcmToken) {
                    getNet().getSelfServiceTicketDetails(new NetMetaData(31, SelfServiceMainActivity.this.hashCode), session, claim.getTicketId(), fcmToken);
                }

                @Override
                public void onError(Throwable e) {
                    // A no-internet token failure falls back to the tokenless request (27). Any
                    // other failure is logged and reported as an alert, and no detail request is
                    // sent.
                    if (e instanceof FCM.FCMNoInternetException) {
                        getNet().getSelfServiceTicketDetails(new NetMetaData(27, SelfServiceMainActivity.this.hashCode), session, claim.getTicketId(), null);
                    } else {
                        ErrorHandler.getInstance().setError(new Exception(e), "VoIP - GCM registration error");
                        EventAlert.message(getString(R.string.voip_gcm_registration_error));
                    }
                }
            });
        } else {
            // Without Play Services no token can be requested, so the error is logged, a dialog is
            // shown and no detail request is made.
            ErrorHandler.getInstance().setError(new Exception(), "VoIP - Google Play Services are not installed");
            LvgDialogs.showNoGooglePlayServicesAlert(this);
        }
    }

    private void updateUIbySettings(LvgSettings lvgSettings) {
        CommonSingleton.getInstance().setServerSetting(lvgSettings);
        AntiFraudHelper flow;
        String flowName;

        // The main action is chosen by priority: voip, then live, then photo, else offline
        // capture. For example, settings allowing both "live" and "photo" give the "live" flow
        // with liveStreaming.
        if (lvgSettings.checkSelfServiceLiveCollaboration("voip")) {
            flowName = "voip";
            flow = new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), SelfServiceMainActivity.this::startOutgoingCall);
        } else if (lvgSettings.checkSelfServiceLiveCollaboration("live")) {
            flowName = "live";
            flow = new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), SelfServiceMainActivity.this::liveStreaming);
        } else if (lvgSettings.checkSelfServiceLiveCollaboration("photo")) {
            flowName = "photo";
            flow = new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), () -> takePhoto(false));
        } else {
            flowName = "disabled";
            flow = new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), () -> captureOfflinePhotoAndVideo(null));
        }

        screenView.updateViewByFlow(flowName, flow);
        screenView.updateViewBySettings(CommonSingleton.getInstance().getLvgConf(), lvgSettings, claim);

        // A changed EULA opens the disclaimer and returns before the spinner is removed and before
        // the closed-ticket check.
        if (CustomEulaHelper.checkCustomEulaChanged(claim.getId())) {
            LvgDisclaimerActivity.startActivity(this, SelfServiceMainActivity.class);
            return;
        }

        dismissSpinnerDialog();

        // The static ticket is set on both paths here: onResume calls this only when it is
        // non-null, and the settings reply follows a detail reply.
        checkClosedTicketsFeatureEnabled(ticketDetailed.getStatus());
    }

    private void checkClosedTicketsFeatureEnabled(Integer status) {
        // The closed-ticket alert needs the global config flag and the ticket's own flag to be
        // true as well as the closed status.
        boolean isGlobalEnabled = CommonSingleton.getInstance().getLvgConf().isClosedTicketsFeatureEnabled();
        boolean isLocalEnabled = ticketDetailed.isDoNotServeClosedTickets();

        // 300 is the closed ticket status
        if (status != null && status == Ticket.TicketStatus.TICKET_STATUS_CLOSED.getStatus()
                && isGlobalEnabled && isLocalEnabled) {

            // A ticket label from the server is used when set, otherwise the default name. The
            // owner's display name is used when an owner exists, otherwise the "your supervisor"
            // text.
            final String definedTicketName = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
            final String ticketName = TextUtils.isEmpty(definedTicketName) ? getString(R.string.ticket_default_name) : definedTicketName;

            final String lastUserName = getString(R.string.your_supervisor);
            final String displayedLastUserName = ticketDetailed.getOwner() != null ?
                    TextFormatterUtils.contactDisplayedName(UserProfile.ownerToContact(ticketDetailed.getOwner())) : lastUserName;

            LvgDialogs.showClosedClaimAlert(SelfServiceMainActivity.this, ticketName, displayedLastUserName, () -> {
                // With more than one self-service claim, the user goes back to the claims list and
                // this activity is not finished. Otherwise sign-in opens and this activity
                // finishes.
                if (Claims.getSelfServiceFlowClaimsCount() > 1) {
                    StartClaimsActivity.start(SelfServiceMainActivity.this, false);
                } else {
                    StartAuthActivity.run(SelfServiceMainActivity.this);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the closed-ticket alert, except that with a single claim the whole task is
        // closed through finishAffinity.
        if (Claims.getSelfServiceFlowClaimsCount() > 1) {
            StartClaimsActivity.start(this, false);
        } else {
            finishAffinity();
        }

    }

    protected void uploadMediaFilesFromGallery() {
        // Opens the multi-select media gallery with no tag. Its result is split by
        // pickMediaResults.
        LvgFileGalleryActivity.starter(SelfServiceMainActivity.this, "file_media", null, true, PICK_MEDIA);
    }

    protected void captureOfflinePhotoAndVideo(StreamActivityConf inConf) {
        // Shared capture state is reset first: the demonstration, the camera settings and the
        // claim-change flag. The disclaimer is also told to return to StreamActivityPRO.
        CommonSingleton.getInstance().setDemonstration(null);

        LvgApplication.clearCameraSettings();

        WorkStatus workStatus = WorkStatus.OFFLINE_MODE;

        Claims.setIsChange(false);
        LvgDisclaimerActivity.backToActivity = StreamActivityPRO.class;

        StreamActivityConf conf;
        // Without a supplied config, a default SDK3 config is built with the ticket owner's
        // profile (none while the ticket's detail has not loaded).
        if (inConf == null) {
            UserProfile profile = ticketDetailed != null ? ticketDetailed.getOwner() : null;
            conf = new StreamActivityConf.Builder()
                    .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                    .setSpeedTestVisibility(View.GONE)
                    .setUserProfile(profile)
                    .build();
            // Both branches start the SDK3 camera in offline mode under REQ_ID_STREAM_ACTIVITY, so
            // captured files come back through pickMediaResults.
            new Sdk3CameraStarter().start(this, REQ_ID_STREAM_ACTIVITY, conf, claim.getId(), workStatus);
        } else {
            conf = inConf;
            new Sdk3CameraStarter().start(this, REQ_ID_STREAM_ACTIVITY, conf, claim.getId(), workStatus);
        }
    }

    private void sendEmail() {
        // Without a contact email, the contact alert is shown. With one, a mailto chooser with an
        // empty title opens.
        if (TicketDetailed.weHaveContactEmail(ticketDetailed)) {
            String emailAddress = ticketDetailed.getOwner().getEmail();
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
            startActivity(Intent.createChooser(intent, ""));
        } else {
            showContactAlert();
        }
    }

    @Override
    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        // A detail reload (with spinner) happens only when the change leaves the device connected.
        if (LvgCommonUtils.isHasInternetConnection(this))
            updateTicketDetails(false);
    }

    private void startOutgoingCall() {
        // If a phone call is already in progress, only a toast is shown.
        if (TelephonyUtils.isCalling(this)) {
            toast("Phone is in use");
            return;
        }

        if (TicketDetailed.weHaveContactPhone(ticketDetailed)) {
            Contact contact = UserProfile.ownerToContact(ticketDetailed.getOwner());
            String name = TextFormatterUtils.contactDisplayedName(contact);

            // Offline, the dialog's OK just removes the spinner. Online, the call screen opens
            // with the claim, the ticket and the owner converted to a Contact.
            if (!CommonUtils.isHasInternetConnection()) {
                LvgDialogs.showInternetProblemDialog(this, new LvgDialogs.OnOk() {
                    @Override
                    public void ok() {
                        dismissSpinnerDialog();
                    }
                });
            } else {
                LvgOutgoingCallActivity.start(this, claim, ticketDetailed, contact.getPhone(), name, contact.getContactType(), contact.getUserProfile());
            }
        } else {
            showContactAlert();
        }
    }

    private void cellularCall() {
        if (TicketDetailed.weHaveContactPhone(ticketDetailed)) {
            String tel = ticketDetailed.getOwner().getPhone();
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tel, null));
            startActivity(callIntent);
        } else {
            showContactAlert();
        }
    }

    private void showContactAlert() {
        // The alert's OK removes any spinner left by the action that led here.
        LvgDialogs.showErrorAlert(this, "contact_error_alert", getString(R.string.alert), getString(R.string.contact_information_is_not_available), this::dismissSpinnerDialog);
    }

    protected void uploadDocuments(String tag) {
        // Each picker passes an optional tag as the subfolder. Its request code decides the
        // SaveHelper type in onActivityResult.
        LvgFileGalleryActivity.starter(SelfServiceMainActivity.this, "file_document", tag, true, PICK_DOCUMENTS);
    }

    protected void uploadPhotos(String tag) {
        LvgFileGalleryActivity.starter(SelfServiceMainActivity.this, "file_image", tag, true, PICK_IMAGE);
    }

    protected void uploadVideos(String tag) {
        LvgFileGalleryActivity.starter(SelfServiceMainActivity.this, "file_video", tag, true, PICK_VIDEO);
    }

    private void takePhoto(boolean isTakePhotoAsAttachment) {
        String message = getString(R.string.adjust_focus);
        // Before the detail has loaded, the title falls back to "#" followed by the ticket id.
        String title = ticketDetailed != null ? TextFormatterUtils.ticketName(ticketDetailed) : "#" + claim.getTicketId();

        // Most stream controls are hidden. As an attachment, the photo button loses its
        // background.
        StreamActivityConf streamActivityConf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .setPitchGaugeVisibility(View.GONE)
                .setSharedVisibility(View.GONE)
                .setStartStreamVisibility(View.GONE)
                .setSpeedTestVisibility(View.GONE)
                .setInfoVisibility(View.GONE)
                .setTakePhotoAsAttachment(isTakePhotoAsAttachment)
                .setShowMessageTime(15000)
                .setMessage(message)
                .setTitle(title)
                .setPhotoButtonBackgroundEnabled(!isTakePhotoAsAttachment)
                .build();

        // The capture, with this config, is wrapped in its own AntiFraudHelper and triggered at
        // once with a null view, as if clicked.
        AntiFraudHelper antiFraudHelper =
                new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), () -> captureOfflinePhotoAndVideo(streamActivityConf));
        antiFraudHelper.onClick(null);
    }

    private void liveStreaming() {
        final StreamActivityConf conf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .build();

        // Unlike the other capture paths, this runs in online mode, but its result returns under
        // the same request code.
        StreamActivityPRO.start(this, REQ_ID_STREAM_ACTIVITY, conf, claim.getId(), WorkStatus.ONLINE_MODE);
    }

    @Override
    public void onViewBackPressed() {
        onBackPressed();
    }

    /**
     * Merges the server media lists with local UploadFiles rows so each item shows once. A local
     * row whose server copy is ready gets status -6 and is saved. Otherwise a placeholder built
     * from the local row is added, and any server entry with the same key is dropped. Attachments
     * match by remote id; videos and photos match their UUID against uuidHash, and a recording
     * (uploaded as an attachment) also matches the attachments by remote id.
     */
    private void makeAdapters(TicketDetailed td) {
        // With no ticket, only the adapter positions are reset and the lists stay as they were.
        if (td == null) {
            screenView.setAdaptersToStartPosition();
            return;
        }

        List<UploadFiles> attachments = UploadFiles.getClaimAttachments(td.getId());
        // Each display collection is rebuilt from the server list on every call, so repeated
        // merges do not pile up entries.
        td.getAttachmentsCollection().clear();
        td.getAttachmentsCollection().addAll(td.getAttachments());
        for (UploadFiles itemAttachments : attachments) {
            boolean existInRemoteAttach = false;
            for (Attachment item : td.getAttachmentsCollection()) {
                if (item.getId() == null) {
                    continue;
                }
                if (itemAttachments.getRemoteId() == item.getId() && item.isReady()) {
                    existInRemoteAttach = true;
                    itemAttachments.setStatus(-6);
                    itemAttachments.save();
                    break;
                }
            }
            if (!existInRemoteAttach) {
                Attachment localAttachment = Attachment.createAttachmentFromUploadFile(itemAttachments);
                td.getAttachmentsCollection().add(localAttachment);
                // The loop walks the server list while removing from the display collection, so
                // the removals do not disturb it.
                for (Attachment item : td.getAttachments()) {
                    if (item.getId() == null) {
                        continue;
                    }
                    if (itemAttachments.getRemoteId() == item.getId()) {
                        td.getAttachmentsCollection().remove(item);
                    }
                }
            }
        }

        List<UploadFiles> videos = UploadFiles.getClaimVideo(td.getId());
        td.getVideosCollection().clear();
        td.getVideosCollection().addAll(td.getVideos());
        for (UploadFiles itemVideos : videos) {
            boolean existInRemoteVideo = false;
            // an uploaded recording is the ticket's attachment
            for (Attachment item : td.getAttachments()) {
                if (item.getId() != null && itemVideos.getRemoteId() == item.getId()) {
                    if (item.isReady()) {
                        existInRemoteVideo = true;
                        itemVideos.setStatus(-6);
                        itemVideos.save();
                    } else {
                        td.getAttachmentsCollection().remove(item);
                    }
                }
            }
            for (Video item : td.getVideosCollection()) {
                if (itemVideos.getVideoUUID() == null) {
                    continue;
                }
                if (itemVideos.getVideoUUID().equals(item.getUuidHash()) && item.isReady()) {
                    existInRemoteVideo = true;
                    itemVideos.setStatus(-6);
                    itemVideos.save();
                    break;
                }
            }
            if (!existInRemoteVideo) {
                Video localVideo = Video.createVideoFromUploadFile(itemVideos);
                td.getVideosCollection().add(localVideo);
                for (Video item : td.getVideos()) {
                    if (itemVideos.getVideoUUID() == null) {
                        continue;
                    }
                    if (itemVideos.getVideoUUID().equals(item.getUuidHash())) {
                        td.getVideosCollection().remove(item);
                    }
                }
            }
        }
        // This reads the static ticket, which every caller has already set to td. It must follow
        // the video merge and run before image attachments are added to photos.
        makeVideoAsDemonstration();

        List<UploadFiles> images = UploadFiles.getClaimPhotos(td.getId());
        td.getPhotosCollection().clear();
        td.getPhotosCollection().addAll(td.getPhotos());
        // This replaces the photo collection just filled, keeping only ready server photos and
        // adding local snapshots.
        prepareOnlineSnapshots(td);
        for (UploadFiles itemPhoto : images) {
            boolean existInRemotePhoto = false;
            for (Photo item : td.getPhotosCollection()) {

                if (itemPhoto.getPhotoUUID() == null) {
                    continue;
                }

                if (itemPhoto.getPhotoUUID().equals(item.getUuidHash()) && item.isReady()) {
                    existInRemotePhoto = true;
                    itemPhoto.setStatus(-6);
                    itemPhoto.save();
                    break;
                }
            }
            if (!existInRemotePhoto) {
                Photo localPhoto = Photo.createPhotoFromUploadFile(itemPhoto);
                td.getPhotosCollection().add(localPhoto);
                for (Photo item : td.getPhotos()) {
                    if (itemPhoto.getPhotoUUID() == null) {
                        continue;
                    }
                    if (itemPhoto.getPhotoUUID().equals(item.getUuidHash())) {
                        td.getPhotosCollection().remove(item);
                    }
                }
            }
        }

        // Image attachments are added to the photos before the photo adapter is built.
        // initAttachments then keeps only attachments that are neither image nor video.
        getPhotoAttachments();
        initPhotos();
        initAttachments();

        // Example: a local ticket that is still open and has one photo is moved to the progress
        // status on both the stored claim and td.
        if (td.isLocal() && td.getStatus().intValue() == Ticket.TicketStatus.TICKET_STATUS_OPEN.getStatus() && (td.getPhotosCollection().size() > 0 || td.getVideosCollection().size() > 0)) {
            claim.setStatus(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatus());
            claim.setStatusText(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatusText());
            claim.save();
            td.setStatus(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatus());
            td.setStatusText(Ticket.TicketStatus.TICKET_STATUS_PROGRESS.getStatusText());
        }

        screenView.setAdaptersToStartPosition();
    }

    private void prepareOnlineSnapshots(TicketDetailed td) {
        // Only ready server photos are kept. A local snapshot whose UUID matches a ready server
        // photo has its record and file deleted.
        List<Photo> allDataFromServer = td.getPhotos();
        List<Photo> onlyReadyPhotosFromServer = new ArrayList<>();
        for (Photo photo : allDataFromServer) {
            if (photo.isReady()) {
                onlyReadyPhotosFromServer.add(photo);
            }
        }
        td.getPhotosCollection().clear();
        td.getPhotosCollection().addAll(onlyReadyPhotosFromServer);

        List<PhotoFiles> onlineSnapshots = PhotoFiles.getFilesByTicketId(td.getId());
        if (onlineSnapshots != null) {
            for (Photo readyPhotoServer : td.getPhotosCollection()) {
                for (PhotoFiles onlyLocalPhoto : onlineSnapshots) {

                    if (readyPhotoServer.getUuidHash().equals(onlyLocalPhoto.getPhotoUUID())) {
                        onlyLocalPhoto.deleteRecAndFile();
                    }
                }
            }
        }

        // The rows are read again after the deletions, so only snapshots with no ready server copy
        // become local placeholders.
        onlineSnapshots = PhotoFiles.getFilesByTicketId(td.getId());
        if (onlineSnapshots != null) {
            for (PhotoFiles currPhoto : onlineSnapshots) {
                Photo onlyLocalPhoto = Photo.createPhotoFromOnlineSnapshot(currPhoto);
                td.getPhotosCollection().add(onlyLocalPhoto);
            }
        }
    }

    private void makeVideoAsDemonstration() {

        // Video attachments are added to the video collection first, so they are grouped together
        // with the real videos.
        if (ticketDetailed.getAttachmentsCollection() != null && !ticketDetailed.getAttachmentsCollection().isEmpty()) {
            for (Attachment attachment : ticketDetailed.getAttachmentsCollection()) {
                if ("video".equals(attachment.getContent().getContentType())) {
                    Video videoFromAttachment = Video.createVideoFromAttachment(attachment);
                    ticketDetailed.getVideosCollection().add(videoFromAttachment);
                }
            }
        }
        // Trace with ids [5,5,null,7]: the result is groups 5 [v0,v1], 0 [v2] and 7 [v3]. A null
        // id is read as 0 and always starts a new group, and the last item closes its group. An
        // empty collection gives no groups.
        videoDemonstrationList = new ArrayList<>();
        int beginDemonstrationId = -1;
        VideoDemonstration videoDemonstration = new VideoDemonstration();
        List<Video> videos = new ArrayList<>();
        int size = ticketDetailed.getVideosCollection().size();
        int index = 0;

        // group consecutive videos with the same demonstration id
        for (Video video : ticketDetailed.getVideosCollection()) {
            if (video.getDemonstrationId() != null && video.getDemonstrationId() == beginDemonstrationId) {
                if (index != 0) {
                    videos.add(video);
                }
                videoDemonstration.setList(videos);
                if (index == size - 1) {
                    videoDemonstration.setDemonstrationId(beginDemonstrationId);
                    videoDemonstration.setList(videos);
                    videoDemonstrationList.add(videoDemonstration);
                }
            } else {
                beginDemonstrationId = MoreObjects.firstNonNull(video.getDemonstrationId(), 0);
                if (index != 0) {
                    videoDemonstration.setList(videos);
                    videoDemonstrationList.add(videoDemonstration);
                    videoDemonstration = new VideoDemonstration();
                    videos = new ArrayList<>();
                }
                videoDemonstration.setDemonstrationId(beginDemonstrationId);
                videos.add(video);
                if (index == size - 1) {
                    videoDemonstration.setDemonstrationId(beginDemonstrationId);
                    videoDemonstration.setList(videos);
                    videoDemonstrationList.add(videoDemonstration);
                }
            }
            index++;
        }

        VideosAdapter videosAdapter = new VideosAdapter();
        if (!videoDemonstrationList.isEmpty()) {
            // Groups are ordered by the reverse of sortByContentCreatedAt. Any group, photo or
            // document also enables the review block, but only when the ticket's gallery is
            // enabled.
            List<VideoDemonstration> videosListByDate = VideoDemonstration.sortByContentCreatedAt(videoDemonstrationList);
            Collections.reverse(videosListByDate);
            videosAdapter.replace(videosListByDate);
            if (ticketDetailed.isGalleryEnabled()) {
                screenView.setReviewBlockAsEnabled(true);
            }
        }
        // A new adapter is set even when there are no groups, so old items are cleared.
        screenView.setVideoAdapter(videosAdapter, videoClickListener);
    }

    private void getPhotoAttachments() {

        if (ticketDetailed.getAttachmentsCollection() != null && !ticketDetailed.getAttachmentsCollection().isEmpty()) {
            for (Attachment attachment : ticketDetailed.getAttachmentsCollection()) {
                if ("image".equals(attachment.getContent().getContentType())) {
                    Photo photoFromAttachment = Photo.createPhotoFromAttachment(attachment);
                    ticketDetailed.getPhotosCollection().add(photoFromAttachment);
                }
            }
        }
    }

    private void initPhotos() {
        PhotosAdapter photosAdapter = new PhotosAdapter();
        // The photos are ordered by the reverse of sortByContentCreatedAt. An empty or null
        // collection leaves the new adapter empty.
        if (ticketDetailed.getPhotosCollection() != null && !ticketDetailed.getPhotosCollection().isEmpty()) {
            List<Photo> photoList = Photo.sortByContentCreatedAt(ticketDetailed.getPhotosCollection());
            Collections.reverse(photoList);
            photosAdapter.replace(photoList);
            if (ticketDetailed.isGalleryEnabled()) {
                screenView.setReviewBlockAsEnabled(true);
            }

        }
        screenView.setPhotoAdapter(photosAdapter, photoClickListener);
    }

    private void initAttachments() {
        AttachmentsAdapter attachmentsAdapter = new AttachmentsAdapter();
        // Cleared on each call so the documents list is rebuilt fresh. attachmentClickListener
        // indexes it by position.
        ticketDetailed.getDocumentAttachmentsCollection().clear();
        if (ticketDetailed.getAttachmentsCollection() != null && !ticketDetailed.getAttachmentsCollection().isEmpty()) {
            for (Attachment attachment : ticketDetailed.getAttachmentsCollection()) {
                if (!"video".equals(attachment.getContent().getContentType()) &&
                        !"image".equals(attachment.getContent().getContentType())) {
                    ticketDetailed.getDocumentAttachmentsCollection().add(attachment);
                }
            }
            if (ticketDetailed.isGalleryEnabled()) {
                screenView.setReviewBlockAsEnabled(true);
            }
        }

        List<Attachment> listAttachments = Attachment.sortByContentCreatedAt(ticketDetailed.getDocumentAttachmentsCollection());
        // A null result from the sort is replaced by an empty list so the adapter always gets a
        // list.
        if (listAttachments == null) {
            listAttachments = new ArrayList<>();
        }

        Collections.reverse(listAttachments);

        attachmentsAdapter.replace(listAttachments);
        screenView.setAttachmentAdapter(attachmentsAdapter, attachmentClickListener);
    }

    private final LvgBaseAdapter.OnAdapterClickListener attachmentClickListener = new LvgBaseAdapter.OnAdapterClickListener() {
        @Override
        public void onItemClick(int position) {
            if (ticketDetailed == null)
                return;

            List<Attachment> listAttachment = ticketDetailed.getDocumentAttachmentsCollection();

            // The position indexes the document collection that initAttachments built.
            Attachment selectedAttachment = listAttachment.get(position);

            // A PDF opens in the PDF viewer. Anything else opens in a dialog with a transparent
            // window background, when the dialog has a window.
            String pdfMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
            if (selectedAttachment.getMimeType().equals(pdfMimeType)) {

                LvgPdfViewActivity.starter(SelfServiceMainActivity.this, claim, ticketDetailed, position);

            } else {

                LoadDocumentDialog d = new LoadDocumentDialog(SelfServiceMainActivity.this, claim, ticketDetailed, position);
                if (d.getWindow() != null) {
                    d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }
                d.show();
            }
        }
    };

    private final LvgBaseAdapter.OnAdapterClickListener photoClickListener = new LvgBaseAdapter.OnAdapterClickListener() {
        @Override
        public void onItemClick(int position) {
            if (ticketDetailed == null)
                return;
            // The slideshow gets the whole ticket and the tapped position.
            LvgSlideshowActivity.starter(SelfServiceMainActivity.this, ticketDetailed, position);
        }
    };

    private final LvgBaseAdapter.OnAdapterClickListener videoClickListener = new LvgBaseAdapter.OnAdapterClickListener() {
        @Override
        public void onItemClick(int position) {
            if (ticketDetailed == null) {
                return;
            }
            boolean canPlay = false;
            // A group plays when the device is online, or when every video in it is local.
            if (CommonUtils.isHasInternetConnection() || hasLocalVideo(videoDemonstrationList.get(position).getList())) {
                canPlay = true;
            }

            if (canPlay) {
                StartVideoViewActivity.starter(SelfServiceMainActivity.this, ticketDetailed, videoDemonstrationList.get(position).getList());
            } else {
                Toast.makeText(SelfServiceMainActivity.this, getString(R.string.error_internet_connection_required_for_video), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private boolean hasLocalVideo(List<Video> videos) {
        // Works on a copy of the list. An empty list returns true.
        List<Video> videoList = new ArrayList<>(videos);

        for (Video video : videoList) {
            if (!video.isLocal()) {
                return false;
            }
        }
        return true;
    }

    private void makeListenersForPlusButtons() {
        // All three plus buttons open their choice dialog through an AntiFraudHelper with the
        // ticket id. The backup button opens the backup screen directly.
        screenView.setPlusButtonPicturesListener(new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), SelfServiceMainActivity.this::showChoosePhotoDialog));

        screenView.setPlusButtonVideoListener(new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), SelfServiceMainActivity.this::showChooseVideoDialog));

        screenView.setPlusButtonAttachment(new AntiFraudHelper(SelfServiceMainActivity.this, claim.getTicketId(), SelfServiceMainActivity.this::showChooseAttachmentAndPhotoDialog));

        screenView.setBackUpClickListener(v -> LvgBackupActivity.start(SelfServiceMainActivity.this, true));
    }


    protected void showChoosePhotoDialog() {
        // The index of the tapped entry follows the order in which entries are added. Index 2
        // exists only when Google Photos is installed.
        List<String> entryList = new ArrayList<>();
        entryList.add(getResources().getString(R.string.dialog_take_photo));
        entryList.add(getResources().getString(R.string.dialog_choose_photo_from_gallery));
        if (isGooglePhotosInstalled) {
            entryList.add(getResources().getString(R.string.dialog_choose_photo_from_google_photo));
        }

        // The picture tag is worked out from the cached ticket and used as the gallery subfolder.
        final String subFolder = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);
        LvgDialogs.showChooseMediaSourceDialog(SelfServiceMainActivity.this, "", entryList, (dialog, which) -> {
            switch (which) {
                case 0:
                    captureOfflinePhotoAndVideo(null);
                    break;
                case 1:
                    uploadPhotos(subFolder);
                    break;
                case 2:
                    selectContentFromGooglePhotos(PICK_PHOTO_GOOGLE_PHOTOS);
                    break;
            }
        });
    }

    protected void showChooseVideoDialog() {
        // Same layout as the photo dialog: camera, gallery with the ticket's tag, then Google
        // Photos when installed.
        List<String> entryList = new ArrayList<>();
        entryList.add(getResources().getString(R.string.dialog_take_video));
        entryList.add(getResources().getString(R.string.dialog_choose_video_from_gallery));
        if (isGooglePhotosInstalled) {
            entryList.add(getResources().getString(R.string.dialog_choose_video_from_google_photo));
        }

        final String subFolder = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);
        LvgDialogs.showChooseMediaSourceDialog(SelfServiceMainActivity.this, "", entryList, (dialog, which) -> {
            switch (which) {
                case 0:
                    captureOfflinePhotoAndVideo(null);
                    break;
                case 1:
                    uploadVideos(subFolder);
                    break;
                case 2:
                    selectContentFromGooglePhotos(PICK_VIDEO_GOOGLE_PHOTOS);
                    break;
            }
        });
    }

    protected void showChooseAttachmentAndPhotoDialog() {
        List<String> entryList = new ArrayList<>();
        entryList.add(getResources().getString(R.string.dialog_upload_document));
        entryList.add(getResources().getString(R.string.dialog_take_photo));
        // Entry 0 opens the document picker with no tag. Entry 1 takes a photo as an attachment.
        LvgDialogs.showChooseMediaSourceDialog(SelfServiceMainActivity.this, "", entryList,
                (dialog, which) -> {
                    if (which == 0) {
                        uploadDocuments(null);
                    }
                    if (which == 1) {
                        takePhoto(true);
                    }
                });
    }

    @Override
    protected void showSpinnerDialog() {
        // No message, so the splash text is set to empty.
        showSpinnerDialog(null);
    }

    @Override
    protected void showSpinnerDialog(String message) {
        // Without the splash layout the base spinner is used. With it, the overlay is shown, and
        // its text and color are set on each call.
        if (rlSplash == null) {
            super.showSpinnerDialog(message);
        } else {
            rlSplash.setVisibility(View.VISIBLE);
            if (splashTextView != null) {
                splashTextView.setText(TextUtils.isEmpty(message) ? "" : message);
                splashTextView.setTextColor(getResources().getColor(R.color.primary_text));
            }
        }
    }

    @Override
    protected void dismissSpinnerDialog() {
        // Both the base spinner and the splash overlay are hidden, whichever was used.
        super.dismissSpinnerDialog();
        if (rlSplash != null) {
            rlSplash.setVisibility(View.GONE);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The platform's "status_bar_height" dimension is looked up by name. An id of 0 means it
        // was not found, and the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected void selectContentFromGooglePhotos(int requestCode) {
        // Nothing happens without Google Photos. When offline, only the internet dialog is shown.
        if (!isGooglePhotosInstalled) {
            return;
        }

        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showInternetProblemDialog(this, null);
            return;
        }

        Intent requestedIntent;
        switch (requestCode) {
            case PICK_MULTIMEDIA_GOOGLE_PHOTOS:
                requestedIntent = getPhotoAndVideoGooglePhotosIntent();
                break;
            case PICK_VIDEO_GOOGLE_PHOTOS:
                requestedIntent = getVideoGooglePhotosIntent();
                break;
            case PICK_PHOTO_GOOGLE_PHOTOS:
            default:
                // Any unknown code is treated as a photo pick, and the code itself is rewritten so
                // the result still routes through isGooglePhotosContent.
                requestCode = PICK_PHOTO_GOOGLE_PHOTOS;
                requestedIntent = getPhotoGooglePhotosIntent();
                break;
        }

        // The intent is aimed at the Google Photos activity found among those that resolve it. If
        // none matches, nothing starts.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(requestedIntent, 0);
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info = list.get(i);
            if (info == null) {
                continue;
            }

            String packageName = info.activityInfo.packageName;
            if ("com.google.android.apps.photos".equals(packageName)) {
                requestedIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                startActivityForResult(requestedIntent, requestCode);
                break;
            }
        }
    }

    private Intent getPhotoGooglePhotosIntent() {
        // GET_CONTENT for images with multiple selection, pointed at the external images
        // collection.
        Intent requestedIntent = new Intent();
        requestedIntent.setAction(Intent.ACTION_GET_CONTENT);
        requestedIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        requestedIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        return requestedIntent;
    }

    private Intent getVideoGooglePhotosIntent() {
        // The same as the photo intent, but for videos in the external video collection.
        Intent requestedIntent = new Intent();
        requestedIntent.setAction(Intent.ACTION_GET_CONTENT);
        requestedIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        requestedIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");

        return requestedIntent;
    }

    private Intent getPhotoAndVideoGooglePhotosIntent() {
        // Openable content of any type, with multiple selection.
        Intent requestedIntent = new Intent();
        requestedIntent.setAction(Intent.ACTION_GET_CONTENT);
        requestedIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        requestedIntent.addCategory(Intent.CATEGORY_OPENABLE);
        requestedIntent.setType("*/*");

        return requestedIntent;
    }

    public List<SaveHelper> getSaveHelpers() {
        // Created on first use, so it is never null for onDestroy or for the helpers being added.
        if (mSaveHelpers == null) {
            mSaveHelpers = new ArrayList<>();
        }
        return mSaveHelpers;
    }

    private boolean isGooglePhotosContent(int requestCode) {
        // All three Google Photos codes are recognized here; any other code returns false.
        switch (requestCode) {
            case PICK_PHOTO_GOOGLE_PHOTOS:
            case PICK_VIDEO_GOOGLE_PHOTOS:
            case PICK_MULTIMEDIA_GOOGLE_PHOTOS:
                return true;
            default:
                return false;
        }
    }
}
