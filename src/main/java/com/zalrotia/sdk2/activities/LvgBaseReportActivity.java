/*
 * Runs a multi-step report wizard in which one fragment per step is swapped into a single
 * container, and the step reached is kept in the shared ReportPresenter singleton. The presenter
 * is bound to this activity in onCreate and unbound in onDestroy, so its state survives recreation
 * and is cleared only when the activity really finishes. Startup reads the claim id and offline
 * flag, then fetches report settings (request 28). The sticky response either builds the first
 * step or keeps the one already stored. The bottom left and right buttons move back and forward
 * through type, photo selection, optional drag-and-drop sorting and title. The finish then goes
 * either to the server and the share step, or to the offline PDF step.
 */
package com.zalrotia.sdk2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.activities.event.ReportAdapterTouchEvent;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.fragments.ReportDragDropScreen;
import com.zalrotia.sdk2.fragments.ReportOfflineScreen;
import com.zalrotia.sdk2.fragments.ReportSelectPhotoScreen;
import com.zalrotia.sdk2.fragments.ReportShareScreen;
import com.zalrotia.sdk2.fragments.ReportTitleScreen;
import com.zalrotia.sdk2.fragments.ReportTypeScreen;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.KeyboardUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.report.ReportModel;

/**
 * Screen-name constants double as fragment tags and as the values stored in
 * presenter.currentScreen.
 */
public abstract class LvgBaseReportActivity extends LvgToolbarActivity {

    private final static String TYPE_SCREEN = "TYPE_SCREEN";
    private final static String SELECT_PHOTO_SCREEN = "SELECT_PHOTO_SCREEN";
    private final static String DRAG_DROP_SCREEN = "DRAG_DROP_SCREEN";
    private final static String TITLE_SCREEN = "TITLE_SCREEN";
    private final static String SHARE_SCREEN = "SHARE_SCREEN";
    private final static String REPORT_OFFLINE_SCREEN = "REPORT_OFFLINE_SCREEN";
    public final static String FLAG_IS_OFFLINE_REPORT = "FLAG_IS_OFFLINE_REPORT";
    public final static String CLAIM_ID_BUNDLE = "CLAIM_ID_BUNDLE";
    /**
     * Request code that onActivityResult matches to reload the photo list after content was added.
     */
    public final static int ADD_CONTENT_REQUEST_ID = 1754;
    private ReportTypeScreen typeScreen;
    private ReportSelectPhotoScreen selectPhotoScreen;
    private ReportDragDropScreen dragDropScreen;
    private ReportTitleScreen titleScreen;
    private ReportShareScreen shareScreen;
    private ReportOfflineScreen reportOfflineScreen;

    /**
     * Process-wide instance, so wizard state outlives this activity object until
     * ReportPresenter.clear() is called.
     */
    private ReportPresenter presenter = ReportPresenter.getInstance();
    private TextView tvPicturesSelected;

    private TextView tvReportTitle;
    private TextView tvReportTitleButton;
    private LinearLayout leftButtons;
    private LinearLayout rightButtons;
    private TextView tvReportLeftButton;
    private TextView tvReportRightButton;
    private ImageView ivReportLeftButton;
    private ImageView ivReportRightButton;
    public void showSendingAlert(String mes){
        // Showing a dialog is skipped unless the activity is resumed, so a late result does not
        // raise an alert on a paused or finishing screen.
        if (Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
            dismissSpinnerDialog();
            LvgDialogs.showAlertWithDissmiss(this, "SENDING_ALERT", "", mes, () -> {

            }, dialog -> {
                // Dismissing the sending alert ends the wizard and clears the shared presenter, so
                // the next report starts empty.
                finish();
                ReportPresenter.clear();
            });

        }
    }

