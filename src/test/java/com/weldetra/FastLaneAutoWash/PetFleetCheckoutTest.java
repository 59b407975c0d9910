/*
 * Drives the app's tab screens under Robolectric through pet wash club sign-up and its wash
 * station, the fleet and membership wash code tabs, and cart checkout on the hosted payment page.
 * Each test then checks what the screens show against what the backend store holds. Each test
 * makes its own account through newAccount, signs it in and opens the tabs for a location.
 * Billing.policy and HPPManager.policy are predicates on the outgoing payment request that decide
 * whether it is paid. A test that sets one to accept resets it to refuse in a finally block. The
 * press and button helpers find controls by their visible text and wait for them, so screens that
 * load later can be driven without fixed pauses.
 */
package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.realexpayments.hpp.HPPManager;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.ShoppingCartItem;
import com.weldetra.FastLaneAutoWash.utilities.ShoppingCartItemOptionValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import backend.Billing;
import backend.Nayax;
import backend.Response;
import backend.Store;

/** The pet wash club, the fleet and membership wash codes and the cart checkout on the hosted payment page. */
public class PetFleetCheckoutTest extends AppTestSupport {

    /** A new account of its own, with a saved Visa card. */
    private static String newAccount(String name) {
        // The random six-hex-digit suffix keeps each call's email apart from other tests'
        // accounts, even when they share a name.
        String email = name + "-" + Store.randomHex(6) + "@example.com";
        // The card's id is also the defaultCardId, which is what the billing screens later show as
        // the saved Visa (**** 4242).
        Store.addAccount(Store.obj("email", email, "password", "x", "firstName", name, "walletBalance", "0.00",
                "cards", new JSONArray().put(Store.obj("id", "card_" + name, "brand", "Visa", "last4", "4242")), "defaultCardId", "card_" + name));
        return email;
    }

    /**
     * Walks the bottom bar's children and clicks the first one whose MenuItem tag has that
     * fragment id. The cast assumes every child carries a MenuItem tag.
     */
    private static void pressTab(TabsActivity tabs, String fragmentId) {
        for (int i = 0; i < tabs.getBottomButtonBar().getChildCount(); i++) {
            View tab = tabs.getBottomButtonBar().getChildAt(i);
            if (((TabsActivity.MenuItem) tab.getTag()).getFragmentId().equals(fragmentId)) {
                tab.performClick();
                return;
            }
        }
        // Reaching here means no tab matched, so the test fails at once instead of waiting for a
        // screen that cannot open.
        throw new AssertionError("no tab " + fragmentId);
    }

    /** Waits for an enabled button with that text (its beginning) under the view, and presses it. */
    private static void press(View root, String text) {
        // A one-element array lets the lambda store the button it found, since a lambda can only
        // capture effectively final locals.
        Button[] found = new Button[1];
        // The condition runs again on each poll, so the search repeats over the view tree as it
        // changes until a match appears.
        waitUntil("an enabled button " + text, () -> (found[0] = button(root, text)) != null);
        found[0].performClick();
    }

