package com.zalrotia.sdk2.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.standin.server.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import restmodule.models.LvgSettings;
import restmodule.models.Session;
import restmodule.models.ticket.TicketDetailed;
import restmodule.net.Rest;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shared steps of the media tests: the customer signs in and opens ticket 1001; the device goes
 * offline and back.
 */
public class MediaTestSupport {

    /**
     * Ticket id used by the sign-in chain and its settings request, and by the tests that open
     * report screens for this ticket.
     */
    public static final int TICKET_ID = 1001;

    /**
     * Set by startServer and read by signInAndOpenTicket; signing in before startServer passes
     * null to setOnline, where url(server) throws.
     */
    private static StandInServer server;

    public static StandInServer startServer() {
        server = StandInServer.start(0);
        // The tests clear this property again after they stop the server.
        System.setProperty("api.server.url", url(server));
        return server;
    }

    public static String url(StandInServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * Signs the customer in (as the sign-in screen stores the session) and loads ticket 1001.
     */
    public static TicketDetailed signInAndOpenTicket() {
        // the user has allowed what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LvgConf.permissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE);
        // Goes online before the login so that the request reaches the server, even if an earlier
        // step left the device offline.
        setOnline(server, true);
        // One slot shared by every callback. It ends up holding either the ticket or the first
        // RetrofitError, and waitFor only checks that it is non-null.
        final Object[] result = new Object[1];
        RestManager.getPublic().login("customer@example.com", "customer1", new Callback<Session>() {
            @Override
            public void success(Session session, Response response) {
                // The session is stored before the ticket request, and that request is given the
                // same session object.
                SessionPrefs.saveSession(session);
                Users.updateUserBySession(session, null);
                RestManager.getTicket().getSelfServiceTicketDetails(session, TICKET_ID, new Callback<TicketDetailed>() {
                    @Override
                    public void success(TicketDetailed ticketDetailed, Response response) {
                        // the ticket screen then keeps the ticket's settings
                        RestManager.getPublic().getSettings("ticket", TICKET_ID, new Callback<LvgSettings>() {
                            @Override
                            public void success(LvgSettings settings, Response response) {
                                CommonSingleton.getInstance().setServerSetting(settings);
                                // Set last, after the settings are stored, so the waiting caller
                                // never sees the ticket before the settings are in place.
                                result[0] = ticketDetailed;
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                result[0] = error;
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        result[0] = error;
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        });
        // Blocks until some callback fills the slot. If the slot holds an error, the cast below
        // throws ClassCastException and the test fails there.
        waitFor(() -> result[0] != null);
        return (TicketDetailed) result[0];
    }

    /**
     * Offline: no active network and the server out of reach.
     */
    public static void setOnline(StandInServer server, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) LvgApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo. Offline sets the active network to null,
        // so connectivity checks see no network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        String url = online ? url(server) : "http://127.0.0.1:1";
        Rest.updateEndPoint(url, url);
    }

    public static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 500 rounds with 20 ms sleeps, about ten seconds plus idling time, before the
            // final check.
            for (int i = 0; i < 500; i++) {
                // Runs the tasks queued on the paused main looper, where callbacks and UI updates
                // are posted, before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
            // One final check after the loop. Its AssertionError propagates unwrapped, because the
            // catch below only catches Exception.
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            // Exceptions thrown by the condition itself, or by an interrupted sleep, become test
            // failures.
            throw new AssertionError(e);
        }
    }

    /** The next screen started for the class (others started meanwhile are skipped). */
    public static Intent nextStarted(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll consumes the next started intent, so intents for other screens are dropped
            // for good and a later nextStarted cannot see them.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
