/*
 * Runs Robolectric tests of voice calls on a ticket against a local test server whose port is
 * written into the api.server.url property before any test runs. Each test first opens ticket 1001
 * through its link (openTicket), then drives the call screens, the camera screen and the push
 * service, and checks the screens' text, VoipController's static state, posted notifications and
 * the records the server stored. The test instance is registered on the default EventBus, so
 * heartbeat events and subscriber exceptions build up in its two lists during a test.
 * VoipController keeps call state between tests, so tearDown stops any call and declines any
 * ringing one.
 */
package com.zalrotia.sdk2.activities;

import static com.zalrotia.sdk2.activities.MediaTestSupport.nextStarted;
import static com.zalrotia.sdk2.activities.MediaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.activities.events.VoipHeartBeatEvent;
import com.zalrotia.sdk.services.LvgFirebaseMessagingService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.Injection;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.standin.server.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import restmodule.models.ticket.TwilioObject;

/**
 * Calls with the ticket's owner against the stand-in server: the outgoing call from the ticket
 * screen, the incoming call push, the call notifications, the heartbeat, a headset plugged in
 * during a call and calls on the camera screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    /**
     * Shared by every test in the class, so records such as voip_tokens can pile up across tests.
     */
    private static StandInServer server;
    /**
     * Every heartbeat event received while this instance is registered; the outgoing call test
     * counts them to show one arrives per connected second.
     */
    private final List<VoipHeartBeatEvent> beats = new ArrayList<>();
    /**
     * EventBus posts a SubscriberExceptionEvent when a subscriber throws, so a non-empty list
     * means some handler failed while the test ran.
     */
    private final List<SubscriberExceptionEvent> failures = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start(0);
        // The port the server reports goes into the property, so the app's requests reach this
        // server.
        System.setProperty("api.server.url", "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so later test classes do not reach a server that has stopped.
        System.clearProperty("api.server.url");
    }

    @Subscribe
    public void onBeat(VoipHeartBeatEvent event) {
        beats.add(event);
    }

    @Subscribe
    public void onFailure(SubscriberExceptionEvent event) {
        failures.add(event);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions that Injection lists, so the app's permission checks pass without
        // a prompt.
        shadowOf(app).grantPermissions(Injection.injectPermissions());
        // granted on install, as a normal permission
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Accepting the terms once here means openTicket goes from the claim detail straight to
        // the ticket screen instead of the agreement screen.
        Robolectric.buildActivity(LvgDisclaimerActivity.class).setup().get().findViewById(R.id.agree_box).performClick();
        // Registered after setup, so beats and failures only hold what this test's steps caused.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Both calls reset VoipController's static state, so an active or ringing call from one
        // test does not leak into the next.
        VoipController.globalStop();
        VoipController.incomingCallDecline();
    }

    private static void idleFor(int seconds) {
        // Advancing the main looper's clock runs the timed work posted to it, such as the
        // one-second connect and the heartbeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens ticket 1001 (owner Ada Adjuster) from its link, as the customer does. */
    private static SelfServiceMainActivity openTicket() {
        // The link walks through three screens: the link screen starts the claim detail, which
        // starts the ticket screen, each built from the intent the screen before it started.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getPort() + "/l/inspect-1001"));
        Robolectric.buildActivity(LvgOpenLinkActivity.class, link).setup();
        Robolectric.buildActivity(LvgClaimDetailActivity.class, nextStarted(LvgClaimDetailActivity.class)).setup();
        SelfServiceMainActivity activity = Robolectric.buildActivity(SelfServiceMainActivity.class,
                nextStarted(SelfServiceMainActivity.class)).setup().get();
        // The ticket screen loads asynchronously; it is ready for clicks only once its splash view
        // is gone.
        waitFor(() -> activity.findViewById(R.id.rlSplash).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static android.app.Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 777; it returns null once the app has cancelled
        // it, which several tests assert.
        return shadowOf(manager).getNotification(777);
    }

    /**
     * Android routes the audio to the headset (the device's part, which Robolectric's AudioManager
     * takes through setWiredHeadsetOn) and reports it with a sticky ACTION_HEADSET_PLUG.
     */
    @SuppressWarnings("deprecation")
    private static void plugHeadset(boolean plugged) {
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        // The state extra is 1 for plugged and 0 for unplugged; idling then lets the registered
        // receiver handle the broadcast before the caller asserts.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        // Idling first shows any dialog still queued on the looper, and the assertion fails the
        // test if no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void callFromTicketRingsConnectsAndHangsUpWithTheServersToken() {
        openTicket().findViewById(R.id.btnMainAction).performClick();
        ActivityController<LvgOutgoingCallActivity> controller =
                Robolectric.buildActivity(LvgOutgoingCallActivity.class, nextStarted(LvgOutgoingCallActivity.class)).setup();
        LvgOutgoingCallActivity call = controller.get();

        waitFor(VoipController::isActiveVoip);
        assertEquals("Ada Adjuster", text(call, R.id.officer_name));
        assertEquals(getString(R.string.call_status_calling), text(call, R.id.call_status));
        List<JsonObject> tokens = server.store().list("voip_tokens");
        // The last token is taken because the shared server may hold tokens from earlier tests.
        JsonObject token = tokens.get(tokens.size() - 1);
        assertEquals(1001, token.get("ticket_id").getAsInt());
        assertEquals("+15550102", token.get("phone").getAsString());
        // the busy report for this phone
        waitFor(() -> !server.store().list("voip_calls").isEmpty());
        assertEquals("busy", server.store().list("voip_calls").get(0).get("status").getAsString());

        // After one second the far end answers: the status turns connected and getCallState
        // reports 2.
        idleFor(1);
        assertEquals(getString(R.string.call_status_connected), text(call, R.id.call_status));
        assertEquals(2, VoipController.getCallState());
        // Heartbeats count from the connection: three more seconds give three beats, and the third
        // carries seconds equal to 3.
        idleFor(3);
        assertEquals(3, beats.size());
        assertEquals(3, beats.get(2).seconds);

        // The same button toggles the speaker, so two clicks return it to off.
        call.findViewById(R.id.voipSO).performClick();
        assertTrue(VoipController.isSpeakerOn());
        call.findViewById(R.id.voipSO).performClick();
        assertFalse(VoipController.isSpeakerOn());

        // the label and icon follow a headset plugged in and out during the call
        plugHeadset(true);
        assertEquals(getString(R.string.headset), text(call, R.id.voipSOText));
        assertEquals(R.drawable.headset_on,
                shadowOf(((ImageView) call.findViewById(R.id.voipSOType)).getDrawable()).getCreatedFromResId());
        plugHeadset(false);
        assertEquals(getString(R.string.speaker), text(call, R.id.voipSOText));

        // the camera opens with the speaker on; the call screen behind it keeps a notification
        // that leads back to the call
        call.findViewById(R.id.cameraBox).performClick();
        assertNotNull(nextStarted(StreamActivityPRO.class));
        assertTrue(VoipController.isSpeakerOn());
        // Stopping the call screen while the call is active posts the ongoing call notification,
        // whose tap reopens LvgOutgoingCallActivity.
        controller.pause().stop();
        android.app.Notification ongoing = notification();
        assertEquals(getString(R.string.notification_voip), ongoing.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(LvgOutgoingCallActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 12+ refuses a PendingIntent that is neither mutable nor immutable
        assertTrue(shadowOf(ongoing.contentIntent).isImmutable());
        // Bringing the call screen back to the front cancels that notification.
        controller.start().resume();
        assertNull(notification());

        // a re-created screen shows the call's last status again
        call = controller.recreate().get();
        assertEquals(getString(R.string.call_status_connected), text(call, R.id.call_status));

        call.findViewById(R.id.endCallBox).performClick();
        assertTrue(call.isFinishing());
        assertFalse(VoipController.isActiveVoip());
        // No further beats arrive once the call has ended: the count stays at 3 after three more
        // seconds.
        idleFor(3);
        assertEquals(3, beats.size());
    }

    /** The call screen's Camera button: the camera opens over the call screen, which stops. */
    private static ActivityController<StreamActivityPRO> openCamera(ActivityController<? extends LvgCallActivity> call) {
        // Lifecycle calls follow Android's order: the call screen pauses, the camera is created
        // and shown, and only then does the call screen stop.
        call.get().findViewById(R.id.cameraBox).performClick();
        Intent cameraIntent = nextStarted(StreamActivityPRO.class);
        call.pause();
        ActivityController<StreamActivityPRO> camera = Robolectric.buildActivity(StreamActivityPRO.class, cameraIntent).setup();
        call.stop();
        return camera;
    }

    /** Back on the camera: the call screen comes back to the front. */
    private static void back(ActivityController<StreamActivityPRO> camera, ActivityController<? extends LvgCallActivity> call) {
        // Back finishes the camera; the call screen then restarts and resumes before the camera
        // stops and is destroyed, as Android orders it.
        camera.get().onBackPressed();
        assertTrue(camera.get().isFinishing());
        camera.pause();
        call.restart().resume();
        camera.stop().destroy();
    }

    /** Hang up on a camera opened from the connected call: the call ends and the camera closes. */
    private static void hangUpOnCamera(ActivityController<? extends LvgCallActivity> call) {
        StreamActivityPRO camera = openCamera(call).get();
        View hangUp = camera.findViewById(R.id.hang_up_btn);
        assertEquals(View.VISIBLE, hangUp.getVisibility());
        hangUp.performClick();
        // Idling runs the work the click posted, which ends the call and finishes the camera.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VoipController.isActiveVoip());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraDuringTheCallOffersHangUpAndBackShowsTheCallsStatus() {
        openTicket().findViewById(R.id.btnMainAction).performClick();
        ActivityController<LvgOutgoingCallActivity> controller =
                Robolectric.buildActivity(LvgOutgoingCallActivity.class, nextStarted(LvgOutgoingCallActivity.class)).setup();
        waitFor(VoipController::isActiveVoip);
        ActivityController<StreamActivityPRO> camera = openCamera(controller);

        // the far end answers while the camera shows; Back shows the call connected
        idleFor(1);
        assertEquals(View.VISIBLE, camera.get().findViewById(R.id.hang_up_btn).getVisibility());
        back(camera, controller);
        assertEquals(getString(R.string.call_status_connected), text(controller.get(), R.id.call_status));

        // a camera opened from the connected call offers Hang up, which ends the call; the camera
        // that the call opened closes, and so does the call screen
        hangUpOnCamera(controller);
        // Ending the call from the camera also finishes the call screen that was behind it.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void mainActionRefusesABusyPhoneAndAMissingNetwork() {
        SelfServiceMainActivity ticket = openTicket();
        Application app = RuntimeEnvironment.getApplication();

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // An off-hook phone blocks the call with a toast; the state is set back to idle so that
        // the next click fails only on the network check.
        ticket.findViewById(R.id.btnMainAction).performClick();
        assertEquals("Phone is in use", ShadowToast.getTextOfLatestToast());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click shows the no-internet dialog instead of starting a
        // call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ticket.findViewById(R.id.btnMainAction).performClick();
        assertEquals(getString(R.string.lvg_dialog_no_internet), latestDialogMessage());
        // Neither click started a call screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenWithoutAccessTokenEndsTheCallAttemptCleanly() {
        openTicket().findViewById(R.id.btnMainAction).performClick();
        LvgOutgoingCallActivity call = Robolectric.buildActivity(LvgOutgoingCallActivity.class,
                nextStarted(LvgOutgoingCallActivity.class)).setup().get();

        // A token object carrying only an id, with no access token.
        TwilioObject noToken = BaseModel.getGson().fromJson("{\"id\":5}", TwilioObject.class);
        // The meta data carries the call screen's hash code, so that screen takes the sticky event
        // as its reply to the token request.
        EventBus.getDefault().postSticky(new NetEvent(new NetMetaData(11, call.getHashCode()), noToken));

        // The call attempt ends without any subscriber throwing, with no active call and with the
        // sdk2 singleton's canCall flag cleared.
        assertEquals(new ArrayList<>(), failures);
        assertFalse(VoipController.isActiveVoip());
        assertFalse(com.zalrotia.sdk2.utils.CommonSingleton.getInstance().isCanCall());
    }

    private static void pushIncomingCall() {
        // Builds the data bundle of a voice-call push and hands it straight to the messaging
        // service, as Firebase delivery would.
        Bundle data = new Bundle();
        data.putString("twi_message_type", "twilio.voice.call");
        data.putString("officer", "{\"id\":1,\"first_name\":\"Ivy\",\"last_name\":\"Inspector\"}");
        new LvgFirebaseMessagingService().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void incomingCallPushRingsAndItsNotificationAnswers() {
        openTicket();
        pushIncomingCall();

        // The push alone makes the controller ring: getCallState reports 1, and the ringing
        // notification opens LvgIncomingCallActivity.
        assertEquals(1, VoipController.getCallState());
        android.app.Notification ringing = notification();
        assertEquals(getString(R.string.incoming_call), ringing.extras.getString(android.app.Notification.EXTRA_TEXT));
        Intent open = shadowOf(ringing.contentIntent).getSavedIntent();
        assertEquals(LvgIncomingCallActivity.class.getName(), open.getComponent().getClassName());

        LvgIncomingCallActivity call = Robolectric.buildActivity(LvgIncomingCallActivity.class, open).setup().get();
        assertEquals("Ivy Inspector", text(call, R.id.officer_name));
        // Opening the incoming screen from the notification answers the call: the state becomes 3
        // and the status reads connecting until one second has passed.
        assertEquals(3, VoipController.getCallState());
        assertEquals(getString(R.string.connecting), text(call, R.id.call_status));
        idleFor(1);
        assertEquals(getString(R.string.call_status_connected), text(call, R.id.call_status));
        assertTrue(VoipController.isActiveVoip());

        call.findViewById(R.id.endCallBox).performClick();
        assertTrue(call.isFinishing());
        assertFalse(VoipController.isActiveVoip());
        // Ending the call returns the controller to state 0.
        assertEquals(0, VoipController.getCallState());
    }

    @Test
    public void cameraOfTheAnsweredCallOffersHangUpAndBackShowsTheCallsStatus() {
        openTicket();
        pushIncomingCall();
        ActivityController<LvgIncomingCallActivity> controller = Robolectric.buildActivity(LvgIncomingCallActivity.class,
                shadowOf(notification().contentIntent).getSavedIntent()).setup();
        // Back from the camera while the answered call still connects shows it connecting
        back(openCamera(controller), controller);
        assertEquals(getString(R.string.connecting), text(controller.get(), R.id.call_status));
        ActivityController<StreamActivityPRO> camera = openCamera(controller);

        // the answered call connects while the camera shows
        idleFor(1);
        back(camera, controller);
        assertEquals(getString(R.string.call_status_connected), text(controller.get(), R.id.call_status));

        // Hang up on a camera opened from the connected call ends it; the call screen then returns
        hangUpOnCamera(controller);
        // The call screen returns to the front after the camera finishes and is itself finishing.
        controller.restart().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void declinedIncomingCallStopsRingingAndCannotBeAnswered() {
        openTicket();
        pushIncomingCall();

        // Declining clears the ringing state and cancels its notification.
        VoipController.incomingCallDecline();
        assertEquals(0, VoipController.getCallState());
        assertNull(notification());

        // Answering after a decline starts no call, even after two seconds of idling.
        VoipController.incomingCallAnswer();
        idleFor(2);
        assertFalse(VoipController.isActiveVoip());
    }

    @Test
    public void callAnsweredOnTheCameraStopsItsRingingNotification() {
        // The offline button opens the camera before any call, so the push arrives while the
        // camera is in front.
        openTicket().findViewById(R.id.btnOffline).performClick();
        StreamActivityPRO camera = Robolectric.buildActivity(StreamActivityPRO.class, nextStarted(StreamActivityPRO.class)).setup().get();
        pushIncomingCall();
        assertNotNull(notification());

        // The camera's own answer button cancels the ringing notification.
        camera.findViewById(R.id.incoming_answer_btn).performClick();
        assertNull(notification());
    }

    @Test
    public void incomingScreenWithoutATicketShowsNoClaimAlert() {
        // Sets a current ticket id that no test opened, then builds the incoming screen with no
        // intent; the screen shows an alert whose message the test checks.
        CommonSingleton.getInstance().setCurrentTicketId(404L);

        Robolectric.buildActivity(LvgIncomingCallActivity.class).setup();

        assertEquals("No claim id", latestDialogMessage());
    }
}
