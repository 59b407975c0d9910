/*
 * Drives the member-club wash flow end to end on Robolectric, against fake backend stores that
 * each test edits directly. The member helper seeds an account with one active plan, signs in and
 * opens the tabs screen. startWashing, checkIn and extrasOf then step the UI from the club summary
 * to the program and extras lists, faking location at the wash. Tests assert what screens, dialogs
 * and saved preferences show, and read server state back through Store and Transactions. Tests
 * that change shared backend behaviour (routes, billing policy, the camera.frame property) put it
 * back in finally blocks so later tests start from defaults.
 */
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
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import backend.Backend;
import backend.Billing;
import backend.Nayax;
import backend.Response;
import backend.Store;
import backend.Transactions;

/** A member uses the club at the wash (check-in, programs, extras, wash code, QR, Nayax). */
public class MemberWashTest extends AppTestSupport {

    /**
     * The refusal text the server's answer is expected to carry when the vehicle's plan is
     * cancelled; it is checked both in a plain alert and in the Nayax status dialog.
     */
    private static final String NO_ACTIVE_PLAN = "We could not find an active membership plan on your account. Please join the Member Club or renew your plan.";

    /** A new account with an active plan of that id on its vehicle, signed in, on the tabs screen of that car wash. */
    private static TabsActivity member(String planId, String locationId) {
        // A random suffix on the email and vehicle id keeps each call's account apart from those
        // of other tests in the same run.
        String email = "member-" + Store.randomHex(8) + "@example.com";
        String vehicleId = "veh_" + Store.randomHex(8);
        // The plan is always stored under location 1001, whatever locationId the tabs open on, so
        // the Oak Avenue test uses the same plan at another wash.
        Store.addAccount(Store.obj("email", email, "password", "x", "firstName", "Mia",
                "vehicles", new JSONArray().put(Store.obj("vehicleId", vehicleId, "make", "Honda", "model", "Civic", "color", "Blue",
                        "licensePlateNumber", "7XYZ123", "licensePlateStateCode", "IL", "allocatedPlanCount", 1)),
                "vehiclePlans", new JSONArray().put(Store.obj("subscriptionId", "sub_" + Store.randomHex(14), "planId", planId,
                        "planName", planId, "locationId", "1001", "createdAt", System.currentTimeMillis(), "cancelled", "N",
                        "vehiclePlanId", "vp_" + Store.randomHex(10), "vehicleId", vehicleId))));
        // The account must exist in Store before signing in, which is why the seeding comes first.
        signedIn(email, "Mia");
        return openTabs(locationId);
    }

    /** From the tabs screen: the club tab's summary and its START WASHING. */
    private static void startWashing(TabsActivity tabs) {
        // Child 1 of the bottom bar is the club tab; later tests also use it to get back to a
        // pending wash code.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        Fragment summary = waitForScreen(tabs, "CarWashMemberClubSummary");
        View start = summary.getView().findViewById(R.id.button_car_wash_member_club_start_washing);
        // START WASHING only becomes usable once the vehicle plans have arrived, so clicking
        // earlier would do nothing.
        waitUntil("the vehicle plans", start::isEnabled);
        start.performClick();
    }

    /** From the tabs screen: START WASHING, check-in at the wash of the tabs and YES; the program list. */
    private static Fragment checkIn(TabsActivity tabs) {
        startWashing(tabs);
        Fragment checkIn = waitForScreen(tabs, "CarWashMemberClubCheckIn");
        // Permission and both providers are set before check-in is tapped, so the check-in finds
        // location access already on.
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in).performClick();
        Location atTheWash = new Location(LocationManager.GPS_PROVIDER);
        // The fix is built from the app's own member override coordinates in appContent styles, so
        // it lands on the point the app checks against; a missing key would give NaN through
        // optDouble.
        atTheWash.setLatitude(AppManager.getInstance().appContent.optJSONObject("styles").optDouble("latitudeOverrideMember"));
        atTheWash.setLongitude(AppManager.getInstance().appContent.optJSONObject("styles").optDouble("longitudeOverrideMember"));
        atTheWash.setTime(System.currentTimeMillis());
        // The location is simulated after the check-in click, so whatever listener that click
        // registers receives it.
        shadowOf(locationManager).simulateLocation(atTheWash);