    /**
     * Depth-first search for the first Button whose text starts with the prefix and that is
     * enabled and shown. For example, "Pet Wash Basic - $19.99 Per Month" is matched by that whole
     * prefix, and "Pay" would also match a longer label. Disabled or hidden matches are skipped.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(text) && view.isEnabled() && view.isShown()) {
            return (Button) view;
        }
        // The instanceof test in the loop condition stops the walk at leaf views, which then fall
        // through to null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            Button button = button(((android.view.ViewGroup) view).getChildAt(i), text);
            if (button != null) {
                return button;
            }
        }
        return null;
    }



    /**
     * Signed out, the pet club tab first lands on AccountOverview. After sign-in the same tab
     * leads through plan choice to the billing screen. With the refusing policy the registration
     * is declined and no petSubscriptions appear. Once the policy accepts this email, registration
     * completes and the plan is stored with discount N.
     */
    @Test
    public void petClubSignsUpToAPetPlanOnlyWhenBillingSaysPaid() throws Exception {
        TabsActivity tabs = openTabs("1001");
        pressTab(tabs, "PetWashMemberClub");
        waitForScreen(tabs, "AccountOverview");

        String email = newAccount("pet");
        signedIn(email, "Pat");
        pressTab(tabs, "PetWashMemberClub");
        press(waitForScreen(tabs, "PetWashMemberClub").getView(), "CONTINUE");

        press(waitForScreen(tabs, "PetWashMemberClubSelectPlan").getView(), "Pet Wash Basic - $19.99 Per Month");
        View billing = waitForScreen(tabs, "PetWashMemberClubAddBillingStripe").getView();
        assertText("Pet Wash Basic", billing, R.id.text_pet_wash_membership_plan_name);
        waitUntil("the saved card", () -> "Visa (**** 4242)".equals(text(billing, R.id.text_pet_wash_membership_payment_method)));
        press(billing, "Register");
        // The dialog's message must equal Billing.DECLINED exactly, so the decline text reaches
        // the user unchanged.
        assertEquals(Billing.DECLINED, message(alert("Error")));
        alert("Error").dismiss();
        // A declined registration must leave the account without any subscription record.
        assertFalse(Store.account(email).has("petSubscriptions"));

        // Accepting only this test's email keeps the policy from paying for another account's
        // request.
        Billing.policy = request -> request.optString("email").equals(email);
        try {
            press(billing, "Register");
            AlertDialog complete = alert("Registration Complete!");
            assertTrue(message(complete).contains("you are now subscribed to Pet Wash Basic"));
            settle(); // a person reads the dialog while the order is saved
            complete.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        } finally {
            // Restoring the refusing policy in finally means a failed wait above cannot leave
            // billing paying for later tests.
            Billing.policy = request -> false;
        }
        View summary = waitForScreen(tabs, "PetWashMemberClubSummary").getView();
        waitUntil("the pet plan on the summary", () -> "Your Plan: Pet Wash Basic".equals(text(summary, R.id.text_pet_wash_member_club_summary_plan)));
        // The subscription's order is saved on it
        assertTrue(Store.account(email).getJSONArray("petSubscriptions").getJSONObject(0).getJSONObject("order").has("orderId"));
        // Besides the subscription with its order, a separate petPlans entry records the plan id
        // and the discount flag.
        JSONObject petPlan = Store.account(email).getJSONArray("petPlans").getJSONObject(0);
        assertEquals("pet-basic", petPlan.optString("planId"));
        assertEquals("N", petPlan.optString("discount"));
    }

    /** A pet member who comes back to the Pet Wash Club tab goes on to the pet summary. */
    @Test
    public void aReturningPetMemberGoesFromTheTabToThePetSummary() throws Exception {
        String email = newAccount("back");
        // The subscription is stored before sign-in and before the tabs open, so the app sees a
        // member from its first load.
        Store.account(email).put("petSubscriptions", new JSONArray().put(Store.obj("subscriptionId", "sub_back", "planId", "pet-basic", "locationId", "1001")));
        signedIn(email, "Bea");
        TabsActivity tabs = openTabs("1001");
        pressTab(tabs, "PetWashMemberClub");
        waitForScreen(tabs, "PetWashMemberClubSummary");
    }

    @Test
    public void petMachineStartsFromThePetSummaryAndTheDialogFollowsItsSteps() throws Exception {
        String email = newAccount("paw");
        // The plan is in place before sign-in, so the summary has a station to offer when it
        // loads.
        Store.account(email).put("petPlans", new JSONArray().put(Store.obj("planId", "pet-basic", "planName", "Pet Wash Basic", "petId", "")));
        signedIn(email, "Paula");
        TabsActivity tabs = openTabs("1001");
        // The summary is opened directly with displayFragment, skipping the tab's sign-up path.
        tabs.displayFragment("PetWashMemberClubSummary", "", false, null);
        press(waitForScreen(tabs, "PetWashMemberClubSummary").getView(), "Pet Wash Station 1");

        View machine = waitForScreen(tabs, "PetWashMemberClubNayax").getView();
        assertText("Pet Wash", machine, R.id.text_pet_wash_member_club_program_name);
        press(machine, "ACTIVATE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The status text is polled, so the same step is seen many times. A step is added only
        // when it differs from the last one recorded, leaving one entry per step, in order.
        List<String> steps = new ArrayList<>();
        waitUntil("the end of the machine's steps", () -> {
            String step = ((TextView) dialog.findViewById(R.id.nayax_transaction_status_description)).getText().toString();
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) {
                steps.add(step);
            }
            // The close button showing marks the final step and ends the polling.
            return dialog.findViewById(R.id.button_nayax_transaction_status_close).isShown();
        });
        assertEquals(Arrays.asList("Contacting Machine...", "Contacting Pet Wash Station 1...",
                "Please refer to Pet Wash Station 1 and select your item(s)...",
                "Thank you for stopping by today. We look forward to seeing you soon!"), steps);
        // Closing the dialog must return to the summary.
        dialog.findViewById(R.id.button_nayax_transaction_status_close).performClick();
        waitForScreen(tabs, "PetWashMemberClubSummary");
    }

