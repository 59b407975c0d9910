/*
 * Exercises the member club tab against the backend replacement. It covers signing in from the
 * tab, joining a plan through vehicle choice, codes, billing and registration, reading the member
 * summary, and the RFID start. Helpers write accounts, vehicles and paid plans straight into the
 * replacement's store, and content() registers a filler that changes only one account's content,
 * so each test sets up its own case. Billing.policy decides whether charges pass. Tests set it to
 * accept and restore refusal in finally, so a failing test cannot leave charges passing for the
 * next test. Results are checked on screen, in dialogs and on the stored account.
 */
package com.weldetra.FastLaneAutoWash;

import static backend.Store.obj;
import static backend.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import backend.Billing;
import backend.CoreEndpoints;
import backend.MemberEndpoints;
import backend.Store;

/** The member club tab, joining a plan, the member summary and RFID activation. */
public class MemberClubTest extends AppTestSupport {

    /** A new account (with those vehicles) signed in on the phone. */
    private static JSONObject account(String email, JSONObject... vehicles) {
        // The account gets a fixed password and the given vehicles, and is then stored as signed
        // in, so the tabs open already logged in.
        JSONObject account = Store.addAccount(obj("email", email, "password", "x", "firstName", "Max", "vehicles", new JSONArray(Arrays.asList(vehicles))));
        signedIn(email, "Max");
        return account;
    }

    private static JSONObject vehicle(String id, String make, String model, String color, String plate) {
        // A vehicle with an empty plate also gets an empty state code; any other plate gets IL.
        return obj("vehicleId", id, "make", make, "model", model, "color", color, "licensePlateNumber", plate, "licensePlateStateCode", plate.isEmpty() ? "" : "IL");
    }

    /** The state a paid subscription, its order and its vehicle plan leave on the backend replacement. */
    private static void member(JSONObject account, String planId, String planName, String vehicleId) {
        // Creates the plan list on first use, so several plans can be added to one account.
        if (account.optJSONArray("vehiclePlans") == null) {
            put(account, "vehiclePlans", new JSONArray());
        }
        // The subscription and vehicle plan ids are built from the vehicle id with sub_ and vp_
        // prefixes. The location is fixed at 1001 and each plan starts not cancelled.
        account.optJSONArray("vehiclePlans").put(obj("subscriptionId", "sub_" + vehicleId, "planId", planId, "planName", planName, "locationId", "1001",
                "createdAt", System.currentTimeMillis(), "cancelled", "N", "vehiclePlanId", "vp_" + vehicleId, "vehicleId", vehicleId, "discountPlan", "N"));
    }

    /** The content values the server sends that account. */
    private static void content(String email, String part, String key, String value) {
        // The filler receives the content along with the request's account. Only the matching
        // account's named part gets the value, and other accounts are untouched.
        CoreEndpoints.addContentFiller((content, request, account, device) -> {
            // A null account is skipped before its email is read.
            if (account != null && email.equals(account.optString("email"))) {
                put(content.getJSONObject(part), key, value);
            }
        });
    }

    private static View clubTab(TabsActivity tabs, String screen) {
        // Child 1 of the bottom bar is the club tab in these tests.
        tabs.getBottomButtonBar().getChildAt(1).performClick();
        return waitForScreen(tabs, screen).getView();
    }