        // YES appears only once the wash has been matched to the simulated position.
        View yes = checkIn.getView().findViewById(R.id.button_car_wash_member_club_check_in_yes);
        waitUntil("the wash to be found", () -> yes.getVisibility() == View.VISIBLE);
        yes.performClick();
        return waitForScreen(tabs, "CarWashMemberClubSelectService");
    }

    /**
     * Collects the first text of each row by building every row through the adapter with no
     * recycled view, so rows that would be off screen are listed too; an empty adapter gives an
     * empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows;
    }

    /**
     * Finds the first row whose first text matches and clicks it; a missing row fails the test
     * with the list of rows in the message.
     */
    private static void tapRow(ListView list, String text) {
        // indexOf returns -1 when the text is absent and the first position when it repeats.
        int position = rows(list).indexOf(text);
        assertTrue(text + " in " + rows(list), position >= 0);
        View row = list.getAdapter().getView(position, null, list);
        // Lists with an item listener get a proper item click, with the position also passed as
        // the id; otherwise the freshly built row's own click handler is used.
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
        waitUntil("the extras", () -> ((ListView) extras.getView().findViewById(R.id.listview_car_wash_extras)).getAdapter() != null);
        return extras;
    }

    /** Shows the scanner's camera a frame holding a QR code of that text (a PNG made with ZXing under target/). */
    private static void showCamera(Fragment scanner, String qrText) throws Exception {
        // The tests that call this clear the camera.frame system property in finally, so the frame
        // does not reach later tests.
        cameraSees(qrText);
        // The phone creates the preview surface: the scanner's callback starts the camera.
        SurfaceView camera = scanner.getView().findViewById(R.id.live_camera_view);
        // Robolectric never creates a real surface, so every registered callback is told about it
        // by hand, which is what makes the scanner start reading frames.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(camera.getHolder());
        }
    }

    /** Waits until the latest dialog shows its close button (an outcome is known), and returns the dialog. */
    private static AlertDialog outcome(int closeButtonId) {
        // The close button being visible marks a final outcome; polling on it skips the dialog's
        // intermediate states.
        waitUntil("the outcome", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(closeButtonId).getVisibility() == View.VISIBLE;
        });
        // The dialog is fetched again after the wait, so it is the one whose close button was
        // seen, provided no newer dialog opened in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aMemberChecksInAndGetsAWashCodeAndBarcodeKeptUntilUsed() {
        // The basic plan at wash 1001 lists three programs; the first opens the wash-code path.
        TabsActivity tabs = member("plan_wash_club_basic", "1001");
        Fragment programs = checkIn(tabs);
        assertEquals(List.of("Express Member Wash", "Self-Serve Bay", "Vacuum Station"),
                rows((ListView) programs.getView().findViewById(R.id.listview_car_wash_member_club_programs)));

        Fragment extras = extrasOf(tabs, programs, "Express Member Wash");
        extras.getView().findViewById(R.id.button_continue).performClick();
        Fragment code = waitForScreen(tabs, "CarWashMemberClubWashCode");
        // The code view shows five dots until the server's code arrives, so the wait ends on the
        // first real value.
        waitUntil("the wash code", () -> !text(code.getView(), R.id.text_car_wash_member_club_wash_code).equals("....."));
        String washCode = text(code.getView(), R.id.text_car_wash_member_club_wash_code);
        // The code must be recorded on the server against the signed-in member's email.
        assertEquals(preferences().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", ""), Store.state("memberWashCodes").optJSONObject(washCode).optString("email"));
        assertText("Express Member Wash", code.getView(), R.id.text_car_wash_member_club_program_name);
        // Vehicle details fill in after the code, so their visibility is waited for before the
        // texts are checked.
        waitUntil("the vehicle", () -> code.getView().findViewById(R.id.text_car_wash_member_club_license_plate_number).getVisibility() == View.VISIBLE);
        assertText("Honda Civic Blue", code.getView(), R.id.text_car_wash_member_club_vehicle_make_model_color);
        assertText("Plate # 7XYZ123 (IL)", code.getView(), R.id.text_car_wash_member_club_license_plate_number);
        ImageView barcode = code.getView().findViewById(R.id.img_car_wash_member_barcode_top_screen);
        // Picasso hands finished images on in batches, after a delay of the (paused) system clock.
        waitUntil("the barcode", () -> {
            // Each poll moves the paused main looper clock on 250 ms, so Picasso's delayed batch
            // delivery eventually sets the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return barcode.getDrawable() != null;
        });

        // Until it is used, the club tab brings the code back.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        Fragment again = waitForScreen(tabs, "CarWashMemberClubWashCode");
        assertText(washCode, again.getView(), R.id.text_car_wash_member_club_wash_code);

        // Finished asks for confirmation; the positive button ends the wash and returns to the
        // summary.
        again.getView().findViewById(R.id.button_car_wash_member_club_finished).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(tabs, "CarWashMemberClubSummary");
        // The default of x makes the test pass only if the key is stored as an empty string, not
        // if it is removed.
        assertEquals("", preferences().getString(PREFIX + "KEY_WASH_CODE", "x"));
    }

    @Test
    public void aBayQrCodeActivatesTheMemberWashWithStatusPolls() throws Exception {
        // Camera permission is granted before the scanner opens, so the scanner can start without
        // asking.
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        // The ultimate plan's program leads to the automatic-bay QR screen rather than to a wash
        // code.
        TabsActivity tabs = member("plan_wash_club_ultimate", "1001");
        Fragment extras = extrasOf(tabs, checkIn(tabs), "Ultimate Member Wash");
        extras.getView().findViewById(R.id.button_continue).performClick();
        Fragment automatic = waitForScreen(tabs, "CarWashMemberClubQrCodeAutomatic");
        assertText("Ultimate Member Wash", automatic.getView(), R.id.text_car_wash_member_club_program_name);
        automatic.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
        Fragment scanner = waitForScreen(tabs, "CarWashMemberClubQrCodeAutomaticScan");
        try {
            showCamera(scanner, "BAY-1001-A2");
            // The bay's status polls end with a close button; only the final description is
            // compared.
            AlertDialog dialog = outcome(R.id.button_qr_code_status_close);
            assertEquals("Automatic Bay 2 has started your wash. Please pull forward slowly.", text(dialog.getWindow().getDecorView(), R.id.qr_code_status_description));
            dialog.findViewById(R.id.button_qr_code_status_close).performClick();
            waitForScreen(tabs, "CarWashMemberClubSummary");
        } finally {
            // Cleared even when an assertion fails, so the camera frame does not carry into other
            // tests.
            System.clearProperty("camera.frame");
        }
    }

    @Test
    public void theQrTimerScannerShowsTheErrorOfAnUnknownCodeAndStartsABay() throws Exception {
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        // The basic plan's Self-Serve Bay program leads to the timer QR screen.
        TabsActivity tabs = member("plan_wash_club_basic", "1001");
        Fragment extras = extrasOf(tabs, checkIn(tabs), "Self-Serve Bay");
        extras.getView().findViewById(R.id.button_continue).performClick();
        Fragment timer = waitForScreen(tabs, "CarWashMemberClubQrCodeTimer");
        try {
            timer.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
            // An unknown code gives an error outcome and leaves the member on the timer screen to
            // scan again.
            showCamera(waitForScreen(tabs, "CarWashMemberClubQrCodeTimerScan"), "NOT-A-BAY");
            AlertDialog dialog = outcome(R.id.button_qr_code_status_close);
            assertEquals("This QR code is not recognised. Please scan the QR code posted at the wash bay.", text(dialog.getWindow().getDecorView(), R.id.qr_code_status_description));
            dialog.findViewById(R.id.button_qr_code_status_close).performClick();
            waitForScreen(tabs, "CarWashMemberClubQrCodeTimer");

            // The timer not yet started is resumed by check-in.
            startWashing(tabs);
            // Because no timer was started, going through START WASHING again reopens this timer
            // screen with the same program.
            timer = waitForScreen(tabs, "CarWashMemberClubQrCodeTimer");
            assertText("Self-Serve Bay", timer.getView(), R.id.text_car_wash_member_club_program_name);
            timer.getView().findViewById(R.id.button_car_wash_member_club_scan_qr_code).performClick();
            showCamera(waitForScreen(tabs, "CarWashMemberClubQrCodeTimerScan"), "BAY-1001-T1");
            dialog = outcome(R.id.button_qr_code_status_close);
            assertEquals("Self-Serve Bay 1 is on. Your time has started.", text(dialog.getWindow().getDecorView(), R.id.qr_code_status_description));
            dialog.findViewById(R.id.button_qr_code_status_close).performClick();
            // After a bay starts, the app switches to the first tab, whose screen class name
            // begins with CarWashServices.
            waitUntil("the first tab's screen", () -> screen(tabs).getClass().getSimpleName().startsWith("CarWashServices"));
            assertTrue(tabs.getBottomButtonBar().getChildAt(0).isSelected());
            // Default x again: the stored program id must be present and empty, which means the
            // pending timer was cleared.
            assertEquals("", preferences().getString(PREFIX + "KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "x"));
        } finally {
            System.clearProperty("camera.frame");
        }
    }

    @Test
    public void activateNotifiesTheNayaxMachineAndTheDialogFollowsItsSteps() {
        TabsActivity tabs = member("plan_wash_club_basic", "1001");
        // Vacuum Station has no extras step; tapping it opens the Nayax screen directly.
        tapRow((ListView) checkIn(tabs).getView().findViewById(R.id.listview_car_wash_member_club_programs), "Vacuum Station");
        Fragment nayax = waitForScreen(tabs, "CarWashMemberClubNayax");
        assertText("Vacuum Station", nayax.getView(), R.id.text_car_wash_member_club_program_name);

        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        List<String> steps = new ArrayList<>();
        // Each poll reads the dialog's status line and keeps it only when it differs from the last
        // recorded one, so repeats are folded; a step that starts and ends between two polls would
        // not be seen.
        waitUntil("the end of the sale", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String step = text(dialog.getWindow().getDecorView(), R.id.nayax_transaction_status_description);
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) {
                steps.add(step);
            }
            // The close button marks the end of the sale, which stops the polling.
            return dialog.findViewById(R.id.button_nayax_transaction_status_close).getVisibility() == View.VISIBLE;
        });
        // Four distinct steps are expected in order, from contacting the machine to the closing
        // thank-you.
        assertEquals(List.of("Contacting Machine...", "Contacting Vacuum Station 1...", "Please refer to Vacuum Station 1 and select your item(s)...",
                "Thank you for stopping by today. We look forward to seeing you soon!"), steps);
    }

    /** At Oak Avenue, the member's vacuum is Oak Avenue's own machine. */
    @Test
    public void atOakAvenueTheVacuumStationIsOakAvenuesOwn() {
        // Location 1002 is Oak Avenue; the check-in and program list are the same, only the
        // machine behind the vacuum differs.
        TabsActivity tabs = member("plan_wash_club_basic", "1002");
        tapRow((ListView) checkIn(tabs).getView().findViewById(R.id.listview_car_wash_member_club_programs), "Vacuum Station");
        waitForScreen(tabs, "CarWashMemberClubNayax").getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        // Only the final message is checked; the intermediate steps are covered by the 1001 test.
        AlertDialog dialog = outcome(R.id.button_nayax_transaction_status_close);
        assertEquals("Thank you for stopping by today. We look forward to seeing you soon!", text(dialog.getWindow().getDecorView(), R.id.nayax_transaction_status_description));
    }

    @Test
    public void aVacuumWhoseStatusCannotBeHadOffersCloseBackToTheSummary() {
        TabsActivity tabs = member("plan_wash_club_basic", "1001");
        tapRow((ListView) checkIn(tabs).getView().findViewById(R.id.listview_car_wash_member_club_programs), "Vacuum Station");
        Fragment nayax = waitForScreen(tabs, "CarWashMemberClubNayax");
        // The status endpoint is replaced after the Nayax screen is open, so only the status polls
        // of the sale fail with 503.
        Backend.route("/ws/nayax/gettransactionstatus.php", request -> Response.text(503, "Service unavailable"));
        try {
            nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
            // Even with every status poll failing, the dialog must end with a close button that
            // leads back to the summary.
            outcome(R.id.button_nayax_transaction_status_close).findViewById(R.id.button_nayax_transaction_status_close).performClick();
            waitForScreen(tabs, "CarWashMemberClubSummary");
        } finally {
            // Re-registering the Nayax routes is relied on to undo the 503 override for later
            // tests.
            Nayax.register();
        }
    }

    /** Cancels (or renews) the signed-in member's plan on the server. */
    private static void cancelPlan(boolean cancelled) {
        // Edits the first vehicle plan of the signed-in account in the server store; the member
        // helper seeds exactly one.
        JSONObject plan = Store.account(preferences().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", "")).optJSONArray("vehiclePlans").optJSONObject(0);
        Store.put(plan, "cancelled", cancelled ? "Y" : "N");
        // Renewing writes JSONObject.NULL rather than removing cancelledAt, so the key stays
        // present with a null value.
        Store.put(plan, "cancelledAt", cancelled ? (Object) System.currentTimeMillis() : JSONObject.NULL);
    }

    @Test
    public void aPlanCancelledAfterCheckInGetsNoCodeAndNoMachine() {
        // The plan is cancelled after check-in, so check-in and extras still succeed and the
        // refusal has to come from the wash-code request.
        TabsActivity tabs = member("plan_wash_club_basic", "1001");
        Fragment extras = extrasOf(tabs, checkIn(tabs), "Express Member Wash");
        cancelPlan(true);
        extras.getView().findViewById(R.id.button_continue).performClick();
        waitForScreen(tabs, "CarWashMemberClubWashCode");
        // The refusal arrives as an alert over the wash-code screen, so any dialog at all signals
        // the answer.
        waitUntil("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(refused).getTitle().toString());
        assertEquals(NO_ACTIVE_PLAN, shadowOf(refused).getMessage().toString());
        // Either a missing or an empty wash code passes here, since the default is empty.
        assertEquals("", preferences().getString(PREFIX + "KEY_WASH_CODE", ""));

        // Renewing lets a second check-in reach the Nayax screen before cancelling again, so the
        // machine request itself is what gets refused.
        cancelPlan(false);
        tapRow((ListView) checkIn(tabs).getView().findViewById(R.id.listview_car_wash_member_club_programs), "Vacuum Station");
        Fragment nayax = waitForScreen(tabs, "CarWashMemberClubNayax");
        cancelPlan(true);
        nayax.getView().findViewById(R.id.button_activate_nayax_machine).performClick();
        AlertDialog dialog = outcome(R.id.button_nayax_transaction_status_close);
        assertEquals(NO_ACTIVE_PLAN, text(dialog.getWindow().getDecorView(), R.id.nayax_transaction_status_description));
    }

    @Test
    public void aTimeChargedProgramHoldsTheCardAndWaitsForItsTransaction() {
        TabsActivity tabs = member("plan_wash_club_ultimate", "1001");
        // The first try runs under the default billing policy, which declines the card hold and
        // shows Billing.DECLINED.
        extrasOf(tabs, checkIn(tabs), "Detail Bay by the Minute").getView().findViewById(R.id.button_continue).performClick();
        waitForScreen(tabs, "CarWashMemberClubWashCode");
        waitUntil("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Billing.DECLINED, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The policy is a shared static; it is saved, swapped for one that approves every request
        // and restored in finally.
        Predicate<JSONObject> billing = Billing.policy;
        Billing.policy = request -> true;
        try {
            extrasOf(tabs, checkIn(tabs), "Detail Bay by the Minute").getView().findViewById(R.id.button_continue).performClick();
            Fragment code = waitForScreen(tabs, "CarWashMemberClubWashCode");
            waitUntil("the wash code", () -> !text(code.getView(), R.id.text_car_wash_member_club_wash_code).equals("....."));
            Button finished = code.getView().findViewById(R.id.button_car_wash_member_club_finished);
            assertEquals("Show Phone to Cashier", finished.getText().toString());
            // For a program charged by time the finish button reads Show Phone to Cashier and
            // stays off until the held transaction completes.
            assertFalse(finished.isEnabled());
            String transactionId = preferences().getString(PREFIX + "KEY_TRANSACTION_ID", "");
            // The saved transaction id must match a server transaction holding 10.00.
            assertEquals("10.00", Transactions.status(transactionId).optString("amount"));

            // Waits for the server to mark the transaction done, which enables the button and
            // opens the completion dialog.
            waitUntil("the transaction to complete", () -> finished.isEnabled());
            assertEquals("Transaction Complete!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals("Y", Transactions.status(transactionId).optString("transactionComplete"));
        } finally {
            Billing.policy = billing;
        }
    }

    @Test
    public void extrasAreToggledAndADowngradeIsNotMixedWithOtherExtras() {
        TabsActivity tabs = member("plan_wash_club_basic", "1001");
        Fragment extras = extrasOf(tabs, checkIn(tabs), "Express Member Wash");
        ListView list = extras.getView().findViewById(R.id.listview_car_wash_extras);
        assertEquals(List.of("Tire Shine", "Ceramic Sealant", "Skip the Dryer"), rows(list));

        // Each tap toggles an extra and updates the summary count: Tire Shine gives one.
        tapRow(list, "Tire Shine");
        assertText("1 extra(s) added", extras.getView(), R.id.text_extras_summary);
        tapRow(list, "Skip the Dryer");
        AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops!", shadowOf(conflict).getTitle().toString());
        // Skip the Dryer is refused while Tire Shine is on; the message names both sealant-type
        // extras as the ones it cannot be combined with.
        assertTrue(shadowOf(conflict).getMessage().toString().contains("Tire Shine\n• Ceramic Sealant\n\nCannot be combined with:\n• Skip the Dryer"));
        // The refused tap leaves the selection unchanged at one extra.
        assertText("1 extra(s) added", extras.getView(), R.id.text_extras_summary);
        tapRow(list, "Tire Shine");
        assertText("0 extra(s) added", extras.getView(), R.id.text_extras_summary);
        // With nothing else selected, Skip the Dryer is accepted alone, bringing the count back to
        // one.
        tapRow(list, "Skip the Dryer");
        assertText("1 extra(s) added", extras.getView(), R.id.text_extras_summary);
    }
}
