package com.zalrotia.sdk2.activities;

import static com.zalrotia.sdk2.activities.MediaTestSupport.TICKET_ID;
import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartNotesActivity;
import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;

@RunWith(RobolectricTestRunner.class)
public class NotesReportTest {

    /**
     * Separate from the field in MediaTestSupport but holds the same started instance;
     * serverHasNote and the report checks read its store.
     */
    private static StandInServer server;

    /** Each test starts from the seed's data (the offline report's photo stays on the server). */
    @Before
    public void startServer() {
        server = MediaTestSupport.startServer();
    }

    @After
    public void stopServer() {
        // Stopping the server and clearing the property after each test keeps one test's notes and
        // reports out of the next test.
        server.stop();
        System.clearProperty("api.server.url");
    }

    @After
    public void online() {
        // Only reads the server's port, so it can restore the connected state and the endpoint
        // whether or not the server has already stopped.
        MediaTestSupport.setOnline(server, true);
    }

    private static LvgNotesViewActivity openNotes(TicketDetailed ticket) {
        // A bare host activity lets StartNotesActivity build its intent the way the app does. The
        // started intent is then taken from the shadow and launched for real.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StartNotesActivity.run(host, ticket, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(LvgNotesViewActivity.class, intent).setup().get();
    }

    private static List<Note> notesShown(AppCompatActivity activity) {
        // The first child of the notes_list container is the RecyclerView, and its adapter items
        // are the notes in display order.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.notes_list)).getChildAt(0);
        return ((LvgBaseNotesAdapter) list.getAdapter()).getItems();
    }

