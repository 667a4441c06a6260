/*
 * Holds the report wizard's shared state in one process-wide instance that every wizard screen
 * reads through getInstance and that clear drops. preparePhotoList fills claimsPhotoList, the
 * select step toggles selectedPhotos, and updateSortedPhotos merges that selection into
 * sortedPhotos, which the drag step reorders in place and the caption step indexes by position.
 * makeReportWrapper turns sortedPhotos, captions, the selected type id and answers into one
 * request body. postReportToServer sends it tagged with this instance's hash code, and the two
 * sticky EventBus subscribers match replies by that hash and hand them to the attached activity.
 */
package com.zalrotia.sdk2.controllers.ui;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.starters.Sdk3CameraStarter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.report.ReportModel;
import restmodule.models.NetMetaData;
import restmodule.net.wrappers.ReportWrapper;

/**
 * The report wizard's state: the ticket's photos, the chosen type and answers, the chosen photos
 * in their order with their captions, and the result. It outlives a recreated screen and is
 * cleared when the wizard closes.
 */
public class ReportPresenter {

    /**
     * Request code placed in the post's NetMetaData; the subscribers below match replies by hash
     * code, not by this number.
     */
    private static final int REQUEST_POST_REPORT = 29;
    /**
     * Created lazily by getInstance; clear sets it to null, so the next getInstance starts an
     * empty wizard.
     */
    private static ReportPresenter instance;

    public String currentScreen;
    public int pdfSystemNameId;
    public boolean isOfflineReport;
    public List<Photo> claimsPhotoList;
    public List<Photo> sortedPhotos;
    public ReportModel.Settings reportSettings;
    public ReportModel.ReportResult reportResult;

    private LvgBaseReportActivity activity;
    private int claimId;
    private ReportModel.ReportType selectedType;
    private ArrayList<ReportWrapper.ReportAnswers> answers;
    private final List<Photo> selectedPhotos = new ArrayList<>();
    private final List<String> captions = new ArrayList<>();

