/*
 * Exercises Net and the REST classes against one StandInServer shared by the whole class, whose
 * port is published in the api.server.url system property before any test runs. Each test empties
 * the sticky EventBus first and takes Net from the Robolectric application. Requests are tagged
 * with a NetMetaData request id, and the event and alert helpers poll the sticky bus for an answer
 * with that id. Offline cases point the Rest endpoint at an unreachable address and put the old
 * one back in a finally block.
 */
package com.zalrotia.sdk2.net;

import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.standin.server.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.Session;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.notes.Note;
import restmodule.net.HTTPHeaderRequest;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import restmodule.net.rest.RestTicket;
import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Net facade against the stand-in server: answers come back as sticky NetEvents with the
 * request's meta data, failures as EventAlerts with the HTTP status, and a lost connection takes
 * the REST classes' offline branches.
 */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /**
     * Every request in this class is sent with this hash, and event() asserts that the answer
     * carries it back unchanged.
     */
    private static final int HASH = 4711;
    /**
     * Static and shared, so records stored by one test (notes, password resets) are still there in
     * later tests.
     */
    private static StandInServer server;

    private Net net;

    @BeforeClass
    public static void startServer() {
        // Port 0 is passed and the port actually used is read back with getPort, so the system
        // property names the real listener.
        server = StandInServer.start(0);
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clears the property so it no longer names the port of the stopped server.
        System.clearProperty("api.server.url");
    }

    @Before
    public void setUp() {
        // event() and alert() match only on request id, and tests reuse ids such as 27, 33 and 4,
        // so a sticky answer left by an earlier test could otherwise end a wait at once.
        EventBus.getDefault().removeAllStickyEvents();
        net = ((LvgBaseApplication) RuntimeEnvironment.getApplication()).getNet();
    }

    /**
     * Builds a new Session on each call, so a test can alter one (as the stranger does) without
     * affecting the others; the self-service key and token repeat the email and token.
     */
    private static Session customer() {
        Session session = new Session();
        session.setEmail("customer@example.com");
        session.setToken("tok-customer");
        session.setSelfServiceAuthKey("customer@example.com");
        session.setSelfServiceAuthToken("tok-customer");
        return session;
    }

    /**
     * Waits until a NetEvent or an EventAlert with this request id is sticky, so a failed request
     * also ends the wait instead of leaving it polling.
     */
    private static NetEvent event(int requestId) throws InterruptedException {
        waitFor(() -> {
            NetEvent e = EventBus.getDefault().getStickyEvent(NetEvent.class);
            EventAlert a = EventBus.getDefault().getStickyEvent(EventAlert.class);
            return (e != null && e.getMetaData().getRequestId() == requestId)
                    || (a != null && a.metaData != null && a.metaData.getRequestId() == requestId);
        });
        NetEvent e = EventBus.getDefault().getStickyEvent(NetEvent.class);
        // This check runs before the hash check because, when the wait ended on an alert, e is
        // null and reading its meta data would throw instead of failing with a message; any sticky
        // alert fails here, even one for another id.
        assertNull("unexpected alert", EventBus.getDefault().getStickyEvent(EventAlert.class));
        assertEquals(HASH, e.getMetaData().getHashCode());
        return e;
    }

    /**
     * Unlike event(), only an alert with this id ends the wait; a NetEvent for the same id is
     * ignored.
     */
    private static EventAlert alert(int requestId) throws InterruptedException {
        waitFor(() -> {
            EventAlert a = EventBus.getDefault().getStickyEvent(EventAlert.class);
            return a != null && a.metaData != null && a.metaData.getRequestId() == requestId;
        });
        return EventBus.getDefault().getStickyEvent(EventAlert.class);
    }

    @Test
    public void selfServiceTicketListAndDetailsComeBackAsNetEvents() throws Exception {
        net.getSelfServiceTickets(new NetMetaData(1, HASH), customer());
        List<Ticket> tickets = event(1).getPayload();
        assertEquals(2, tickets.size());
        assertEquals("CLM-1001", tickets.get(0).getReferenceUid());

        net.getSelfServiceTicketDetails(new NetMetaData(27, HASH), customer(), 1001, null);
        TicketDetailed detail = event(27).getPayload();
        assertEquals(Integer.valueOf(1001), detail.getId());
        assertEquals("Carl", detail.getCustomer().getFirstName());
        assertEquals("Ada", detail.getOwner().getFirstName());
        // The expected count comes from the server's store rather than a fixed number, because the
        // shared server keeps the note that another test adds to ticket 1001.
        assertEquals(server.store().findAll("notes", "ticket_id", 1001).size(), detail.getNotes().size());
        assertEquals(2, detail.getPhotos().size());
        assertEquals("document", detail.getAttachments().get(0).getContent().getContentType());
        assertEquals(Ticket.TicketStatus.TICKET_STATUS_PROGRESS, detail.getTicketStatus());
    }

    @Test
    public void resetPasswordSucceedsForKnownEmailAndGives422ForUnknown() throws Exception {
        net.resetPassword(new NetMetaData(33, HASH), "customer@example.com");
        assertNotNull(event(33).getPayload());
        assertEquals(1, server.store().list("password_resets").size());

        // Clears the first answer so the bus holds only the outcome of the second request, which
        // reuses id 33.
        EventBus.getDefault().removeAllStickyEvents();
        net.resetPassword(new NetMetaData(33, HASH), "nobody@example.com");
        EventAlert alert = alert(33);
        assertEquals(422, alert.errorCode);
        assertEquals("Email not found", alert.message);
        // Still 1: the unknown email leaves no reset record behind.
        assertEquals(1, server.store().list("password_resets").size());
    }

    @Test
    public void wrongCredentialsGive401UnknownTicket404AndNoteIsStoredOnServer() throws Exception {
        Session stranger = customer();
        // Same email and auth key as the customer, only the token differs, which is enough for a
        // 401.
        stranger.setSelfServiceAuthToken("stolen");
        net.getSelfServiceTicketDetails(new NetMetaData(27, HASH), stranger, 1001, null);
        assertEquals(401, alert(27).errorCode);

        EventBus.getDefault().removeAllStickyEvents();
        net.getSelfServiceTicketDetails(new NetMetaData(27, HASH), customer(), 4242, null);
        assertEquals(404, alert(27).errorCode);

        // notes need the ticket's claim with its session stored, as the details call leaves it
        EventBus.getDefault().removeAllStickyEvents();
        net.getSelfServiceTicketDetails(new NetMetaData(27, HASH), customer(), 1001, null);
        event(27);
        com.zalrotia.sdk.preferences.SessionPrefs.saveSession(customer());
        net.createNote(new NetMetaData(15, HASH), 1001, "Door photographed");
        Note note = event(15).getPayload();
        assertEquals("Door photographed", note.getContent());
        JsonObject stored = server.store().find("notes", note.getId());
        assertEquals(1001, stored.get("ticket_id").getAsInt());
        assertEquals(2, stored.get("author_id").getAsInt());

        // The assertions need the new note first among two and isEnd false, meaning the server
        // reports more notes after these two.
        net.getNotes(new NetMetaData(23, HASH), 1001, 1, 2);
        Pagination<Note> page = event(23).getPayload();
        List<Note> notes = page.getData();
        assertEquals(2, notes.size());
        assertEquals("Door photographed", notes.get(0).getContent());
        assertTrue(!page.isEnd());
    }

    @Test
    public void networkFailureTakesOfflineBranches() throws Exception {
        // These online calls come first because the offline calls below must answer the same
        // ticket and settings without the server, which only works if these answers were kept.
        net.getSelfServiceTicketDetails(new NetMetaData(27, HASH), customer(), 1001, null);
        event(27);
        net.getSettings(new NetMetaData(4, HASH), "ticket", 1001);
        event(4);

        String endPoint = Rest.getEndPoint();
        // Both endpoints point at port 1 on the loopback address, where the test expects no server
        // to listen, so every request fails at the network level.
        Rest.updateEndPoint("http://127.0.0.1:1", "http://127.0.0.1:1");
        try {
            EventBus.getDefault().removeAllStickyEvents();
            net.getSelfServiceTicketDetails(new NetMetaData(31, HASH), customer(), 1001, null);
            TicketDetailed cached = event(31).getPayload();
            assertEquals(Integer.valueOf(1001), cached.getId());
            assertEquals("CLM-1001", cached.getReferenceUid());

            net.getSettings(new NetMetaData(4, HASH), "ticket", 1001);
            assertEquals("Claim", ((restmodule.models.LvgSettings) event(4).getPayload()).getTicketLabel());

            // no offline branch: the screen is told the server can't be reached
            net.resetPassword(new NetMetaData(33, HASH), "customer@example.com");
            assertEquals(Net.NETWORK_ERROR_CODE, alert(33).errorCode);
        } finally {
            Rest.updateEndPoint(endPoint, endPoint);
        }
    }

    /** Records a call's answer: the value on success, the RetrofitError on failure. */
    private static <T> Callback<T> into(final Object[] result) {
        return new Callback<T>() {
            @Override
            public void success(T value, Response response) {
                result[0] = value;
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        };
    }

    @Test
    public void offlineTicketListWithoutCacheFailsAndTicketCreatedOfflineCanBeEdited() throws Exception {
        String endPoint = Rest.getEndPoint();
        Rest.updateEndPoint("http://127.0.0.1:1", "http://127.0.0.1:1");
        try {
            Object[] list = new Object[1];
            // There is no cached list while offline, so the callback must receive a RetrofitError
            // of kind NETWORK.
            RestManager.getTicket().getTickets(RestTicket.Sort.SORT_BY_DATE, 1, 20, null, null, into(list));
            waitFor(() -> list[0] != null);
            assertEquals(RetrofitError.Kind.NETWORK, ((RetrofitError) list[0]).getKind());

            Object[] created = new Object[1];
            // The cast two lines below requires that creating a ticket while offline still reaches
            // success with a Ticket; the update then has to accept that ticket and return the
            // changed city.
            RestManager.getTicket().createTicket("R-7", null, null, "Eve", "Example", null, null, null, null, null, null, null, into(created));
            waitFor(() -> created[0] != null);
            Ticket ticket = (Ticket) created[0];
            ticket.getCustomer().setCity("Springfield");
            Object[] updated = new Object[1];
            RestManager.getTicket().updateTicket(ticket, into(updated));
            waitFor(() -> updated[0] != null);
            assertEquals("Springfield", ((Ticket) updated[0]).getCustomer().getCity());
        } finally {
            Rest.updateEndPoint(endPoint, endPoint);
        }
    }

    @Test
    public void privateHeadersOfNextUserCarryNoSelfServiceCredentialsOfTheLast() {
        // Collects the headers the interceptor adds; the facade ignores path and query parameters.
        Map<String, String> sent = new HashMap<>();
        RequestInterceptor.RequestFacade request = new RequestInterceptor.RequestFacade() {
            public void addHeader(String name, String value) { sent.put(name, value); }
            public void addPathParam(String name, String value) { }
            public void addEncodedPathParam(String name, String value) { }
            public void addQueryParam(String name, String value) { }
            public void addEncodedQueryParam(String name, String value) { }
        };
        com.zalrotia.sdk.preferences.SessionPrefs.saveSession(customer());
        // One interceptor instance serves both users, so the assertions require it to read the
        // stored session on each intercept call rather than once at construction.
        HTTPHeaderRequest.PrivateHeaderRequest header = new HTTPHeaderRequest.PrivateHeaderRequest();
        header.intercept(request);
        assertEquals("tok-customer", sent.get("Self-Service-Auth-Token"));

        // The inspector's session has no self-service fields, so any self-service header still
        // present after this point could only come from the previous customer.
        com.zalrotia.sdk.preferences.SessionPrefs.clear();
        Session inspector = new Session();
        inspector.setEmail("inspector@example.com");
        inspector.setToken("tok-inspector");
        com.zalrotia.sdk.preferences.SessionPrefs.saveSession(inspector);
        // Emptied first so the containsKey checks see only the headers from the second intercept.
        sent.clear();
        header.intercept(request);
        assertEquals("inspector@example.com", sent.get("Zalrotia-Auth-Key"));
        assertFalse(sent.containsKey("Self-Service-Auth-Key"));
        assertFalse(sent.containsKey("Self-Service-Auth-Token"));
    }
}
