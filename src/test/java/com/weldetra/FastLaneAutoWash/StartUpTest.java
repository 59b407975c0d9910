/*
 * Drives the start-up screens under Robolectric against the in-process backend Store and checks
 * what each screen shows, which screen each button starts, and what the server records. Most tests
 * write the chosen app id and location id into shared preferences before launching, so the summary
 * opens with a car wash already chosen. Activity lifecycles are stepped by hand through
 * ActivityController. Conditions that depend on server answers are awaited with waitUntil rather
 * than asserted at once.
 */
package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.weldetra.FastLaneAutoWash.activities.NetworkAppLocationsActivity;
import com.weldetra.FastLaneAutoWash.activities.NetworkAppSummaryActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Store;

/** The start-up path, launcher → summary → car wash selection → tabs, and coming back. */
public class StartUpTest extends AppTestSupport {

    @Test
    public void firstLaunchShowsTheNetworkSummaryWithNoCarWashChosen() {
        // A clean launch has no stored first name and no chosen location, so it gives the plain
        // greeting and a disabled start button.
        NetworkAppSummaryActivity summary = launch().get();

        assertText("Sample Car Wash Network", summary.getWindow().getDecorView(), R.id.top_toolbar_network_app_summary_title);
        assertText("Welcome!", summary.getWindow().getDecorView(), R.id.text_network_app_summary_welcome);
        assertTrue(text(summary.getWindow().getDecorView(), R.id.text_network_app_summary_info_message).startsWith("No Car Wash"));
        assertFalse(summary.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());

        // Launching again after writing the first name shows that the summary reads the greeting
        // from preferences each time it starts.
        preferences().edit().putString(PREFIX + "KEY_USER_FIRST_NAME", "Dana").commit();
        assertText("Welcome, Dana!", launch().get().getWindow().getDecorView(), R.id.text_network_app_summary_welcome);
    }

