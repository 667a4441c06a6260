/*
 * Tests LvgSpeedTestActivity under Robolectric against a StandInServer that is started once for
 * the class. The server's port goes into the api.server.url system property before any test runs.
 * Each test saves a session, loads the server's settings through RestPublic into CommonSingleton
 * and starts in HD mode. It then clicks start and alternates looper idling with real sleeps, so
 * the stream threads make progress while queued UI work runs. One test reads the bytes the server
 * counted and checks the HD grade; the other aims the streaming port at a closed socket and checks
 * the error texts and the drop to LD.
 */
package com.zalrotia.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.standin.server.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;

import restmodule.models.BaseModel;
import restmodule.models.LvgSettings;
import restmodule.models.Session;
import restmodule.net.rest.RestPublic;

@RunWith(RobolectricTestRunner.class)
public class LvgSpeedTestActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the server take any free port, so the URL has to be built from getPort()
        // after start returns.
        server = StandInServer.start(0);
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The session is saved before settings are fetched and before any activity is built, so
        // every test begins from a signed-in state.
        Session session = new Session();
        session.setId(2);
        session.setToken("tok-customer");
        SessionPrefs.saveSession(session);
        // Settings are fetched again for each test, which also undoes the port that
        // refusedHostShowsTheErrorText writes into the singleton.
        CommonSingleton.getInstance().setServerSetting(new RestPublic().getSettings(null, null));
        // HD is the starting mode, so the refused test can see the quality fall to LD.
        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.HD_MODE);
    }

    private static String text(LvgSpeedTestActivity activity, int id) {
        // The cast throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int streamBytes() {
        // The store's monitor is held while the list is read, the same lock the other file's
        // helpers take, so records are summed as one snapshot.
        synchronized (server.store()) {
            long bytes = 0;
            // Sums the bytes field of every stream_connections record in a long, which is narrowed
            // to int on return.
            for (JsonObject c : server.store().list("stream_connections")) bytes += c.get("bytes").getAsLong();
            return (int) bytes;
        }
    }

    @Test
    public void openLinkIsGradedHighDefinition() throws Exception {
        ActivityController<LvgSpeedTestActivity> controller = Robolectric.buildActivity(LvgSpeedTestActivity.class).setup();
        LvgSpeedTestActivity activity = controller.get();
        activity.findViewById(R.id.start_btn).performClick();
        // the test streams for 12 s of the device's time, which runs as the streams' threads do
        for (int i = 0; i < 280; i++) {
            // 280 rounds of 50 ms advance the looper by 14 s and let about 14 s of real time pass,
            // which covers the 12 s test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // At least one byte must have reached the server, so the grade comes from a real stream.
        assertTrue(streamBytes() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_green_panel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.result_txt).getVisibility());
        // the stand-in stream sends 5 Mbit/s as far as the link lets it: above HD's 2 Mbit/s
        assertEquals(activity.getString(R.string.speedtest_hd), text(activity, R.id.result_txt));
        controller.pause().stop().destroy();
    }

    @Test
    public void refusedHostShowsTheErrorText() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and the try block closes it at once, so a connection
        // made there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The settings are round-tripped through Gson's JSON tree to change streaming_server_port
        // alone and keep every other fetched field.
        JsonObject settings = BaseModel.getGson().toJsonTree(CommonSingleton.getInstance().getServerSetting()).getAsJsonObject();
        settings.addProperty("streaming_server_port", closedPort);
        CommonSingleton.getInstance().setServerSetting(BaseModel.getGson().fromJson(settings, LvgSettings.class));

        ActivityController<LvgSpeedTestActivity> controller = Robolectric.buildActivity(LvgSpeedTestActivity.class).setup();
        LvgSpeedTestActivity activity = controller.get();
        activity.findViewById(R.id.start_btn).performClick();
        // Polls at most 500 times with 20 ms sleeps, about 10 s, and stops as soon as the result
        // panel is visible.
        for (int i = 0; i < 500 && activity.findViewById(R.id.bottom_green_panel).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs any work posted after the panel turned visible, so the texts read
        // below are settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_green_panel).getVisibility());
        assertEquals(activity.getString(R.string.speedtest_insufficient_bandwidth), text(activity, R.id.result_txt));
        assertEquals(activity.getString(R.string.speedtest_check_network_settings), text(activity, R.id.status_result_txt));
        // A refused test leaves LD as the stored quality, down from the HD that setUp set.
        assertEquals(StreamQualityMode.LD_MODE, CommonSingleton.getInstance().getStreamQualityMode());
        controller.pause().stop().destroy();
    }
}
