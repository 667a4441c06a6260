package com.zalrotia.livelogik_smc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotia.livelogik_smc.activities.SplashActivity;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.standin.server.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's run command (mvn -q test -Dtest=RunApp [-Dlink=URL] [-Dtap=Label,Label...]): starts
 * the stand-in server, then the app as Android does (App, then the launcher, or the deep-link screen
 * for a link), follows the screens it opens and prints the one it comes to: activity and visible
 * texts. Each -Dtap label is tapped, in order, on the screen where it shows, as a user taps it;
 * a few labels are what else the user does: Back (the Back key), Launcher (the app's icon), a link
 * (opening it), Hint=text (typing into a field). The device reports a location, as a phone does.
 * The manifest's content providers are created before the app, as Android does (Host).
 */
@RunWith(RunApp.Host.class)
public class RunApp {

    /**
     * The host as Android starts an app: the content providers the manifest declares are created
     * before App.onCreate (Robolectric's own installation of them, which it leaves off by default).
     */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    private static final long SETTLE_MS = 3000;
    private static final String LAUNCHER = "Launcher";
    private static final Intent NOTHING_STARTED = new Intent();
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // a link names the server's address, so the server listens on the (first) link's port
        String link = System.getProperty("link", "") + "," + System.getProperty("tap", "");
        int start = link.indexOf("http");
        server = StandInServer.start(start < 0 ? 0 : java.net.URI.create(link.substring(start).split(",")[0].trim()).getPort());
        System.setProperty(APIServerConfiguration.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws InterruptedException {
        String link = System.getProperty("link");
        // the user allows what the app asks for, and the device reports where it is and has its
        // storage mounted, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requestedPermissions());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7128);
        here.setLongitude(-74.006);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        List<String> taps = new ArrayList<>();
        for (String label : System.getProperty("tap", "").split(",")) {
            if (!label.trim().isEmpty()) {
                taps.add(label.trim());
            }
        }
        Intent intent = open(link == null || link.isEmpty() ? LAUNCHER : link);
        for (int step = 0; step < 50; step++) {
            if (intent != null) {
                start(intent);
            } else if (!uncover()) {
                if (taps.isEmpty() || (intent = act(taps.get(0))) == null) {
                    break;
                }
                System.out.println("   tapped " + taps.remove(0));
                if (intent != NOTHING_STARTED) {
                    continue;
                }
            }
            intent = waitForNextScreen();
        }
        print(stack.isEmpty() ? null : top().get());
    }

    /** The intent of the app's icon (LAUNCHER) or of a link the user opens. */
    private static Intent open(String linkOrLauncher) {
        Intent intent;
        if (LAUNCHER.equals(linkOrLauncher)) {
            intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkOrLauncher)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(RuntimeEnvironment.getApplication(),
                    target != null ? target.activityInfo.name : LvgOpenLinkActivity.class.getName());
        }
        return intent;
    }

    /**
     * What the user does for one -Dtap label: the Back key, the app's icon, a link, typing into
     * the field with that hint (Hint=text), or tapping the label on the screen or its dialog. The
     * screen it starts, NOTHING_STARTED, or null when the label shows nowhere.
     */
    private static Intent act(String label) {
        if (label.equals("Back") && !stack.isEmpty()) {
            top().get().onBackPressed();
            return NOTHING_STARTED;
        }
        if (label.equals(LAUNCHER) || label.startsWith("http")) {
            return open(label);
        }
        List<View> roots = new ArrayList<>();
        if (!stack.isEmpty()) {
            roots.add(top().get().getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        for (View root : roots) {
            if (label.contains("=") ? type(root, label.substring(0, label.indexOf('=')), label.substring(label.indexOf('=') + 1))
                    : tap(root, label)) {
                return NOTHING_STARTED;
            }
        }
        return null;
    }

    private static String[] requestedPermissions() {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the screen over the one in front, as Android does: finished screens go, a screen that
     * keeps no history is finished once covered, CLEAR_TASK clears the screens below.
     */
    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("-> " + type.getName());
            int front = stack.size() - 1;
            for (int i = front; i >= 0; i--) {
                Activity below = stack.get(i).get();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || below.isFinishing()
                        || (i == front && (below.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0)) {
                    stack.remove(i).close();
                } else if (i == front) {
                    stack.get(i).pause().stop();
                }
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Closes the finished screens in front; the one below comes back to the front. False if the
     * screen in front is not finished.
     */
    private static boolean uncover() {
        if (stack.isEmpty() || !top().get().isFinishing()) {
            return false;
        }
        while (!stack.isEmpty() && top().get().isFinishing()) {
            stack.remove(stack.size() - 1).close();
        }
        if (!stack.isEmpty()) {
            System.out.println("<- " + top().get().getClass().getName());
            top().restart().resume();
        }
        return true;
    }

    /**
     * The next screen the app starts within a few seconds (answers from the server included),
     * or null when it stays.
     */
    private static Intent waitForNextScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            // the app's clock runs as on a device: what it schedules (a call ringing) comes in time
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Taps the visible view showing the label (or its clickable parent), or the link with that
     * text inside a text; false if none shows it.
     */
    private static boolean tap(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (label.contentEquals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)))) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            // a check box is tapped too, though no click listener takes it
            if (target.isClickable()) {
                target.performClick();
                return true;
            }
            return false;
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

    /** Types the text into the visible field with the hint; false if none shows. */
    private static boolean type(View view, String hint, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            ((EditText) view).setText(text);
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (type(group.getChildAt(i), hint, text)) {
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