    @Test
    public void selectingACarWashListsItOnTheSummary() {
        NetworkAppSummaryActivity summary = launch().get();
        summary.findViewById(R.id.button_network_app_summary_select_car_wash).performClick();
        NetworkAppLocationsActivity locations = next(summary, NetworkAppLocationsActivity.class).get();

        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // The test picks position 1, the second location, so the list needs at least two rows.
        assertTrue(list.getAdapter().getCount() >= 2);
        View row = list.getAdapter().getView(1, null, list);
        list.performItemClick(row, 1, 1);

        // Choosing a row starts a fresh summary; its fields show the second location's name,
        // address and city.
        View screen = next(locations, NetworkAppSummaryActivity.class).get().getWindow().getDecorView();
        assertText("Sample Car Wash Oak Avenue", screen, R.id.text_network_app_location_name);
        assertText("250 Oak Avenue", screen, R.id.text_network_app_location_address);
        assertText("Springfield, IL", screen, R.id.text_network_app_location_city_state);
        assertText("Change Your Car Wash", screen, R.id.button_network_app_summary_select_car_wash);
        assertTrue(screen.findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
    }

    @Test
    public void startWashingLoadsTheAppAndOpensTheTabs() {
        TabsActivity tabs = openTabs("1001");

        // The bar has five children, and the fifth one's tag names the More fragment.
        assertEquals(5, tabs.getBottomButtonBar().getChildCount());
        assertEquals("More", ((TabsActivity.MenuItem) tabs.getBottomButtonBar().getChildAt(4).getTag()).getFragmentId());
        assertTrue(tabs.getBottomButtonBar().getChildAt(0).isSelected());
        assertFalse(tabs.getBottomButtonBar().getChildAt(1).isSelected());

        // The device id fills in some time after the tabs open, so it is read only once it is
        // non-empty.
        waitUntil("the device id", () -> !AppManager.getInstance().getDeviceId_2().isEmpty());
        String deviceId = AppManager.getInstance().getDeviceId_2();
        // The player id comes from preferences, and the test waits until the server's device
        // record holds the same value.
        String playerId = preferences().getString(PREFIX + "KEY_ONESIGNAL_PLAYER_ID", "");
        waitUntil("the push ids saved on the server", () -> playerId.equals(Store.device(deviceId).optString("playerId")));
    }

    // Both answers can be in before the broadcast of either is handled; the tabs still open once.
    @Test
    public void startWashingOpensTheTabsOnceWhenBothListsArriveTogether() throws Exception {
        // Choosing the car wash through preferences enables the start button at launch without
        // visiting the location list.
        preferences().edit().putString(PREFIX + "KEY_APP_ID_SELECTED", "YOUR_APP_ID").putString(PREFIX + "KEY_LOCATION_ID_SELECTED", "1001").commit();
        NetworkAppSummaryActivity summary = launch().get();
        // Clearing earlier started screens means the loop below counts only what this click
        // started.
        dropStartedScreens();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        // The real-time sleep lets both answers arrive first; settle then runs the main looper, so
        // both broadcasts are handled together.
        Thread.sleep(1500);
        settle();
        int tabsStarted = 0;
        // Every started intent is drained, and only those for TabsActivity are counted; exactly
        // one must be found.
        for (Intent started; (started = shadowOf(summary).getNextStartedActivity()) != null; ) {
            tabsStarted += started.getComponent().getClassName().equals(TabsActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, tabsStarted);
    }

    /** Back from the tabs, the summary's buttons work again, and the tabs open with the newly chosen car wash. */
    @Test
    public void backFromTheTabsTheSummaryChangesTheCarWashAndStartsWashingAgain() {
        preferences().edit().putString(PREFIX + "KEY_APP_ID_SELECTED", "YOUR_APP_ID").putString(PREFIX + "KEY_LOCATION_ID_SELECTED", "1001").commit();
        ActivityController<NetworkAppSummaryActivity> summary = launch();
        summary.get().findViewById(R.id.button_network_app_summary_start_washing).performClick();
        ActivityController<TabsActivity> tabs = next(summary.get(), TabsActivity.class);
        settle();
        dropStartedScreens();
        // The order follows Android: the summary stops behind the tabs, back closes the tabs, and
        // then the summary restarts and resumes.
        summary.pause().stop();
        tabs.get().onBackPressed();
        tabs.pause().stop().destroy();
        summary.restart().resume();
        settle();

        View changeButton = summary.get().findViewById(R.id.button_network_app_summary_select_car_wash);
        assertTrue(changeButton.isEnabled());
        assertTrue(summary.get().findViewById(R.id.button_network_app_summary_start_washing).isEnabled());
        changeButton.performClick();
        NetworkAppLocationsActivity locations = next(summary.get(), NetworkAppLocationsActivity.class).get();
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The first summary is destroyed before the list's new summary is taken, so one summary is
        // left to start the tabs.
        summary.pause().stop().destroy();

        NetworkAppSummaryActivity changed = next(locations, NetworkAppSummaryActivity.class).get();
        changed.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        next(changed, TabsActivity.class);
        // The content's contact phone shows that the tabs loaded the newly chosen car wash's
        // content.
        assertEquals("5555550102", AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber"));
    }

    @Test
    public void comingBackReloadsTheContentOrSaysThereIsNoConnection() {
        preferences().edit().putString(PREFIX + "KEY_APP_ID_SELECTED", "YOUR_APP_ID").putString(PREFIX + "KEY_LOCATION_ID_SELECTED", "1001").commit();
        NetworkAppSummaryActivity summary = launch().get();
        summary.findViewById(R.id.button_network_app_summary_start_washing).performClick();
        ActivityController<TabsActivity> tabs = next(summary, TabsActivity.class);
        waitUntil("the device id", () -> !AppManager.getInstance().getDeviceId_2().isEmpty());
        String deviceId = AppManager.getInstance().getDeviceId_2();
        waitUntil("the device to be known", () -> Store.device(deviceId) != null);
        // The access count taken here is the baseline that the reload must raise.
        int accesses = Store.device(deviceId).optInt("accessCount");

        // Clearing the content means that only a reload during the restart can make it non-null
        // again.
        AppManager.getInstance().appContent = null;
        tabs.pause().stop().restart().resume();
        waitUntil("the content to be reloaded", () -> AppManager.getInstance().appContent != null);
        waitUntil("the access to be logged", () -> Store.device(deviceId).optInt("accessCount") > accesses);

        ConnectivityManager connectivity = (ConnectivityManager) AppManager.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next resume has no connection, and the alert is read straight
        // away with no wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.pause().stop().restart().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void aNewAccountBalanceIsStoredOnTheServerAndReloaded() {
        Store.addAccount(Store.obj("email", "balance@example.com", "password", "x", "firstName", "Bo", "walletBalance", "20.00"));
        signedIn("balance@example.com", "Bo");
        TabsActivity tabs = openTabs("1001");
        waitUntil("the device id", () -> !AppManager.getInstance().getDeviceId_2().isEmpty());

        // The new balance must reach both the app's content and the server's account record.
        tabs.updateAccountBalance("12.34");

        waitUntil("the new balance in the content", () -> "12.34".equals(AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount")));
        assertEquals("12.34", Store.account("balance@example.com").optString("walletBalance"));
    }
}
