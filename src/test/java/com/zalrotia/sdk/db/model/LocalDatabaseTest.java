/*
 * Checks the local claim, sync-task and settings models under Robolectric while every REST call
 * fails. Tests build tickets with one helper, turn them into local claim rows, queue sync tasks
 * and read everything back through the models' static finders. The first test restarts the
 * database layer between writing and reading, so its assertions hold only for data that was
 * persisted. The settings test calls the public REST client and pumps the main looper until a
 * callback answers; because the server cannot be reached, the values it expects can only come from
 * settings stored locally beforehand.
 */
package com.zalrotia.sdk.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.query.Select;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk2.LvgBaseStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.LvgSettings;
import restmodule.models.ticket.Ticket;
import restmodule.net.RestManager;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    // Nothing listens there: every server call fails as a network error (the app is offline).
    @BeforeClass
    public static void offline() {
        // Set once for the whole class, before any client is built, and removed in clear() so the
        // unreachable address does not carry into other test classes run in the same JVM.
        System.setProperty("api.server.url", "http://127.0.0.1:1");
    }

    @AfterClass
    public static void clear() {
        System.clearProperty("api.server.url");
    }

    /**
     * Builds an unsaved ticket with status 1 and both timestamps set to now; only the id and claim
     * number vary, so two calls with the same id describe one ticket under two claim numbers.
     */
    private static Ticket ticket(int id, String claimNumber) {
        Ticket ticket = new Ticket();
        ticket.setId(id);
        ticket.setClaimNumber(claimNumber);
        ticket.setStatus(1);
        ticket.setCreatedAt(new Date());
        ticket.setRefreshedAt(new Date());
        return ticket;
    }

    @Test
    public void claimSavedFromTicketIsFoundAgainByBothIds() {
        // The second conversion reuses ticket id 4100 with claim number CL-2; the single claim
        // counted below shows that saving it updated the first row instead of adding another.
        Claims claim = ticket(4100, "CL-1").toLocalModel(0);
        claim.save();
        ticket(4100, "CL-2").toLocalModel(0).save();
        // The queued arrival names ticket 4100 only, yet after the restart its getClaim must
        // resolve to the row saved above.
        SyncTasks.addTask(SyncTasks.Type.CONFIRM_ARRIVAL, AcceptArrivalWrapper.getDefault(4100));

        // the app restarts: the rows come back from the database file
        LvgBaseStream.dispose();
        DBConfiguration.init();

        // getClaimById answers for both the ticket id 4100 and the local row id, as the next line
        // shows; an id matching neither, the row id plus 1000, gives null.
        Claims byTicketId = Claims.getClaimById(4100);
        assertEquals(claim.getId(), byTicketId.getId());
        assertEquals(4100, Claims.getClaimById(claim.getId()).getTicketId());
        assertEquals("CL-2", Claims.fromLocal(4100).getClaimNumber());
        assertEquals(1, Claims.getClaims(false).size());
        assertNull(Claims.getClaimById(claim.getId() + 1000));
        // executeSingle on the unfiltered table relies on the arrival being the only sync task in
        // this test's database.
        SyncTasks arrival = new Select().from(SyncTasks.class).executeSingle();
        assertEquals(claim.getId(), arrival.getClaim().getId());
    }

    @Test
    public void queuedSyncTaskIsCountedReplacedOnTheSameKeyAndRemoved() {
        // One ticket is queued under two types, and both tasks count.
        Ticket ticket = ticket(4200, "A");
        SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, ticket);
        SyncTasks.addTask(SyncTasks.Type.JOB_COMPLETE, ticket);
        assertEquals(2, SyncTasks.getAllTasksCount());

        // Re-adding PUT_TICKET after changing only the claim number keeps the count at 2, so the
        // task is replaced rather than duplicated, and the stored JSON now holds claim number B.
        ticket.setClaimNumber("B");
        SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, ticket);
        assertEquals(2, SyncTasks.getAllTasksCount());
        List<SyncTasks> puts = new Select().from(SyncTasks.class).where("type=?", SyncTasks.Type.PUT_TICKET).execute();
        assertEquals(1, puts.size());
        assertEquals("B", BaseModel.getGson().fromJson(puts.get(0).getJson(), Ticket.class).getClaimNumber());

        AcceptArrivalWrapper arrival = AcceptArrivalWrapper.getDefault(4200);
        SyncTasks.addTask(SyncTasks.Type.CONFIRM_ARRIVAL, arrival);
        assertEquals(3, SyncTasks.getAllTasksCount());
        // Removal needs both the hash and the type to match: the arrival's hash with PUT_TICKET
        // removes nothing (3 stays 3), with CONFIRM_ARRIVAL it removes one task (3 to 2).
        SyncTasks.removeSyncTask(arrival.getHash(), SyncTasks.Type.PUT_TICKET);
        assertEquals(3, SyncTasks.getAllTasksCount());
        SyncTasks.removeSyncTask(arrival.getHash(), SyncTasks.Type.CONFIRM_ARRIVAL);
        assertEquals(2, SyncTasks.getAllTasksCount());
    }

    @Test
    public void settingsStoredForTicketComeBackForItAndOthersFallBackToGlobal() throws Exception {
        // A null type and null id store the global settings; the entry for ticket 4300 overrides
        // the label and turns measurements on.
        Settings.updateSetting(null, null, settings("{\"back_button_label\":\"Global\"}"));
        Settings.updateSetting("ticket", 4300, settings("{\"back_button_label\":\"Ticket\",\"measurements_enabled\":true}"));
        // With a local claim for ticket 4300, the claim's own getters also return that ticket's
        // settings.
        ticket(4300, "C").toLocalModel(0).save();

        assertEquals("Ticket", settingsFromServer(4300).getBackButtonLabel());
        // Ticket 4301 has no stored entry, so it gets the global label.
        assertEquals("Global", settingsFromServer(4301).getBackButtonLabel());
        assertTrue(Claims.getClaimById(4300).isMeasurementsEnabled());
        assertEquals("Ticket", Claims.getClaimById(4300).getBackButtonLabel());
    }

    /**
     * Parses a JSON literal with the Gson instance from BaseModel, so the keys are read as the
     * app's own models read them.
     */
    private static LvgSettings settings(String json) {
        return BaseModel.getGson().fromJson(json, LvgSettings.class);
    }

    /**
     * Asks the (unreachable) server for the ticket's settings, as the ticket screen does.
     */
    private static LvgSettings settingsFromServer(int ticketId) throws InterruptedException {
        // A one-element array lets the anonymous callback hand its answer back, since a captured
        // local variable must be effectively final.
        final LvgSettings[] answer = new LvgSettings[1];
        RestManager.getPublic().getSettings("ticket", ticketId, new Callback<LvgSettings>() {
            @Override
            public void success(LvgSettings lvgSettings, Response response) {
                answer[0] = lvgSettings;
            }

            // A failure leaves the answer null, so the loop below runs its full budget and the
            // method returns null.
            @Override
            public void failure(RetrofitError error) {
            }
        });
        // Polls at most 500 times with a 20 ms sleep, about 10 s in all, idling the main looper on
        // each pass so callbacks posted to it can run; it stops as soon as an answer arrives.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer[0];
    }
}
