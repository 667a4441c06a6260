/*
 * Drives the media flows end to end against a local test server: picking device files onto the
 * ticket, listing them on the ticket screen and in the galleries, uploading them through the job
 * and its upload service, retrying after the network drops, camera snapshots, a download and
 * upload statistics. FakeMediaStore plays the device media store and is filled by deviceFile,
 * which also writes the file bytes into app storage. The server is started once for the class, and
 * each test is set back online afterwards. countBefore carries the pending-upload count from one
 * pick call to the next and must be set at the start of each test that picks. runUploadJob starts
 * the job as the system would and runs the service it starts until that service stops itself.
 */
package com.zalrotia.sdk.services;

import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgFileGalleryActivity;
import com.zalrotia.sdk2.activities.LvgSyncFilesActivity;
import com.zalrotia.sdk2.activities.MediaTestSupport;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;
import com.zalrotia.sdk2.utils.CommonSingleton;
import com.zalrotia.sdk2.utils.DownloadTask;
import com.zalrotia.sdk2.adapters.AttachmentsAdapter;
import com.zalrotia.sdk2.adapters.PhotosAdapter;
import com.zalrotia.sdk2.helpers.SaveHelper;
import com.zalrotia.sdk2.model.GalleryFile;
import com.zalrotia.standin.server.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.attachment.Attachment;
import restmodule.models.ticket.photos.Photo;
import restmodule.net.Rest;
import retrofit.client.Client;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {

    /**
     * One server serves all tests, so its stored lists grow from test to test; tests take the
     * sizes first and read new entries at those offsets.
     */
    private static StandInServer server;

    /**
     * The device's media store: rows for the files the test puts on the "device".
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static, so every provider instance shares it; cleared before each test. Each row's
         * values follow the cursor's column order: path, id, date added, title, size as a string,
         * display name, MIME type, media type.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE});
            for (Object[] row : rows) {
                // A substring check: a row comes back when the selection contains "=" followed by
                // its media type, so a selection containing "=1" returns the two images added with
                // type 1 and not the PDF of type 0; with no selection every row comes back, and
                // the arguments are ignored.
                if (selection == null || selection.contains("=" + row[7])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are accepted and ignored, so only rows added by deviceFile ever appear.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void startServer() {
        server = MediaTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("api.server.url");
    }

    @Before
    public void device() {
        // Each test sees only its own device files.
        FakeMediaStore.rows.clear();
        // External storage is reported as mounted and the fake is registered under the "media"
        // authority, the one MediaStore URIs use, so the app's media queries reach it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Registered so Picasso can get its context when the galleries load thumbnails.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf((LocationManager) LvgApplication.getContext().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void online() {
        // Runs even when a test fails while offline, so the next test does not start offline.
        MediaTestSupport.setOnline(server, true);
    }

    private static File deviceFile(String name, String content, String mime, int mediaType) throws Exception {
        // The file goes under the app's external files dir, in device/DCIM; its row gets the row
        // count plus one as id (1, 2, 3 within a test), 0 as date added and the file length as a
        // string.
        File file = new File(LvgApplication.getContext().getExternalFilesDir("device/DCIM"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        FakeMediaStore.rows.add(new Object[]{file.getAbsolutePath(), FakeMediaStore.rows.size() + 1, 0, name,
                String.valueOf(file.length()), name, mime, mediaType});
        return file;
    }

    private static SelfServiceMainActivity openTicketScreen() {
        MediaTestSupport.signInAndOpenTicket();
        // The agree box is clicked on a disclaimer activity built first, so the acceptance is
        // recorded before the ticket screen is set up.
        Robolectric.buildActivity(LvgDisclaimerActivity.class).setup().get().findViewById(R.id.agree_box).performClick();
        SelfServiceMainActivity ticket = Robolectric.buildActivity(SelfServiceMainActivity.class).setup().get();
        waitFor(() -> true);
        return ticket;
    }

    /** The list's item at the position, as laid out on the screen. */
    private static View item(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080 by 1920 makes the list create and bind holders
        // for the positions that fit; a position outside that area has no holder, and the next
        // call then throws a NullPointerException.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View item(RecyclerView list, int position, int viewId) {
        return item(list, position).findViewById(viewId);
    }

    private static void click(RecyclerView list, int position) {
        item(list, position).performClick();
    }

    /** Seen by the user: shown, with a size. */
    private static void assertSeen(View view) {
        // isShown also requires every ancestor to be visible, and the size check fails a view that
        // is VISIBLE but laid out with zero width or height.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    /**
     * The gallery opened by the ticket screen's button, in the first folder when there are
     * folders (the pictures show as thumbnails).
     */
    private static ActivityController<LvgFileGalleryActivity> openGallery(SelfServiceMainActivity ticket, int viewId, boolean folders) {
        // The button starts the gallery for a result; the intent it started is replayed into a
        // gallery built here.
        ticket.findViewById(viewId).performClick();
        Intent started = shadowOf(ticket).getNextStartedActivityForResult().intent;
        ActivityController<LvgFileGalleryActivity> gallery = Robolectric.buildActivity(LvgFileGalleryActivity.class, started).setup();
        RecyclerView files = gallery.get().findViewById(R.id.rvFiles);
        // With folders, the first item is a folder whose thumbnail must show; clicking it opens
        // the folder, whose first file's thumbnail must then show.
        if (folders) {
            assertSeen(item(files, 0, R.id.photoFileThumb));
            click(files, 0);
            assertSeen(item(files, 0, R.id.photoFileThumb));
        }
        return gallery;
    }

    /**
     * Picks the items at the positions in the gallery and hands the result back; the files are
     * saved and the "Saving file…" overlay goes.
     */
    private static void pick(SelfServiceMainActivity ticket, int viewId, boolean folders, int... positions) throws InterruptedException {
        // Each position is clicked to select it before Select; after the looper idles the gallery
        // must be finishing, and its result is handed to the ticket screen as RESULT_OK.
        ActivityController<LvgFileGalleryActivity> gallery = openGallery(ticket, viewId, folders);
        RecyclerView files = gallery.get().findViewById(R.id.rvFiles);
        for (int position : positions) {
            click(files, position);
        }
        gallery.get().findViewById(R.id.btnSelect).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(gallery.get().isFinishing());
        shadowOf(ticket).receiveResult(gallery.getIntent(), Activity.RESULT_OK, shadowOf(gallery.get()).getResultIntent());
        // The saves run on SaveHelper threads; joining each one and then idling the looper lets
        // their posted UI updates run before the overlay and counts are checked.
        for (SaveHelper saving : ticket.getSaveHelpers()) {
            saving.join();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ticket.findViewById(R.id.rlSplash).getVisibility());
        // Each picked position adds one pending upload: picking positions 0 and 1 from a base of 0
        // expects 2, and 2 becomes the base for the next pick.
        assertEquals(countBefore + positions.length, UploadFiles.getTotalUploadingFile());
        countBefore = UploadFiles.getTotalUploadingFile();
    }

    /**
     * Static because pick is static; each test that picks sets it before its first pick.
     */
    private static int countBefore;

    /**
     * Linear search by title, null when none matches, so titles must differ within a test.
     */
    private static JsonObject serverAttachment(String title) {
        for (JsonObject attachment : server.store().attachments()) {
            if (title.equals(attachment.get("title").getAsString())) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * The upload job as the system runs it, and the upload service it starts (returned), to its end.
     */
    private static UploadOfflineFileService runUploadJob() throws InterruptedException {
        // the job runs a while after the last immediate start (starts within 1 s are dropped)
        Thread.sleep(1100);
        // The job gets no parameters; the service it starts is taken from the application's queue
        // of started services, and null means the job started none.
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null) {
            return null;
        }
        // Built from the started intent, created and given start id 1; the wait ends when the
        // service has stopped itself.
        UploadOfflineFileService service = Robolectric.buildService(UploadOfflineFileService.class, started)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    @Test
    public void twoImagesAndADocumentAreListedLocallyAndUploadedToTheTicket() throws Exception {
        // Media type 1 marks the two images and 0 the PDF, which is what the fake store's
        // selection filter matches on.
        File front = deviceFile("front.jpg", "front image", "image/jpeg", 1);
        deviceFile("back.jpg", "back image", "image/jpeg", 1);
        deviceFile("estimate.pdf", "%PDF estimate", "application/pdf", 0);
        SelfServiceMainActivity ticket = openTicketScreen();
        // Taken after the screen opens, so pending uploads from sign-in or earlier tests are not
        // counted.
        countBefore = UploadFiles.getTotalUploadingFile();

        // Both images come from the first folder of the picture gallery, and the PDF from the flat
        // document list.
        pick(ticket, R.id.btnGallery, true, 0, 1);
        pick(ticket, R.id.btnAttachment, false, 0);
        List<UploadFiles> local = UploadFiles.getClaimAttachments(MediaTestSupport.TICKET_ID);
        assertEquals(3, local.size());
        // Index 0 is an image and index 2 is the document, picked last.
        assertEquals("image", local.get(0).getAttachmentType());
        assertEquals("generic", local.get(2).getAttachmentType());
        // the ticket screen lists them at once: the images with the photos, the document with the documents
        List<String> shown = new ArrayList<>();
        for (Photo photo : ((PhotosAdapter) ((RecyclerView) ticket.findViewById(R.id.rvPhotos)).getAdapter()).getItems()) {
            shown.add(photo.getTitle());
        }
        for (Attachment document : ((AttachmentsAdapter) ((RecyclerView) ticket.findViewById(R.id.rvAttachments)).getAdapter()).getItems()) {
            shown.add(document.getTitle());
        }
        assertTrue(shown.containsAll(java.util.Arrays.asList("front.jpg", "back.jpg", "estimate.pdf")));
        // the galleries mark the pictures and the document added
        RecyclerView again = openGallery(ticket, R.id.btnGallery, true).get().findViewById(R.id.rvFiles);
        assertSeen(item(again, 0, R.id.rlAlreadyAdded));
        RecyclerView documents = openGallery(ticket, R.id.btnAttachment, false).get().findViewById(R.id.rvFiles);
        assertSeen(item(documents, 0, R.id.rlAlreadyAdded));

        // A pending count of zero means every picked file has been sent.
        UploadOfflineFileService service = runUploadJob();
        waitFor(() -> UploadFiles.getTotalUploadingFile() == 0);
        // the upload showed its progress in the service's notification
        Notification progress = shadowOf(service).getLastForegroundNotification();
        // The last foreground notification carries the upload text and a progress of 100, so the
        // progress was shown up to the end.
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT).startsWith("Uploading file"));
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        JsonObject uploaded = serverAttachment("front.jpg");
        assertNotNull(uploaded);
        assertEquals(MediaTestSupport.TICKET_ID, uploaded.get("ticket_id").getAsInt());
        assertTrue(uploaded.get("ready").getAsBoolean());
        // The server keeps upload bytes by the attachment's uuid_hash; comparing them with the
        // device file's bytes checks the content arrived unchanged.
        assertArrayEquals(Files.readAllBytes(front.toPath()), server.store().uploads().get(uploaded.get("uuid_hash").getAsString()));
        assertNotNull(serverAttachment("back.jpg"));
        assertNotNull(serverAttachment("estimate.pdf"));
    }

    @Test
    public void galleryKeepsItsSpacingAfterBackToTheFoldersAndAResume() throws Exception {
        deviceFile("front.jpg", "front image", "image/jpeg", 1);
        ActivityController<LvgFileGalleryActivity> gallery = openGallery(openTicketScreen(), R.id.btnGallery, true);
        RecyclerView files = gallery.get().findViewById(R.id.rvFiles);
        int top = item(files, 0).getTop();
        // Going back to the folder list, reopening the first folder and then pausing and resuming
        // must leave the first item's top where it was.
        gallery.get().onBackPressed();
        click(files, 0);
        gallery.pause().resume();
        assertEquals(top, item(files, 0).getTop());
    }

    @Test
    public void fileAddedOfflineIsUploadedOnceTheNetworkReturns() throws Exception {
        deviceFile("offline.pdf", "%PDF offline", "application/pdf", 0);
        SelfServiceMainActivity ticket = openTicketScreen();
        countBefore = UploadFiles.getTotalUploadingFile();
        // Offline before the pick: the file is saved locally, but the job run below cannot send
        // it, so one upload stays pending and the server has no attachment with that title.
        MediaTestSupport.setOnline(server, false);

        pick(ticket, R.id.btnAttachment, false, 0);
        runUploadJob();
        assertEquals(1, UploadFiles.getTotalUploadingFile());
        assertEquals(null, serverAttachment("offline.pdf"));
        // the progress opens the files still to upload
        ticket.findViewById(R.id.syncBox).performClick();
        LvgSyncFilesActivity pending = Robolectric.buildActivity(LvgSyncFilesActivity.class,
                shadowOf(ticket).getNextStartedActivity()).setup().get();
        assertEquals(1, ((RecyclerView) pending.findViewById(R.id.rvUploadFiles)).getAdapter().getItemCount());

        // Back online, a second job run sends the file; the pending screen, already open, must
        // update itself to an empty list and the pending text for 0.
        MediaTestSupport.setOnline(server, true);
        runUploadJob();
        waitFor(() -> UploadFiles.getTotalUploadingFile() == 0);
        assertTrue(serverAttachment("offline.pdf").get("ready").getAsBoolean());
        // the screen follows: nothing left, and no stale figures of the upload
        assertEquals(0, ((RecyclerView) pending.findViewById(R.id.rvUploadFiles)).getAdapter().getItemCount());
        assertEquals(pending.getString(R.string.sync_files_pending, 0),
                ((TextView) pending.findViewById(R.id.tvUploadStatistic)).getText().toString());
    }

    /** What a screen gets of a save: its events and its progress messages, in order. */
    public static class SaveWatcher {
        final List<String> seen = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventUpdateUI(EventUpdateUI event) {
            seen.add(event.element.name());
        }
    }

    @Test
    public void aSaveShowsItsStartProgressAndStopInOrder() throws Exception {
        MediaTestSupport.signInAndOpenTicket();
        // A bare local claim with the ticket id is saved for the saver to attach the files to.
        Claims claim = new Claims();
        claim.setTicketId(MediaTestSupport.TICKET_ID);
        claim.save();
        List<GalleryFile> files = new ArrayList<>();
        files.add(new GalleryFile(true, deviceFile("one.jpg", "one", "image/jpeg", 1).getAbsolutePath(), 1));
        files.add(new GalleryFile(true, deviceFile("two.jpg", "two", "image/jpeg", 1).getAbsolutePath(), 2));
        SaveWatcher screen = new SaveWatcher();
        EventBus.getDefault().register(screen);
        // A plain activity gives the saver a context and a UI thread.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SaveHelper saving = new SaveHelper(files, activity, claim, "image");
        // as the ticket screen shows the progress
        saving.setUiNotifyCallback((action, message) -> activity.runOnUiThread(() -> screen.seen.add(message)));
        saving.start();
        saving.join();
        // join waits for the save thread; idling then delivers what it posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> inOrder = java.util.Arrays.asList("FILE_SAVE_STARTED", "Saving file 1 of 2…", "Saving file 2 of 2…", "FILE_SAVE_STOPPED");
        // retainAll drops any other events and messages, so only the four expected entries and
        // their order are compared.
        screen.seen.retainAll(inOrder);
        assertEquals(inOrder, screen.seen);
        EventBus.getDefault().unregister(screen);
    }

    /** The camera opened by the ticket screen's button takes one picture and goes back. */
    private static void snapshot(SelfServiceMainActivity ticket, int button) {
        ticket.findViewById(button).performClick();
        Intent started = shadowOf(ticket).getNextStartedActivityForResult().intent;
        ActivityController<StreamActivityPRO> camera = Robolectric.buildActivity(StreamActivityPRO.class, started).setup();
        // The stored-file count is taken before the shutter is pressed; the wait ends at exactly
        // one new file, then the camera is closed and destroyed so each snapshot builds a fresh
        // camera activity.
        int files = UploadFiles.getAllFiles().size();
        camera.get().findViewById(R.id.snapshot_btn).performClick();
        waitFor(() -> UploadFiles.getAllFiles().size() == files + 1);
        camera.get().onBackPressed();
        camera.pause().stop().destroy();
    }

    @Test
    public void cameraPhotoAndScannedDocumentLandOnTheTicket() throws Exception {
        SelfServiceMainActivity ticket = openTicketScreen();
        // The server is shared by all tests, so its list sizes are taken before acting.
        int photos = server.store().photos().size();
        int attachments = server.store().attachments().size();
        int demonstrations = server.store().demonstrations().size();

        snapshot(ticket, R.id.btnOffline);
        snapshot(ticket, R.id.btnScan);
        // the network goes just after the photo's demonstration is made, and comes back
        Client client = Rest.srvHTTPLongOperationClient;
        Rest.srvHTTPLongOperationClient = request -> {
            retrofit.client.Response response = client.execute(request);
            if (request.getUrl().endsWith("/demonstrations")) {
                MediaTestSupport.setOnline(server, false);
            }
            return response;
        };
        try {
            runUploadJob();
        } finally {
            // Restored in finally, so the wrapper cannot outlive this run even if it throws.
            Rest.srvHTTPLongOperationClient = client;
        }
        // The interrupted run has stored no photo on the server.
        assertEquals(photos, server.store().photos().size());
        MediaTestSupport.setOnline(server, true);
        runUploadJob();
        waitFor(() -> UploadFiles.getTotalUploadingFile() == 0);
        // the photo joins its ticket through the one demonstration made for it
        assertEquals(photos + 1, server.store().photos().size());
        // After the online retry there is one new photo and one new demonstration, and the photo's
        // demonstration_uuid points to that demonstration, so the retry did not make a second one.
        assertEquals(demonstrations + 1, server.store().demonstrations().size());
        JsonObject photo = server.store().photos().get(photos);
        assertEquals(MediaTestSupport.TICKET_ID, photo.get("ticket_id").getAsInt());
        assertEquals(server.store().demonstrations().get(demonstrations).get("uuid_hash"), photo.get("demonstration_uuid"));
        // the scan is the ticket's document: an attachment of the picture
        assertEquals(attachments + 1, server.store().attachments().size());
        // The new attachment, at the old size as index, is the scan.
        JsonObject scan = server.store().attachments().get(attachments);
        assertEquals(MediaTestSupport.TICKET_ID, scan.get("ticket_id").getAsInt());
        assertEquals("image/jpeg", scan.get("mime_type").getAsString());
        assertTrue(scan.get("ready").getAsBoolean());
    }

    @Test
    public void downloadLandsInItsFile() throws Exception {
        MediaTestSupport.signInAndOpenTicket();
        // The server's attachment 901 gets a download token, and the request passes the same token
        // as t.
        server.store().find("attachments", 901).addProperty("download_token", "dl-901");
        File dir = new File(LvgApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), DownloadTask.FILE_PATH);

        new DownloadTask(new DownloadFiles()).execute(MediaTestSupport.url(server) + "/api/content_entities/901/download?t=dl-901");
        byte[] document = server.store().uploads().get("attachment-901");
        // The wait ends when the documents folder holds exactly one file with the document's
        // length; only then are the bytes compared.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() == document.length);
        assertArrayEquals(document, Files.readAllBytes(dir.listFiles()[0].toPath()));
    }

    @Test
    public void statisticsArePolledFromTheFirstPollAndTheJobKeepsTheCallNotification() throws Exception {
        // a pending file: the first poll must produce statistics
        MediaTestSupport.signInAndOpenTicket();
        // A pending upload of 10 bytes for the current user, so the statistic must report one
        // file.
        UploadFiles pending = new UploadFiles();
        pending.setUser(Users.getCurrentUserLogin());
        pending.setFilePath(deviceFile("big.pdf", "0123456789", "application/pdf", 0).getAbsolutePath());
        pending.setFileSize(10);
        pending.save();
        UploadStatistic.getInstance().update();
        // a poller left by an earlier test may show its last statistic until its next poll
        waitFor(() -> UploadStatistic.getInstance().getStatistic() != null
                && UploadStatistic.getInstance().getStatistic().getTotalFiles() == 1);
        // Deleted so the job runs below find no upload work.
        pending.delete();

        // an active call's notification survives a job run with no upload work
        NotificationManager nm = (NotificationManager) LvgApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification on the active-call channel is posted before the job runs.
        nm.notify(777, new NotificationCompat.Builder(LvgApplication.getContext(), "ID_VOIP_CHANNEL_ACTIVE_CALL_1")
                .setSmallIcon(android.R.drawable.stat_sys_phone_call).build());
        // While calls are allowed, a job run with no upload work keeps the notification (1 left);
        // once calls are not allowed, the same run leaves none.
        CommonSingleton.getInstance().setCanCall(true);
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        assertEquals(1, shadowOf(nm).size());
        CommonSingleton.getInstance().setCanCall(false);
        Robolectric.setupService(LvgUploadJobService.class).onStartJob(null);
        assertEquals(0, shadowOf(nm).size());
    }
}
