/*
 * Robolectric tests of the path from the camera screen's measurement button into the AR screen,
 * and of what that screen shows and stores. ArStarter.onMeasurementsClick is the entry point: when
 * ARCore counts as unsupported it shows the "ar_error" dialog, otherwise it starts ArActivity,
 * which openArScreen builds from the started intent. Two ArCoreApk shadows choose the availability
 * answer. Measurements are fed straight into the activity's presenter, and recording runs on
 * shadowed camera data. Each opened screen is destroyed after its test and the CommonSingleton
 * flags are reset.
 */
package com.zalrotia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.ar.core.ArCoreApk;
import com.google.gson.Gson;
import com.zalrotia.ar.helpers.Triangle;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Settings;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.standin.server.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.LvgSettings;

@RunWith(RobolectricTestRunner.class)
public class ArMeasurementTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server pick a free port, and the property carries that port to the app's
        // API address.
        server = StandInServer.start(0);
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The AR screens a test opened; closed after it, so that none stays on the event bus. */
    private final List<ActivityController<ArActivity>> arScreens = new ArrayList<>();

    @After
    public void closeArScreens() {
        for (ActivityController<ArActivity> controller : arScreens) {
            // Screens a test already destroyed itself, as the back test does, are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // CommonSingleton outlives each activity, so these flags, set by the recording and back
        // flows, are put back for the next test.
        CommonSingleton.getInstance().setNeedChooseDemoFlow(false);
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setDemonstration(null);
    }

    /** ARCore as on a device that has it installed (Robolectric has no ARCore). */
    @Implements(ArCoreApk.class)
    public static class ShadowInstalledArCore {
        @Implementation
        protected static ArCoreApk getInstance() {
            return new ArCoreApk() {
                @Override
                public Availability checkAvailability(Context context) {
                    return Availability.SUPPORTED_INSTALLED;
                }

                @Override
                public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) {
                    return InstallStatus.INSTALLED;
                }
            };
        }
    }

    /** ARCore that never finishes checking the device. */
    @Implements(ArCoreApk.class)
    public static class ShadowCheckingArCore {
        @Implementation
        protected static ArCoreApk getInstance() {
            return new ArCoreApk() {
                @Override
                public Availability checkAvailability(Context context) {
                    // The answer stays UNKNOWN_CHECKING however often it is asked, so only the
                    // launcher's own time limit can end the wait.
                    return Availability.UNKNOWN_CHECKING;
                }
            };
        }
    }

    @Test
    public void unsupportedDeviceShowsTheArError() {
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArStarter.onMeasurementsClick(camera, WorkStatus.OFFLINE_MODE);
        idle();

        assertArError(camera);
    }

    @Test
    @Config(shadows = ShadowCheckingArCore.class)
    public void availabilityStillCheckedAfterFiveSecondsCountsAsUnsupported() {
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArStarter.onMeasurementsClick(camera, WorkStatus.OFFLINE_MODE);
        // After 4 s of main-looper time the dialog must not exist yet, and 2 s more (6 s in all)
        // must bring it, so the limit lies between those marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(camera.getSupportFragmentManager().findFragmentByTag("ar_error"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertArError(camera);
    }

    @Test
    @Config(shadows = ShadowInstalledArCore.class)
    public void measuredPointsShowTheirDistanceInEitherUnitSystem() {
        // Metric: 1.234 m is 123.4 cm, shown as "~1m 23cm".
        selectTicket(101, "metric");
        ArActivity ar = openArScreen(WorkStatus.OFFLINE_MODE).get();
        measure(ar, 1.234f);
        assertTrue(textsOf(ar.findViewById(R.id.ar_measure_layer)).contains("~1m 23cm"));
        // Two points and one line were reported, and the layer must hold exactly three children.
        assertEquals(3, ((ViewGroup) ar.findViewById(R.id.ar_measure_layer)).getChildCount());

        // Imperial on a second screen: 1.0 m is 39.37 in, that is 3 ft 3.37 in, shown as "~3ft
        // 3in".
        selectTicket(102, "imperial");
        ArActivity arImperial = openArScreen(WorkStatus.OFFLINE_MODE).get();
        measure(arImperial, 1.0f);
        assertTrue(textsOf(arImperial.findViewById(R.id.ar_measure_layer)).contains("~3ft 3in"));
    }

    @Test
    @Config(shadows = ShadowInstalledArCore.class)
    public void distanceLabelsRoundAndCarry() {
        selectTicket(103, "metric");
        ArActivity metric = openArScreen(WorkStatus.OFFLINE_MODE).get();
        // 1.999 m is 199.9 cm, which rounds to 200 and carries into "~2m 0cm" rather than "1m
        // 100cm"; 0.999 m carries the same way to 1 m.
        assertEquals("~2m 0cm", aimLabel(metric, 1.999f));
        assertEquals("~1m 0cm", aimLabel(metric, 0.999f));
        // Under a metre the metre part is dropped and a space stays in its place.
        assertEquals("~ 5cm", aimLabel(metric, 0.05f));

        selectTicket(104, "imperial");
        ArActivity imperial = openArScreen(WorkStatus.OFFLINE_MODE).get();
        // 0.01 m is 0.39 in and shows "~0in"; 0.2 m is 7.87 in and shows "~7½in", so inches are
        // expected to go down to the half below, not to the nearest half (8).
        assertEquals("~0in", aimLabel(imperial, 0.01f));
        assertEquals("~7½in", aimLabel(imperial, 0.2f));
    }

    @Test
    @Config(shadows = ShadowInstalledArCore.class)
    public void offlineRecordingAndItsSnapshotAreStoredForTheTicket() throws InterruptedException {
        Claims ticket = selectTicket(105, "metric");
        ArActivity ar = openArScreen(WorkStatus.OFFLINE_MODE).get();
        File video = startRecording(ar);

        // The photo is taken while recording, which links it to the video; the next record tap
        // stops the recording and saves it.
        ar.findViewById(R.id.ar_photo_btn).performClick();
        idle();
        ar.findViewById(R.id.ar_record_btn).performClick();
        idle();

        List<UploadFiles> videos = UploadFiles.getClaimVideo(105);
        assertEquals(1, videos.size());
        assertEquals(video.getAbsolutePath(), videos.get(0).getFilePath());
        assertEquals(0, videos.get(0).getStatus());
        // Saving offline must also leave the ticket with a valid offline demonstration in
        // CommonSingleton.
        assertTrue(CommonSingleton.getInstance().isOfflineDemonstrationValid(ticket));
        List<UploadFiles> photos = UploadFiles.getClaimPhotos(105);
        assertEquals(1, photos.size());
        assertEquals(videos.get(0).getId(), photos.get(0).getLinkVideo().getId());
        assertTrue(new File(photos.get(0).getFilePath()).length() > 0);
    }

    @Test
    @Config(shadows = ShadowInstalledArCore.class)
    public void backSavesTheRecordingOnceAndLeaves() throws InterruptedException {
        selectTicket(106, "metric");
        ActivityController<ArActivity> controller = openArScreen(WorkStatus.OFFLINE_MODE);
        File video = startRecording(controller.get());

        controller.get().findViewById(R.id.ar_back_btn).performClick();
        // Back finishes the screen at once and raises the flag saying the demo flow must be chosen
        // next.
        assertTrue(controller.get().isFinishing());
        assertTrue(CommonSingleton.getInstance().isNeedChooseDemoFlow());
        // Once saved, the file may leave (upload); a second save of the same row would then drop it.
        video.delete();
        // Destroying runs the screen's teardown after Back has already saved; the checks below
        // require no second row and nothing left preparing to upload.
        controller.pause().stop().destroy();

        List<UploadFiles> videos = UploadFiles.getClaimVideo(106);
        assertEquals(1, videos.size());
        assertEquals(0, videos.get(0).getStatus());
        assertEquals(0, UploadFiles.getPreparingUploadFiles().size());
    }

    /**
     * Saves and selects a Claims row for the ticket and stores the unit in that ticket's settings,
     * while the server-wide setting says metric; so the imperial cases show the ticket's own
     * setting winning.
     */
    private static Claims selectTicket(int ticketId, String unit) {
        Claims claim = new Claims();
        claim.setTicketId(ticketId);
        claim.save();
        Claims.setSelectCurrentTicketId(claim.getId());
        Gson gson = new Gson();
        Settings.updateSetting("ticket", ticketId, gson.fromJson("{\"measurements_system_unit\":\"" + unit + "\"}", LvgSettings.class));
        CommonSingleton.getInstance().setServerSetting(gson.fromJson("{\"measurements_system_unit\":\"metric\"}", LvgSettings.class));
        return claim;
    }

    /** Opens the AR screen the way the camera screen's measurement button does. */
    private ActivityController<ArActivity> openArScreen(WorkStatus workStatus) {
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArStarter.onMeasurementsClick(camera, workStatus);
        idle();
        // The button must start the AR screen, not show the error; the started intent is replayed
        // into a real ArActivity.
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(ArActivity.class.getName(), intent.getComponent().getClassName());
        arScreens.add(Robolectric.buildActivity(ArActivity.class, intent).setup());
        return arScreens.get(arScreens.size() - 1);
    }

    /** Two points and the line between them, as the interactor reports them. */
    private static void measure(ArActivity ar, float metres) {
        // Screen coordinates of the two points; the line is reported under the id of its end point
        // "b", with the distance in metres.
        ar.presenter.updatePoint("a", new float[]{40, 100}, Color.WHITE);
        ar.presenter.updatePoint("b", new float[]{200, 220}, Color.WHITE);
        ar.presenter.updateLine("b", new Triangle(40, 100, 200, 220), metres);
    }

    private static String aimLabel(ArActivity ar, float metres) {
        ar.presenter.updateAimLine(new Triangle(10, 10, 100, 100), metres);
        // The aim label is taken as the last text in the layer, so this relies on the aim line
        // adding its label after any other views there.
        List<String> texts = textsOf(ar.findViewById(R.id.ar_measure_layer));
        return texts.get(texts.size() - 1);
    }

    /**
     * On a device with a back camera: record button, screen-capture consent given, and 5 s of
     * recording (a recording of 4 s at most is dropped); returns the file being recorded.
     */
    private static File startRecording(ArActivity ar) throws InterruptedException {
        // Robolectric starts with no cameras, so a back camera at index 0 and a 720p profile for
        // it are registered before recording.
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 2, 48000));
        ar.findViewById(R.id.ar_record_btn).performClick();
        // The record button asks for screen-capture consent through an activity started for
        // result; answering RESULT_OK lets recording start.
        Intent consent = shadowOf(ar).getNextStartedActivityForResult().intent;
        shadowOf(ar).receiveResult(consent, Activity.RESULT_OK, new Intent());
        idle();
        File[] videos = ar.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, videos.length);
        // A wall-clock sleep that does not advance the main looper, with 100 ms kept beyond five
        // seconds.
        Thread.sleep(5100);
        return videos[0];
    }

    private static void assertArError(AppCompatActivity camera) {
        DialogFragment dialog = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("ar_error");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(textsOf(dialog.getDialog().getWindow().getDecorView()).contains(camera.getString(R.string.ar_error_phone)));
        // The error must come instead of the AR screen, so nothing may have been started.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order; views that are neither a TextView nor a group add nothing.
     */
    private static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
