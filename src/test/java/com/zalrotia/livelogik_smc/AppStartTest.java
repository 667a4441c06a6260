/*
 * Robolectric tests of the app's first screens. SplashActivity routes to InfoActivity, the app's
 * agreement, with no history. On later starts InfoActivity passes straight to
 * LvgDisclaimerActivity, whose agree box accepts the SDK terms before sign-in. Each step takes the
 * intent a screen started and builds the named activity from it with open. Two more tests check
 * how the server address is chosen and that an empty API key is refused. tearDown clears the
 * server URL property so that an override cannot leak into later tests.
 */
package com.zalrotia.livelogik_smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.zalrotia.livelogik_smc.activities.InfoActivity;
import com.zalrotia.livelogik_smc.activities.SplashActivity;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.helpers.TermsHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.activities.LvgDisclaimerActivity;
import com.zalrotia.sdk2.activities.LvgTermsPolicyActivity;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: App, the launcher, the app's agreement screen and the SDK disclaimer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        System.clearProperty(APIServerConfiguration.SERVER_URL_PROPERTY);
    }

    private static Intent startSplash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Null when the splash starts nothing; open turns that into a failure with a message.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void freshStartShowsTheAgreementScreenWithItsDocumentsAndBackFromOneReturnsToIt() {
        // This is the token App's setting holds before any screen starts, and the same value
        // getServerEnvironment returns below.
        assertEquals("standin-api-token", CommonSingleton.getInstance().getAppSetting().getApiToken());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // NO_HISTORY on the agreement is what lets Back from a document reach the splash instead
        // of the agreement.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        InfoActivity info = open(InfoActivity.class, next);
        // The splash is covered as on a device, so it can be restarted later.
        splash.pause().stop();

        TextView licence = info.findViewById(R.id.tvLicenceTextScreenTwo);
        Spannable text = (Spannable) licence.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The licence text must hold exactly two links, and the first one opens the privacy
        // policy.
        assertEquals(2, links.length);
        links[0].onClick(licence);
        LvgTermsPolicyActivity terms = open(LvgTermsPolicyActivity.class, shadowOf(info).getNextStartedActivity());
        assertEquals(info.getString(R.string.app_privacy_title), terms.getTitle().toString());
        TextView document = terms.findViewById(R.id.lvg_terms_text);
        assertTrue(document.getText().toString().startsWith("Privacy Policy"));
        // a paragraph is one line: the screen wraps it
        assertFalse(document.getText().toString().trim().replace("\n\n", "").contains("\n"));

        // the agreement keeps no history: Back from the document brings the splash, which routes again
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        // Bringing the splash back to the front makes it route again and start a new agreement
        // screen.
        splash.restart().resume();
        info = open(InfoActivity.class, shadowOf(splash.get()).getNextStartedActivity());

        // Back on the agreement itself leaves the app: the splash below goes too
        info.onBackPressed();
        assertTrue(info.isFinishing());
        // The splash finishes along with the agreement, so no screen of the app stays.
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void doneRecordsTheAgreementThenTheDisclaimerAgreeAcceptsTheTerms() {
        InfoActivity info = open(InfoActivity.class, startSplash());
        info.findViewById(R.id.llButtonDone).performClick();
        assertTrue(CommonSingleton.getInstance().getAppSetting().getAgree());
        assertTrue(info.isFinishing());
        // No ticket yet: the claims flow asks the user to sign in.
        assertEquals(StartAuthActivity.getAuthActivityClass().getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // Recording the app's agreement alone does not accept the SDK terms.
        assertFalse(TermsHelper.isZalrotiaTermsAccepted());

        // The next start passes the app agreement and shows the SDK disclaimer; Back on it leaves the app.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        InfoActivity again = open(InfoActivity.class, shadowOf(splash).getNextStartedActivity());
        // With the agreement recorded, the new agreement screen finishes at once and forwards to
        // the disclaimer.
        assertTrue(again.isFinishing());
        LvgDisclaimerActivity disclaimer = open(LvgDisclaimerActivity.class, shadowOf(again).getNextStartedActivity());
        disclaimer.onBackPressed();
        assertTrue(splash.isFinishing());
        assertFalse(TermsHelper.isZalrotiaTermsAccepted());

        // The terms are still not accepted, so this start shows the disclaimer again.
        again = open(InfoActivity.class, startSplash());
        disclaimer = open(LvgDisclaimerActivity.class, shadowOf(again).getNextStartedActivity());
        disclaimer.findViewById(com.zalrotia.sdk2.R.id.agree_box).performClick();
        assertTrue(TermsHelper.isZalrotiaTermsAccepted());
        assertTrue(disclaimer.isFinishing());
        Intent signIn = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(StartAuthActivity.getAuthActivityClass().getName(), signIn.getComponent().getClassName());
        // the splash below goes with the task: Back on the sign-in form leaves the app
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Both accepted: a start goes straight to sign-in.
        assertEquals(StartAuthActivity.getAuthActivityClass().getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void serverSettingComesFromResourcesUnlessThePropertyOverridesIt() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        APIServerConfiguration.ServerEnvironment env = APIServerConfiguration.getServerEnvironment(
                context, "token", LvgConf.Environment.LIVELOGIK);
        // The "token" argument does not come back as env.token; the configured token is returned,
        // along with the address from resources.
        assertEquals("http://127.0.0.1:18089", env.serverConf.server);
        assertEquals("standin-api-token", env.token);

        // Once set, the property replaces the resource address on the next call.
        System.setProperty(APIServerConfiguration.SERVER_URL_PROPERTY, "http://127.0.0.1:5555");
        env = APIServerConfiguration.getServerEnvironment(context, "token", LvgConf.Environment.LIVELOGIK);
        assertEquals("http://127.0.0.1:5555", env.serverConf.server);
    }

    @Test(expected = LvgConfException.class)
    public void initRefusesAnEmptyApiToken() throws LvgConfException {
        // An empty key must end in LvgConfException.
        LvgStream.init(new LvgConf.Builder().setApiKey("").build());
    }
}