    @Override
    public void processErrorAfterMessage(EventAlert event) {
        showSpinner(false);
        // Error code -2 gets the report-specific internet alert; every other code goes to the
        // inherited handling.
        if (event.errorCode == -2) {
            LvgDialogs.showErrorAlert(this, "internet_alert",
                    getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), defaultOk);

        } else super.processErrorAfterMessage(event);

    }
    @Override
    protected int obtainResLayoutId() {
        return R.layout.report_activity;
    }



    /**
     * Alerts that use this callback also close any spinner still showing behind them.
     */
    private final LvgDialogs.OnOk defaultOk = this::dismissSpinnerDialog;

    @Override
    protected void onDestroy() {
        // Drops the presenter's reference to this activity so the singleton does not keep a
        // destroyed activity alive.
        presenter.setActivity(null);
        // Closing the wizard drops its state; a recreation keeps it.
        if (isFinishing()) {
            ReportPresenter.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // A spinner left open across a pause is not kept; steps that need one show it again.
        dismissSpinnerDialog();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come before init(), because init() and the fragments act through the
        // presenter.
        presenter.setActivity(this);
        initViews();
        initListeners();
        init();
        if(presenter.currentScreen!= null){
            // On recreation typeScreen is set to a non-null value; without it,
            // checkIfPresenterIsAlive would see null and rebuild the type step over the restored
            // one.
            typeScreen = new ReportTypeScreen();
            showFragment(presenter.currentScreen);
        }
        if(presenter.pdfSystemNameId == 0){
            // The millisecond clock is narrowed to int, keeping only its low 32 bits, so the id
            // can be negative; it is set only while still 0, once per presenter lifetime.
            presenter.pdfSystemNameId = (int) System.currentTimeMillis();
        }
        checkPermissions(LvgBaseReportActivity.this);
    }

    @Override
    protected void init() {
        super.init();
        if (this.getIntent() == null) {
            finish();
            return;
        }
        // A missing extra stores -1 as the claim id.
        presenter.setClaimId(getIntent().getIntExtra(CLAIM_ID_BUNDLE, -1));
        presenter.isOfflineReport = getIntent().getBooleanExtra(FLAG_IS_OFFLINE_REPORT, false);

        presenter.preparePhotoList();

    }

    @Override
    protected void initViews() {
        super.initViews();
        tvPicturesSelected = findViewById(R.id.tvPicturesSelected);
        tvReportTitle = findViewById(R.id.tvReportTitle);
        tvReportTitleButton = findViewById(R.id.tvReportTitleButton);
        leftButtons = findViewById(R.id.leftButtons);
        rightButtons = findViewById(R.id.rightButtons);
        tvReportLeftButton = findViewById(R.id.tvReportLeftButton);
        tvReportRightButton = findViewById(R.id.tvReportRightButton);
        ivReportLeftButton = findViewById(R.id.ivReportLeftButton);
        ivReportRightButton = findViewById(R.id.ivReportRightButton);
        // setTitle is overridden to write tvReportTitle, so this call must come after that view is
        // looked up.
        setTitle("");
        leftButtons.setVisibility(View.VISIBLE);
        rightButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // System back runs the same step-back logic as the left button, including the close
        // confirmation on the first step.
        leftButtons.performClick();
    }

    /**
     * A type error ends the activity; any other server error returns to the title step so the user
     * can try again.
     */
    public void onServerError(boolean isTypeError) {
        if (isTypeError) {
            dismissSpinnerDialog();
            this.finish();
        } else {
            showFragment(TITLE_SCREEN);
            updateUI();
            dismissSpinnerDialog();
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        leftButtons.setOnClickListener(v -> {
            KeyboardUtils.hideKeyboardIfShown(this);
            if(this.presenter==null){
                presenter = ReportPresenter.getInstance();
            }
            // With no stored step, back is treated as the first step and asks before closing.
            if(presenter.currentScreen == null){
                presenter.currentScreen = TYPE_SCREEN;
            }
            switch (presenter.currentScreen) {
                case TYPE_SCREEN:
                    alertCloseDialog();
                    break;
                case SHARE_SCREEN:
                    shareScreen.menuClose();
                    break;
                case SELECT_PHOTO_SCREEN:
                    showFragment(TYPE_SCREEN);
                    break;
                case DRAG_DROP_SCREEN:
                    showFragment(SELECT_PHOTO_SCREEN);
                    break;
                case REPORT_OFFLINE_SCREEN:
                    showFragment(TITLE_SCREEN);

                    break;
                // Back from the title step mirrors the forward path: to photo selection when
                // sorting is disabled, else to drag-and-drop.
                case TITLE_SCREEN:
                    if (presenter.reportSettings.isSortingDisabled()) {
                        showFragment(SELECT_PHOTO_SCREEN);
                    } else {
                        showFragment(DRAG_DROP_SCREEN);
                    }

                    break;

            }
        });

        rightButtons.setOnClickListener(v -> {
            KeyboardUtils.hideKeyboardIfShown(this);
            // If the wizard state is gone, the first step is rebuilt and this click is ignored.
            if(!checkIfPresenterIsAlive()){
                return;
            }
            switch (presenter.currentScreen) {
                case TYPE_SCREEN:
                    // The type step needs both a chosen report type and its required fields; a
                    // required-field error stops here without another alert.
                    if (typeScreen.getAnswers() == null) {
                        LvgDialogs.showErrorAlert(this, "select_type", " ",
                                getString(R.string.need_select_type_report),
                                null);
                    } else if (typeScreen.isRequiredFieldError()) {
                        return;

                    } else {
                        // An offline report cannot move on when the claim has no photos at all.
                        if(isOfflineReport() && (presenter.claimsPhotoList==null||
                                presenter.claimsPhotoList.size()==0)){
                            LvgDialogs.showErrorAlert(this, "empty_photos", " ", getString(R.string.empty_photo_in_report), null);
                            return;
                        }
                        showFragment(SELECT_PHOTO_SCREEN);
                    }
                    break;
                case SELECT_PHOTO_SCREEN:
                    if (presenter.getSelectedPhotoCount() == 0) {
                        LvgDialogs.showErrorAlert(this, "empty_photos", " ", getString(R.string.empty_photo_in_report), null);
                    } else {
                        // The sorted list is rebuilt from the current selection before the next
                        // step reads it.
                        presenter.updateSortedPhotos();
                        if (presenter.reportSettings.isSortingDisabled()) {
                            showFragment(TITLE_SCREEN);
                        } else {
                            showFragment(DRAG_DROP_SCREEN);

                        }
                    }
                    break;
                case DRAG_DROP_SCREEN:
                    if (presenter.sortedPhotos == null||presenter.sortedPhotos.size()==0) {
                        LvgDialogs.showErrorAlert(this, "empty_photos", " ", getString(R.string.empty_photo_in_report), null);
                    } else {
                        showFragment(TITLE_SCREEN);
                    }
                    break;
                case TITLE_SCREEN:
                    // The final step either builds the report locally (offline) or posts it to the
                    // server with the selected type.
                    if(isOfflineReport()){
                        makeLocalReport();
                    }else{
                        postReportToServer(presenter.getSelectedTypeId());
                    }
                    break;
                case REPORT_OFFLINE_SCREEN:
                    reportOfflineScreen.drawPdf();
                    break;

            }

        });


        // This button is shown only on the first step of an offline report (see updateUI); it
        // opens the camera with a spinner showing.
        tvReportTitleButton.setOnClickListener(v -> {
            showSpinner(true);
            presenter.startOfflineCamera();
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for ADD_CONTENT_REQUEST_ID reloads photos; other codes and
        // cancels leave state as it is.
        if (Activity.RESULT_OK == resultCode && requestCode == ADD_CONTENT_REQUEST_ID) {
            if (TYPE_SCREEN.equals(presenter.currentScreen)) {
                // While still on the type step, a photo-selection fragment built earlier is
                // dropped and the presenter's selection state cleared, so the next visit builds
                // both fresh from the new photo list.
                if (selectPhotoScreen != null) {
                    selectPhotoScreen = null;
                    presenter.clearSelectScreen();
                }
            }
            presenter.preparePhotoList();
            presenter.updatePhotoData();
        }
    }

    private boolean isOfflineReport(){
        return presenter!=null&&presenter.isOfflineReport;
    }

    private void makeLocalReport() {
        // A new fragment is made on every run, so the offline step never reuses a previous
        // instance.
        reportOfflineScreen= new ReportOfflineScreen();
        showFragment(REPORT_OFFLINE_SCREEN);
        updateUI();
        showSpinnerDialog(getString(R.string.your_report_is_being_generation));
    }


    /**
     * Bus events from other components refresh the bar on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReportUpdate(EventReportUpdate e) {
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportAdapterTouchEvent(ReportAdapterTouchEvent e) {
        KeyboardUtils.hideKeyboardIfShown(this);
    }

    private void alertCloseDialog() {
        // Choosing yes finishes the activity; onDestroy then clears the presenter because
        // isFinishing() is true.
        LvgDialogs.showErrorAlert(getActivity(), "want_to_close",
                " ", getString(R.string.data_will_be_not_saved), R.string.yes,
                R.string.no, new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        LvgBaseReportActivity.this.finish();
                    }

                    @Override
                    public void cancel() {

                    }
                });
    }

    @Override
    protected void onPermissionGranted(AppCompatActivity activity) {
        super.onPermissionGranted(activity);
        // Online reports need a connection before settings are requested; offline reports request
        // them either way.
        if (noInternet()&&!isOfflineReport()) {
            LvgDialogs.showErrorAlert(this, "internet_alert",
                    getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), defaultOk);
        } else {
            // Request id 28 tags this call so onNewStickyNetEvent can route its reply to
            // afterGetSettings; hashCode ties the request to this activity.
            getNet().getReportSettings(new NetMetaData(28, hashCode), presenter.getClaimId());

        }
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent netEvent) {
        // Only the settings response (request 28) is handled; its payload is the report's Settings.
        switch (netEvent.getMetaData().getRequestId()) {
            case 28: {
                afterGetSettings(netEvent.getPayload());
                break;
            }
            default:
                break;
        }

    }

    protected void afterGetSettings(ReportModel.Settings settings) {
        presenter.reportSettings = settings;
        // A kept step (recreated screen) stays; only a fresh wizard starts at the type step.
        if (presenter.currentScreen == null) {
            makeFirstScreen();
        } else {
            dismissSpinnerDialog();
        }
    }

    public void afterPostReport(ReportModel.ReportResult reportResult) {
        presenter.reportResult = reportResult;
        dismissSpinnerDialog();
        shareScreen = new ReportShareScreen();
        showFragment(SHARE_SCREEN);
    }

    /**
     * Uses add rather than replace, so it is meant for the empty container; the fragment is tagged
     * TYPE_SCREEN like the others.
     */
    protected void makeFirstScreen() {
        typeScreen = new ReportTypeScreen();
        getSupportFragmentManager().beginTransaction().add(R.id.rootFragment,
                typeScreen, TYPE_SCREEN).commit();
        presenter.currentScreen = TYPE_SCREEN;
        dismissSpinnerDialog();
    }

    /**
     * Each call first resets both buttons, the counter and the plain title, then applies the
     * current step's labels and icons. On the offline PDF step the buttons keep whatever labels
     * were last set.
     */
    public void updateUI() {
        if(!checkIfPresenterIsAlive()){
            return;
        }
        leftButtons.setVisibility(View.VISIBLE);
        rightButtons.setVisibility(View.VISIBLE);
        tvPicturesSelected.setVisibility(View.VISIBLE);
        setTitleAsButton(false);

        switch (presenter.currentScreen) {
            case TYPE_SCREEN:
                tvReportLeftButton.setText(getString(R.string.CLOSE));
                ivReportLeftButton.setImageResource(R.drawable.ic_close);
                tvReportRightButton.setText(getString(R.string.NEXT));
                ivReportRightButton.setImageResource(R.drawable.ic_arrow_next);
                // Before a photo-selection fragment exists the counter shows every claim photo;
                // for example, 12 claim photos with none picked yet shows 12, not 0.
                tvPicturesSelected.setText(getString(R.string.pictures_selected, selectPhotoScreen==null? presenter.claimsPhotoList.size() : presenter.getSelectedPhotoCount()));
                setTitle(getString(isOfflineReport()? R.string.add_photo_or_video :R.string.select_type_of_the_report));
                setTitleAsButton(isOfflineReport());
                break;
            case SELECT_PHOTO_SCREEN:
                setTitle(getString(R.string.select_images));
                tvPicturesSelected.setText(getString(R.string.pictures_selected, presenter.getSelectedPhotoCount()));
                tvReportLeftButton.setText(getString(R.string.BACK));
                ivReportLeftButton.setImageResource(R.drawable.ic_arrow_back);
                tvReportRightButton.setText(getString(R.string.NEXT));
                ivReportRightButton.setImageResource(R.drawable.ic_arrow_next);
                break;
            case DRAG_DROP_SCREEN:
                setTitle(getString(R.string.drag_n_drop));
                // The counter falls back to the selected count until a sorted list has been built.
                tvPicturesSelected.setText(getString(R.string.pictures_selected, presenter.sortedPhotos==null?presenter.getSelectedPhotoCount():presenter.sortedPhotos.size() ));
                tvReportLeftButton.setText(getString(R.string.BACK));
                ivReportLeftButton.setImageResource(R.drawable.ic_arrow_back);
                tvReportRightButton.setText(getString(R.string.NEXT));
                ivReportRightButton.setImageResource(R.drawable.ic_arrow_next);
                break;
            case TITLE_SCREEN:
                setTitle(getString(R.string.add_description));
                tvPicturesSelected.setText(getString(R.string.pictures_selected, presenter.sortedPhotos.size() ));
                tvReportLeftButton.setText(getString(R.string.BACK));
                ivReportLeftButton.setImageResource(R.drawable.ic_arrow_back);
                tvReportRightButton.setText(getString(R.string.CREATE));
                ivReportRightButton.setImageResource(R.drawable.ic_report);
                break;
            case SHARE_SCREEN:
                // The share step hides the whole bar and counter, so neither button can leave it.
                leftButtons.setVisibility(View.GONE);
                rightButtons.setVisibility(View.GONE);
                tvPicturesSelected.setVisibility(View.GONE);
                ivReportRightButton.setImageResource(R.drawable.ic_report);
                break;

            case REPORT_OFFLINE_SCREEN:

                break;

        }


    }

    public void showNoContentAlert(){
        // The message depends on whether this is an offline report.
        LvgDialogs.showErrorAlert(this, "check_no_content",
                "", getString(
               isOfflineReport()? R.string.empty_photo_in_report_2:R.string.empty_photos), new LvgDialogs.OnOk() {
                    @Override
                    public void ok() {
                       if( isOfflineReport()){
                       }
                    }
                });
    }

    private void setTitleAsButton(boolean asButton) {
        tvReportTitle.setVisibility(asButton ? View.GONE : View.VISIBLE);
        tvReportTitleButton.setVisibility(asButton ? View.VISIBLE : View.GONE);
    }

    private boolean checkIfPresenterIsAlive() {
        if(presenter == null){
            presenter = ReportPresenter.getInstance();
        }
        // A null screen or type fragment means the wizard lost its state, so it restarts at the
        // first step and tells callers to stop.
        if(presenter.currentScreen ==null||typeScreen == null){
            makeFirstScreen();
            return false;
        }
        return true;

    }

    public void showFragment(String screenType) {
        // The step is stored before the fragment swap, so updateUI and the buttons already see the
        // new step.
        presenter.currentScreen = screenType;
        Fragment fragment = null;

        switch (screenType) {
            case TYPE_SCREEN:
                // Each fragment is created once and reused, which keeps its state when the user
                // goes back and forth.
                if (typeScreen == null) {
                    typeScreen = new ReportTypeScreen();
                }
                fragment = typeScreen;
                break;
            case TITLE_SCREEN:
                if (titleScreen == null) {
                    titleScreen = new ReportTitleScreen();
                }
                fragment = titleScreen;
                break;
            case SELECT_PHOTO_SCREEN:
                if (selectPhotoScreen == null) {
                    selectPhotoScreen = new ReportSelectPhotoScreen();
                }
                fragment = selectPhotoScreen;
                break;
            case DRAG_DROP_SCREEN:
                if (dragDropScreen == null) {
                    dragDropScreen = new ReportDragDropScreen();
                }
                fragment = dragDropScreen;
                break;
            case SHARE_SCREEN:
                if (shareScreen == null) {
                    shareScreen = new ReportShareScreen();
                }
                fragment = shareScreen;
                break;
            case REPORT_OFFLINE_SCREEN:
                if (reportOfflineScreen == null) {
                    reportOfflineScreen = new ReportOfflineScreen();
                }
                fragment = reportOfflineScreen;
                break;

        }
        // An unknown screen name leaves fragment null and closes the activity instead of showing
        // nothing.
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.rootFragment,
                    fragment, screenType).commit();
        else {
            finish();
        }
    }

    private void postReportToServer(int typeId) {
        if (noInternet()) {
            LvgDialogs.showErrorAlert(this, "internet_alert",
                    getString(R.string.internet_connection_required), getString(R.string.report_internet_alert), defaultOk);
        } else {
            showSpinnerDialog();
            // The presenter posts through this activity's network helper while the spinner stays
            // up.
            presenter.postReportToServer(getNet());

        }

    }

    public void showSpinner(boolean isShow) {
        if (isShow) {
            showSpinnerDialog();
        } else {
            dismissSpinnerDialog();
        }
    }

    private boolean noInternet() {
        // The negation turns the utility's connection check into an offline test.
        return !(CommonUtils.isHasInternetConnection());
    }

    @Override
    public void setTitle(CharSequence title) {
        tvReportTitle.setText(title);
    }


}
