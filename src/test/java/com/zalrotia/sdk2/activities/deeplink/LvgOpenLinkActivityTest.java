/*
 * Runs Robolectric tests of opening inspection links against a local test server, with the
 * property api.server.url pointing at its port. The open helper builds a VIEW intent for /l/<code>
 * on that server and sets up LvgOpenLinkActivity, after which tests follow each started screen by
 * building it from the intent that nextStarted returns. The tests check the session stored in
 * SessionPrefs, the claim and current ticket, the user's profile and which screen comes next.
 * Other flows first pass the app's splash, info and sign-in screens to reach an existing session,
 * then open another customer's link and accept its change-session dialog.
 */
package com.zalrotia.sdk2.activities.deeplink;

import static com.zalrotia.sdk2.activities.MediaTestSupport.nextStarted;
import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalrotia.livelogik_smc.activities.InfoActivity;
import com.zalrotia.livelogik_smc.activities.SplashActivity;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgAuthActivity;
import com.zalrotia.sdk2.activities.LvgClaimDetailActivity;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.SelfServiceMainActivity;
import com.zalrotia.standin.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import restmodule.models.Session;
import restmodule.net.Rest;

/**
 * Opening an inspection link: it resolves through the stand-in server to its ticket, the session
 * it carries is stored (with the ticket's claim), and the app goes on to that ticket, after the
 * agreements and, for another customer's link, the change-session question.
 */
@RunWith(RobolectricTestRunner.class)
public class LvgOpenLinkActivityTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // The port the server reports is written into the property, so the app's requests go to
        // this server.
        server = StandInServer.start(0);
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("api.server.url");
    }

    private static ActivityController<LvgOpenLinkActivity> open(String code) {
        // The link points at this server, so it resolves to the ticket that the code names there.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/l/" + code));
        return Robolectric.buildActivity(LvgOpenLinkActivity.class, intent).setup();
    }

    @Test
    public void linkResolvesToItsTicketAndStoresItsSession() throws Exception {
        LvgOpenLinkActivity activity = open("inspect-1001").get();
        // The link resolves asynchronously; the stored session is checked only once the activity
        // has started its next screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Session session = SessionPrefs.getSession();
        assertEquals("customer@example.com", session.getEmail());
        assertEquals("tok-customer", session.getSelfServiceAuthToken());
        Claims claim = Claims.getClaimById(1001);
        assertNotNull(claim);
        assertEquals("customer@example.com", claim.getSession().toSession().getEmail());
        assertEquals(claim.getId(), CommonSingleton.getInstance().getCurrentTicketId());
        // The deep link kept on the singleton describes the same ticket, 1001, as the stored
        // claim.
        assertEquals(1001, CommonSingleton.getInstance().getBaseDeepLink().createObject(restmodule.deeplink.ActionViewObject.class).id.intValue());
        // the customer's profile is kept with the user, as the sign-in keeps it (an offline note names its author)
        waitFor(() -> Users.getCurrentUserLogin().getUserProfile() != null);
        assertEquals("Carl", Users.getCurrentUserLogin().getUserProfile().getFirstName());

        // the terms are not accepted yet: the agreement screen comes first, then the claim detail
        assertEquals(CommonSingleton.getInstance().getLvgConf().getAgreementScreen().getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LvgClaimDetailActivity.class, LvgDisclaimerActivity.backToActivity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkAfterDoneOpensItsTicketOnceAgreedThenAnotherCustomersLinkOpensTheirsAfterYes() {
        // a first start: Done, then the customer's link, then Agree
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Done on the info screen finishes the first start, before any session exists.
        Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup().get()
                .findViewById(com.zalrotia.livelogik_smc.R.id.llButtonDone).performClick();
        open("inspect-1001");
        Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup();
        Robolectric.buildActivity(LvgDisclaimerActivity.class, nextStarted(LvgDisclaimerActivity.class)).setup().get()
                .findViewById(com.zalrotia.sdk2.R.id.agree_box).performClick();
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        // The ticket screen is only checked as started; the selected ticket then has to be 1001.
        nextStarted(SelfServiceMainActivity.class);
        assertEquals(1001, Claims.getSelectedCurrentTicket().getTicketId());

        // another customer's link asks whether to change the session: Yes opens that customer's ticket
        open("inspect-1003");
        // A link from a second customer while a session exists shows a dialog; the test waits
        // until it is showing before pressing Yes.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        nextStarted(SelfServiceMainActivity.class);
        // Yes replaces the stored session with the second customer's, and the ticket screen opens
        // on 1003.
        assertEquals("dana@example.com", SessionPrefs.getSession().getEmail());
        assertEquals(1003, Claims.getSelectedCurrentTicket().getTicketId());
    }

    @Test
    public void anotherCustomersLinkBeforeTheTermsAreAgreedOpensTheirTicketAfterYesAndAgree() {
        // a customer signs in after Done, then leaves the SDK's terms with Back
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup().get()
                .findViewById(com.zalrotia.livelogik_smc.R.id.llButtonDone).performClick();
        LvgAuthActivity auth = Robolectric.buildActivity(LvgAuthActivity.class, nextStarted(LvgAuthActivity.class)).setup().get();
        ((EditText) auth.findViewById(R.id.email_input)).setText("customer@example.com");
        ((EditText) auth.findViewById(R.id.password_input)).setText("customer1");
        // Signing in with the customer's credentials creates the session before any link is
        // opened.
        auth.findViewById(R.id.sign_in).performClick();
        Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup();
        // Back on the agreement screen leaves the terms unaccepted, so the link flow below has to
        // pass Info and Agree again after Yes.
        Robolectric.buildActivity(LvgDisclaimerActivity.class, nextStarted(LvgDisclaimerActivity.class)).setup().get().onBackPressed();

        // another customer's link: Yes, then Agree opens that customer's ticket, with their profile kept
        open("inspect-1003");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robolectric.buildActivity(InfoActivity.class, nextStarted(InfoActivity.class)).setup();
        Robolectric.buildActivity(LvgDisclaimerActivity.class, nextStarted(LvgDisclaimerActivity.class)).setup().get()
                .findViewById(R.id.agree_box).performClick();
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        nextStarted(SelfServiceMainActivity.class);
        assertEquals("dana@example.com", SessionPrefs.getSession().getEmail());
        assertEquals(1003, Claims.getSelectedCurrentTicket().getTicketId());
        waitFor(() -> Users.getCurrentUserLogin().getUserProfile() != null);
        // The second customer's profile replaces the first customer's on the current user.
        assertEquals("Dana", Users.getCurrentUserLogin().getUserProfile().getFirstName());
    }

    @Test
    public void unknownLinkIsRefusedWithoutSession() throws Exception {
        LvgOpenLinkActivity activity = open("no-such-link").get();
        // An unknown code ends in an alert dialog and stores no session.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(SessionPrefs.getSession());
        // The link screen started no further screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void unreachableLinkIsRefusedOnceAfterItsSecondAttempt() throws Exception {
        // The current endpoint is saved so the finally block can restore it, and later tests reach
        // the server again.
        String endPoint = Rest.getEndPoint();
        // Points the REST client at a local address that the test expects requests to fail on.
        Rest.updateEndPoint("http://127.0.0.1:1", "http://127.0.0.1:1");
        try {
            Robolectric.buildActivity(LvgOpenLinkActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/l/inspect-1001"))).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            // The pause and the idle give any later failure time to show a dialog of its own;
            // exactly one dialog means the failure is reported only once.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            Rest.updateEndPoint(endPoint, endPoint);
        }
    }
}
