/*
 * Walks the single-wash purchase through the app's screens under Robolectric. It starts at sign-in
 * or GPS check-in on the services tab, goes through choosing a program and extras, and reaches the
 * payment screen and the wash code it produces. Each test makes a fresh signed-in account with its
 * own wallet balance and the sample account's vehicles. It then opens the tabs through open, which
 * first lets earlier answers arrive. Billing.policy decides which card or pre-authorisation
 * requests are paid, and the @After method sets it back to refusing. Assertions compare screen
 * texts and dialogs with what the store holds afterwards, such as the wallet balance.
 */
package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.CarWashExtraItem;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

import backend.Billing;
import backend.Store;

/** The single-wash purchase, from the services tab to the wash code. */
public class PurchaseTest extends AppTestSupport {

    /** Billing answers unpaid again, and the answers still on their way come in before the next test. */
    @After
    public void unpaidAndSettled() {
        // Resetting here covers tests that set the policy without a finally block of their own.
        Billing.policy = request -> false;
        settle();
    }

    /** A new account with that wallet balance and the sample account's vehicles, signed in. */
    private static String newAccount(String balance) {
        // Eight random hex digits keep each buyer's email apart from other tests' accounts.
        String email = "buyer" + Store.randomHex(8) + "@example.com";
        // The vehicles come from the sample account EMAIL, so a program that needs a vehicle finds
        // the two the sample has.
        Store.addAccount(Store.obj("email", email, "password", "secret", "firstName", "Pat", "walletBalance", balance,
                "vehicles", Store.copy(Store.account(EMAIL).optJSONArray("vehicles"))));
        signedIn(email, "Pat");
        return email;
    }

