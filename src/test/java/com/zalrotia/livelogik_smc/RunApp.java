package com.zalrotia.livelogik_smc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrotia.livelogik_smc.activities.SplashActivity;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.standin.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's run command (mvn -q test -Dtest=RunApp [-Dlink=URL] [-Dtap=Label,Label...]): starts
 * the stand-in server, then the app as Android does (App, then the launcher, or the deep-link screen
 * for a link), follows the screens it opens and prints the one it comes to: activity and visible
 * texts. Each -Dtap label is tapped, in order, on the screen where it shows, as a user taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static final long SETTLE_MS = 3000;
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // a link names the server's address, so the server listens on the link's port
        String link = System.getProperty("link");
        server = StandInServer.start(link == null || link.isEmpty() ? 0 : java.net.URI.create(link).getPort());
        System.setProperty(APIServerConfiguration.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws InterruptedException {
        String link = System.getProperty("link");
        Intent intent;
        if (link == null || link.isEmpty()) {
            intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(RuntimeEnvironment.getApplication(),
                    target != null ? target.activityInfo.name : LvgOpenLinkActivity.class.getName());
        }
        // the user allows what the app asks for, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requestedPermissions());
        List<String> taps = new ArrayList<>();
        for (String label : System.getProperty("tap", "").split(",")) {
            if (!label.trim().isEmpty()) {
                taps.add(label.trim());
            }
        }
        Activity screen = null;
        for (int step = 0; intent != null && step < 20; step++) {
            screen = start(intent);
            intent = waitForNextScreen();
            while (intent == null && !taps.isEmpty() && tap(screen.getWindow().getDecorView(), taps.get(0))) {
                System.out.println("   tapped " + taps.remove(0));
                intent = waitForNextScreen();
            }
        }
        print(screen);
    }

    private static String[] requestedPermissions() {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws InterruptedException {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("-> " + type.getName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next screen the app starts within a few seconds (answers from the server included),
     * or null when it stays.
     */
    private static Intent waitForNextScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Taps the visible view showing the label (or its clickable parent); false if none shows it. */
    private static boolean tap(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(Activity screen) {
        System.out.println("Screen reached: " + (screen == null ? "none" : screen.getClass().getName()));
        if (screen == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