    private static ListView loaded(View screen, int id, int rows) {
        ListView list = screen.findViewById(id);
        // Waits for both the adapter count and the laid-out children, because the tests click and
        // read children, not adapter rows.
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    @Test
    public void theClubAsksForALoginThenInvitesTheNonMemberThroughTheDisclaimerToThePlans() {
        Store.addAccount(obj("email", "club-invite@example.com", "password", "wash4321", "firstName", "Ina"));
        // Turns on the disclaimer step for this account only.
        content("club-invite@example.com", "styles", "washClubDisclaimerEnabled", "Y");
        TabsActivity tabs = openTabs("1002");

        // With no login, the club tab shows the account overview with club wording.
        View overview = clubTab(tabs, "AccountOverview");
        assertText("Your Membership Awaits", overview, R.id.text_account_overview_title);
        overview.findViewById(R.id.button_account_overview_sign_in).performClick();
        View signIn = waitForScreen(tabs, "AccountSignIn").getView();
        ((EditText) signIn.findViewById(R.id.account_sign_in_input_email_address)).setText("club-invite@example.com");
        ((EditText) signIn.findViewById(R.id.account_sign_in_input_password)).setText("wash4321");
        signIn.findViewById(R.id.button_account_sign_in).performClick();

        View club = waitForScreen(tabs, "CarWashMemberClub").getView();
        assertText("Member Club", club, R.id.text_car_wash_member_club_title);
        assertText("Join the Member Club and wash as often as you like for one monthly price.", club, R.id.text_car_wash_member_club_overview);
        Button next = club.findViewById(R.id.button_car_wash_member_club_continue);
        waitUntil("CONTINUE after the content is refreshed", next::isEnabled);
        next.performClick();

        View disclaimer = waitForScreen(tabs, "CarWashMemberClubDisclaimer").getView();
        assertText("Memberships renew every month until cancelled.", disclaimer, R.id.text_wash_club_disclaimer);
        next = disclaimer.findViewById(R.id.button_wash_club_disclaimer_continue);
        // The disclaimer keeps CONTINUE disabled until the acknowledgement switch is on.
        assertFalse(next.isEnabled());
        ((Switch) disclaimer.findViewById(R.id.switch_acknowledge)).setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();

        // Location 1002 offers a single plan, while 1001 offers two.
        ListView plans = loaded(waitForScreen(tabs, "CarWashMemberClubSelectPlan").getView(), R.id.listview_membership_plans, 1);
        assertEquals(Arrays.asList("Basic Wash Club", "$20", "per month", "Unlimited basic washes, once a day."), texts(plans.getChildAt(0)));
    }

    private static AlertDialog dialog() {
        // Idles the main looper first, so a dialog that a click queued is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types a code into the code dialog that the row opens, and presses Done. */
    private static void enterCode(View row, int input, int done, String code) {
        // The row opens a dialog with its own view; the code is typed into that view and Done is
        // pressed.
        row.performClick();
        View dialog = shadowOf(dialog()).getView();
        ((EditText) dialog.findViewById(input)).setText(code);
        dialog.findViewById(done).performClick();
    }

    @Test
    public void joiningIsDeclinedUntilBillingPaysThenTheSubscriptionOrderAndVehiclePlanAreSavedAndTheSummaryOpens() {
        account("club-join@example.com", vehicle("v-j1", "Honda", "Civic", "Blue", "J1"));
        TabsActivity tabs = openTabs("1001");
        Button next = clubTab(tabs, "CarWashMemberClub").findViewById(R.id.button_car_wash_member_club_continue);
        waitUntil("CONTINUE", next::isEnabled);
        next.performClick();
        ListView plans = loaded(waitForScreen(tabs, "CarWashMemberClubSelectPlan").getView(), R.id.listview_membership_plans, 2);
        // Picks the first of the two plans at 1001.
        plans.performItemClick(plans.getChildAt(0), 0, 0);

        View vehicles = waitForScreen(tabs, "CarWashVehicles").getView();
        // Selecting the only vehicle and pressing Done leads to billing.
        loaded(vehicles, R.id.listview_vehicles, 1).getChildAt(0).performClick();
        vehicles.findViewById(R.id.button_car_wash_vehicles_done).performClick();
        View billing = waitForScreen(tabs, "CarWashMemberClubAddBillingStripe").getView();
        assertText("Honda Civic Blue (J1)", billing, R.id.text_car_wash_membership_vehicle_description);
        assertText("Basic Wash Club", billing, R.id.text_car_wash_membership_plan_name);
        assertText("$20 Per Month", billing, R.id.text_car_wash_membership_plan_amount);

        // An unknown coupon is refused in an alert. A valid coupon and a referral code follow, and
        // both must then show in their rows.
        enterCode(billing.findViewById(R.id.text_coupon_code_value), R.id.input_coupon_code, R.id.button_coupon_code_done, "NOPE");
        waitUntil("the coupon refused", () -> "The coupon code NOPE is not valid.".equals(shadowOf(dialog()).getMessage().toString()));
        enterCode(billing.findViewById(R.id.text_coupon_code_value), R.id.input_coupon_code, R.id.button_coupon_code_done, "CLUB10");
        enterCode(billing.findViewById(R.id.text_referral_code_value), R.id.input_referral_code, R.id.button_referral_code_done, "DANA25");
        waitUntil("both codes accepted", () -> text(billing, R.id.text_coupon_code_value).equals("CLUB10") && text(billing, R.id.text_referral_code_value).equals("DANA25"));

        Button register = billing.findViewById(R.id.button_car_wash_member_club_register);
        // REGISTER stays disabled until a payment method exists.
        assertFalse(register.isEnabled());
        // Tapping the payment row shows the Stripe card widget. A Visa test number, an expiry date
        // and a CVC are typed into it.
        billing.findViewById(R.id.text_car_wash_membership_payment_method).performClick();
        ((EditText) billing.findViewById(com.stripe.android.R.id.et_card_number)).setText("4242424242424242");
        ((EditText) billing.findViewById(com.stripe.android.R.id.et_expiry_date)).setText("12/30");
        ((EditText) billing.findViewById(com.stripe.android.R.id.et_cvc_number)).setText("123");
        billing.findViewById(R.id.text_stripe_card_widget_done).performClick();
        // The card's brand and last four digits replace the payment prompt.
        assertText("Visa (**** 4242)", billing, R.id.text_car_wash_membership_payment_method);
        register.performClick();
        // Billing.policy refuses by default, so this first attempt is declined and no plan is
        // saved.
        waitUntil("the decline", () -> Billing.DECLINED.equals(shadowOf(dialog()).getMessage().toString()));
        assertTrue(MemberEndpoints.activePlans("club-join@example.com").isEmpty());

        // Charges are accepted only for the retry, and finally restores refusal even if a wait
        // fails.
        Billing.policy = request -> true;
        try {
            // REGISTER is enabled again after the decline.
            waitUntil("REGISTER again", register::isEnabled);
            register.performClick();
            waitUntil("the registration", () -> "Registration Complete!".equals(shadowOf(dialog()).getTitle().toString()));
        } finally {
            Billing.policy = request -> false;
        }
        settle(); // a person reads the dialog while the order is saved
        // The neutral button closes the completion dialog and leads to the summary.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ListView list = loaded(waitForScreen(tabs, "CarWashMemberClubSummary").getView(), R.id.listview_vehicles_plans, 1);
        // Compares the row's first four texts; anything after them is not checked here.
        assertEquals(Arrays.asList("Vehicle and Plan", "Honda Civic Blue", "Plate # J1 (IL)", "Basic Wash Club"), texts(list.getChildAt(0)).subList(0, 4));
        JSONObject plan = Store.account("club-join@example.com").optJSONArray("vehiclePlans").optJSONObject(0);
        assertEquals("v-j1", plan.optString("vehicleId"));
        // The coupon is saved on the order of the new vehicle plan.
        assertEquals("CLUB10", plan.optJSONObject("order").optString("couponCode"));
        // The referral and the membership flag arrive after the summary opens, so both are waited
        // for.
        waitUntil("the referral used", () -> "DANA25".equals(Store.account("club-join@example.com").optString("referredBy")));
        waitUntil("the membership in the content", () -> "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
        // Pressing the club tab again now goes straight to the summary.
        clubTab(tabs, "CarWashMemberClubSummary");
    }

    @Test
    public void aTaxedPlanAsksForAFiveDigitZipAndAddsTheTaxAndASavedCardPaysWithoutAVehicleStep() {
        // An account with no vehicles, then a stored card made its default.
        JSONObject account = account("club-tax@example.com");
        put(account, "cards", new JSONArray().put(obj("id", "card_club_tax", "brand", "Visa", "last4", "1881")));
        put(account, "defaultCardId", "card_club_tax");
        // Skips the vehicle step for this account, so the plan leads straight to billing with a
        // generic vehicle label.
        content("club-tax@example.com", "styles", "skipWashClubVehicleInformationView", "Y");
        TabsActivity tabs = openTabs("1001");
        Button next = clubTab(tabs, "CarWashMemberClub").findViewById(R.id.button_car_wash_member_club_continue);
        waitUntil("CONTINUE", next::isEnabled);
        next.performClick();
        ListView plans = loaded(waitForScreen(tabs, "CarWashMemberClubSelectPlan").getView(), R.id.listview_membership_plans, 2);
        // Picks the second plan at 1001, the one that asks for a ZIP code.
        plans.performItemClick(plans.getChildAt(1), 1, 1);

        View billing = waitForScreen(tabs, "CarWashMemberClubAddBillingStripe").getView();
        assertText("My Member Vehicle", billing, R.id.text_car_wash_membership_vehicle_description);
        waitUntil("the ZIP dialog", () -> dialog() != null && shadowOf(dialog()).getView() != null && shadowOf(dialog()).getView().findViewById(R.id.input_zip_code) != null);
        View zip = shadowOf(dialog()).getView();
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("6270");
        zip.findViewById(R.id.button_zip_code_done).performClick();
        assertEquals("Oops!", shadowOf(dialog()).getTitle().toString());
        ((EditText) zip.findViewById(R.id.input_zip_code)).setText("62701");
        zip.findViewById(R.id.button_zip_code_done).performClick();
        // The tax uses rate 0.0725 on $35: 35 × 0.0725 = 2.5375, which is shown as $2.54.
        waitUntil("the sales tax", () -> text(billing, R.id.text_car_wash_membership_plan_amount).equals("$35 Per Month (+ $2.54 Sales Tax)"));
        // The stored default card is preselected, so no card entry is needed.
        assertText("Visa (**** 1881)", billing, R.id.text_car_wash_membership_payment_method);

        Billing.policy = request -> true;
        try {
            billing.findViewById(R.id.button_car_wash_member_club_register).performClick();
            waitUntil("the registration", () -> "Registration Complete!".equals(shadowOf(dialog()).getTitle().toString()));
        } finally {
            Billing.policy = request -> false;
        }
        JSONObject plan = account.optJSONArray("vehiclePlans").optJSONObject(0);
        assertEquals("0.0725", plan.optString("salesTaxRate"));
        // The order and the vehicle plan id are saved after the completion dialog shows, hence the
        // wait.
        waitUntil("the order and the vehicle plan", () -> plan.has("order") && plan.optString("vehiclePlanId").startsWith("vp_"));
        assertEquals("2.54 62701", plan.optJSONObject("order").optString("salesTaxAmount") + " " + plan.optJSONObject("order").optString("billingZipCode"));
        // With the vehicle step skipped, the plan has no vehicle id.
        assertEquals("", plan.optString("vehicleId"));
        waitUntil("the membership in the content", () -> "Y".equals(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased")));
    }

    @Test
    public void theSummaryListsTheVehiclePlansAndChangePlanMarksTheCurrentPlan() {
        // The second vehicle has no plate, so its row has no plate line: three texts and then the
        // billing date.
        JSONObject account = account("club-summary@example.com", vehicle("v-s1", "Honda", "Civic", "Blue", "ABC123"), vehicle("v-s2", "Ford", "Focus", "Red", ""));
        member(account, "plan_wash_club_basic", "Basic Wash Club", "v-s1");
        member(account, "plan_wash_club_ultimate", "Ultimate Wash Club", "v-s2");
        TabsActivity tabs = openTabs("1001");

        View summary = clubTab(tabs, "CarWashMemberClubSummary");
        assertText("Welcome, Max!", summary, R.id.text_car_wash_member_club_summary_welcome);
        ListView list = loaded(summary, R.id.listview_vehicles_plans, 2);
        assertEquals(Arrays.asList("Vehicle and Plan", "Honda Civic Blue", "Plate # ABC123 (IL)", "Basic Wash Club"), texts(list.getChildAt(0)).subList(0, 4));
        assertEquals(Arrays.asList("Vehicle and Plan", "Ford Focus Red", "Ultimate Wash Club"), texts(list.getChildAt(1)).subList(0, 3));
        assertTrue(texts(list.getChildAt(1)).get(3).startsWith("Next Billing Date - "));
        // The second row starts unselected.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.image_selected_checkmark).getVisibility());

        // Clicking a row marks it with a checkmark and clears the other one, and START WASHING
        // becomes enabled.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.image_selected_checkmark).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_selected_checkmark).getVisibility());
        assertTrue(summary.findViewById(R.id.button_car_wash_member_club_start_washing).isEnabled());

        // Change Plan opens the update screen for that row's vehicle.
        list.getChildAt(1).findViewById(R.id.text_membership_change_plan).performClick();
        View update = waitForScreen(tabs, "CarWashMemberClubUpdatePlan").getView();
        assertText("Ford Focus Red", update, R.id.text_car_wash_member_club_vehicle_description);
        ListView plans = loaded(update, R.id.listview_membership_plans, 2);
        assertEquals("Ultimate Wash Club", texts(plans.getChildAt(1)).get(0));
        // The current plan is marked by a stroke on its background: zero width for the other plan
        // and a positive width for the current one. CONTINUE starts disabled.
        assertEquals(0, shadowOf((GradientDrawable) plans.getChildAt(0).getBackground()).getStrokeWidth());
        assertTrue(shadowOf((GradientDrawable) plans.getChildAt(1).getBackground()).getStrokeWidth() > 0);
        assertFalse(update.findViewById(R.id.button_update_plan_continue).isEnabled());
    }

    @Test
    public void aCancelledPlanIsShownButNotChosenAndAnotherVehicleGetsTheDiscountedPrices() {
        JSONObject account = account("club-cancelled@example.com", vehicle("v-c1", "Audi", "A4", "Grey", "C1"), vehicle("v-c2", "Mini", "Cooper", "Green", "C2"));
        member(account, "plan_wash_club_ultimate", "Ultimate Wash Club", "v-c1");
        // Marks the first plan cancelled with a cancellation time, while the second stays active.
        put(account.optJSONArray("vehiclePlans").optJSONObject(0), "cancelled", "Y");
        put(account.optJSONArray("vehiclePlans").optJSONObject(0), "cancelledAt", 1767268800000L);
        member(account, "plan_wash_club_basic", "Basic Wash Club", "v-c2");
        TabsActivity tabs = openTabs("1001");

        View summary = clubTab(tabs, "CarWashMemberClubSummary");
        ListView list = loaded(summary, R.id.listview_vehicles_plans, 2);
        View cancelled = list.getChildAt(0);
        // A cancelled row shows an X, hides Change Plan and states its cancellation date.
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.image_cancelled_x).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.text_membership_change_plan).getVisibility());
        assertTrue(texts(cancelled).contains("Cancellation Date - 1 January 2026"));
        // Clicking the cancelled row does not select it, so the selection stays on the active row.
        cancelled.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_selected_checkmark).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.image_selected_checkmark).getVisibility());

