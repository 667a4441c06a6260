/*
 * Robolectric tests of how the base screens route sticky EventBus events: a NetEvent or EventAlert
 * carries NetMetaData whose second value is matched against the screen's getHashCode. The matching
 * screen consumes the sticky event, while a mismatch leaves it posted. Each test gets a new
 * default bus and a fresh terms screen, which is destroyed afterwards.
 */
package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk2.net.NetEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import restmodule.models.NetMetaData;

/**
 * The base screens: answers and alerts reach the screen whose hashCode they carry.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityEventsTest {

    private ActivityController<LvgTermsPolicyActivity> controller;
    private LvgTermsPolicyActivity screen;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // A fresh bus: screens left open by other tests would otherwise take the events.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Nulling the static instance makes the next EventBus.getDefault() call build a new bus.
        bus.set(null, null);
        controller = Robolectric.buildActivity(LvgTermsPolicyActivity.class,
                LvgTermsPolicyActivity.getLvgTermsPolicyIntent("Terms", "ZALROTIA_TERMS")).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the screen through the rest of its lifecycle, so it does not stay open into the
        // next test.
        controller.pause().stop().destroy();
    }

    /**
     * Idles the main looper so a posted dialog is shown, and returns null when no dialog is
     * showing.
     */
    private static String shownMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void netEventsAreDeliveredOnlyToTheScreenThatAsked() {
        // Adding one to the hash code guarantees a mismatch, so this answer must stay sticky.
        NetEvent other = new NetEvent(new NetMetaData(1, screen.getHashCode() + 1), "x");
        EventBus.getDefault().postSticky(other);
        assertSame(other, EventBus.getDefault().getStickyEvent(NetEvent.class));

        NetEvent mine = new NetEvent(new NetMetaData(1, screen.getHashCode()), "y");
        EventBus.getDefault().postSticky(mine);
        assertNull("a delivered answer is removed", EventBus.getDefault().getStickyEvent(NetEvent.class));
    }

    @Test
    public void alertsShowTheirMessageOnTheRightScreen() {
        // An alert for another screen is neither shown nor removed.
        EventBus.getDefault().postSticky(new EventAlert(new NetMetaData(2, screen.getHashCode() + 1), 500, "not mine"));
        assertNull(shownMessage());
        assertNotNull(EventBus.getDefault().getStickyEvent(EventAlert.class));

        EventBus.getDefault().postSticky(new EventAlert(new NetMetaData(2, screen.getHashCode()), 404, "Ticket not found"));
        assertEquals("Ticket not found", shownMessage());
        assertNull(EventBus.getDefault().getStickyEvent(EventAlert.class));
    }

    @Test
    public void anAlertForNoScreenWaitsForAScreenInFront() {
        // While paused, the screen is not in front, so an alert without a screen is not shown
        // until it resumes.
        controller.pause();
        EventAlert.message("No connection");
        assertNull(shownMessage());
        controller.resume();
        assertEquals("No connection", shownMessage());
        // Showing the alert on resume also removes it from the sticky events.
        assertTrue(EventBus.getDefault().getStickyEvent(EventAlert.class) == null);
    }
}
