package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Store;

/** Issue 4, jobs 8-10: the attendant QR screen, the QR timer and the automatic QR activation of a wash bay. */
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

    /** Puts a QR code of the text in front of the camera: a PNG written under target/, named by camera.frame. */
    static void cameraSees(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = new File("target", "qr-frame-" + text + ".png");
        ImageIO.write(image, "png", file);
        System.setProperty("camera.frame", file.getAbsolutePath());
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

    TabsActivity signedInTabs() {
        signedIn(EMAIL, "Dana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return tabs = openTabs("1001");
    }

    static String newOrderId() {
        return Store.randomHex(10).toUpperCase();
    }

    /** The map the payment screen passes on after a paid order (KEY_ORDER_REFERENCE_ID, KEY_TRANSACTION_ID added). */
    static Map<String, String> paidOrder(String activationMethod, String posType) {
        Map<String, String> map = new HashMap<>();
        map.put(PREFIX + "KEY_ACTIVATION_METHOD", activationMethod);
        map.put(PREFIX + "KEY_POS_TYPE", posType);
        map.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "program-deluxe");
        map.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Deluxe Wash");
        map.put(PREFIX + "KEY_ORDER_REFERENCE_ID", newOrderId());
        map.put(PREFIX + "KEY_TRANSACTION_ID", "");
        return map;
    }

    /** The automatic QR screen after payment, SCAN, and the scanner looking at that code. */
    static Fragment scanAutomatic(TabsActivity tabs, Map<String, String> order, String qrCode) throws Exception {
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        Fragment automatic = waitForScreen(tabs, "CarWashServicesQrCodeAutomatic");
        cameraSees(qrCode);
        automatic.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        return scanner(tabs, "CarWashServicesQrCodeAutomaticScan");
    }

    static void assertFirstTabShown(TabsActivity tabs) {
        assertTrue(tabs.getBottomButtonBar().getChildAt(0).isSelected());
        waitForScreen(tabs, ((TabsActivity.MenuItem) tabs.getBottomButtonBar().getChildAt(0).getTag()).getFragmentId());
    }

    // Job 8
    @Test
    public void attendantActivationShowsTheCustomersQrCode() throws Exception {
        signedInTabs();
        tabs.displayFragment("CarWashScanQrCode", "", false, null);
        View screen = waitForScreen(tabs, "CarWashScanQrCode").getView();

        assertText("Welcome, Dana!", screen, R.id.text_car_wash_scan_qr_code_welcome);
        assertText("Hold this code up to the scanner at the pay station.", screen, R.id.text_car_wash_scan_qr_code_instructions);
        assertText("100001", screen, R.id.text_car_wash_scan_qr_code_id);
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
        assertEquals("100001", new QRCodeReader().decode(bits).getText());
    }

    // Job 9
    @Test
    public void qrTimerScanActivatesTheBayAndRefusesAnUnknownCode() throws Exception {
        signedInTabs();
        Map<String, String> order = paidOrder("qrcodetimer", "iotdevice");
        tabs.displayFragment("CarWashServicesQrCodeTimer", "", false, order);
        Fragment timer = waitForScreen(tabs, "CarWashServicesQrCodeTimer");
        assertText("Deluxe Wash", timer.getView(), R.id.text_car_wash_services_program_name);
        assertEquals(order.get(PREFIX + "KEY_ORDER_REFERENCE_ID"), preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", ""));

        cameraSees("BAY-1001-T1");
        timer.getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        scanner(tabs, "CarWashServicesQrCodeTimerScan");
        assertEquals("Self-Serve Bay 1 is on. Your time has started.", statusDialogOutcome());
        closeStatusDialog();
        assertFirstTabShown(tabs);
        assertEquals("", preferences().getString(PREFIX + "KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "?"));

        tabs.displayFragment("CarWashServicesQrCodeTimer", "", false, paidOrder("qrcodetimer", "iotdevice"));
        cameraSees("SOME-OTHER-CODE");
        waitForScreen(tabs, "CarWashServicesQrCodeTimer").getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        scanner(tabs, "CarWashServicesQrCodeTimerScan");
        assertEquals("This QR code is not recognised. Please scan the QR code posted at the wash bay.", statusDialogOutcome());
        closeStatusDialog();
        waitForScreen(tabs, "CarWashServicesQrCodeTimer");
    }

    // Job 10
    @Test
    public void automaticQrAfterPaymentActivatesTheBayThroughStatusPolls() throws Exception {
        signedInTabs();
        Map<String, String> order = paidOrder("qrcodeautomatic", "exacta");
        tabs.displayFragment("CarWashServicesQrCodeAutomatic", "", false, order);
        View automatic = waitForScreen(tabs, "CarWashServicesQrCodeAutomatic").getView();
        assertText("Deluxe Wash", automatic, R.id.text_car_wash_services_program_name);
        assertEquals(order.get(PREFIX + "KEY_ORDER_REFERENCE_ID"), preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));

        cameraSees("BAY-1001-A2");
        automatic.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        scanner(tabs, "CarWashServicesQrCodeAutomaticScan");
        assertEquals("Automatic Bay 2 has started your wash. Please pull forward slowly.", statusDialogOutcome());
        closeStatusDialog();
        assertFirstTabShown(tabs);
        assertEquals("", preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "?"));
    }

    // The POS type picks the vendor's server: washddi and any other type activate in one request, unitec (like
    // exacta) starts the bay and then polls its own status address.
    @Test
    public void eachPosTypeActivatesItsVendorsBay() throws Exception {
        signedInTabs();
        scanAutomatic(tabs, paidOrder("qrcodeautomatic", "washddi"), "BAY-1001-A3");
        assertEquals("Automatic Bay 3 is ready. Please pull forward slowly.", statusDialogOutcome());
        assertEquals(1, preferences().getInt(PREFIX + "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0));
        closeStatusDialog();

        scanAutomatic(tabs, paidOrder("qrcodeautomatic", "iotdevice"), "BAY-1001-A1");
        assertEquals("Automatic Bay 1 is ready. Please pull forward slowly.", statusDialogOutcome());
        closeStatusDialog();

        scanAutomatic(tabs, paidOrder("qrcodeautomatic", "unitec"), "BAY-1001-A4");
        assertEquals("Automatic Bay 4 has started your wash. Please pull forward slowly.", statusDialogOutcome());
    }

    // A refused bay (here one of another location) ends at once with the server's message; the purchase stays saved
    // and CLOSE goes back to the automatic QR screen, from which the right bay then activates it.
    @Test
    public void aRefusedScanKeepsThePurchaseForAnotherTry() throws Exception {
        signedInTabs();
        Map<String, String> order = paidOrder("qrcodeautomatic", "exacta");
        scanAutomatic(tabs, order, "BAY-1002-A2");
        assertEquals("This wash bay belongs to another location. Please check in at the location of this bay.", statusDialogOutcome());
        closeStatusDialog();

        View automatic = waitForScreen(tabs, "CarWashServicesQrCodeAutomatic").getView();
        assertEquals(order.get(PREFIX + "KEY_ORDER_REFERENCE_ID"), preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
        cameraSees("BAY-1001-A2");
        automatic.findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        scanner(tabs, "CarWashServicesQrCodeAutomaticScan");
        assertEquals("Automatic Bay 2 has started your wash. Please pull forward slowly.", statusDialogOutcome());
    }

    // Past the content's singleWashQrCodeTimeoutSeconds (300) since the check-in, a scan sends nothing and asks
    // for a new check-in; the purchase stays saved.
    @Test
    public void aScanLongAfterTheCheckInAsksToCheckInAgain() throws Exception {
        signedInTabs();
        preferences().edit().putLong(PREFIX + "KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis() - 301000).commit();
        Map<String, String> order = paidOrder("qrcodeautomatic", "iotdevice");
        scanAutomatic(tabs, order, "BAY-1001-A1");

        waitUntil("the check-in alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Check In Again", shadowOf(alert).getTitle().toString());
        settle();
        synchronized (Store.lock()) {
            assertFalse(Store.state("washBays").optJSONObject("redeemed").has(order.get(PREFIX + "KEY_ORDER_REFERENCE_ID")));
        }
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForScreen(tabs, "CarWashServices");
        assertEquals(order.get(PREFIX + "KEY_ORDER_REFERENCE_ID"), preferences().getString(PREFIX + "KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", ""));
    }

    // Without the camera permission the scanner asks for it and shows no preview; once the user allows it, it scans.
    @Test
    public void theScannerAsksForTheCameraFirst() throws Exception {
        signedIn(EMAIL, "Dana");
        tabs = openTabs("1001");
        tabs.displayFragment("CarWashServicesQrCodeTimer", "", false, paidOrder("qrcodetimer", "iotdevice"));
        cameraSees("BAY-1001-T1");
        waitForScreen(tabs, "CarWashServicesQrCodeTimer").getView().findViewById(R.id.button_car_wash_services_scan_qr_code).performClick();
        Fragment scanner = waitForScreen(tabs, "CarWashServicesQrCodeTimerScan");
        SurfaceView camera = scanner.getView().findViewById(R.id.live_camera_view);
        assertEquals(View.INVISIBLE, camera.getVisibility());
        Intent asked = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertEquals(Manifest.permission.CAMERA, asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.onRequestPermissionsResult(50000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        scanner(tabs, "CarWashServicesQrCodeTimerScan");
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals("Self-Serve Bay 1 is on. Your time has started.", statusDialogOutcome());
    }
}
