package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.Store;

/** The attendant QR screen, the QR timer and the automatic QR activation of a wash bay. */
public class QrActivationTest extends AppTestSupport {

    private TabsActivity tabs;

    /** No camera of this test's screens goes on looking at the next test's frames. */
    @After
    public void cameraOff() {
        System.clearProperty("camera.frame");
        if (tabs != null && screen(tabs) != null) {
            tabs.getFragmentManager().beginTransaction().remove(screen(tabs)).commitNowAllowingStateLoss();
        }
    }

    /** Waits for the scanner screen, then lets its camera surface come up as the phone's would. */
    static Fragment scanner(TabsActivity tabs, String scannerId) {
        Fragment scanner = waitForScreen(tabs, scannerId);
        SurfaceView camera = scanner.getView().findViewById(R.id.live_camera_view);
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.getHolder());
        }
        return scanner;
    }

    /** Waits until the QR status dialog shows its outcome and close button; returns its message. */
    static String statusDialogOutcome() {
        waitUntil("the status dialog's outcome", () -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_qr_code_status_close).getVisibility() == View.VISIBLE;
        });
        return text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.qr_code_status_description);
    }

    static void closeStatusDialog() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close).performClick();
        settle();
    }

    static String newOrderId() {
        return Store.randomHex(10).toUpperCase();
    }

    /** The map the payment screen passes on after a paid order, for the screens a test opens directly. */
    static Map<String, String> paidOrder(String posType) {
        Map<String, String> map = new HashMap<>();
        map.put(PREFIX + "KEY_ACTIVATION_METHOD", "qrcodeautomatic");
        map.put(PREFIX + "KEY_POS_TYPE", posType);
        map.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "bayauto");
        map.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Automatic Bay Wash");
        map.put(PREFIX + "KEY_ORDER_REFERENCE_ID", newOrderId());
        map.put(PREFIX + "KEY_TRANSACTION_ID", "");
        return map;
    }

    /** A new account (user id returned) signed in with a wallet balance, at car wash 1001: the program list. */
    String newCustomer() {
        String userId = String.valueOf(200000 + Store.randomInt(99999));
        String email = "qr" + Store.randomHex(8) + "@example.com";
        Store.addAccount(Store.obj("email", email, "password", "secret", "firstName", "Pat", "userId", userId, "walletBalance", "50.00"));
        signedIn(email, "Pat");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tabs = openTabs("1001");
        return userId;
    }

    /** Buys the program with the wallet balance: the program, no extras, PAY, then OK to the two alerts. */
    void buy(String program) {
        ListView programs = waitForScreen(tabs, "CarWashServicesSelectService").getView().findViewById(R.id.listview_car_wash_programs);
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            if (programs.getAdapter().getItem(i).toString().startsWith(program)) {
                programs.performItemClick(programs.getAdapter().getView(i, null, programs), i, i);
            }
        }
        View extras = waitForScreen(tabs, "CarWashServicesSelectExtras").getView();
        waitUntil("the extras", () -> ((ListView) extras.findViewById(R.id.listview_car_wash_extras)).getAdapter() != null);
        extras.findViewById(R.id.button_continue).performClick();
        View payment = waitForScreen(tabs, "CarWashServicesPaymentStripe").getView();
        settle();
        payment.findViewById(R.id.button_car_wash_services_pay).performClick();
        alert("Congratulations!").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        alert("Order Complete!").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    /** SCAN on the QR screen on display, with the camera looking at that code: the scanner. */
    Fragment scan(String screenId, String qrCode) throws Exception {
        cameraSees(qrCode);
        waitForScreen(tabs, screenId).getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        return scanner(tabs, screenId + "Scan");
    }

    /** Back on the first tab: at car wash 1001 its services screen opens the program list. */
    void assertFirstTabShown() {
        assertTrue(tabs.getBottomButtonBar().getChildAt(0).isSelected());
        waitForScreen(tabs, "CarWashServicesSelectService");
    }

    @Test
    public void attendantActivationShowsTheCustomersQrCode() throws Exception {
        String userId = newCustomer();
        buy("Attendant Wash");
        View screen = waitForScreen(tabs, "CarWashScanQrCode").getView();

        assertText("Welcome, Pat!", screen, R.id.text_car_wash_scan_qr_code_welcome);
        assertText("Hold this code up to the scanner at the pay station.", screen, R.id.text_car_wash_scan_qr_code_instructions);
        assertText(userId, screen, R.id.text_car_wash_scan_qr_code_id);
        ImageView image = screen.findViewById(R.id.img_car_wash_scan_qr_code);
        // Picasso hands decoded images on after a delay of the Android clock, which moves only when the test moves it.
        waitUntil("the QR image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(userId, new QRCodeReader().decode(bits).getText());
    }

    @Test
    public void qrTimerScanRefusesAnUnknownCodeThenActivatesTheBay() throws Exception {
        newCustomer();
        buy("Bay Timer Wash");
        assertText("Bay Timer Wash", waitForScreen(tabs, "CarWashServicesQrCodeTimer").getView(), R.id.text_car_wash_services_program_name);

        scan("CarWashServicesQrCodeTimer", "SOME-OTHER-CODE");
        assertEquals("This QR code is not recognised. Please scan the QR code posted at the wash bay.", statusDialogOutcome());
        closeStatusDialog();

        scan("CarWashServicesQrCodeTimer", "BAY-1001-T1");
        assertEquals("Self-Serve Bay 1 is on. Your time has started.", statusDialogOutcome());
        closeStatusDialog();
        assertFirstTabShown();
        assertEquals("", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_PROGRAM_ID", "?"));
    }

    // Frames that see the code before the screen has handled the first one open no second dialog or activation.
    @Test
    public void aCodeSeenInSeveralFramesActivatesTheBayOnce() throws Exception {
        newCustomer();
        buy("Bay Timer Wash");
        int dialogs = ShadowDialog.getShownDialogs().size();
        scan("CarWashServicesQrCodeTimer", "BAY-1001-T1");
        Thread.sleep(700);
        assertEquals("Self-Serve Bay 1 is on. Your time has started.", statusDialogOutcome());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void automaticQrAfterPaymentActivatesTheBayThroughStatusPolls() throws Exception {
        newCustomer();
        buy("Automatic Bay Wash");
        assertText("Automatic Bay Wash", waitForScreen(tabs, "CarWashServicesQrCodeAutomatic").getView(), R.id.text_car_wash_services_program_name);
        assertEquals("bayauto", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", ""));

        scan("CarWashServicesQrCodeAutomatic", "BAY-1001-A2"); // an exacta bay, as the program's POS type
        assertEquals("Automatic Bay 2 has started your wash. Please pull forward slowly.", statusDialogOutcome());
        closeStatusDialog();
        assertFirstTabShown();
        assertEquals("", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "?"));
    }

    // The POS type picks the vendor's server: washddi and any other type activate in one request, unitec (like
    // exacta) starts the bay and then polls its own status address.
    @Test
    public void eachPosTypeActivatesItsVendorsBay() throws Exception {
        newCustomer();
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, paidOrder("washddi"));
        scan("CarWashServicesQrCodeAutomatic", "BAY-1001-A3");
        assertEquals("Automatic Bay 3 is ready. Please pull forward slowly.", statusDialogOutcome());
        assertEquals(1, preferences().getInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0));
        closeStatusDialog();

        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, paidOrder("iotdevice"));
        scan("CarWashServicesQrCodeAutomatic", "BAY-1001-A1");
        assertEquals("Automatic Bay 1 is ready. Please pull forward slowly.", statusDialogOutcome());
        closeStatusDialog();

        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, paidOrder("unitec"));
        scan("CarWashServicesQrCodeAutomatic", "BAY-1001-A4");
        assertEquals("Automatic Bay 4 has started your wash. Please pull forward slowly.", statusDialogOutcome());
    }

    // A refused bay (here one of another location) ends at once with the server's message, and CLOSE goes back to
    // the automatic QR screen with the purchase, from which the right bay then activates it.
    @Test
    public void aRefusedAutomaticScanKeepsThePurchaseForAnotherTry() throws Exception {
        newCustomer();
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, paidOrder("exacta"));
        scan("CarWashServicesQrCodeAutomatic", "BAY-1002-A2");
        assertEquals("This wash bay belongs to another location. Please check in at the location of this bay.", statusDialogOutcome());
        closeStatusDialog();

        scan("CarWashServicesQrCodeAutomatic", "BAY-1001-A2");
        assertEquals("Automatic Bay 2 has started your wash. Please pull forward slowly.", statusDialogOutcome());
    }

    // Past the content's singleWashQrCodeTimeoutSeconds (300) since the check-in, a scan sends nothing and asks for
    // a new check-in; the check-in at the car wash then brings the saved purchase back, and it activates the bay.
    @Test
    public void aScanLongAfterTheCheckInAsksForANewCheckInThatBringsThePurchaseBack() throws Exception {
        signedIn(EMAIL, "Dana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tabs = openTabs("1002");
        preferences().edit().putLong(PREFIX + "KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 301000).commit();
        Map<String, String> order = paidOrder("iotdevice");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        scan("CarWashServicesQrCodeAutomatic", "BAY-1002-A1");

        AlertDialog alert = alert("Please Check In Again");
        settle();
        synchronized (Store.lock()) {
            assertFalse(Store.state("washBays").toString().contains(order.get(PREFIX + "KEY_ORDER_REFERENCE_ID")));
        }
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        View checkIn = waitForScreen(tabs, "CarWashServices").getView();
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setLocationEnabled(true);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        checkIn.findViewById(R.id.button_car_wash_services_check_in).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7701);
        here.setLongitude(-89.6801);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(here);
        waitUntil("the location confirmed", () -> checkIn.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility() == View.VISIBLE);
        checkIn.findViewById(R.id.button_car_wash_services_check_in_yes).performClick();

        assertText("Automatic Bay Wash", waitForScreen(tabs, "CarWashServicesQrCodeAutomatic").getView(), R.id.text_car_wash_services_program_name);
        scan("CarWashServicesQrCodeAutomatic", "BAY-1002-A1");
        assertEquals("Automatic Bay 1 is ready. Please pull forward slowly.", statusDialogOutcome());
    }

    // Without the camera permission the scanner asks for it and shows no preview; once the user allows it, it scans.
    @Test
    public void theScannerAsksForTheCameraFirst() throws Exception {
        signedIn(EMAIL, "Dana");
        tabs = openTabs("1001");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, paidOrder("iotdevice"));
        cameraSees("BAY-1001-A1");
        waitForScreen(tabs, "CarWashServicesQrCodeAutomatic").getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        Fragment scanner = waitForScreen(tabs, "CarWashServicesQrCodeAutomaticScan");
        SurfaceView camera = scanner.getView().findViewById(R.id.live_camera_view);
        assertEquals(View.INVISIBLE, camera.getVisibility());
        Intent asked = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertEquals(Manifest.permission.CAMERA, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(50000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        scanner(tabs, "CarWashServicesQrCodeAutomaticScan");
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals("Automatic Bay 1 is ready. Please pull forward slowly.", statusDialogOutcome());
    }
}