    /**
     * Synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized ReportPresenter getInstance() {
        if (instance == null) {
            instance = new ReportPresenter();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    /**
     * The presenter hears the answers to its requests while it has a screen.
     */
    public void setActivity(LvgBaseReportActivity activity) {
        this.activity = activity;
        // Registers at most once per instance; because both subscribers are sticky, registering
        // also delivers a matching reply that was posted sticky while no screen was attached.
        if (activity != null && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else if (activity == null) {
            // Passing null detaches the screen and stops delivery to this presenter.
            EventBus.getDefault().unregister(this);
        }
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public int getClaimId() {
        return claimId;
    }

    /**
     * The ticket's photos: online the server's photos and image attachments, offline the photos
     * still on the device.
     */
    public void preparePhotoList() {
        List<Photo> photos = new ArrayList<>();
        // Read before the branch but used only online; a null ticket leaves the online list empty.
        TicketDetailed ticket = ClaimDetails.fromLocal(claimId);
        if (!isOfflineReport) {
            if (ticket != null) {
                for (Photo photo : ticket.getPhotos()) {
                    // Only photos whose isReady is true are offered.
                    if (photo.isReady()) {
                        photos.add(photo);
                    }
                }
                for (Attachment attachment : ticket.getAttachments()) {
                    // An attachment is listed only when its content is present and typed "image";
                    // it is converted to Photo so every screen handles both kinds alike.
                    if (attachment.getContent() != null && "image".equals(attachment.getContent().getContentType())) {
                        photos.add(Photo.createPhotoFromAttachment(attachment));
                    }
                }
            }
        } else {
            // Offline, every device photo of the claim is listed first, followed by its image
            // attachments.
            for (UploadFiles file : UploadFiles.getClaimPhotos(claimId)) {
                photos.add(Photo.createPhotoFromUploadFile(file));
            }
            for (UploadFiles file : UploadFiles.getClaimAttachments(claimId)) {
                if ("image".equals(file.getAttachmentType())) {
                    photos.add(Photo.createPhotoFromUploadFile(file));
                }
            }
        }
        // The list is replaced as a whole, so a screen still holding the old list keeps seeing it.
        claimsPhotoList = photos;
    }

    public void updatePhotoData() {
        // Posts the wizard refresh event without changing any state.
        EventReportUpdate.post();
    }

    public void clearSelectScreen() {
        // Resets the selection and the arranged order together, so the next updateSortedPhotos
        // starts from the selection alone.
        selectedPhotos.clear();
        sortedPhotos = null;
    }

    /**
     * Takes photos with the camera for an offline report; the result comes back to the wizard.
     */
    public void startOfflineCamera() {
        // The claim may be missing locally; the camera starter then receives a null id.
        Claims claim = Claims.getClaimById(claimId);
        StreamActivityConf conf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                .build();
        // The camera result returns to the attached activity under ADD_CONTENT_REQUEST_ID, so
        // setActivity must have been called first.
        new Sdk3CameraStarter().start(activity, LvgBaseReportActivity.ADD_CONTENT_REQUEST_ID, conf,
                claim != null ? claim.getId() : null, WorkStatus.OFFLINE_MODE);
    }

    public void setSelectedType(ReportModel.ReportType type, ArrayList<ReportWrapper.ReportAnswers> answers) {
        this.selectedType = type;
        this.answers = answers;
    }

    public ReportModel.ReportType getSelectedType() {
        return selectedType;
    }

    public ArrayList<ReportWrapper.ReportAnswers> getAnswers() {
        return answers;
    }

    /**
     * 0 stands for no type chosen.
     */
    public int getSelectedTypeId() {
        return selectedType != null ? selectedType.getId() : 0;
    }

    public boolean isPhotoSelected(Photo photo) {
        // Linear scan of the current selection.
        return selectedPhotos.contains(photo);
    }

    public void setPhotoSelected(Photo photo, boolean isSelected) {
        // Removing first keeps each photo at most once and moves a reselected photo to the end of
        // the selection order; unselecting a photo that is not in the list changes nothing.
        selectedPhotos.remove(photo);
        if (isSelected) {
            selectedPhotos.add(photo);
        }
        EventReportUpdate.post();
    }

    public int getSelectedPhotoCount() {
        return selectedPhotos.size();
    }

    /**
     * The chosen photos in the order they were chosen, keeping the order already arranged.
     */
    public void updateSortedPhotos() {
        // Example: sortedPhotos [C, A] and selection [A, B, C] after B was picked; the first pass
        // keeps C, A and the second appends B, giving [C, A, B]. A photo that was unselected drops
        // out of both passes.
        List<Photo> sorted = new ArrayList<>();
        // Null on first entry or after clearSelectScreen; the result is then simply the selection
        // order.
        if (sortedPhotos != null) {
            for (Photo photo : sortedPhotos) {
                if (selectedPhotos.contains(photo)) {
                    sorted.add(photo);
                }
            }
        }
        for (Photo photo : selectedPhotos) {
            // Skips photos already kept from the arranged order, so each photo appears once.
            if (!sorted.contains(photo)) {
                sorted.add(photo);
            }
        }
        sortedPhotos = sorted;
    }

    public void setCaption(int position, String caption) {
        // Pads with empty captions so any position can be set directly; for example, setting
        // position 3 on an empty list adds four entries and then fills the last.
        while (captions.size() <= position) {
            captions.add("");
        }
        captions.set(position, caption);
    }

    public String getCaption(int position) {
        // Positions never set read as empty, so callers need no bounds check.
        return position < captions.size() ? captions.get(position) : "";
    }

    public ReportWrapper makeReportWrapper() {
        ArrayList<ReportWrapper.ReportPhotos> photos = new ArrayList<>();
        // Caption i goes with whatever photo sits at position i of sortedPhotos, so captions
        // follow positions, not photos; sortedPhotos must already have been built by
        // updateSortedPhotos.
        for (int i = 0; i < sortedPhotos.size(); i++) {
            photos.add(new ReportWrapper.ReportPhotos(sortedPhotos.get(i).getUuidHash(), getCaption(i)));
        }
        // Type id is 0 when none was chosen; answers are passed as stored and are null if
        // setSelectedType was never called.
        return new ReportWrapper(claimId, getSelectedTypeId(), photos, answers);
    }

    /**
     * Posts the report; the screen then shows the result, or on failure goes back to the title
     * step (or closes when the server refuses the report type).
     */
    public void postReportToServer(Net net) {
        // The hash code tags the request so the subscribers below accept only replies to this
        // presenter.
        net.postReport(new NetMetaData(REQUEST_POST_REPORT, hashCode()), makeReportWrapper());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNetEvent(NetEvent event) {
        // Ignores replies for other senders and waits while no screen is attached; the sticky
        // event is removed only once it has been handled, so a later registration can still
        // receive it.
        if (event.getMetaData().getHashCode() == hashCode() && activity != null) {
            EventBus.getDefault().removeStickyEvent(event);
            activity.afterPostReport(event.getPayload());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventAlert(EventAlert event) {
        // Alerts that are not tied to a request carry no metaData and are ignored here.
        if (event.metaData != null && event.metaData.getHashCode() == hashCode() && activity != null) {
            EventBus.getDefault().removeStickyEvent(event);
            // A 422 status is passed as true, the case that the post's doc describes as the server
            // refusing the report type.
            activity.onServerError(event.errorCode == 422);
            // The server's message is shown after the screen has reacted.
            EventAlert.message(event.message);
        }
    }
}