    /** From the program list: taps the program, then the extras of those names, then CONTINUE. */
    private static void choose(TabsActivity tabs, String program, String... extras) {
        // The loop has no break, so every program whose label starts with the given text is
        // clicked.
        ListView programs = waitForScreen(tabs, "CarWashServicesSelectService").getView().findViewById(R.id.listview_car_wash_programs);
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            if (programs.getAdapter().getItem(i).toString().startsWith(program)) {
                programs.performItemClick(programs.getAdapter().getView(i, null, programs), i, i);
            }
        }
        View screen = waitForScreen(tabs, "CarWashServicesSelectExtras").getView();
        // The extras list has no adapter until the extras arrive, so the matching below waits for
        // it.
        waitUntil("the extras", () -> ((ListView) screen.findViewById(R.id.listview_car_wash_extras)).getAdapter() != null);
        for (String extra : extras) {
            ListView list = screen.findViewById(R.id.listview_car_wash_extras);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Extras match by exact name through CarWashExtraItem, and the first match is
                // clicked. A name not in the list is passed over without failing.
                if (((CarWashExtraItem) list.getAdapter().getItem(i)).getExtraName().equals(extra)) {
                    list.getAdapter().getView(i, null, list).performClick();
                    break;
                }
            }
        }
        // CONTINUE is pressed even when no extras were named.
        screen.findViewById(R.id.button_continue).performClick();
    }

    /** Waits for the payment screen and for the saved cards and wash status to be in. */
    private static View payment(TabsActivity tabs) {
        View screen = waitForScreen(tabs, "CarWashServicesPaymentStripe").getView();
        // Without settling, the amount text and pay button could still be in the state they had
        // before those answers arrived.
        settle();
        return screen;
    }

    /** Types a card into the card widget of the payment screen and presses DONE. */
    private static void typeCard(View payment, String number, String expiry, String cvc) {
        // The payment method row is tapped only when the widget is hidden, so the helper can be
        // called twice in a row, as the card test does.
        if (payment.findViewById(R.id.stripe_card_input_widget_container).getVisibility() != View.VISIBLE) {
            payment.findViewById(R.id.text_car_wash_services_payment_method).performClick();
        }
        ((EditText) payment.findViewById(com.stripe.android.R.id.et_card_number)).setText(number);
        ((EditText) payment.findViewById(com.stripe.android.R.id.et_expiry_date)).setText(expiry);
        ((EditText) payment.findViewById(com.stripe.android.R.id.et_cvc_number)).setText(cvc);
        // DONE hands the typed card over. With an empty expiry and CVC, the pay button stays
        // disabled.
        payment.findViewById(R.id.text_stripe_card_widget_done).performClick();
    }

    private static Button payButton(View payment) {
        return payment.findViewById(R.id.button_car_wash_services_pay);
    }

    /** Waits for a dialog of that title and returns it. */
    private static AlertDialog dialog(String title) {
        // The title is read through the Robolectric shadow. latestDialog() is read afresh on each
        // poll, so a dialog shown after an earlier one is the one that counts.
        waitUntil("the dialog " + title, () -> latestDialog() != null && latestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        return latestDialog();
    }

    private static void ok(AlertDialog dialog) {
        // The confirmation dialogs in these flows use the neutral button as OK.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    }

    /** Waits for the wash code screen to show a code, and returns the screen. */
    private static View washCode(TabsActivity tabs) {
        View screen = waitForScreen(tabs, "CarWashServicesWashCode").getView();
        // A code is six digits. The five-dot placeholder shown before one loads does not match.
        waitUntil("a wash code", () -> text(screen, R.id.text_car_wash_services_wash_code).matches("\\d{6}"));
        return screen;
    }

    /** A GPS fix at that place, as the phone's location manager hands it on. */
    private static void gpsFix(double latitude, double longitude) {
        // The fix comes from the GPS provider with 5 m accuracy and the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to listeners registered with the shadowed location
        // manager.
        shadowOf((LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Presses CHECK IN on the services tab, with the phone's GPS at that place. */
    private static void checkIn(View services, double latitude, double longitude) {
        // Permission, location services and the network provider are set up before the tap, so
        // they are in place when the check-in starts looking for a position.
        shadowOf(AppManager.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setLocationEnabled(true);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        services.findViewById(R.id.button_car_wash_services_check_in).performClick();
        // The fix is sent after the click, so it reaches a listener that the click registers.
        gpsFix(latitude, longitude);
    }

    /**
     * Starts the app anew at that car wash and opens the tabs: the answers still on their way (to
     * this or an earlier test's app) come in first, then no screen left to open from before
     * remains (START WASHING itself drops the content loaded before).
     */
    private static TabsActivity open(String locationId) {
        settle();
        dropStartedScreens();
        return openTabs(locationId);
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the latest dialog is an AlertDialog, as every dialog these tests look
        // for is.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }


    /**
     * Signed out, the services tab shows the account overview, and signing in as the sample
     * account shows the programs of 1001. Location 1002 asks for a check-in. A fix at 39.7000,
     * -89.6000 is refused as not close enough. A fix at 39.7701, -89.6801 is accepted once YES
     * confirms it.
     */
    @Test
    public void theServicesTabAsksForALoginThenChecksInByStoredLocationOrGps() {
        TabsActivity tabs = open("1001");
        View overview = waitForScreen(tabs, "AccountOverview").getView();
        assertText("Start Washing Now", overview, R.id.text_account_overview_title);
        overview.findViewById(R.id.button_account_overview_sign_in).performClick();
        View signIn = waitForScreen(tabs, "AccountSignIn").getView();
        ((EditText) signIn.findViewById(R.id.account_sign_in_input_email_address)).setText(EMAIL);
        ((EditText) signIn.findViewById(R.id.account_sign_in_input_password)).setText("wash1234");
        signIn.findViewById(R.id.button_account_sign_in).performClick();

        Fragment programs = waitForScreen(tabs, "CarWashServicesSelectService");
        assertText("Sample Car Wash Main Street", programs.getView(), R.id.text_car_wash_services_select_service_location_name);

        tabs = open("1002"); // the services tab of a car wash that asks for a check-in
        View checkIn = waitForScreen(tabs, "CarWashServices").getView();
        checkIn(checkIn, 39.7000, -89.6000);
        waitUntil("the not-close alert", () -> latestDialog() != null && message(latestDialog()).startsWith("It looks like you are not close enough"));
        latestDialog().dismiss();

        checkIn(checkIn, 39.7701, -89.6801);
        waitUntil("the location to be confirmed", () -> checkIn.findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility() == View.VISIBLE);
        checkIn.findViewById(R.id.button_car_wash_services_check_in_yes).performClick();
        programs = waitForScreen(tabs, "CarWashServicesSelectService");
        assertText("Sample Car Wash Oak Avenue", programs.getView(), R.id.text_car_wash_services_select_service_location_name);
        ListView list = programs.getView().findViewById(R.id.listview_car_wash_programs);
        assertTrue(list.getAdapter().getCount() >= 3);
    }

    @Test
    public void aProgramWithExtrasFromTheServerShowsItsTotalWithTaxOnThePaymentScreen() {
        newAccount("0.00");
        TabsActivity tabs = open("1001");
        choose(tabs, "Basic Wash", "Tire Shine");
        View payment = payment(tabs);

        assertText("Basic Wash (+ Tire Shine)", payment, R.id.text_car_wash_services_item_description);
        // The $14.04 total is a $13.00 subtotal plus $1.04 tax, which is 8%. With no card chosen,
        // the pay button stays disabled.
        assertText("$14.04 (Includes $1.04 Tax)", payment, R.id.text_car_wash_services_payment_amount);
        assertText("Please select a card", payment, R.id.text_car_wash_services_payment_method);
        assertFalse(payButton(payment).isEnabled());
    }

    @Test
    public void payingWithTheWalletLowersTheBalanceSavesTheOrderAndShowsANewWashCode() {
        String email = newAccount("30.00");
        TabsActivity tabs = open("1001");
        choose(tabs, "Basic Wash");
        View payment = payment(tabs);
        // The $10.80 total is a $10.00 wash plus $0.80 tax. It fits inside the $30.00 balance, so
        // the whole amount comes from the wallet.
        assertText("$10.80 (Use $10.80 Balance) (Includes $0.80 Tax)", payment, R.id.text_car_wash_services_payment_amount);
        assertEquals("Buy Using Wallet", payButton(payment).getText().toString());

        payButton(payment).performClick();
        assertTrue(message(dialog("Congratulations!")).startsWith("Your account balance of $30.00 was enough to fully cover this $10.80 order"));
        ok(latestDialog());
        AlertDialog complete = dialog("Order Complete!");
        // 30.00 minus 10.80 leaves 19.20 on the server.
        waitUntil("the balance lowered on the server", () -> "19.20".equals(Store.account(email).optString("walletBalance")));
        ok(complete);

        View code = washCode(tabs);
        assertText("Basic Wash", code, R.id.text_car_wash_services_program_name);
        // The image loader hands a decoded picture on after a short delay, on the clock of the phone.
        waitUntil("the barcode", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) code.findViewById(R.id.img_car_wash_services_barcode_top_screen)).getDrawable() != null;
        });

        // The code is kept to check that returning to the services tab shows it again.
        String washCode = text(code, R.id.text_car_wash_services_wash_code);

        tabs.displayFragment("CarWashUsage", "Wash History", false, null);
        View usage = waitForScreen(tabs, "CarWashUsage").getView();
        waitUntil("the order in the usage history", () -> texts(usage).contains("Basic Wash"));

        // The first tab of the bottom bar reopens the services tab, which shows the stored
        // purchase's wash code again.
        tabs.getBottomButtonBar().getChildAt(0).performClick();
        View again = washCode(tabs);
        assertText(washCode, again, R.id.text_car_wash_services_wash_code);
        // FINISHED asks for confirmation, and its positive button ends the purchase.
        again.findViewById(R.id.button_car_wash_services_finished).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForScreen(tabs, "CarWashServicesSelectService");
        // The default "x" tells a missing key apart from one cleared to an empty string. The test
        // expects it cleared.
        assertEquals("", preferences().getString(PREFIX + "KEY_WASH_CODE_PURCHASE", "x"));
    }

    @Test
    public void aCardTypedInIsTokenisedDeclinedUnlessBillingPaysAndTheBalanceGoesFirst() {
        String email = newAccount("5.00");
        TabsActivity tabs = open("1001");
        choose(tabs, "Basic Wash");
        View payment = payment(tabs);
        // With $5.00 in the wallet, only part of the $10.80 is covered.
        assertText("$10.80 (Use $5.00 Balance) (Includes $0.80 Tax)", payment, R.id.text_car_wash_services_payment_amount);

        // Without an expiry date and CVC the card is incomplete, so the pay button stays disabled.
        typeCard(payment, "4242424242424242", "", "");
        assertFalse(payButton(payment).isEnabled());
        typeCard(payment, "4242424242424242", "12/30", "123");
        assertEquals("Pay with Visa (**** 4242)", payButton(payment).getText().toString());

        payButton(payment).performClick();
        // 10.80 minus the 5.00 wallet leaves $5.80 for the card.
        assertTrue(message(dialog("Congratulations!")).startsWith("We were able to apply $5.00 from your app wallet to this order. The remaining payment amount is $5.80"));
        ok(latestDialog());
        assertEquals(Billing.DECLINED, message(dialog("Error")));
        // The card decline leaves the wallet untouched at 5.00.
        assertEquals("5.00", Store.account(email).optString("walletBalance"));

        // Pays only this account's request for 580, which is the $5.80 remainder in cents.
        Billing.policy = request -> email.equals(request.optString("email")) && "580".equals(request.optString("amount"));
        // The policy is changed before the dismiss, so the retry already meets the paying policy.
        latestDialog().dismiss();
        waitUntil("PAY again", () -> payButton(payment).isEnabled());
        payButton(payment).performClick();
        ok(dialog("Congratulations!"));
        ok(dialog("Order Complete!"));
        washCode(tabs);
        // Once the card pays, the $5.00 applied from the wallet is taken, leaving 0.00.
        waitUntil("the balance used up on the server", () -> "0.00".equals(Store.account(email).optString("walletBalance")));
    }

    @Test
    public void couponAndReferralCodesAreCheckedByTheServer() {
        newAccount("0.00");
        TabsActivity tabs = open("1001");
        choose(tabs, "Basic Wash");
        View payment = payment(tabs);

        // An empty code gets an Oops! dialog and an unknown one gets an Error dialog. wash5 is
        // accepted and shown as typed.
        enterCode(payment, R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "");
        assertEquals("Please be sure to enter a coupon code in order to save it.", message(dialog("Oops!")));
        latestDialog().dismiss();
        enterCode(payment, R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "NOSUCHCODE");
        assertEquals("The coupon code NOSUCHCODE is not valid.", message(dialog("Error")));
        latestDialog().dismiss();
        enterCode(payment, R.id.text_coupon_code_value, R.id.input_coupon_code, R.id.button_coupon_code_done, "wash5");
        waitUntil("the coupon", () -> text(payment, R.id.text_coupon_code_value).equals("wash5"));
        // The coupon shows as $5.00 used, while the listed total stays $10.80.
        assertText("$10.80 (Use $5.00 Coupon) (Includes $0.80 Tax)", payment, R.id.text_car_wash_services_payment_amount);

        enterCode(payment, R.id.text_referral_code_value, R.id.input_referral_code, R.id.button_referral_code_done, "DANA25");
        // The referral code only has to be shown back in its row.
        waitUntil("the referral code", () -> text(payment, R.id.text_referral_code_value).equals("DANA25"));
    }

    // The content's single-wash coupon applies by itself, to the price of the chosen wash.
    @Test
    public void theContentsSingleWashCouponIsAppliedToTheChosenWash() {
        newAccount("0.00");
        TabsActivity tabs = open("1001");
        // The coupon is written into the loaded app content after open and before choosing, so it
        // is there when the payment screen reads it.
        Store.put(AppManager.getInstance().appContent.optJSONObject("coupons"), "couponCodeAutoApplySingle", "WASH5");
        choose(tabs, "Basic Wash");
        View payment = payment(tabs);
        // The auto-applied code fills the coupon row without any typing.
        waitUntil("the coupon", () -> text(payment, R.id.text_coupon_code_value).equals("WASH5"));
        assertText("$10.80 (Use $5.00 Coupon) (Includes $0.80 Tax)", payment, R.id.text_car_wash_services_payment_amount);
    }

    /** Opens a code dialog by its row, types the code and presses DONE. */
    private static void enterCode(View payment, int row, int input, int done, String code) {
        payment.findViewById(row).performClick();
        // Tapping the row shows the code dialog, which is then the latest dialog.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(input)).setText(code);
        dialog.findViewById(done).performClick();
    }

    @Test
    public void aProgramThatNeedsAVehicleOpensTheVehiclesAndComesBackWithTheChoice() {
        newAccount("0.00");
        TabsActivity tabs = open("1001");
        // Deluxe Wash asks for a vehicle before it reaches payment.
        choose(tabs, "Deluxe Wash");
        View vehicles = waitForScreen(tabs, "CarWashVehicles").getView();
        ListView list = vehicles.findViewById(R.id.listview_vehicles);
        // These are the two vehicles taken from the sample account.
        waitUntil("the vehicles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The first vehicle row is picked before DONE.
        list.getAdapter().getView(0, null, list).performClick();
        vehicles.findViewById(R.id.button_car_wash_vehicles_done).performClick();

        View payment = payment(tabs);
        assertText("Honda Civic Blue (ABC123)", payment, R.id.text_vehicle_description);
        // The $17.28 total is $16.00 plus $1.28 tax, again 8%.
        assertText("$17.28 (Includes $1.28 Tax)", payment, R.id.text_car_wash_services_payment_amount);
    }

    @Test
    public void aTimeChargedProgramIsPreAuthorisedAndTheWashCodeFollowsTheTransaction() {
        String email = newAccount("5.00");
        TabsActivity tabs = open("1001");
        choose(tabs, "Self-Serve Bay");
        View payment = payment(tabs);
        // A time-charged program shows a per-minute rate instead of a total.
        assertText("$0.50 per minute", payment, R.id.text_car_wash_services_payment_amount);
        typeCard(payment, "4242424242424242", "12/30", "123");

        // Pays only a pre-authorisation of 20.00 for this email. This amount is in dollars, unlike
        // the card charge in cents in the test above.
        Billing.policy = request -> email.equals(request.optString("email")) && "20.00".equals(request.optString("preauthamount"));
        payButton(payment).performClick();
        ok(dialog("Pre-Authorization Notice"));
        View code = washCode(tabs);
        // FINISHED stays disabled until the transaction's result arrives.
        assertFalse(code.findViewById(R.id.button_car_wash_services_finished).isEnabled());

        // Of the 20.00 held, 5.00 comes from the wallet and 15.00 from the card.
        assertEquals("We were able to apply $5.00 from your account balance to this order. The remaining payment amount is $15.00 and your new account balance is $0.00.",
                message(dialog("Transaction Complete!")));
        assertTrue(code.findViewById(R.id.button_car_wash_services_finished).isEnabled());
        assertEquals("0.00", Store.account(email).optString("walletBalance"));
    }

    /** With no card, a pre-authorised program that the wallet covers is held on the wallet. */
    @Test
    public void aTimeChargedProgramTheWalletCoversIsHeldOnTheWallet() {
        String email = newAccount("30.00");
        TabsActivity tabs = open("1001");
        choose(tabs, "Self-Serve Bay");
        View payment = payment(tabs);
        // No card is typed. The $30.00 balance covers the hold, so the button offers the wallet.
        assertEquals("Buy Using Wallet", payButton(payment).getText().toString());

        payButton(payment).performClick();
        ok(dialog("Pre-Authorization Notice"));
        washCode(tabs);
        dialog("Transaction Complete!");
        // 30.00 minus the 20.00 hold leaves 10.00.
        assertEquals("10.00", Store.account(email).optString("walletBalance"));
    }

    @Test
    public void extrasCannotMixUpAndDowngradesAndAWashOutOfServiceCannotBePaid() {
        newAccount("30.00");
        TabsActivity tabs = open("1002");
        // A fix at 39.7700, -89.6800 is close enough to be confirmed.
        checkIn(waitForScreen(tabs, "CarWashServices").getView(), 39.7700, -89.6800);
        waitUntil("the location to be confirmed", () -> screen(tabs).getView().findViewById(R.id.button_car_wash_services_check_in_yes).getVisibility() == View.VISIBLE);
        screen(tabs).getView().findViewById(R.id.button_car_wash_services_check_in_yes).performClick();

        // Tire Shine and No Dryer are chosen together. The refusal dialog and the description
        // below show that only Tire Shine is kept.
        choose(tabs, "Basic Wash", "Tire Shine", "No Dryer");
        View payment = payment(tabs);
        boolean refusedMix = false;
        // Later dialogs may already cover the refusal, so every dialog shown so far is searched.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            refusedMix |= shown instanceof AlertDialog && message((AlertDialog) shown).startsWith("It is not possible to mix upgrades and downgrades in a single order.");
        }
        assertTrue(refusedMix);
        assertText("Basic Wash (+ Tire Shine)", payment, R.id.text_car_wash_services_item_description);

        // The wash status at 1002 reports out of service, so the pay button stays disabled even
        // though the wallet could pay.
        assertTrue(message(dialog("Oops!")).startsWith("Sorry! The car wash machine(s) at this site are temporarily out of service."));
        assertEquals("Buy Using Wallet", payButton(payment).getText().toString());
        assertFalse(payButton(payment).isEnabled());
    }

    @Test
    public void noWashCodeIsGivenForAnOrderThatWasNotSaved() {
        newAccount("0.00");
        TabsActivity tabs = open("1001");
        waitForScreen(tabs, "CarWashServicesSelectService");
        // The wash code screen is opened directly with a reference id that no saved order of this
        // account has.
        HashMap<String, String> order = new HashMap<>();
        order.put(PREFIX + "KEY_SELECTED_PROGRAM_ID", "basic");
        order.put(PREFIX + "KEY_SELECTED_PROGRAM_NAME", "Basic Wash");
        order.put(PREFIX + "KEY_TIME_CHARGE", "N");
        order.put(PREFIX + "KEY_ORDER_REFERENCE_ID", "0123456789");
        order.put(PREFIX + "KEY_TRANSACTION_ID", "");
        tabs.displayFragment("CarWashServicesWashCode", "", false, order);

        assertEquals("No order with reference ID 0123456789 was found for your account.", message(dialog("Oops!")));
        // No code replaces the five-dot placeholder.
        assertText(".....", screen(tabs).getView(), R.id.text_car_wash_services_wash_code);
        // The negative button leads back to the program list.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForScreen(tabs, "CarWashServicesSelectService");
    }
}
