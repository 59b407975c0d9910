package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Store;

/** Issue 5, jobs 4-6: a member uses the club at the wash (check-in, programs, extras, wash code, QR, Nayax). */
public class MemberWashTest extends AppTestSupport {

    /** A new account with an active plan of that id on its vehicle, signed in, on the tabs screen. */
    private static TabsActivity member(String planId) {
        String email = "member-" + Store.randomHex(8) + "@example.com";
        String vehicleId = "veh_" + Store.randomHex(8);
        Store.addAccount(Store.obj("email", email, "password", "x", "firstName", "Mia",
                "vehicles", new JSONArray().put(Store.obj("vehicleId", vehicleId, "make", "Honda", "model", "Civic", "color", "Blue",
                        "licensePlateNumber", "7XYZ123", "licensePlateStateCode", "IL", "allocatedPlanCount", 1)),
                "memberSubscriptions", new JSONArray().put(Store.obj("subscriptionId", "sub_" + Store.randomHex(14), "planId", planId,
                        "planName", planId, "locationId", "1001", "createdAt", System.currentTimeMillis(), "cancelled", "N",
                        "vehiclePlanId", "vp_" + Store.randomHex(10), "vehicleId", vehicleId))));
        signedIn(email, "Mia");
        return openTabs("1001");
    }

    /** From the tabs screen: check in at the wash and confirm it; the program list. */
    private static Fragment checkIn(TabsActivity tabs, String planId) {
        HashMap<String, String> map = new HashMap<>();
        map.put(PREFIX + "KEY_VEHICLE_PLAN_ID", "VP1");
        map.put(PREFIX + "KEY_VEHICLE_ID", "V1");
        map.put(PREFIX + "KEY_SELECTED_PLAN_ID", planId);
        tabs.displayFragment("CarWashMemberClubCheckIn", "", false, map);
        Fragment checkIn = waitForScreen(tabs, "CarWashMemberClubCheckIn");

        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        Location atTheWash = new Location(LocationManager.GPS_PROVIDER);
        atTheWash.setLatitude(39.7990);
        atTheWash.setLongitude(-89.6440);
        atTheWash.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(atTheWash);

        View yes = checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes);
        waitUntil("the wash to be found", () -> yes.getVisibility() == View.VISIBLE);
        yes.performClick();
        return waitForScreen(tabs, "CarWashMemberClubSelectService");
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    private static void tapRow(ListView list, String text) {
        int position = rows(list).indexOf(text);
        assertTrue(text + " in " + rows(list), position >= 0);
        View row = list.getAdapter().getView(position, null, list);
        if (list.getOnItemClickListener() != null) {
            list.performItemClick(row, position, position);
        } else {
            row.performClick();
        }
    }

    /** The program list: the extras screen of a program, once its extras are loaded. */
    private static Fragment extrasOf(TabsActivity tabs, Fragment programs, String program) {
        tapRow((ListView) programs.getView().findViewById(R.id.listview_car_wash_member_club_programs), program);
        Fragment extras = waitForScreen(tabs, "CarWashMemberClubSelectExtras");
        waitUntil("the extras", () -> extras.getView().findViewById(R.id.listview_car_wash_extras).getVisibility() == View.VISIBLE);
        return extras;
    }

    /** Shows the scanner's camera a frame holding a QR code of that text (a PNG made with ZXing under target/). */
    private static void showCamera(Fragment scanner, String qrText) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File frame = new File("target/qr-" + qrText + ".png");
        ImageIO.write(image, "png", frame);
        System.setProperty("camera.frame", frame.getAbsolutePath());
        // The phone creates the preview surface: the scanner's callback starts the camera.
        SurfaceView camera = scanner.getView().findViewById(R.id.live_camera_view);
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.getHolder());
        }
    }

    @Test
    public void memberQr() throws Exception {
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        TabsActivity tabs = member("plan_wash_club_ultimate");
        Fragment extras = extrasOf(tabs, checkIn(tabs, "plan_wash_club_ultimate"), "Ultimate Member Wash");
        extras.getView().findViewById(R.id.button_continue).performClick();
        Fragment automatic = waitForScreen(tabs, "CarWashMemberClubQrCodeAutomatic");
        automatic.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        Fragment scanner = waitForScreen(tabs, "CarWashMemberClubQrCodeAutomaticScan");
        try {
            showCamera(scanner, "BAY-1001-1");
            waitUntil("the close button", () -> { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE; });
            System.out.println("== " + texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
        } finally {
            System.clearProperty("camera.frame");
        }
    }

    @Test
    public void extrasAreToggledAndADowngradeIsNotMixedWithOtherExtras() {
        TabsActivity tabs = member("plan_wash_club_basic");
        Fragment extras = extrasOf(tabs, checkIn(tabs, "plan_wash_club_basic"), "Express Member Wash");
        ListView list = extras.getView().findViewById(R.id.listview_car_wash_extras);
        assertEquals(List.of("Tire Shine", "Ceramic Sealant", "Skip the Dryer"), rows(list));

        tapRow(list, "Tire Shine");
        assertText("1 extra(s) added", extras.getView(), R.id.text_extras_summary);
        tapRow(list, "Skip the Dryer");
        AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(conflict).getTitle().toString());
        assertTrue(shadowOf(conflict).getMessage().toString().contains("Tire Shine\n• Ceramic Sealant\n\nCannot be combined with:\n• Skip the Dryer"));
        assertText("1 extra(s) added", extras.getView(), R.id.text_extras_summary);
        tapRow(list, "Tire Shine");
        assertText("0 extra(s) added", extras.getView(), R.id.text_extras_summary);
        tapRow(list, "Skip the Dryer");
        assertText("1 extra(s) added", extras.getView(), R.id.text_extras_summary);
    }
}
