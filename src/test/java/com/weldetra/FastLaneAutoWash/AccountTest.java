/*
 * Drives the account screens through the real tabs activity against the backend replacement,
 * acting as a person would: taps in the More list, typed credentials, switches and share buttons.
 * Each test opens the tabs for a location and may store a signed-in account in preferences first.
 * It then waits for each screen by fragment id before reading that screen's views. Results are
 * checked on screen and where the app leaves them: shared preferences, the reloaded app content,
 * the backend's stored account or device, the clipboard and the intents the activity starts.
 */
package com.weldetra.FastLaneAutoWash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.AccountEndpoints;
import backend.Store;

/** Account overview and sign-in, settings, referral code, usage history and the More screen. */
public class AccountTest extends AppTestSupport {

    /** Opens the More tab and the item of that title, as a person does. */
    private static void openFromMore(TabsActivity tabs, String title) {
        // The bottom bar child at index MAX_TABS is the button after the last regular tab, which
        // these tests use as the More tab.
        tabs.getBottomButtonBar().getChildAt(TabsActivity.MAX_TABS).performClick();
        ListView list = waitForScreen(tabs, "More").getView().findViewById(R.id.listview_more);
        // Items are matched by the adapter item itself, so they are title strings. A missing title
        // fails the test instead of doing nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // Goes through the list's own item-click path with a freshly built row, so the
                // screen's listener runs as it does for a tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no More item " + title);
    }

    private static View signInScreen(TabsActivity tabs, String email, String password) {
        // Waits for the sign-in screen first, because it appears only after a screen transition.
        // The view is returned so callers can check the button and spinner afterwards.
        View view = waitForScreen(tabs, "AccountSignIn").getView();
        ((EditText) view.findViewById(R.id.account_sign_in_input_email_address)).setText(email);
        ((EditText) view.findViewById(R.id.account_sign_in_input_password)).setText(password);
        view.findViewById(R.id.button_account_sign_in).performClick();
        return view;
    }

