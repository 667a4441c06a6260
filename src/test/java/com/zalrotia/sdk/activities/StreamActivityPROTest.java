/*
 * Tests StreamActivityPRO under Robolectric against a StandInServer whose store persists for the
 * whole class. Each setUp saves a session, a user and a claim for ticket 1001, fetches settings,
 * grants permissions and ticks the disclaimer. openCamera then drives the link, claim detail and
 * ticket screens in launch order and builds the camera from the intent the ticket started.
 * Assertions read both UI state and the server's store (stream_connections, stream_events, videos,
 * photos, demonstrations), always under the store's lock. Stream work runs on real threads, so
 * tests mix looper idling with waitFor polling and real sleeps. tearDown destroys the camera and
 * clears the singleton's streaming flag and demonstration.
 */
package com.zalrotia.sdk.activities;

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
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalrotia.ar.ArActivity;
import com.zalrotia.ar.ArMeasurementTest;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.UploadOfflineFileService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgSyncFilesActivity;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import restmodule.models.AssistanceModel;
import restmodule.models.BaseModel;
import restmodule.models.Session;
import restmodule.net.rest.RestPublic;

@RunWith(RobolectricTestRunner.class)
public class StreamActivityPROTest {
    private static StandInServer server;
    /**
     * The claim for ticket 1001 saved in each setUp; the snapshot test passes its id to
     * StreamActivityPRO.start.
     */
    private Claims claim;
    /**
     * Set by openCamera or the snapshot test; JUnit makes a new instance per test, so it stays
     * null in tests that never open a camera, and tearDown skips it then.
     */
    private ActivityController<StreamActivityPRO> controller;
    /** The ticket screen the camera was opened from. */
    private ActivityController<SelfServiceMainActivity> ticket;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start(0);
        // Set once before any test, so every RestPublic call and every screen in this class can be
        // built against the local port.
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Session session = new Session();
        session.setId(2);
        session.setEmail("customer@example.com");
        session.setToken("tok-customer");
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, null);
        // Saved with ticket id 1001 and isLocal false; the UploadFiles queries below filter on
        // 1001.
        claim = new Claims();
        claim.setTicketId(1001);
        claim.setIsLocal(false);
        claim.save();
        CommonSingleton.getInstance().setServerSetting(new RestPublic().getSettings("ticket", 1001));
        // All five runtime permissions are granted up front;
        // missingPermissionsOpenThePermissionScreen denies CAMERA again afterwards.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // A throwaway disclaimer activity is built and its agree box clicked before any ticket
        // screen is opened in the test.
        Robolectric.buildActivity(LvgDisclaimerActivity.class).setup().get().findViewById(R.id.agree_box).performClick();
    }

    @After
    public void tearDown() {
        // controller is null when a test never opened a camera, so only a built camera is
        // destroyed, and the singleton's flags are reset either way so the next test does not
        // begin with a stream in progress.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setDemonstration(null);
    }

    /**
     * The customer opens ticket 1001 from its link (a ticket of the live flow) and taps the button;
     * the camera opens over the ticket screen, which stops.
     */
    private StreamActivityPRO openCamera(int button) {
        // Marks the server's copy of ticket 1001 for live collaboration before the ticket is
        // opened, so the screens built below load the setting.
        server.store().ticket(1001).add("settings", BaseModel.getGson().fromJson("{\"self_service_live_collaboration\":[\"live\"]}", JsonObject.class));
        ticket = openTicket();
        // The lifecycle follows a real launch: the ticket pauses, the camera is built from the
        // intent nextStarted gives for it and set up, and then the ticket stops; the idle runs
        // work queued during these steps.
        ticket.get().findViewById(button).performClick();
        ticket.pause();
        controller = Robolectric.buildActivity(StreamActivityPRO.class, nextStarted(StreamActivityPRO.class)).setup();
        ticket.stop();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens ticket 1001 from its link and waits until it is shown. */
    private static ActivityController<SelfServiceMainActivity> openTicket() {
        // The link intent points at the local server's port, so the link activity resolves it
        // against the same store.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/l/inspect-1001"));
        Robolectric.buildActivity(LvgOpenLinkActivity.class, link).setup();
        // Each screen in the chain is built from the intent the previous one started; waitFor then
        // blocks until rlSplash is gone, meaning the ticket has loaded.
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        ActivityController<SelfServiceMainActivity> ticket = Robolectric.buildActivity(SelfServiceMainActivity.class,
                nextStarted(SelfServiceMainActivity.class)).setup();
        waitFor(() -> ticket.get().findViewById(R.id.rlSplash).getVisibility() == View.GONE);
        return ticket;
    }

    private static int videoTiles(ActivityController<SelfServiceMainActivity> ticket) {
        // Counts the tiles the adapter reports at the moment of the call, without waiting for a
        // new load.
        return ((RecyclerView) ticket.get().findViewById(R.id.rvVideos)).getAdapter().getItemCount();
    }

    private static List<JsonObject> connections() {
        synchronized (server.store()) {
            return server.store().list("stream_connections");
        }
    }

    /**
     * A connection counts only if it is open and has carried at least one byte, so a positive
     * count means data is reaching the server, not just that a socket was accepted.
     */
    private static int openConnections() {
        synchronized (server.store()) {
            int open = 0;
            for (JsonObject c : server.store().list("stream_connections")) {
                open += c.get("open").getAsBoolean() && c.get("bytes").getAsLong() > 0 ? 1 : 0;
            }
            return open;
        }
    }

    private static String alertMessage(AppCompatActivity activity, String tag) {
        // Idling first attaches a dialog fragment committed by the preceding click; the assertion
        // names the tag when no fragment was found.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no alert " + tag, fragment);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void scanOpensTheCameraForTheTicketWithItsHintAndBackReturnsTheCounts() {
        StreamActivityPRO camera = openCamera(R.id.btnScan);

        // The speed test button is hidden on the scan path but clicked on the live path in
        // startAfterASpeedTest.
        assertEquals(View.GONE, camera.findViewById(R.id.speed_test_btn).getVisibility());
        assertEquals("1001-A", ((TextView) camera.findViewById(R.id.stream_title)).getText().toString());
        TextView hint = camera.findViewById(R.id.stream_notification);
        assertEquals(camera.getString(R.string.adjust_focus), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        // 15 s of looper time, with no real time passing, is enough for the focus hint to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, hint.getVisibility());
        camera.findViewById(R.id.snapshot_btn).performClick();
        // waitFor polls until the one photo is filed as an attachment of ticket 1001.
        waitFor(() -> UploadFiles.getClaimAttachments(1001).size() == 1);

        // Back after one photo finishes the camera with RESULT_OK and leaves the photo count in
        // the singleton's StreamActivityResult.
        camera.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(1, CommonSingleton.getInstance().getStreamActivityResult().getPhotoCount());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void liveStreamStartsOnTheServerSharesAndStopsWithTheReasonAlert() throws Exception {
        // Counted before opening, because the store persists across tests, so the +1 check below
        // holds whatever earlier tests added.
        int demonstrations = server.store().demonstrations().size();
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);

        camera.findViewById(R.id.stream_btn).performClick();
        // Both conditions are needed: the flag alone can be set before any byte reaches the
        // server.
        waitFor(() -> CommonSingleton.getInstance().isStreaming() && openConnections() > 0);
        assertEquals(demonstrations + 1, server.store().demonstrations().size());
        String code = CommonSingleton.getInstance().getDemonstration().getCode();
        // Two seconds of looper time let the info line pick up the demonstration code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView info = camera.findViewById(R.id.stream_info);
        assertTrue(info.getText().toString().contains(code));
        assertEquals(camera.getString(R.string.stream_stop), ((TextView) camera.findViewById(R.id.stream_btn)).getText().toString());

        camera.findViewById(R.id.share_btn).performClick();
        // The share click starts a chooser; the real share intent sits in its EXTRA_INTENT, and
        // the URL is in that intent's EXTRA_TEXT.
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String url = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url.endsWith("/share/" + code));
        // The share page's last line names the demonstration state: streaming here, stopped after
        // the timer stop below.
        assertTrue(read(url).endsWith(": streaming\n"));

        // Posts a stop with the timeout reason from the timer source; the max-length alert, a
        // cleared flag and a max_length_demo_reached event on the server follow from it.
        EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
        assertEquals(camera.getString(R.string.max_length_demo_reached), alertMessage(camera, "DialogMaxLengthDemo"));
        assertFalse(CommonSingleton.getInstance().isStreaming());
        waitFor(() -> openConnections() == 0 && server.store().list("stream_events").toString().contains("max_length_demo_reached"));
        assertTrue(read(url).endsWith(": stopped\n"));
    }

    @Test
    public void startAfterASpeedTestShowsStopAndStopsWhileTheMainThreadIsBusy() throws Exception {
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        camera.findViewById(R.id.speed_test_btn).performClick();
        // The order mirrors going to the speed test and back: the camera pauses, the speed test is
        // built and the camera stops; then back, the speed test pauses, the camera restarts and
        // resumes, and the speed test is stopped and destroyed.
        controller.pause();
        ActivityController<LvgSpeedTestActivity> speedTest = Robolectric.buildActivity(LvgSpeedTestActivity.class,
                nextStarted(LvgSpeedTestActivity.class)).setup();
        controller.stop();
        speedTest.get().onBackPressed();
        speedTest.pause();
        controller.restart().resume();
        speedTest.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // the server answers late; meanwhile an update for the main thread comes from a background
        // thread and keeps it busy for 15 ms, and the stream connects before it is handled
        TextView button = camera.findViewById(R.id.stream_btn);
        // Registered so that onMainThreadWork runs the posted Runnable on the main looper.
        EventBus.getDefault().register(this);
        // While this block holds the store's monitor the server's answer is held back, so the
        // click's request is pending when the update is posted.
        synchronized (server.store()) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The background post is joined before the lock is released, so the 15 ms Runnable is
            // queued on the main looper ahead of the server's answer.
            Thread update = new Thread(() -> EventBus.getDefault().post((Runnable) () -> SystemClock.sleep(15)));
            update.start();
            update.join();
        }
        // Up to 250 sleeps of 20 ms, about 5 s of real time, for bytes to reach the server; the
        // looper is not idled in the loop, so the queued update and the connect result are handled
        // together below.
        for (int i = 0; i < 250 && openConnections() == 0; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Even with the busy update handled around the connect, the button must read stop and
        // accept the next click.
        assertEquals(camera.getString(R.string.stream_stop), button.getText().toString());
        assertTrue(button.isEnabled());
        // Unregistered before the stop click, so only the stop's own work runs from here on.
        EventBus.getDefault().unregister(this);

        button.performClick();
        // The flag is cleared by the click itself, while the server side closing is awaited.
        assertFalse(CommonSingleton.getInstance().isStreaming());
        waitFor(() -> openConnections() == 0);
    }

    private static String read(String url) throws IOException {
        // Reads the whole response as UTF-8 text; used to fetch the share page.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The phone's link through the user's own relay (see relay). */
    private static volatile Socket relayed;

    /**
     * A relay in front of the streaming server at the port, as a user's own: the phone streams
     * through it, and closing the phone's link through it is a network loss. Answers its port.
     */
    private static int relay(int port) throws IOException {
        // A backlog of 1 on loopback: the thread accepts one phone link only, and the try block
        // closes the listening socket with it.
        ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Only bytes from the phone to the server are copied; closing the phone socket ends
            // transferTo, and the try then closes the server-side socket, so the server sees the
            // connection end.
            try (ServerSocket listening = relay; Socket phone = listening.accept(); Socket host = new Socket("127.0.0.1", port)) {
                relayed = phone;
                phone.getInputStream().transferTo(host.getOutputStream());
            } catch (IOException lost) {
            }
        });
        // As a daemon, a relay still waiting in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return relay.getLocalPort();
    }

    /**
     * Counts EventHeartbeat posts while this test is registered; the network-loss test compares it
     * before and after a quiet period.
     */
    private final AtomicInteger heartbeats = new AtomicInteger();

    @Subscribe
    public void onHeartbeat(EventHeartbeat event) {
        heartbeats.incrementAndGet();
    }

    /**
     * MAIN delivers the Runnable through the main looper, so under Robolectric it runs only when
     * that looper is idled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThreadWork(Runnable work) {
        work.run();
    }

    @Test
    public void aNetworkLossStopsTheStreamAndItsHeartbeatAndTheStopNamesTheVideo() throws Exception {
        // The tenant's streaming port on the server is swapped for the relay's port before the
        // camera opens, so the phone connects through the relay; the finally block puts the real
        // port back for later tests.
        JsonObject settings = server.store().tenants().get(0).getAsJsonObject("settings");
        int port = settings.get("streaming_server_port").getAsInt();
        settings.addProperty("streaming_server_port", relay(port));
        EventBus.getDefault().register(this);
        try {
            StreamActivityPRO camera = openCamera(R.id.btnMainAction);
            camera.findViewById(R.id.stream_btn).performClick();
            waitFor(this::streaming);
            String video = CommonSingleton.getInstance().getVideo().getVideoUUID();

            // Closing the phone's side of the relay is the network loss.
            relayed.close();
            waitFor(() -> !CommonSingleton.getInstance().isStreaming());
            assertEquals(camera.getString(R.string.error_no_network), alertMessage(camera, "NotInternetConnectionAlert"));
            // The event must name the video's UUID followed directly by reason session_error, so
            // the match relies on that field order in the JSON text.
            waitFor(() -> server.store().list("stream_events").toString().contains(video + "\",\"reason\":\"session_error"));
            int beats = heartbeats.get();
            // Six seconds of real time with looper idling in which no new heartbeat may arrive,
            // since the stream has stopped.
            settle(6000);
            assertEquals(beats, heartbeats.get());
        } finally {
            EventBus.getDefault().unregister(this);
            settings.addProperty("streaming_server_port", port);
        }
    }

    @Test
    public void fiveLowLatencyHeartbeatsRestartTheStreamAtALowerQuality() {
        // Starts at MD so that the drop has a lower level, LD, to go to.
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        camera.findViewById(R.id.stream_btn).performClick();
        waitFor(this::streaming);
        // Counts taken once streaming is up, so the restart shows as exactly one new video and one
        // new connection.
        int videos = server.store().videos().size();
        int streams = connections().size();

        postLowLatencyHeartbeats();
        waitFor(() -> server.store().videos().size() == videos + 1 && connections().size() == streams + 1 && streaming());
        assertEquals(StreamQualityMode.LD_MODE, CommonSingleton.getInstance().getStreamQualityMode());
        // The video added by the restart sits at index videos, just past the earlier ones, and
        // carries quality ld.
        assertEquals("ld", server.store().videos().get(videos).get("quality").getAsString());
        // The adjusting_stream overlay has to be hidden again once the stream runs at the new
        // quality.
        assertEquals(View.GONE, camera.findViewById(R.id.adjusting_stream).getVisibility());
        waitFor(() -> server.store().list("stream_events").toString().contains("adjusting_streaming_quality"));
    }

    @Test
    public void snapshotFromTheStartPathReachesTheServerAndTheTorchTurnsOn() throws Exception {
        // A back-facing camera with flash is registered with CameraManager under id 0, so the
        // torch can be switched on through camera2.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", characteristics);
        // The start(Context, ...) overload stores no result of its own.
        CommonSingleton.getInstance().setStreamActivityResult(null);
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // start only starts an intent from the caller; the camera is then built from that intent.
        StreamActivityPRO.start(caller, claim.getId(), WorkStatus.ONLINE_MODE);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(StreamActivityPRO.class, intent).setup();
        StreamActivityPRO camera = controller.get();

        camera.findViewById(R.id.flash_btn).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(camera.findViewById(R.id.flash_btn).isSelected());

        int photos = server.store().photos().size();
        camera.findViewById(R.id.snapshot_btn).performClick();
        waitFor(() -> UploadFiles.getClaimPhotos(1001).size() == 1);
        assertEquals(1, CommonSingleton.getInstance().getStreamActivityResult().getPhotoCount());
        // The upload service is run by hand with flags 0 and start id 1; the photo then arrives on
        // the server.
        Robolectric.buildService(UploadOfflineFileService.class).create().startCommand(0, 1);
        waitFor(() -> server.store().photos().size() == photos + 1);
    }

    @Test
    public void offlineRecordingIsQueuedWithALocalDemonstrationAndSharingIsRefused() throws Exception {
        // A back camera with a 720p camcorder profile lets the recorder be prepared;
        // aRecordingThatCannotStart adds no profile.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(10, 2, 2, 30, 2000000, 1280, 720, 3, 96000, 1, 44100, 2));
        StreamActivityPRO camera = openCamera(R.id.btnOffline);
        // Tiles are counted before recording, so the ticket shown again at the end can be checked
        // for exactly one more.
        int tiles = videoTiles(ticket);
        assertEquals(camera.getString(R.string.stream_record), ((TextView) camera.findViewById(R.id.stream_btn)).getText().toString());
        TextView hint = camera.findViewById(R.id.stream_notification);
        assertEquals(camera.getString(R.string.hint_record_offline), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());

        camera.findViewById(R.id.share_btn).performClick();
        assertEquals(camera.getString(R.string.sharing_unavailable_offline), alertMessage(camera, "SharingUnavailableOfflineMode"));

        // a recording of 4 s at most is dropped; one over 4 s is kept
        for (long seconds : new long[]{0, 5}) {
            // Runs twice: stopping about 0.1 s after start queues no video, and stopping after
            // about 5.1 s queues one, so the counts are 0 and then 1.
            camera.findViewById(R.id.stream_btn).performClick();
            IntentForResult consent = shadowOf(camera).getNextStartedActivityForResult();
            // The consent request is answered with OK when one was started and skipped when none
            // was.
            if (consent != null) {
                shadowOf(camera).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
            }
            waitFor(() -> CommonSingleton.getInstance().isRecording());
            // A real sleep rather than looper time, as recording runs on its own threads.
            Thread.sleep(seconds * 1000 + 100);
            camera.findViewById(R.id.stream_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(CommonSingleton.getInstance().isRecording());
            assertEquals(seconds == 0 ? 0 : 1, UploadFiles.getClaimVideo(1001).size());
        }
        List<UploadFiles> videos = UploadFiles.getClaimVideo(1001);
        // The queued video has status 0 and its file exists on disk.
        assertEquals(0, videos.get(0).getStatus());
        assertTrue(new File(videos.get(0).getFilePath()).isFile());
        // The database holds one Demonstrations row in total after both recordings.
        assertEquals(1, new com.activeandroid.query.Select().from(Demonstrations.class).count());
        // the user's recording is uploaded to the ticket
        Robolectric.buildService(UploadOfflineFileService.class).create().startCommand(0, 1);
        waitFor(() -> UploadFiles.getTotalUploadingFile() == 0);
        // The single video/mp4 attachment on the server must belong to ticket 1001 and be marked
        // ready.
        JsonObject uploaded = server.store().findBy("attachments", "mime_type", "video/mp4");
        assertEquals(1001, uploaded.get("ticket_id").getAsInt());
        assertTrue(uploaded.get("ready").getAsBoolean());
        // the ticket opened again from its link shows it once
        assertEquals(tiles + 1, videoTiles(openTicket()));
    }

    @Test
    public void aRecordingThatCannotStartLeavesNoVideoAndShowsRecordAgain() {
        // a device without a camcorder profile: the recorder cannot be prepared
        StreamActivityPRO camera = openCamera(R.id.btnOffline);
        camera.findViewById(R.id.stream_btn).performClick();
        // Answers the consent request; with no camcorder profile added, the recorder cannot start.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CommonSingleton.getInstance().isRecording());
        assertEquals(0, UploadFiles.getPreparingUploadFiles().size());
        assertEquals(camera.getString(R.string.stream_record), ((TextView) camera.findViewById(R.id.stream_btn)).getText().toString());
    }

    @Test
    public void tipsShowTheTicketsHelpAndKeepTheChecklist() {
        // a long guide: three help messages and fourteen checklist items
        StringBuilder guide = new StringBuilder("{\"uid\":\"g1\",\"label\":\"Bumper\"}");
        // Appends g2 to g14 after g1, labelled Part 2 to Part 14, fourteen items in all.
        for (int i = 2; i <= 14; i++) guide.append(",{\"uid\":\"g").append(i).append("\",\"label\":\"Part ").append(i).append("\"}");
        server.store().ticket(1001).add("assistance", BaseModel.getGson().fromJson("[{\"place\":\"car\","
                + "\"help\":{\"title\":\"Front of the car\",\"messages\":[\"Stand two metres away\",\"Hold the phone level\","
                + "\"Keep the plate in view\"]},\"guide\":[" + guide + "]}]", JsonArray.class));
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        // Removed right after opening so later tests open the ticket without assistance; the
        // checks below rely on what the screen already loaded.
        server.store().ticket(1001).remove("assistance");
        View tips = camera.findViewById(R.id.assistance_tips_btn);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // under the top row, which has no room left for it
        assertTrue(tips.getTop() >= ((View) camera.findViewById(R.id.back_btn).getParent()).getBottom());

        tips.performClick();
        ViewGroup panel = camera.findViewById(R.id.assistance_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's first child holds the title at index 0 and the three messages at 1 to 3, so
        // child 4 is the first checklist item, g1.
        ViewGroup items = (ViewGroup) panel.getChildAt(0);
        assertEquals("Front of the car", ((TextView) items.getChildAt(0)).getText().toString());
        // the panel lies between the top bar's last line and the bottom row
        View topBar = camera.findViewById(R.id.stream_top_bar);
        View bottomRow = (View) camera.findViewById(R.id.stream_btn).getParent();
        assertTrue(screenY(panel) >= screenY(topBar) + topBar.getHeight());
        assertTrue(screenY(panel) + panel.getHeight() <= screenY(bottomRow));
        ((CheckBox) items.getChildAt(4)).performClick();
        // Ticking that box stores only g1 for the currently selected ticket.
        assertEquals(Collections.singletonList("g1"), AssistanceModel.getStoredCheckList(camera, Claims.getSelectedCurrentTicket().getId()));
    }

    private static int screenY(View view) {
        // Screen coordinates let views from different parents be compared on one axis.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    @Test
    public void stopWithoutConnectionStopsTheEngine() {
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        camera.findViewById(R.id.stream_btn).performClick();
        waitFor(this::streaming);

        ConnectivityManager cm = camera.getSystemService(ConnectivityManager.class);
        // With no active network, the stop click shows the no-network alert, but the server-side
        // connection still closes and the flag is cleared.
        shadowOf(cm).setActiveNetworkInfo(null);
        camera.findViewById(R.id.stream_btn).performClick();
        assertEquals(camera.getString(R.string.error_no_network), alertMessage(camera, "NotInternetConnectionAlert"));
        waitFor(() -> openConnections() == 0);
        assertFalse(CommonSingleton.getInstance().isStreaming());
    }

    private boolean streaming() {
        // True only when the flag is set and at least one connection has carried bytes.
        return CommonSingleton.getInstance().isStreaming() && openConnections() > 0;
    }

    /** Heartbeats at the lowest latency level, as after a quality drop: five ask for a lower quality. */
    private static void postLowLatencyHeartbeats() {
        // Each heartbeat carries a default LatencyData; all five are posted on the test thread,
        // one after another.
        EventHeartbeat.HeartbeatVideo video = new EventHeartbeat.HeartbeatVideo();
        video.latencyData = new EventHeartbeat.LatencyData();
        for (int i = 0; i < 5; i++) {
            EventBus.getDefault().post(new EventHeartbeat(200, 10000, video));
        }
    }

    /** Runs the main looper for the milliseconds (real time, for the streams' own threads). */
    private static void settle(int millis) throws InterruptedException {
        // Runs millis / 100 rounds, so 6000 gives 60 idles with 100 ms sleeps, and any remainder
        // under 100 ms is dropped.
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    @Config(shadows = ArMeasurementTest.ShadowInstalledArCore.class)
    public void aLiveStreamOfTheArScreenOverTheCameraRunsOnceAndStopsOnTheUsersStop() throws Exception {
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        // Ticking measurement_box and then a second of looper time start ArActivity; the camera
        // then pauses and stops around its setup, as in a real launch.
        camera.findViewById(R.id.measurement_box).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent measure = nextStarted(ArActivity.class);
        controller.pause();
        ActivityController<ArActivity> arScreen = Robolectric.buildActivity(ArActivity.class, measure).setup();
        controller.stop();
        ArActivity ar = arScreen.get();

        ar.findViewById(R.id.ar_record_btn).performClick();
        // The AR screen's record click asks for consent, which is answered with OK.
        Intent consent = shadowOf(ar).getNextStartedActivityForResult().intent;
        shadowOf(ar).receiveResult(consent, Activity.RESULT_OK, new Intent());
        waitFor(this::streaming);
        int videos = server.store().videos().size();
        postLowLatencyHeartbeats();
        // After the low-latency restart, a further second must add no more videos and leave
        // exactly one open connection.
        waitFor(() -> server.store().videos().size() == videos + 1 && streaming());
        settle(1000);
        assertEquals(videos + 1, server.store().videos().size());
        assertEquals(1, openConnections());

        // A second record click is the user's stop; after a second of settling, no connection
        // stays open.
        ar.findViewById(R.id.ar_record_btn).performClick();
        settle(1000);
        assertEquals(0, openConnections());
        assertFalse(CommonSingleton.getInstance().isStreaming());
        // Returns to the camera in launch order before the AR screen is destroyed.
        arScreen.pause();
        controller.restart().resume();
        arScreen.stop().destroy();
    }

    @Test
    public void aStreamRequestInFlightIsDroppedWhenTheScreenPauses() throws Exception {
        // Counted before the click, so any connection the paused screen still made would show up.
        int before = connections().size();
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        camera.findViewById(R.id.stream_btn).performClick();
        controller.pause();
        // Pausing right after the click, then 1.5 s of real time: the request must neither open a
        // connection nor set the flag.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, connections().size());
        assertFalse(CommonSingleton.getInstance().isStreaming());
    }

    @Test
    public void syncCountOpensTheSyncScreenAndAnIdleHourReturnsToTheTickets() {
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        camera.findViewById(R.id.tvSyncCount_pro3_bar).performClick();
        assertEquals(LvgSyncFilesActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop();
        // The idle start is set 3600001 + 1000 = 3601001 ms ago, just over an hour, before the
        // camera restarts.
        CommonSingleton.getInstance().getAppSetting().setIdleStartTime(System.currentTimeMillis() - 3600001L - 1000);
        controller.restart();
        // The restart finishes the camera and starts another screen.
        assertTrue(camera.isFinishing());
        assertNotNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsOpenThePermissionScreen() {
        // CAMERA is denied after setUp granted it, so the camera starts the permission screen
        // instead.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StreamActivityPRO camera = openCamera(R.id.btnMainAction);
        assertEquals(LvgBasePermissionActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }
}