        // Starts adding a plan for another vehicle.
        summary.findViewById(R.id.button_add_vehicle_plan).performClick();
        ListView plans = loaded(waitForScreen(tabs, "CarWashMemberClubSelectPlan").getView(), R.id.listview_membership_plans, 2);
        // Prices for an extra vehicle are lower: $15 and $28, against $20 and $35 in the other
        // tests.
        assertEquals("$15", texts(plans.getChildAt(0)).get(1));
        assertEquals("$28", texts(plans.getChildAt(1)).get(1));
        plans.performItemClick(plans.getChildAt(0), 0, 0);

        View vehicles = waitForScreen(tabs, "CarWashVehicles").getView();
        // Choosing the vehicle that already holds the active basic plan is refused in an alert.
        loaded(vehicles, R.id.listview_vehicles, 2).getChildAt(1).performClick();
        assertEquals("This vehicle (Mini Cooper Green) is already assigned to an active monthly plan. Please select or add a different vehicle.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void withRfidActivationStartWashingOpensTheRfidInstructions() {
        JSONObject account = account("club-rfid@example.com", vehicle("v-r1", "Kia", "Soul", "White", "RF1D"));
        member(account, "plan_wash_club_basic", "Basic Wash Club", "v-r1");
        // Switches this account's activation method to rfid.
        content("club-rfid@example.com", "carwashmembership", "memberActivationMethod", "rfid");
        TabsActivity tabs = openTabs("1001");

        View summary = clubTab(tabs, "CarWashMemberClubSummary");
        loaded(summary, R.id.listview_vehicles_plans, 1);
        // With rfid activation, START WASHING opens the RFID instructions.
        summary.findViewById(R.id.button_car_wash_member_club_start_washing).performClick();

        View rfid = waitForScreen(tabs, "CarWashRfidInstructions").getView();
        assertText("Welcome, Max!", rfid, R.id.text_car_wash_rfid_instructions_welcome);
        assertText("Drive up to the entrance and the reader on your windshield tag opens the gate.", rfid, R.id.text_car_wash_rfid_instructions_description);
        // The back button returns to the summary.
        rfid.findViewById(R.id.img_car_wash_rfid_back_button).performClick();
        waitForScreen(tabs, "CarWashMemberClubSummary");
    }
}