    private static void addNote(AppCompatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etMessage)).setText(text);
        // Clicking send either posts or queues the note, depending on the connectivity set through
        // setOnline.
        activity.findViewById(R.id.ivSend).performClick();
    }

    private static boolean serverHasNote(String text) {
        // Linear scan of the server's notes, comparing each content field exactly.
        for (JsonObject note : server.store().notes()) {
            if (text.equals(note.get("content").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void notesOfTheTicketAreListedAndAnAddedNoteReachesTheServer() {
        LvgNotesViewActivity notes = openNotes(MediaTestSupport.signInAndOpenTicket());
        // The seed gives this ticket two notes, so the list is ready once both are shown.
        waitFor(() -> notesShown(notes).size() == 2);

        addNote(notes, "The roof is fine");
        waitFor(() -> serverHasNote("The roof is fine"));
        // The new note appears at index 0, the top of the list.
        waitFor(() -> "The roof is fine".equals(notesShown(notes).get(0).getContent()));
    }

    @Test
    public void offlineNoteIsShownFirstWithItsAuthorQueuedAndSentWhenTheNetworkIsBack() {
        TicketDetailed ticket = MediaTestSupport.signInAndOpenTicket();
        // the user comes by the ticket list, which keeps the user's profile
        Robolectric.buildActivity(LvgMainActivity.class).setup();
        // The offline note takes its author from the stored profile, so the name check below
        // depends on this wait.
        waitFor(() -> Users.getCurrentUserLogin().getUserProfile() != null);
        LvgNotesViewActivity notes = openNotes(ticket);
        waitFor(() -> notesShown(notes).size() >= 2);
        // Goes offline only after the list has loaded, so the list came from the server.
        MediaTestSupport.setOnline(server, false);

        addNote(notes, "Written offline");
        waitFor(() -> "Written offline".equals(notesShown(notes).get(0).getContent()));
        Note shown = notesShown(notes).get(0);
        assertEquals("Carl Customer", shown.getAuthor().getFirstName() + " " + shown.getAuthor().getLastName());
        // The offline note is held as a single queued sync task and is not sent.
        assertEquals(1, SyncTasks.getAllTasksCount());
        assertTrue(!serverHasNote("Written offline"));

        MediaTestSupport.setOnline(server, true);
        // A note written online goes to the server directly. The queue is then run by hand with
        // runSyncTicketSyncTasks.
        addNote(notes, "Written online");
        waitFor(() -> serverHasNote("Written online"));
        SyncTasks.runSyncTicketSyncTasks();
        assertTrue(serverHasNote("Written offline"));
        // Running the queue removes the task once its note has been posted.
        assertEquals(0, SyncTasks.getAllTasksCount());
        // newest first by the time each was written: the offline note comes after the later one
        List<Note> onServer = MediaTestSupport.signInAndOpenTicket().getNotes();
        assertEquals("Written online", onServer.get(0).getContent());
        assertEquals("Written offline", onServer.get(1).getContent());
    }

    private static ActivityController<LvgReportActivity> openReport() {
        MediaTestSupport.signInAndOpenTicket();
        // The wizard is opened for the ticket by its id alone, after sign-in has stored the
        // session.
        Intent intent = new Intent().putExtra(LvgBaseReportActivity.CLAIM_ID_BUNDLE, TICKET_ID);
        ActivityController<LvgReportActivity> controller = Robolectric.buildActivity(LvgReportActivity.class, intent).setup();
        // The wizard is ready once its first step is attached under the tag TYPE_SCREEN.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("TYPE_SCREEN") != null);
        return controller;
    }

    private static void next(AppCompatActivity report) {
        report.findViewById(R.id.rightButtons).performClick();
        // Idling lets the fragment transaction for the next step run before the caller reads
        // step().
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static ViewGroup step(AppCompatActivity report) {
        // The first child of rootFragment is the current step's root, and that root's first child
        // holds the step's widgets; callers index into this group.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) report.findViewById(R.id.rootFragment)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void reportWithTwoPhotosIsPostedAndStoredByTheServer() {
        LvgReportActivity report = openReport().get();

        // type "Photo report" (no questions)
        RadioGroup types = (RadioGroup) step(report).getChildAt(0);
        ((RadioButton) types.getChildAt(1)).setChecked(true);
        // The second radio button selects the photo report type.
        next(report);
        // the ticket's two ready photos (one photo, one image attachment)
        ViewGroup photos = step(report);
        // One row per ready photo; the second child of each row is its checkbox.
        assertEquals(2, photos.getChildCount());
        for (int i = 0; i < 2; i++) {
            ((CheckBox) ((ViewGroup) photos.getChildAt(i)).getChildAt(1)).setChecked(true);
        }
        next(report);
        // Two clicks here; the step reached by the second one has the caption field as its first
        // child.
        next(report);
        ((EditText) step(report).getChildAt(0)).setText("Front");
        next(report);

        // Waiting for the share step is what makes the store readable here; the checks after it do
        // no more waiting.
        waitFor(() -> report.getSupportFragmentManager().findFragmentByTag("SHARE_SCREEN") != null);
        List<JsonObject> reports = server.store().list("reports");
        assertEquals(1, reports.size());
        assertEquals(2, reports.get(0).getAsJsonArray("photos").size());
        // The caption typed in the wizard is stored on the first posted photo.
        assertEquals("Front", reports.get(0).getAsJsonArray("photos").get(0).getAsJsonObject().get("caption").getAsString());
        assertEquals(2, reports.get(0).get("report_id").getAsInt());

        // back on the share step closes the wizard, which forgets the report
        report.onBackPressed();
        assertTrue(report.isFinishing());
        // The singleton presenter outlives the activity, so closing the wizard must reset its
        // currentScreen.
        assertNull(ReportPresenter.getInstance().currentScreen);
    }

    @Test
    public void offlineReportIsWrittenAsAPdfQueuedAndPostedWhenTheNetworkIsBack() throws Exception {
        // the report's settings are kept from a report opened online
        ActivityController<LvgReportActivity> online = openReport();
        online.get().finish();
        online.pause().stop().destroy();
        MediaTestSupport.setOnline(server, false);
        // The offline flag makes the wizard write a PDF and a queued task instead of posting the
        // report.
        Intent intent = new Intent().putExtra(LvgBaseReportActivity.CLAIM_ID_BUNDLE, TICKET_ID)
                .putExtra(LvgBaseReportActivity.FLAG_IS_OFFLINE_REPORT, true);
        ActivityController<LvgReportActivity> controller = Robolectric.buildActivity(LvgReportActivity.class, intent).setup();
        LvgReportActivity report = controller.get();
        waitFor(() -> report.getSupportFragmentManager().findFragmentByTag("TYPE_SCREEN") != null);
        // a photo from the report's own camera
        report.findViewById(R.id.tvReportTitleButton).performClick();
        // The camera is the activity that the title button started for a result, launched here
        // with that same intent.
        ActivityController<StreamActivityPRO> camera = Robolectric.buildActivity(StreamActivityPRO.class,
                shadowOf(report).getNextStartedActivityForResult().intent).setup();
        camera.get().findViewById(R.id.snapshot_btn).performClick();
        // The snapshot is saved as a claim photo for the ticket, so one row means it was written.
        waitFor(() -> UploadFiles.getClaimPhotos(TICKET_ID).size() == 1);
        camera.get().onBackPressed();
        camera.pause().stop().destroy();
        // Handing the camera's result back to the report lets it pick up the new photo before the
        // steps are walked.
        shadowOf(report).receiveResult(camera.getIntent(), Activity.RESULT_OK, new Intent());

        ((RadioButton) ((RadioGroup) step(report).getChildAt(0)).getChildAt(1)).setChecked(true);
        next(report);
        ((CheckBox) ((ViewGroup) step(report).getChildAt(0)).getChildAt(1)).setChecked(true);
        // Three clicks pass steps without input; the fourth click, on the button labelled CREATE,
        // finishes the report.
        next(report);
        next(report);
        next(report);
        assertEquals(report.getString(R.string.CREATE), ((TextView) report.findViewById(R.id.tvReportRightButton)).getText().toString());
        next(report);

        // The PDF is written to the app's external Documents directory with the prefix report_.
        File[] pdfs = report.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles((dir, name) -> name.startsWith("report_"));
        assertEquals(1, pdfs.length);
        try (PdfRenderer pdf = new PdfRenderer(ParcelFileDescriptor.open(pdfs[0], ParcelFileDescriptor.MODE_READ_ONLY))) {
            assertEquals(1, pdf.getPageCount());
        }
        assertEquals(1, SyncTasks.getAllTasksCount());
        // Nothing is posted while offline: the report exists only in the queue and as the PDF.
        assertTrue(server.store().list("reports").isEmpty());
        report.finish();
        controller.pause().stop().destroy();

        // online again: the report waits for its photo (uploaded, then shown ready on the ticket
        // screen) and is tried again a minute after its last try
        MediaTestSupport.setOnline(server, true);
        // Starting the upload service by hand sends the queued photo now that the device is
        // online.
        Robolectric.buildService(UploadOfflineFileService.class).create().startCommand(0, 1);
        waitFor(() -> UploadFiles.getTotalUploadingFile() == 0);
        // The terms are accepted by tapping the agree box before the ticket screen opens.
        Robolectric.buildActivity(LvgDisclaimerActivity.class).setup().get().findViewById(R.id.agree_box).performClick();
        ActivityController<SelfServiceMainActivity> ticket = Robolectric.buildActivity(SelfServiceMainActivity.class).setup();
        // Opening the ticket screen is what moves the uploaded photo to status -6. Its UUID is
        // kept for the final check.
        waitFor(() -> UploadFiles.getClaimPhotos(TICKET_ID).get(0).getStatus() == -6);
        String uuid = UploadFiles.getClaimPhotos(TICKET_ID).get(0).getPhotoUUID();
        ticket.pause().stop().destroy();
        // the upload job as the system runs it: the uploaded photo leaves the device; a minute on, it runs again
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        // The first job run removes the uploaded photo's row from the device.
        assertTrue(UploadFiles.getClaimPhotos(TICKET_ID).isEmpty());
        for (SyncTasks task : new Select().from(SyncTasks.class).<SyncTasks>execute()) {
            // Backdating each task's timestamp by 60000 ms, one minute, lets the next run retry
            // the task without a real wait.
            task.setTimestamp(new Date(System.currentTimeMillis() - 60000));
            task.save();
        }
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        waitFor(() -> server.store().list("reports").size() >= 1);
        List<JsonObject> reports = server.store().list("reports");
        // The posted report refers to the photo by the UUID it had after the upload.
        assertEquals(uuid, reports.get(0).getAsJsonArray("photos").get(0).getAsJsonObject().get("uuid_hash").getAsString());
    }

    @Test
    public void wizardKeepsItsStepWhenRecreatedAndForgetsItWhenClosed() {
        ActivityController<LvgReportActivity> controller = openReport();
        ((RadioButton) ((RadioGroup) step(controller.get()).getChildAt(0)).getChildAt(1)).setChecked(true);
        next(controller.get());
        // Kept to show that the same presenter instance survives recreation.
        ReportPresenter presenter = ReportPresenter.getInstance();

        // recreate destroys and rebuilds the activity, as on a configuration change.
        controller.recreate();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("SELECT_PHOTO_SCREEN") != null);
        // Idling after the fragment appears lets the presenter record its current screen before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("SELECT_PHOTO_SCREEN", ReportPresenter.getInstance().currentScreen);
        assertSame(presenter, ReportPresenter.getInstance());

        controller.get().finish();
        controller.pause().stop().destroy();
        // Finishing the wizard, unlike recreating it, resets the singleton presenter's screen.
        assertNull(ReportPresenter.getInstance().currentScreen);
    }
}