    private static Intent started(TabsActivity tabs) {
        // peek leaves the intent queued so the wait can retry; get then removes it, so successive
        // calls return successive starts.
        waitUntil("an activity to be started", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        return shadowOf(tabs).getNextStartedActivity();
    }

    @Test
    public void aScreenThatNeedsALoginOpensTheAccountOverviewAndItsSignIn() {
        TabsActivity tabs = openTabs("1001");
        // Wash History needs a login, so with none stored the overview screen appears in its
        // place.
        openFromMore(tabs, "Wash History");

        View overview = waitForScreen(tabs, "AccountOverview").getView();
        assertText("Welcome", overview, R.id.top_toolbar_account_overview_title);
        assertText("Your Usage History", overview, R.id.text_account_overview_title);
        assertText("Create your account to view\nhistory of all your usage\nin the app.", overview, R.id.text_account_overview_description);
        assertText("Sign In", overview, R.id.button_account_overview_sign_in);

        overview.findViewById(R.id.button_account_overview_sign_in).performClick();
        View signIn = waitForScreen(tabs, "AccountSignIn").getView();
        assertText("Sign In", signIn, R.id.top_toolbar_account_sign_in_title);
        assertText("Just enter your login info below\nto access your account.", signIn, R.id.text_sign_in_description);
    }

    @Test
    public void signingInStoresTheLoginReloadsTheContentAndReturnsToTheScreenThatAskedForIt() {
        TabsActivity tabs = openTabs("1001");
        // Refer a Friend is the screen that asked for the login, so after sign-in the app should
        // land back on it, not on the overview.
        openFromMore(tabs, "Refer a Friend");
        waitForScreen(tabs, "AccountOverview").getView().findViewById(R.id.button_account_overview_sign_in).performClick();

        signInScreen(tabs, EMAIL, "wash1234");

        View referral = waitForScreen(tabs, "ReferralCode").getView();
        assertTrue(preferences().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", false));
        assertEquals(EMAIL, preferences().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", ""));
        assertEquals("Dana", preferences().getString(PREFIX + "KEY_USER_FIRST_NAME", ""));
        // The login is stored before the content reload finishes, so the user id is waited for
        // rather than asserted at once.
        waitUntil("the content of the account", () -> "100001".equals(AppManager.getInstance().appContent.optJSONObject("settings").optString("userId")));
        assertText("Refer a Friend", referral, R.id.top_toolbar_referral_code_title);
        // The referral code arrives with the reloaded content, hence a second wait.
        waitUntil("the account's code on screen", () -> "DANA25".equals(text(referral, R.id.text_referral_code)));
    }

    // A plus sign is part of an address, so the content is that account's.
    @Test
    public void anAddressWithAPlusSignGetsItsOwnAccountsContent() {
        // A random suffix keeps each run's account new in a backend that lives for the whole test
        // JVM.
        String email = "dana+" + Store.randomHex(6) + "@example.com";
        Store.addAccount(Store.obj("email", email, "password", "wash1234", "firstName", "Dana", "userId", "100777"));
        // Stores the login directly in preferences, as the sign-in screen would, before the app is
        // launched.
        signedIn(email, "Dana");
        openTabs("1001");
        // The user id shows that the content came from this new account and not from any other.
        assertEquals("100777", AppManager.getInstance().appContent.optJSONObject("settings").optString("userId"));
    }

    @Test
    public void settingsShowTheAccountStoreThePushSettingSignOutAndContactSupport() {
        signedIn(EMAIL, "Dana");
        TabsActivity tabs = openTabs("1001");
        openFromMore(tabs, "Settings");
        View settings = waitForScreen(tabs, "Settings").getView();
        assertText("Dana", settings, R.id.text_settings_account_header_firstname);
        assertText(EMAIL, settings, R.id.text_settings_account_header_email);

        Switch push = settings.findViewById(R.id.switch_settings_row_push_notifications);
        // Push notifications start switched on for this account.
        assertTrue(push.isChecked());
        push.setChecked(false);
        // The device id is read now so the backend's device record can be looked up once the
        // change is saved.
        String deviceId = AppManager.getInstance().getDeviceId_2();
        // Turning the switch off sends the setting and reloads the content. The wait covers both,
        // and afterwards the backend's device record must agree.
        waitUntil("the setting in the reloaded content", () -> "N".equals(AppManager.getInstance().appContent.optJSONObject("settings").optString("enablePushNotifications")));
        assertEquals("N", Store.device(deviceId).optString("enablePushNotifications"));

        // With a support URL in the content, Contact Support opens it in a browser intent.
        settings.findViewById(R.id.settings_row_contact_support).performClick();
        Intent browser = started(tabs);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.appbackend.example/support", browser.getDataString());

        settings.findViewById(R.id.button_settings_sign_out).performClick();
        // Sign out asks for confirmation first, and only the positive button clears the login.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign Out?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The default of true means the wait ends only once the flag has actually been written as
        // false.
        waitUntil("the sign out", () -> !preferences().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", true));
        // The default "x" tells an emptied address apart from a missing one.
        assertEquals("", preferences().getString(PREFIX + "KEY_USER_EMAIL_ADDRESS", "x"));
        // The account header and the sign-out button hide, and the sign-up/sign-in row takes their
        // place, all on the same view without reopening the screen.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_account_header_container).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.button_settings_sign_out).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_row_account_sign_up_sign_in).getVisibility());
        // After sign-out the content reloads with no user id.
        waitUntil("the logged-out content", () -> AppManager.getInstance().appContent.optJSONObject("settings").optString("userId").isEmpty());

        // With no support page in the content, support is asked by email.
        Store.put(AppManager.getInstance().appContent.optJSONObject("styles"), "settingsContactSupportUrl", "");
        // The loaded content object is changed in place, so no reload is needed before this click.
        settings.findViewById(R.id.settings_row_contact_support).performClick();
        Intent chooser = started(tabs);
        // The activity started is a chooser, and the email intent sits inside it under
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("info@support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void theReferralCodeIsShownCopiedAndSharedByEveryButton() throws Exception {
        signedIn(EMAIL, "Dana");
        TabsActivity tabs = openTabs("1001");
        openFromMore(tabs, "Refer a Friend");
        View referral = waitForScreen(tabs, "ReferralCode").getView();
        assertText("DANA25", referral, R.id.text_referral_code);
        assertText("Give a friend $5 off their first wash and get $5 on your Wash Card when they buy it.", referral, R.id.text_referral_incentive_description);

        // Tapping the code copies it to the clipboard.
        referral.findViewById(R.id.text_referral_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DANA25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        referral.findViewById(R.id.button_referral_email_invite).performClick();
        // The email invite is also wrapped in a chooser.
        Intent email = started(tabs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Here's a free credit on Sample Car Wash!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Dana just gave you a FREE $5 credit on Sample Car Wash!"));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'DANA25'"));

        referral.findViewById(R.id.button_referral_facebook_invite).performClick();
        // The Facebook share link carries the location page URL-encoded as its u parameter.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.appbackend.example%2Flocations%2F1001", started(tabs).getDataString());
        referral.findViewById(R.id.button_referral_twitter_invite).performClick();
        // Tweet and WhatsApp texts are form-encoded: a space becomes +, $ becomes %24 and an
        // apostrophe %27. Only the start of each text is checked.
        assertTrue(started(tabs).getDataString().startsWith("https://twitter.com/intent/tweet?text=Here+is+a+FREE+%245+credit+on+Sample+Car+Wash%21+Just+enter+%27DANA25%27"));
        referral.findViewById(R.id.button_referral_whatsapp_invite).performClick();
        assertTrue(started(tabs).getDataString().startsWith("https://wa.me/?text=Here+is+a+FREE+%245+credit+on+Sample+Car+Wash%21+Just+enter+%27DANA25%27"));

        // Registers a fake SMS app that answers ACTION_SENDTO with the smsto scheme, so the device
        // has an app that can take the invite.
        ComponentName smsApp = new ComponentName("org.example.sms", "org.example.sms.Compose");
        IntentFilter smsTo = new IntentFilter(Intent.ACTION_SENDTO);
        smsTo.addCategory(Intent.CATEGORY_DEFAULT);
        smsTo.addDataScheme("smsto");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(smsApp);
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(smsApp, smsTo);
        // Delivers a granted SEND_SMS result straight to the screen, without a system permission
        // dialog. The SMS intent should follow.
        waitForScreen(tabs, "ReferralCode").onRequestPermissionsResult(40000, new String[] {Manifest.permission.SEND_SMS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent sms = started(tabs);
        // The smsto URI carries no number, so the person picks the recipient. The code travels in
        // sms_body.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("'DANA25'"));
    }

    @Test
    public void theUsageHistoryListsTheRecordedWashesOrSaysThereAreNone() {
        String email = "usage" + Store.randomHex(6) + "@example.com";
        Store.addAccount(Store.obj("email", email, "password", "wash1234", "firstName", "Uma"));
        // Records three uses with rising timestamps, one per source: SINGLE with a price, MEMBER
        // with an empty price, and FLEET with a price that its label does not show.
        AccountEndpoints.recordUsage(email, Store.obj("programName", "Ultimate Wash", "source", "SINGLE", "locationName", "Sample Car Wash Main Street",
                "price", "12.00", "createDateTimeUTC", "1700000000000"));
        AccountEndpoints.recordUsage(email, Store.obj("programName", "Basic Wash", "source", "MEMBER", "locationName", "Sample Car Wash Oak Avenue",
                "price", "", "createDateTimeUTC", "1700100000000"));
        AccountEndpoints.recordUsage(email, Store.obj("programName", "Fleet Wash", "source", "FLEET", "locationName", "Sample Car Wash Oak Avenue",
                "price", "9.00", "createDateTimeUTC", "1700200000000"));
        signedIn(email, "Uma");
        TabsActivity tabs = openTabs("1001");
        openFromMore(tabs, "Wash History");

        Fragment usage = waitForScreen(tabs, "CarWashUsage");
        ListView list = usage.getView().findViewById(R.id.listview_car_wash_usage);
        // Waits for the adapter and all three rows, because the history loads by request after the
        // screen shows.
        waitUntil("the washes", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Formats in the JVM's default time zone and locale, so the expected first line follows
        // the machine that runs the test.
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy\nh:mm a");
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        // Newest comes first, so the rows are in reverse recording order. Only the SINGLE row
        // shows its price.
        assertEquals(List.of(format.format(new Date(1700200000000L)), "Fleet Wash", "Sample Car Wash Oak Avenue", "Fleet Account Use"), rows.get(0));
        assertEquals(List.of(format.format(new Date(1700100000000L)), "Basic Wash", "Sample Car Wash Oak Avenue", "Membership Use"), rows.get(1));
        assertEquals(List.of(format.format(new Date(1700000000000L)), "Ultimate Wash", "Sample Car Wash Main Street", "One-Time Purchase ($12.00)"), rows.get(2));

        String none = "none" + Store.randomHex(6) + "@example.com";
        // A second account with no recorded uses is signed in on the same running tabs activity.
        Store.addAccount(Store.obj("email", none, "password", "wash1234", "firstName", "Ned"));
        signedIn(none, "Ned");
        // Reopening Wash History builds the screen again for the new login.
        openFromMore(tabs, "Wash History");
        View empty = waitForScreen(tabs, "CarWashUsage").getView();
        waitUntil("the empty message", () -> "No washes yet. Your washes will be listed here.".equals(text(empty, R.id.text_car_wash_usage_info_message)));
        // When the history is empty, the list hides entirely and the message takes its place.
        assertEquals(View.GONE, empty.findViewById(R.id.listview_car_wash_usage).getVisibility());
    }

    @Test
    public void moreListsTheMenuItemsBeyondTheBottomBarAndOpensEach() throws Exception {
        signedIn(EMAIL, "Dana");
        TabsActivity tabs = openTabs("1001");
        tabs.getBottomButtonBar().getChildAt(TabsActivity.MAX_TABS).performClick();
        ListView list = waitForScreen(tabs, "More").getView().findViewById(R.id.listview_more);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        // Only the menu items after the first MAX_TABS go under More, and here there are four.
        assertEquals(List.of("Member Code", "Refer a Friend", "Wash History", "Settings"), titles);

        // Walks the same items in the content's menu list, starting where the bottom bar stops.
        for (int i = TabsActivity.MAX_TABS; i < AppManager.getInstance().menuItems.length(); i++) {
            JSONObject item = AppManager.getInstance().menuItems.getJSONObject(i);
            openFromMore(tabs, item.getString("title"));
            String id = item.getString("fragmentId");
            try {
                // An item whose fragment class is not in the app leaves More on screen. Every
                // other item must open its own screen with the menu title passed in its arguments.
                Class.forName("com.weldetra.FastLaneAutoWash.fragments." + id + "Fragment");
            } catch (ClassNotFoundException notInTheApp) {
                assertEquals("More", screen(tabs).getArguments().getString("FRAGMENT_ID"));
                continue;
            }
            Fragment opened = waitForScreen(tabs, id);
            assertEquals(item.getString("title"), opened.getArguments().getString("MENU_ITEM_TITLE"));
        }
    }

    @Test
    public void signInShowsTheServersErrorForAWrongPasswordAndRefusesBadInputsItself() {
        TabsActivity tabs = openTabs("1001");
        openFromMore(tabs, "Settings");
        waitForScreen(tabs, "Settings").getView().findViewById(R.id.settings_row_account_sign_up_sign_in).performClick();
        waitForScreen(tabs, "AccountOverview").getView().findViewById(R.id.button_account_overview_sign_in).performClick();

        // The backend refuses this password. The app shows the server's message in an alert, stays
        // on sign-in and re-enables the button.
        View signIn = signInScreen(tabs, EMAIL, "wrong-password");
        waitUntil("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(AccountEndpoints.WRONG_PASSWORD, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(preferences().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", false));
        assertEquals("AccountSignIn", screen(tabs).getArguments().getString("FRAGMENT_ID"));
        assertTrue(signIn.findViewById(R.id.button_account_sign_in).isEnabled());

        // Refused by the screen: no request goes out, so the button is never disabled and no answer comes.
        ShadowAlertDialog.reset();
        // An address with no dot after the @ and a three-letter password, both meant to fail the
        // screen's own checks.
        for (String[] input : new String[][] {{"driver@example", "wash1234"}, {EMAIL, "abc"}}) {
            signInScreen(tabs, input[0], input[1]);
            assertTrue(signIn.findViewById(R.id.button_account_sign_in).isEnabled());
            assertEquals(View.INVISIBLE, signIn.findViewById(R.id.progress_spinner_sign_in).getVisibility());
        }
        // Gives any request that did go out time to come back, so the null check below has
        // meaning.
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(preferences().getBoolean(PREFIX + "KEY_USER_LOGGED_IN", false));
    }
}
