package com.zalrotia.sdk2.activities;

import static com.zalrotia.sdk2.activities.MediaTestSupport.nextStarted;
import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.helpers.SaveHelper;
import com.zalrotia.sdk2.model.VideoDemonstration;
import com.zalrotia.standin.server.StandInServer;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import restmodule.models.ticket.video.Video;

/**
 * The self-service screens against the stand-in server: a link opens the ticket screen, the list
 * (with the profile and the availability) and the closed-ticket alert, the contact actions, and
 * the search.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfServiceScreensTest {

    /**
     * One instance for the whole class, so changes to its store persist from test to test unless
     * they are undone.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start(0);
        // Same URL form as MediaTestSupport.url builds.
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("api.server.url");
    }

    @Before
    public void agreeToTerms() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the screens find the permissions already held
        // when they check.
        shadowOf(app).grantPermissions(Injection.injectPermissions());
        // granted at install time on a device
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Accepting the terms on the disclaimer screen before each test lets the later screens
        // open past it.
        Activity disclaimer = Robolectric.buildActivity(LvgDisclaimerActivity.class).setup().get();
        disclaimer.findViewById(R.id.agree_box).performClick();
    }

    /** Opens ticket 1001 from its link, as the app does, and waits until it is shown. */
    private SelfServiceMainActivity openTicketFromLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/l/inspect-1001"));
        Robolectric.buildActivity(LvgOpenLinkActivity.class, link).setup();
        // Each screen is built from the intent its predecessor started, so the real extras pass
        // along the chain.
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        return showTicket(nextStarted(SelfServiceMainActivity.class));
    }

    private SelfServiceMainActivity showTicket(Intent intent) {
        SelfServiceMainActivity activity = Robolectric.buildActivity(SelfServiceMainActivity.class, intent).setup().get();
        // The splash is hidden once the ticket has loaded, which makes it the ready signal.
        waitFor(() -> activity.findViewById(R.id.rlSplash).getVisibility() == View.GONE);
        return activity;
    }

    private static LvgBaseAdapter<?, ?> adapter(Activity activity, int listId) {
        // Callers only use the adapter's item count and items, so the wildcard types are enough.
        return (LvgBaseAdapter<?, ?>) ((RecyclerView) activity.findViewById(listId)).getAdapter();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the view shows a picture (Picasso hands finished loads over 200 ms apart). */
    private static void waitForPicture(ImageView view) {
        waitFor(() -> {
            // Advancing the main looper clock by 200 ms on each poll lets the picture loader's
            // delayed delivery run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if no dialog was shown.
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void linkOpensTicketWithOwnerPhotosVideosAndDocuments() {
        SelfServiceMainActivity activity = openTicketFromLink();

        assertEquals("1001-A", text(activity, R.id.tvTitle));
        assertEquals("Ada Adjuster", text(activity, R.id.tvOwnerName));
        assertEquals("+15550102", text(activity, R.id.tvOwnerPhone));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reviewBlock).getVisibility());
        // the ready photo and the image attachment; the one video group; the PDF
        assertEquals(2, adapter(activity, R.id.rvPhotos).getItemCount());
        assertEquals(1, adapter(activity, R.id.rvVideos).getItemCount());
        assertEquals(1, adapter(activity, R.id.rvAttachments).getItemCount());
        assertEquals(getString(R.string.self_service_flow_voip), text(activity, R.id.btnMainAction));
    }

    @Test
    public void contactActionsFireTheirIntents() {
        SelfServiceMainActivity activity = openTicketFromLink();
        Application app = RuntimeEnvironment.getApplication();

        activity.findViewById(R.id.btnEmail).performClick();
        // The email button starts a chooser, and the actual ACTION_SENDTO intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("adjuster@example.com", email.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.btnPhone).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550102", dial.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.tvCustomerAddress).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The map query parameter q carries the customer's address.
        assertTrue(maps.getData().getQueryParameter("q").contains("12 Main St"));
    }

    @Test
    public void tappingContentOpensItsViewer() throws Exception {
        SelfServiceMainActivity activity = openTicketFromLink();
        activity.findViewById(R.id.btnReport).performClick();
        // The report button opens the report wizard directly.
        assertEquals(LvgReportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        int[] lists = {R.id.rvPhotos, R.id.rvVideos, R.id.rvAttachments};
        Class<?>[] viewers = {LvgSlideshowActivity.class, LvgVideoViewActivity.class, LvgPdfViewActivity.class};
        for (int i = 0; i < lists.length; i++) {
            RecyclerView list = activity.findViewById(lists[i]);
            // Measuring and laying out the list creates its view holders; without this,
            // findViewHolderForAdapterPosition returns null.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 300);
            // The first item of each list must open the viewer at the same index in viewers.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(viewers[i].getName(), started);
            assertEquals(viewers[i].getName(), started.getComponent().getClassName());
        }
        Activity slideshow = Robolectric.buildActivity(LvgSlideshowActivity.class).setup().get();
        // The counter reads position / total, so 1 / 2 means the first of two photos.
        assertEquals("1 / 2", text(slideshow, R.id.tvSlideCounter));
        // the photo itself shows: the 2x2 picture from the download URL the server gave
        ImageView slide = slideshow.findViewById(R.id.ivSlide);
        waitForPicture(slide);
        assertEquals(2, ((BitmapDrawable) slide.getDrawable()).getBitmap().getWidth());
        assertEquals(2, ((BitmapDrawable) slide.getDrawable()).getBitmap().getHeight());
        // the PDF viewer downloads the document (DownloadTask) and shows its pages: two Letter pages
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity viewer = Robolectric.buildActivity(LvgPdfViewActivity.class).setup().get();
        ViewGroup pages = viewer.findViewById(R.id.llPdfPages);
        // Each child of llPdfPages is one rendered page.
        waitFor(() -> pages.getChildCount() == 2);
        assertEquals("Policy.pdf", text(viewer, R.id.tvPdfTitle));
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        // Letter pages are 612 by 792 points, so the height is the width scaled by 792/612 with
        // integer division; a width of 612 gives 792.
        assertEquals(page.getWidth() * 792 / 612, page.getHeight());
    }

    @Test
    public void ticketWithoutOwnerShowsTheNoContactAlert() {
        // Edits to this object change what the server returns, which is why the key is put back in
        // finally.
        JsonObject ticket = server.store().ticket(1001);
        JsonElement ownerId = ticket.remove("owner_id");
        try {
            SelfServiceMainActivity activity = openTicketFromLink();
            activity.findViewById(R.id.btnPhone).performClick();
            // Idling lets the alert be shown before the checks run.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(getString(R.string.contact_information_is_not_available), latestDialogMessage());
            // No dial intent is started when contact details are missing.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            ticket.add("owner_id", ownerId);
        }
    }

    @Test
    public void listOpensAClosedTicketWhichShowsItsAlert() {
        openTicketFromLink();
        // The flag is set on ticket 1002 only, and the finally block removes it for the other
        // tests.
        server.store().ticket(1002).addProperty("do_not_serve_closed_tickets", true);
        try {
            Activity list = Robolectric.buildActivity(LvgMainActivity.class).setup().get();
            RecyclerView rows = list.findViewById(R.id.rvClaims);
            // Two rows, one for each of the customer's tickets, 1001 and 1002.
            waitFor(() -> rows.getAdapter().getItemCount() == 2);
            // the customer came by link: the list keeps the profile it asks for, which Profile shows
            waitFor(() -> Users.getCurrentUserLogin().getUserProfile() != null);
            list.findViewById(R.id.btnProfile).performClick();
            Activity profile = Robolectric.buildActivity(LvgProfileActivity.class, nextStarted(LvgProfileActivity.class)).setup().get();
            assertEquals("customer@example.com", text(profile, R.id.user_email));
            list.findViewById(R.id.btnSettings).performClick();
            // The settings screen is only checked as started.
            nextStarted(LvgSettingsActivity.class);
            rows.measure(0, 0);
            // The list is laid out tall enough for both rows to get view holders.
            rows.layout(0, 0, 1000, 2000);
            // 1001 has photos: its row shows the first one, not "No photos yet"
            View row = rows.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(View.GONE, row.findViewById(R.id.tvNoContent).getVisibility());
            waitForPicture(row.findViewById(R.id.ivClaimContent));
            // newest first: 1001, then the closed 1002
            rows.findViewHolderForAdapterPosition(1).itemView.performClick();

            SelfServiceMainActivity ticket = showTicket(nextStarted(SelfServiceMainActivity.class));
            assertEquals("1002-A", text(ticket, R.id.tvTitle));
            // The alert for the closed ticket is the latest dialog, and its message mentions
            // closed.
            assertTrue(latestDialogMessage().contains("closed"));

            // OK goes back to the list, as two tickets are kept
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The positive button starts the list screen again.
            nextStarted(LvgMainActivity.class);
        } finally {
            server.store().ticket(1002).remove("do_not_serve_closed_tickets");
        }
    }

    @Test
    public void availabilityIsSetForAPeriodFromTheListAndEnded() {
        openTicketFromLink();
        // the device reports where it is
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        // A last known GPS fix is set before the list opens, so the screen has a location to read.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity list = Robolectric.buildActivity(LvgMainActivity.class).setup().get();
        TextView line = list.findViewById(R.id.tvInspectorAvailable);

        list.findViewById(R.id.btnInspectorAvailable).performClick();
        TimePickerDialog period = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the period to one hour and thirty minutes.
        period.updateTime(1, 30);
        period.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> line.getVisibility() == View.VISIBLE);
        // The countdown may already have ticked, so 01:29:xx is accepted as well as 01:30:xx.
        assertTrue(line.getText().toString().matches("Available for 01:(29|30):\\d\\d"));
        JsonObject user = server.store().user("customer@example.com");
        // The store's user object is held, so the later check sees the server's change to it.
        assertTrue(user.has("available_until"));

        // A second tap on the same button ends the period.
        list.findViewById(R.id.btnInspectorAvailable).performClick();
        waitFor(() -> line.getVisibility() == View.GONE);
        // Ending the period removes available_until from the stored user.
        assertFalse(user.has("available_until"));
    }

    @Test
    public void videosOfOneDemonstrationShareTheirGroupAndItsId() {
        // Two more videos, each with its own demonstration id, are added to the store for this
        // test only.
        insertVideo(702, 801, "2026-12-02T09:11:00.000+0000");
        insertVideo(703, 802, "2026-12-02T09:20:00.000+0000");
        try {
            SelfServiceMainActivity activity = openTicketFromLink();

            LvgBaseAdapter<?, ?> groups = adapter(activity, R.id.rvVideos);
            // The groups are the adapter's items, and every video inside a group must carry that
            // group's demonstration id.
            assertEquals(2, groups.getItemCount());
            for (Object item : groups.getItems()) {
                VideoDemonstration group = (VideoDemonstration) item;
                for (Video video : group.getList()) {
                    assertEquals(video.getDemonstrationId().intValue(), group.getDemonstrationId());
                }
            }
        } finally {
            // Cleanup keeps only the video with id 701, which drops the two inserted ones.
            server.store().videos().removeIf(v -> v.get("id").getAsLong() != 701);
        }
    }

    private static void insertVideo(long id, long demonstrationId, String takenAt) {
        // A deep copy of the first stored video, so the original keeps its fields while the copy
        // gets a new id, demonstration id, UUID and time.
        JsonObject video = server.store().videos().get(0).deepCopy();
        video.addProperty("id", id);
        video.addProperty("demonstration_id", demonstrationId);
        video.addProperty("uuid_hash", "video-" + id);
        video.addProperty("taken_at", takenAt);
        server.store().videos().add(video);
    }

    @Test
    public void searchFindsATicketByAWordOfItsNameAndOpensIt() {
        openTicketFromLink();
        LvgSearchActivity search = Robolectric.buildActivity(LvgSearchActivity.class).setup().get();
        SearchView searchView = searchView(search);
        // Passing false sets the text without submitting it; the test then waits for the results
        // to change.
        searchView.setQuery("1002", false);

        RecyclerView results = search.findViewById(R.id.recyclerView1);
        // Waits for both one result and a hidden progress bar, so the search has finished.
        waitFor(() -> results.getAdapter().getItemCount() == 1
                && search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        // The result opens through the same detail screen that the link flow uses.
        results.findViewHolderForAdapterPosition(0).itemView.performClick();

        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        SelfServiceMainActivity ticket = showTicket(nextStarted(SelfServiceMainActivity.class));
        assertEquals("1002-A", text(ticket, R.id.tvTitle));
    }

    @Test
    public void failedSearchClearsTheProgressBar() {
        openTicketFromLink();
        LvgSearchActivity search = Robolectric.buildActivity(LvgSearchActivity.class).setup().get();
        // Clearing the stored session after the screen is up makes the search request fail.
        SessionPrefs.clear();
        SearchView searchView = searchView(search);
        searchView.setQuery("1002", false);

        waitFor(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // After the failure, the no-results text is shown.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tvNoResults).getVisibility());
    }

    private static SearchView searchView(LvgSearchActivity search) {
        // The SearchView is the action view of the options menu's action_search item.
        return (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.action_search).getActionView();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void answerToAQueryClearedMeanwhileLeavesTheRecentList() {
        openTicketFromLink();
        LvgSearchActivity search = Robolectric.buildActivity(LvgSearchActivity.class).setup().get();
        SearchView searchView = searchView(search);
        // The query is cleared before its answer arrives.
        searchView.setQuery("1002", false);
        searchView.setQuery("", false);
        // Count of the recent list shown for the empty query, taken before the late answer
        // arrives.
        int recent = adapter(search, R.id.recyclerView1).getItemCount();

        waitFor(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The late answer for the cleared query leaves the recent list unchanged and keeps the
        // no-results text hidden.
        assertEquals(recent, adapter(search, R.id.recyclerView1).getItemCount());
        assertEquals(View.GONE, search.findViewById(R.id.tvNoResults).getVisibility());
    }

    @Test
    public void ticketScreenWithoutItsDetailStillCapturesAndSavesAPickedPhoto() throws Exception {
        // Same link flow as openTicketFromLink, but stopped before the ticket screen is built so
        // the server can be changed first.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/l/inspect-1001"));
        Robolectric.buildActivity(LvgOpenLinkActivity.class, link).setup();
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        Intent screen = nextStarted(SelfServiceMainActivity.class);
        // the ticket screen's own request for the detail is refused
        JsonObject ticket = server.store().ticket(1001);
        // The key is removed only after the earlier screens have loaded, so only the ticket
        // screen's request is affected.
        JsonElement customer = ticket.remove("self_service_user_id");
        try {
            SelfServiceMainActivity activity = showTicket(screen);
            activity.findViewById(R.id.btnOffline).performClick();
            // The offline button starts the camera for a result.
            Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(StreamActivityPRO.class.getName(), camera.getComponent().getClassName());

            // one photo picked in Google Photos comes as the result's data, without ClipData
            Uri photo = Uri.parse("content://com.google.android.apps.photos.contentprovider/picked/7");
            // The resolver serves a few bytes for the picked URI so that the save has something to
            // read.
            shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("picked".getBytes()));
            // The URI arrives only as the result's data, with no ClipData, under the request code
            // for the photo picker.
            activity.onActivityResult(SelfServiceMainActivity.PICK_PHOTO_GOOGLE_PHOTOS, Activity.RESULT_OK, new Intent().setData(photo));
            for (SaveHelper saving : activity.getSaveHelpers()) {
                // Joining each save helper waits for saves that run off the main thread before the
                // checks.
                saving.join();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The picked photo is stored as one attachment for ticket 1001.
            assertEquals(1, UploadFiles.getClaimAttachments(1001).size());
            // the save's spinner goes
            assertEquals(View.GONE, activity.findViewById(R.id.rlSplash).getVisibility());
        } finally {
            ticket.add("self_service_user_id", customer);
        }
    }
}
