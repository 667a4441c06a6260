/*
 * Feeds push messages straight into the messaging service's onMessageReceived and checks what each
 * one does through the default EventBus, the shared CommonSingleton and EmailBlockHelper. The test
 * instance registers itself before each test, so its subscriber methods record activation events
 * and count toggle and refresh events. tearDown unregisters the instance, removes sticky events
 * and resets the streaming flag, so nothing carries over to the next test.
 */
package com.zalrotia.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.helpers.EmailBlockHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LvgFirebaseMessagingServiceTest {
    /**
     * Kept in arrival order, so each push's flags can be checked by index.
     */
    private final List<EventRemoteActivation> activations = new ArrayList<>();
    private int toggles;
    private int refreshes;

    /**
     * No thread mode is given, so EventBus delivers on the posting thread; if the service posts
     * while onMessageReceived runs, the counts are already current when push returns.
     */
    @Subscribe
    public void onActivation(EventRemoteActivation event) {
        activations.add(event);
    }

    @Subscribe
    public void onToggle(EventToggleStream event) {
        toggles++;
    }

    @Subscribe
    public void onRefresh(EventRefreshClaimDetail event) {
        refreshes++;
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // A sticky event left behind would be delivered to the next test's registration, so it is
        // removed.
        EventBus.getDefault().removeAllStickyEvents();
        // The stream commands depend on this flag, so every test starts from not streaming.
        CommonSingleton.getInstance().setStreaming(false);
    }

    /**
     * Arguments alternate key and value; an odd count throws at index i + 1. Each push goes to a
     * fresh service instance as a string data payload.
     */
    private static void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        new LvgFirebaseMessagingService().onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void remoteActivationCommandsReachTheCameraScreen() {
        push("type", "remote_activation", "action", "flashlight_on");
        push("type", "remote_activation", "action", "flashlight_off");
        push("type", "remote_activation", "action", "snapshot");
        push("type", "remote_activation", "action", "gps");

        // Four pushes give four events, in order, and each has only its own flag set within the
        // pair checked.
        assertEquals(4, activations.size());
        assertTrue(activations.get(0).flashlightTurnOn && !activations.get(0).flashlightTurnOff);
        assertTrue(activations.get(1).flashlightTurnOff && !activations.get(1).flashlightTurnOn);
        assertTrue(activations.get(2).takeSnapshotAction && !activations.get(2).enableGPS);
        assertTrue(activations.get(3).enableGPS && !activations.get(3).takeSnapshotAction);
        // The service records the type of the last command in the singleton.
        assertEquals("remote_activation", CommonSingleton.getInstance().getFcmLastCommandType());
    }

    @Test
    public void refreshAndStreamCommandsActOnlyWhenNeeded() {
        push("type", "refresh");
        assertEquals(1, refreshes);

        // A toggle is posted only when the command changes the state: stop while not streaming and
        // start while streaming post nothing, so the count goes 0, 1, 1, 2.
        push("type", "stream_stop");
        assertEquals(0, toggles);
        push("type", "stream_start");
        assertEquals(1, toggles);

        CommonSingleton.getInstance().setStreaming(true);
        push("type", "stream_start");
        assertEquals(1, toggles);
        push("type", "stream_stop");
        assertEquals(2, toggles);
    }

    @Test
    public void emailBlockCommandsBlockAndUnblockClaims() {
        // The file belongs to claim 12, which is in the list pushed next.
        UploadFiles file = new UploadFiles();
        file.setClaimId(12);
        push("type", "block_claims", "block_claims", "[12,34]");
        assertTrue(EmailBlockHelper.isEmailBlockedForFile(file));

        // unblock_claims carries no list and still clears the block.
        push("type", "unblock_claims");
        assertFalse(EmailBlockHelper.isEmailBlockedForFile(file));

        // After the unblock, a block time alone blocks the same file again.
        push("type", "block_time", "block_time", "2999-01-01 00:00:00");
        assertTrue(EmailBlockHelper.isEmailBlockedForFile(file));
        // Resets the helper's block time to 0 so the block does not reach later tests.
        EmailBlockHelper.setBlocktime(0);
    }
}
