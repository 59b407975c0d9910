package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Issue 4: the single-wash purchase, from the services tab to the wash code. */
public class PurchaseTest extends AppTestSupport {

    /** A GPS fix at that place, as the phone's location manager hands it on. */
    private static void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Starts the app anew at that car wash: no content yet, and no screen left to open from before. */
    private static TabsActivity reopenTabs(String locationId) {
        AppManager.getInstance().appContent = null;
        AppManager.getInstance().menuItems = null;
        while (shadowOf(AppManager.getInstance()).getNextStartedActivity() != null) {
            // drop the screens earlier starts asked for
        }
        return openTabs(locationId);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theServicesTabAsksForALoginThenChecksInByStoredLocationOrGps() {
        ShadowLog.stream = System.out;
        TabsActivity tabs = openTabs("1001");
        settle();
        boolean askedForLogin = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFO")) {
            askedForLogin |= item.msg.startsWith("Display Fragment [AccountOverview], Title [Welcome]")
                    && item.msg.contains("KEY_PRE_LOGIN_FRAGMENT_ID=CarWashServices");
        }
        assertTrue(askedForLogin);

        signedIn(EMAIL, "Dana");
        tabs = reopenTabs("1001");
        Fragment programs = waitForScreen(tabs, "CarWashServicesSelectService");
        assertText("Sample Car Wash Main Street", programs.getView(), R.id.text_car_wash_services_select_service_location_name);

        tabs = reopenTabs("1002");
        View checkIn = waitForScreen(tabs, "CarWashServices").getView();
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf((LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        checkIn.findViewById(R.id.button_car_wash_services_check_in).performClick();
        gpsFix(39.7000, -89.6000);
        waitUntil("the not-close alert", () -> latestDialog() != null && message(latestDialog()).startsWith("It looks like you are not close enough"));
        latestDialog().dismiss();

        checkIn.findViewById(R.id.button_car_wash_services_check_in).performClick();
        gpsFix(39.7701, -89.6801);
        waitUntil("the location to be confirmed", () -> checkIn.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility() == View.VISIBLE);
        checkIn.findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        programs = waitForScreen(tabs, "CarWashServicesSelectService");
        assertText("Sample Car Wash Oak Avenue", programs.getView(), R.id.text_car_wash_services_select_service_location_name);
        ListView list = programs.getView().findViewById(R.id.listview_car_wash_programs);
        assertTrue(list.getAdapter().getCount() >= 3);
    }
}
