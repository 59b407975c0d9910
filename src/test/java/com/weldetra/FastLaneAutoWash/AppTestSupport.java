package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.activities.LaunchActivity;
import com.weldetra.FastLaneAutoWash.activities.NetworkAppSummaryActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.CodeImages;

/**
 * What the tests share: the backend replacement, started once in the test JVM, and the steps a
 * person takes through the app, from its launcher on. Conscrypt is off, so that the server and
 * the app both use the JDK's TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestSupport {

    public static final String EMAIL = "driver@example.com";
    public static final String PREFIX = "com.weldetra.FastLaneAutoWash.";

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Requests still on their way belong to this test's app: they must not reach the next test's. */
    @After
    public void cancelPendingRequests() {
        AppManager.getInstance().httpRequestQueue.cancelAll(request -> true);
    }

    /** Runs the main looper until the condition holds, while the app's requests are answered. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets requests already sent come back and be handled. */
    public static void settle() {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static SharedPreferences preferences() {
        return AppManager.getInstance().getSharedPreferences(PREFIX + "SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /** Stores a signed-in account as the sign-in screen does. */
    public static void signedIn(String email, String firstName) {
        preferences().edit().putBoolean(PREFIX + "KEY_USER_LOGGED_IN", true).putString(PREFIX + "KEY_USER_EMAIL_ADDRESS", email)
                .putString(PREFIX + "KEY_USER_FIRST_NAME", firstName).commit();
    }

    /** Waits for the activity that 'from' starts, and brings it up with the intent it was given. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /**
     * Drops the screens that earlier starts asked for and no test brought up: when both lists come
     * in one go, the summary starts the tabs once for each.
     */
    public static void dropStartedScreens() {
        while (shadowOf(AppManager.getInstance()).getNextStartedActivity() != null) {
            // dropped
        }
    }

        /** Starts the app from its launcher: the summary once the network app content is loaded. */
    public static ActivityController<NetworkAppSummaryActivity> launch() {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return next(launcher, NetworkAppSummaryActivity.class);
    }

    /** Launches, selects the car wash and presses START WASHING: the tabs screen. */
    public static TabsActivity openTabs(String locationId) {
        preferences().edit().putString(PREFIX + "KEY_APP_ID_SELECTED", "YOUR_APP_ID").putString(PREFIX + "KEY_LOCATION_ID_SELECTED", locationId).commit();
        NetworkAppSummaryActivity summary = launch().get();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        return next(summary, TabsActivity.class).get();
    }

    /** The screen on display in the tabs activity. */
    public static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the tabs activity displays the screen of that fragment id. */
    public static Fragment waitForScreen(Activity activity, String fragmentId) {
        waitUntil("screen " + fragmentId, () -> {
            Fragment fragment = screen(activity);
            return fragment != null && fragment.getClass().getSimpleName().equals(fragmentId + "Fragment") && fragment.getView() != null;
        });
        return screen(activity);
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void assertText(String expected, View root, int id) {
        assertEquals(expected, text(root, id));
    }

    /** Waits until an alert with that title is showing, and returns it. */
    public static AlertDialog alert(String title) {
        waitUntil("the alert " + title, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Puts a QR code of the text before the phone's camera (the Play services stand-in reads camera.frame). */
    public static void cameraSees(String text) throws Exception {
        File frame = new File("target", "qr-frame-" + text + ".png");
        Files.write(frame.toPath(), CodeImages.qrPng(text, 240));
        System.setProperty("camera.frame", frame.getAbsolutePath());
    }
}