    @Test
    public void fleetCodeTabGivesAFleetAccountACodeAndTheChargeOthersTheServersError() {
        signedIn("fleet@example.com", "Frank");
        TabsActivity tabs = openTabs("1001");
        pressTab(tabs, "CarWashFleetWashCode");
        View fleet = waitForScreen(tabs, "CarWashFleetWashCode").getView();
        // The code is six digits. The five-dot placeholder shown before it loads does not match.
        waitUntil("the fleet code", () -> text(fleet, R.id.text_car_wash_fleet_wash_code).matches("[0-9]{6}"));
        ImageView barcode = fleet.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);
        // Picasso hands a decoded image on after a delay of the Android clock, which moves only when the test moves it.
        waitUntil("the barcode", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return barcode.getDrawable() != null;
        });
        // Start Cleaning stays disabled until the charge arrives as the Transaction Complete!
        // alert, and is enabled after it.
        Button finished = fleet.findViewById(R.id.button_car_wash_fleet_finished);
        assertEquals("Start Cleaning", finished.getText().toString());
        assertFalse(finished.isEnabled());
        AlertDialog charged = alert("Transaction Complete!");
        assertEquals("Your company's fleet account has been charged $25.00 for your total wash time. Thank you for your visit!", message(charged));
        assertTrue(finished.isEnabled());
        charged.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // A plain account on the same tab gets the server's refusal, and the code field keeps its
        // five-dot placeholder.
        signedIn(newAccount("driver"), "Dee");
        pressTab(tabs, "CarWashFleetWashCode");
        assertTrue(message(alert("Oops!")).startsWith("This account is not a fleet account."));
        assertEquals(".....", text(waitForScreen(tabs, "CarWashFleetWashCode").getView(), R.id.text_car_wash_fleet_wash_code));
    }

    @Test
    public void membershipCodeTabGivesACodeOnlyWithAnActivePlan() throws Exception {
        String email = newAccount("member");
        signedIn(email, "Mel");
        TabsActivity tabs = openTabs("1001");
        pressTab(tabs, "More");
        ListView more = waitForScreen(tabs, "More").getView().findViewById(R.id.listview_more);
        // Item 0 of the More list opens the membership wash code screen. performItemClick needs a
        // row view, so one is built from the adapter.
        more.performItemClick(more.getAdapter().getView(0, null, more), 0, 0);
        waitForScreen(tabs, "CarWashMembershipWashCode");
        // Without vehiclePlans, the server refuses a code.
        assertEquals("A wash code is only available with an active membership plan.", message(alert("Oops!")));

        // An uncancelled plan at the same location is added. The screen is then opened again
        // directly so that it asks the server anew.
        Store.account(email).put("vehiclePlans", new JSONArray().put(Store.obj("subscriptionId", "sub_member", "planId", "plan_wash_club_basic",
                "planName", "Wash Club Basic", "locationId", "1001", "cancelled", "N")));
        tabs.displayFragment("CarWashMembershipWashCode", "Member Code", true, null);
        View code = waitForScreen(tabs, "CarWashMembershipWashCode").getView();
        waitUntil("the membership code", () -> text(code, R.id.text_car_wash_membership_wash_code).matches("[0-9]{6}"));
    }

    @Test
    public void cartCheckoutSavesTheOrderOnlyWhenTheHostedPageIsPaid() throws Exception {
        String email = newAccount("cart");
        signedIn(email, "Cara");
        TabsActivity tabs = openTabs("1001");
        // The cart is the shared list held by the AppManager instance. The checkout reads it and,
        // once paid, empties it.
        ArrayList<ShoppingCartItem> cart = AppManager.getInstance().shoppingCartItems;
        // The first item has a quantity of 2, a note and two options. The second has a quantity of
        // 1 and no options.
        cart.add(new ShoppingCartItem("Wash & Wax", "https://www.appbackend.example/images/menu-wash.png", 2, "Extra foam",
                new ArrayList<>(Arrays.asList(new ShoppingCartItemOptionValue("Tyre Shine"), new ShoppingCartItemOptionValue("Rain Guard")))));
        cart.add(new ShoppingCartItem("Air Freshener", "https://www.appbackend.example/images/menu-wash.png", 1, "", new ArrayList<ShoppingCartItemOptionValue>()));
        HashMap<String, String> amounts = new HashMap<>();
        // Amounts reach the screen as string extras keyed with PREFIX. The 24.50 charge goes out
        // as the hosted page request's AMOUNT of 2450, in cents.
        amounts.put(PREFIX + "KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", "24.50");
        amounts.put(PREFIX + "KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS", "24.50");
        amounts.put(PREFIX + "KEY_ACCOUNT_BALANCE_DOLLARS", "0.00");
        amounts.put(PREFIX + "KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED", "0.00");
        amounts.put(PREFIX + "KEY_REFERRAL_CODE_VALUE", "");
        tabs.displayFragment("CheckoutRealexHostedPaymentPage", "Checkout", false, amounts);
        View checkout = waitForScreen(tabs, "CheckoutRealexHostedPaymentPage").getView();

        press(checkout, "Pay");
        AlertDialog declined = alert("Error");
        assertEquals("Your payment failed with the following error: " + HPPManager.DECLINED + ". Please address the error and try again.", message(declined));
        declined.dismiss();
        // A declined payment keeps both items in the cart.
        assertEquals(2, cart.size());

        // Pays only for this email and a charge of 2450 cents.
        HPPManager.policy = request -> request.optString("emailAddress").equals(email) && "2450".equals(request.optString("AMOUNT"));
        try {
            // The page is looked up again through the fragment manager because a declined page is
            // replaced by a new one.
            press(tabs.getFragmentManager().findFragmentById(R.id.fragment_container_hpp).getView(), "Pay");
            String message = message(alert("Order Complete!"));
            // The order id is taken as the ten characters before the message's final character.
            // For example, a message ending "0123456789." yields "0123456789".
            String orderId = message.substring(message.length() - 11, message.length() - 1);
            JSONObject order = null;
            JSONArray orders = Store.state("orders").getJSONArray("list");
            // The loop keeps the last order with that id. If none matches, order stays null and
            // the first assertion below throws NullPointerException.
            for (int i = 0; i < orders.length(); i++) {
                order = orderId.equals(orders.getJSONObject(i).optString("orderId")) ? orders.getJSONObject(i) : order;
            }
            // The expected description writes the item's ampersand as "and", puts the quantity
            // first and lists the options in parentheses.
            assertEquals("2 x Wash and Wax (Tyre Shine, Rain Guard), 1 x Air Freshener", order.optString("description"));
            assertEquals("Tyre Shine, Rain Guard", order.getJSONArray("items").getJSONObject(0).optString("itemoptions"));
            // A paid checkout empties the shared cart.
            assertTrue(cart.isEmpty());
        } finally {
            HPPManager.policy = request -> false;
        }
    }

    /** A new account, signed in, with a towel of 3.00 in its cart, on the checkout's hosted payment page. */
    private static TabsActivity towelCheckout(String name) {
        signedIn(newAccount(name), name);
        TabsActivity tabs = openTabs("1001");
        // Only the charge amount key is passed to this checkout.
        AppManager.getInstance().shoppingCartItems.add(new ShoppingCartItem("Towel", "", 1, "", new ArrayList<ShoppingCartItemOptionValue>()));
        HashMap<String, String> amounts = new HashMap<>();
        amounts.put(PREFIX + "KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS", "3.00");
        tabs.displayFragment("CheckoutRealexHostedPaymentPage", "Checkout", false, amounts);
        View checkout = waitForScreen(tabs, "CheckoutRealexHostedPaymentPage").getView();
        // Returns only once the hosted page's Pay button is up, so callers can press it straight
        // away.
        waitUntil("the payment page", () -> button(checkout, "Pay") != null);
        return tabs;
    }

    /** A page that has answered closes, so after two declines in a row one page shows. */
    @Test
    public void eachDeclinedPageClosesAndOneNewPageShows() {
        TabsActivity tabs = towelCheckout("twice");
        // This container holds the hosted page. After each decline a new page is put into it.
        ViewGroup pages = screen(tabs).getView().findViewById(R.id.fragment_container_hpp);
        for (int i = 0; i < 2; i++) {
            press(pages, "Pay");
            alert("Error").dismiss();
        }
        waitUntil("the new page", () -> button(pages, "Pay") != null);
        // One child after two declines shows that each answered page is removed rather than
        // stacked.
        assertEquals(1, pages.getChildCount());
    }

    @Test
    public void cancellingTheHostedPageSaysSoAndShowsANewPage() {
        TabsActivity tabs = towelCheckout("cancel");
        // The first page is kept so that its replacement can be told apart by identity.
        Fragment page = tabs.getFragmentManager().findFragmentById(R.id.fragment_container_hpp);

        press(page.getView(), "Cancel");
        assertEquals("Payment cancelled. Please try again in order to purchase this item.", message(alert("Error")));
        waitUntil("a new payment page", () -> tabs.getFragmentManager().findFragmentById(R.id.fragment_container_hpp) != page);
        // Cancelling leaves the single towel in the cart.
        assertEquals(1, AppManager.getInstance().shoppingCartItems.size());
    }

    @Test
    public void aPetMachineRefusedByTheServerOrWithoutItsStatusOffersCloseBackToTheSummary() throws Exception {
        String email = newAccount("ended");
        JSONArray plans = new JSONArray().put(Store.obj("planId", "pet-basic", "planName", "Pet Wash Basic", "petId", ""));
        Store.account(email).put("petPlans", plans);
        signedIn(email, "Ed");
        TabsActivity tabs = openTabs("1002");
        tabs.displayFragment("PetWashMemberClubSummary", "", false, null);
        press(waitForScreen(tabs, "PetWashMemberClubSummary").getView(), "Pet Wash Station 1");
        View machine = waitForScreen(tabs, "PetWashMemberClubNayax").getView();
        // Plans are cleared after the machine screen has opened. The screen is reachable, but the
        // check made on ACTIVATE finds no plan.
        Store.account(email).put("petPlans", new JSONArray());

        press(machine, "ACTIVATE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil("the refusal", () -> dialog.findViewById(R.id.button_nayax_transaction_status_close).isShown());
        assertEquals("An active pet wash plan is required to use this machine.",
                ((TextView) dialog.findViewById(R.id.nayax_transaction_status_description)).getText().toString());
        dialog.findViewById(R.id.button_nayax_transaction_status_close).performClick();

        // Plans are restored so the station can be opened again for the second case.
        Store.account(email).put("petPlans", plans);
        press(waitForScreen(tabs, "PetWashMemberClubSummary").getView(), "Pet Wash Station 1");
        // Every status request now answers 503. The dialog gets no status but must still offer
        // Close.
        Backend.route("/ws/nayax/gettransactionstatus.php", request -> Response.text(503, "Service unavailable"));
        try {
            press(waitForScreen(tabs, "PetWashMemberClubNayax").getView(), "ACTIVATE");
            AlertDialog unanswered = ShadowAlertDialog.getLatestAlertDialog();
            waitUntil("Close", () -> unanswered.findViewById(R.id.button_nayax_transaction_status_close).isShown());
            unanswered.findViewById(R.id.button_nayax_transaction_status_close).performClick();
            waitForScreen(tabs, "PetWashMemberClubSummary");
        } finally {
            // Nayax.register() runs in finally, so it is called even when a wait above fails.
            Nayax.register();
        }
    }

    @Test
    public void aFleetCodeLeftBeforeTheChargeIsShownAgainAndStillCharged() {
        signedIn("fleet@example.com", "Frank");
        TabsActivity tabs = openTabs("1001");
        pressTab(tabs, "CarWashFleetWashCode");
        View fleet = waitForScreen(tabs, "CarWashFleetWashCode").getView();
        waitUntil("the fleet code", () -> text(fleet, R.id.text_car_wash_fleet_wash_code).matches("[0-9]{6}"));
        // The code is kept to compare it after leaving the tab and coming back.
        String code = text(fleet, R.id.text_car_wash_fleet_wash_code);
        pressTab(tabs, "PetWashMemberClub");
        waitForScreen(tabs, "PetWashMemberClub");

        pressTab(tabs, "CarWashFleetWashCode");
        // Coming back shows the same code, and the charge alert still arrives afterwards.
        assertEquals(code, text(waitForScreen(tabs, "CarWashFleetWashCode").getView(), R.id.text_car_wash_fleet_wash_code));
        alert("Transaction Complete!");
    }
}
