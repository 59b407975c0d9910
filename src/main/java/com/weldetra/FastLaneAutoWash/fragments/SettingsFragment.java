/*
 * Builds the settings screen inside a tabbed host and switches its rows between signed-in and
 * signed-out layouts. onViewCreated looks up the views, fills them with localized text and then
 * calls refreshView. refreshView reads the login state from shared preferences and flags from
 * AppManager's appContent JSON, and sets which rows show and what each tap opens. Sign-out clears
 * the stored login values, runs refreshView again and asks the host to reload app content.
 * Toggling push notifications posts the new value to a web service, and a successful reply also
 * triggers a content reload.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Host context saved on attach and set to null in onDetach. The sign-out dialog and the
     * AppManager styling calls use it, so they only work while the fragment is attached.
     */
    Context context;
    /**
     * View references filled in onViewCreated. refreshView reads them, so it must not run before
     * that lookup.
     */
    RelativeLayout accountHeaderContainer;
    TextView firstName;
    TextView emailAddress;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowUpdateCard;
    RelativeLayout rowChangePassword;
    RelativeLayout rowManageDevices;
    TextView phoneNumber;
    /**
     * Starts in the state saved in appContent settings; the user toggling it sends a server
     * update.
     */
    Switch pushNotificationsSwitch;
    RelativeLayout rowTextMessages;
    Switch textMessagesSwitch;
    RelativeLayout rowContactSupport;
    Button signOutButton;
    FrameLayout frameLayout;

    /**
     * Newer platforms deliver the Context form. Because the platform's onAttach(Context) can also
     * call onAttach(Activity), onAttachToContext may run twice with the same host, which only
     * stores the same reference again.
     */
    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        Log.i("INFO","Inside SettingsFragment onAttach(Context)..."); // Log event
        onAttachToContext(_context);
    } // end onAttach

    /**
     * Older platforms call only this Activity form, so the context is stored here too.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside SettingsFragment onAttach(Activity)..."); // Log event
        onAttachToContext(activity);
    } // end onAttach(Activity)

    /**
     * Single place where the context field is set, shared by both attach paths.
     */
    private void onAttachToContext(Context _context) {
        this.context = _context;
    } // end onAttachToContext

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside SettingsFragment onCreate..."); // Log event
    } // end onCreate

    /**
     * Inflates without attaching to the container, so the fragment system adds the returned view
     * itself.
     */
    @Override // create layout
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside SettingsFragment onCreateView..."); // Log event
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    } // end onCreateView

    /**
     * Runs after onCreateView returns the inflated layout. Every lookup below searches that
     * layout, and refreshView is called last because it needs the fields set here.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        Log.i("INFO","Inside SettingsFragment onViewCreated..."); // Log event

        // configure toolbar
        TextView titleText = (TextView) rootView.findViewById(R.id.top_toolbar_settings_title);
        // Toolbar title uses the same localized key as the menu item that opens this screen.
        titleText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_MENU_ITEM_SETTINGS"));
        ImageView toolbarBackButton = (ImageView) rootView.findViewById(R.id.img_settings_back_button);
        // Back tap always returns to the "More" fragment without a back button, whatever screen
        // came before.
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO","Pressed BACK"); // Log event
                view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                ((TabsActivity)getActivity()).displayFragment("More", "More", false, null); // display More fragment
            }
        }); // end onClick listener
        // Arguments must have been set by the caller. A missing key reads as false, which hides
        // the back button.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        int backButtonVisibility = (includeBackButton) ? View.VISIBLE : View.GONE;
        toolbarBackButton.setVisibility(backButtonVisibility);
        // Styling runs after visibility is set and needs the context stored on attach.
        AppManager.getInstance().configureBackButtonImage(context, toolbarBackButton); // configure back button
        RelativeLayout topToolbar = (RelativeLayout) rootView.findViewById(R.id.top_toolbar_settings);
        AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, titleText, toolbarBackButton); // configure appearance

        // These fields keep the views so that refreshView can show, hide and relabel them on later
        // calls, for example after sign-out.
        accountHeaderContainer = (RelativeLayout) rootView.findViewById(R.id.settings_account_header_container);
        firstName = (TextView) rootView.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) rootView.findViewById(R.id.text_settings_account_header_email);
        rowSignUpSignIn = (RelativeLayout) rootView.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber = (RelativeLayout) rootView.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout) rootView.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout) rootView.findViewById(R.id.settings_row_change_password);
        rowManageDevices = (RelativeLayout) rootView.findViewById(R.id.settings_row_manage_devices);
        phoneNumber = (TextView) rootView.findViewById(R.id.text_settings_account_phone_number);
        pushNotificationsSwitch = (Switch) rootView.findViewById(R.id.switch_settings_row_push_notifications);
        rowTextMessages = (RelativeLayout) rootView.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch) rootView.findViewById(R.id.switch_settings_row_text_messages);
        rowContactSupport = (RelativeLayout) rootView.findViewById(R.id.settings_row_contact_support);
        signOutButton = (Button) rootView.findViewById(R.id.button_settings_sign_out);

        // Shows the localized version label followed by a fixed version number and a second line
        // added in code.
        String appVersion = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_VERSION");
        TextView versionDetails = (TextView) rootView.findViewById(R.id.text_settings_version);
        versionDetails.setText(appVersion + " 1.2\nPowered by Sample Vendor"); // set app version details

        TextView sectionTitle1 = (TextView) rootView.findViewById(R.id.text_settings_account_section_title);
        // Uses the same view id as the phoneNumber field, so the label set here is replaced in
        // refreshView whenever the phone row is shown.
        TextView phoneNumberText = (TextView) rootView.findViewById(R.id.text_settings_account_phone_number);
        TextView updateCardText = (TextView) rootView.findViewById(R.id.text_settings_update_card);
        TextView changePasswordText = (TextView) rootView.findViewById(R.id.text_settings_change_password);
        TextView manageDevicesText = (TextView) rootView.findViewById(R.id.text_settings_manage_devices);
        TextView sectionTitle2 = (TextView) rootView.findViewById(R.id.text_settings_notifications_section_title);
        TextView pushNotificationsText = (TextView) rootView.findViewById(R.id.text_settings_push_notifications);
        TextView sectionTitle3 = (TextView) rootView.findViewById(R.id.text_settings_help_section_title);
        TextView contactSupportText = (TextView) rootView.findViewById(R.id.text_settings_contact_support);
        TextView signUpSignInText = (TextView) rootView.findViewById(R.id.text_settings_account_sign_up_sign_in);

        sectionTitle1.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_ACCOUNT")); // Account
        phoneNumberText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER")); // Enter Phone Number
        updateCardText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD")); // Update Your Card
        changePasswordText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD")); // Change Your Password
        manageDevicesText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES")); // Manage Devices
        sectionTitle2.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS")); // Notifications
        pushNotificationsText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS")); // Push Notifications
        sectionTitle3.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_HELP")); // Help
        contactSupportText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT")); // Contact Support
        signUpSignInText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SIGN_UP_OR_SIGN_IN")); // Sign Up or Sign In
        signOutButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT")); // Sign Out
        // The sign-out button gets the action-button font even though refreshView may hide it
        // straight away.
        AppManager.getInstance().configureActionButtonFont(context, signOutButton); // configure action button font

        // Sets the row states from the current login flag; must follow the lookups above.
        refreshView(); // refresh view
    } // end onViewCreated

    /**
     * Clearing the context after super.onDetach means anything that still reads it after detach,
     * such as a late dialog, gets null.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside SettingsFragment onDetach..."); // Log event
        super.onDetach();
        this.context = null;
    } // end onDetach

    /**
     * Runs only from the sign-out dialog's confirm button. It writes the signed-out state, redraws
     * this screen, then asks the host to reload content.
     */
    private void signOut() {
        Log.i("INFO", "Sign Out..."); // Log event
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE); // get reference to application preferences
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit(); // declare a preferences editor
        // Both the user flag and the device-manager flag are cleared, so refreshView and other
        // screens that read these keys treat the device as signed out.
        prefsEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false); // user is logged out
        prefsEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_DEVICE_MANAGER_LOGGED_IN", false); // device manager is logged out
        // Saved name and email are set to empty strings rather than removed, so later reads get ""
        // and not their defaults.
        prefsEditor.putString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", ""); // no email
        prefsEditor.putString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", ""); // no first name
        // commit writes synchronously, so the refreshView on the next line already reads the
        // cleared values.
        prefsEditor.commit(); // commit app settings
        refreshView(); // refresh view
        // Source name tells the host's content loader why the reload happened. The host must be a
        // BaseActivity for this cast.
        String sourceName = "com.weldetra.FastLaneAutoWash.SOURCE_SIGN_OUT_REFRESH"; // sign out
        ((BaseActivity)getActivity()).getAppContent(sourceName); // invoke get app content webservice
    } // end signOut

    /**
     * Called from onViewCreated and after sign-out. Click listeners are set with
     * setOnClickListener, which replaces any earlier one, so repeated calls do not stack handlers.
     */
    private void refreshView() { // update view based on user sign in status
        Log.i("INFO", "Refresh View..."); // Log event
        try {
            // Login flag defaults to false, so a missing key shows the signed-out layout.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE); // get reference to application preferences
            boolean userLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);
            String userEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

            // The header with name and email appears only when signed in.
            if (userLoggedIn) { // user is logged in
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // "Welcome" is used only when the key was never written. After a sign-out the key
                // holds "", so a later sign-in that stores no name would show an empty name.
                String userFirstName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(userFirstName); // set first name
                emailAddress.setText(userEmailAddress); // set email address
            } else {
                accountHeaderContainer.setVisibility(View.GONE);
            } // end if...

            // Account
            if (userLoggedIn) { // user is logged in
                rowSignUpSignIn.setVisibility(View.GONE);

                // optString returns "" for a missing key, so an absent flag counts as not "Y".
                String includeSMS = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                String hidePhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                // Phone row is hidden if either flag is exactly "Y". For example
                // includeSmsVerification "Y" with hideSettingsPhoneNumber "N" still hides it, and
                // only both being something other than "Y" shows it.
                if ((!includeSMS.isEmpty() && includeSMS.equals("Y")) || (!hidePhoneNumber.isEmpty() && hidePhoneNumber.equals("Y"))) { // SMS verification or phone number is hidden
                    rowPhoneNumber.setVisibility(View.GONE); // do not display
                } else { // user phone number
                    rowPhoneNumber.setVisibility(View.VISIBLE); // display
                    String phoneNumberText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"); // Enter phone number
                    // getJSONObject and getString throw JSONException when "settings" or
                    // "phoneNumber" is missing. The catch at the end then skips every step below,
                    // so the device, push, support and sign-out rows keep their earlier state.
                    String phoneNumber = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    // A JSON null read with getString arrives as the text "null", so it is treated
                    // like an empty number. For example "12345" becomes the label "Phone 12345".
                    if (!phoneNumber.isEmpty() && !("null".equals(phoneNumber))) { // user has entered phone number
                        phoneNumberText = "Phone " + phoneNumber;
                    } // end if...
                    // This replaces the placeholder label set in onViewCreated on the same view.
                    this.phoneNumber.setText(phoneNumberText); // set phone number
                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("INFO", "Pressed PHONE NUMBER"); // Log event
                            view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                            ((TabsActivity)getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null); // display Phone Number fragment
                        } // end onClick
                    }); // end onClick listener
                } // end if...

                // Decided by a code constant and not by appContent. The listener below is attached
                // either way, but a GONE row cannot be tapped.
                int cardRowVisibility = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE) ? View.VISIBLE : View.GONE;
                rowUpdateCard.setVisibility(cardRowVisibility); // display row if Stripe is the payment processor
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed UPDATE CARD"); // Log event
                        view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                        ((TabsActivity)getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null); // display Update Card fragment
                    } // end onClick
                }); // end onClick listener
                // Change-password row is shown for every signed-in user, with no appContent flag.
                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD"); // Log event
                        view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                        ((TabsActivity)getActivity()).displayFragment("ChangePassword", "Change Password", true, null); // display Change Password fragment
                    } // end onClick
                }); // end onClick listener
            } else { // user is not logged in
                // Signed-out users see only the sign-up row of the account section. The phone,
                // card and password rows are hidden no matter what the appContent flags say.
                rowSignUpSignIn.setVisibility(View.VISIBLE);
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);
                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO","Pressed SIGN UP or SIGN IN"); // Log event
                        view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                        // The current fragment's id, title and back-button flag are passed on, so
                        // the account flow can return to this screen after login.
                        String preLoginFrameID = getArguments().getString("FRAGMENT_ID");
                        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
                        HashMap<String, String> extras = new HashMap<>();
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFrameID);
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                        // The extras map holds only strings, so the back-button flag travels as
                        // "Y" or "N".
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackButton) ? "Y" : "N");
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_YOUR_ACCOUNT"));
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SIGN_UP"));
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));
                        extras.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));
                        ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, extras); // display Account Overview fragment
                    } // end onClick
                }); // end onClick listener
            } // end if...

            // Manage Devices
            String includeDeviceManagerText = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // Manage-devices visibility does not depend on login state. It shows only when
            // includeDeviceManager is exactly "Y".
            int manageDevicesVisibility = (!includeDeviceManagerText.isEmpty() && includeDeviceManagerText.equals("Y")) ? View.VISIBLE : View.GONE;
            rowManageDevices.setVisibility(manageDevicesVisibility);
            // The listener is attached even when the row is hidden. A hidden row receives no taps.
            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MANAGE DEVICES"); // Log event
                    view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                    ((TabsActivity)getActivity()).displayFragment("Devices", "Manage Devices", true, null); // display Manage Devices fragment
                } // end onClick
            }); // end onClick listener

            // Push Notifications
            String pushNotificationsEnabled = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // The saved value must be exactly "Y" to show as on. On the first call no listener is
            // attached yet, so this does not send an update. On a repeat call the listener from
            // the earlier call is still attached, so a changed value here fires it.
            pushNotificationsSwitch.setChecked(("Y".equals(pushNotificationsEnabled)));
            // Each user toggle sends one server request. Nothing here reverts the switch if that
            // request fails.
            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { // configure change listener
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]"); // Log event
                    // The server takes the flag as "Y"/"N", the same encoding read back from
                    // appContent.
                    String enabled = (isChecked) ? "Y" : "N";
                    updatePushNotificationSetting(enabled); // update push notification setting
                } // end onCheckChanged
            }); // end onCheckChange

            // Text Messages
            rowTextMessages.setVisibility(View.GONE); // always hidden

            // Contact Support
            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                // Reads the support URL at tap time, so content reloaded after this refresh is
                // used without another refreshView.
                @SuppressWarnings("MissingPermission")
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT"); // Log event
                    view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                    String contactSupportURL = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                    // Any value that does not contain "http" anywhere, including an empty one,
                    // falls back to email. For example a value without a scheme goes to the email
                    // path.
                    if (contactSupportURL.isEmpty() || contactSupportURL.indexOf("http") < 0) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/email");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@support.example" });
                        // Leading blank lines leave room for the user's message above the device
                        // and OS details that follow.
                        String body = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        // The chooser lets the user pick an email app. The "text/email" type
                        // limits which apps it offers.
                        startActivity(Intent.createChooser(intent, "Send Email")); // show chooser
                    } else { // contact support URL was provided
                        // use intent to open web page
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The URL is opened as given. Any app that handles ACTION_VIEW for it can
                        // open it.
                        intent.setData(Uri.parse(contactSupportURL));
                        startActivity(intent);
                    } // end if...
                } // end onClick
            }); // end onClick listener

            // Sign Out
            if (userLoggedIn) { // user is logged in
                // The sign-out button and its confirm dialog exist only for signed-in users.
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO","Pressed SIGN OUT"); // Log event
                        view.playSoundEffect(SoundEffectConstants.CLICK); // click sound
                        String title = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SETTINGS_FRAGMENT_SIGN_OUT"); // Sign Out
                        // Built from the stored context, so this needs the fragment to still be
                        // attached when tapped.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(title + "?"); // display message to user
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CANCEL"), new DialogInterface.OnClickListener() { // configure Cancel button
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // dismiss the alert
                            } // end onClick
                        }); // end setButton (cancel)
                        // signOut runs only from this confirm button. Cancel just closes the
                        // dialog.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_YES"), new DialogInterface.OnClickListener() { // configure Yes button
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // dismiss the alert
                                signOut(); // log out user
                            } // end onClick
                        }); // end setButton (yes)
                        alertDialog.show();  // show alert
                    } // end onClick
                }); // end onClick listener
            } else { // user is not logged in
                // Signed-out users see no sign-out button.
                signOutButton.setVisibility(View.GONE);
            } // end if...
        } catch (JSONException e) {
            // Reached when a required settings key is missing. Views updated before the throw keep
            // their new state, and later ones keep their old state.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]"); // Log error
        } // end catch
    } // end refreshView

    /**
     * Sends the push flag for this device together with the app id. A success reply reloads app
     * content, so the switch's saved value follows the server.
     */
    private void updatePushNotificationSetting(String value) { // update push notification setting
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + value + "]"); // Log event
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE); // get reference to application preferences
        // The device id identifies the target of the update, so no signed-in user is needed.
        String deviceID = AppManager.getInstance().getDeviceId_2();

        // Map becomes the JSON request body. With a non-null body, Volley's JsonObjectRequest
        // sends a POST.
        final Map<String, String> postData = new HashMap<String, String>();
        postData.put("appid", AppManager.getInstance().getAppId());
        postData.put("deviceid", deviceID);
        postData.put("enabled", value);

        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() { // success response
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]"); // Log response
                try {
                    // getBoolean throws if "error" is missing, and the catch below only logs it.
                    // The getActivity check skips the reload when the reply comes back after
                    // detach.
                    if (!response.getBoolean("error") && getActivity() != null) { // push notification setting was updated
                        String sourceName = "com.weldetra.FastLaneAutoWash.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING"; // update push notification setting
                        ((TabsActivity)getActivity()).getAppContent(sourceName); // invoke get app content webservice
                    } // end if...
                } catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                } // end catch
            } // end onResponse
        }; // end jsonListener

        // Failures are only logged, so the switch keeps what the user set even if the server
        // rejected it.
        final Response.ErrorListener errorListener = new Response.ErrorListener() { // error response
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]"); // log error
            } // end onErrorResponse
        }; // end errorListener

        String url = "https://www.vendor.example/ws/mobile/updatepushnotificationsetting.php";
        JsonObjectRequest postRequest = new JsonObjectRequest(url, new JSONObject(postData), jsonListener, errorListener);
        // Caching is off so every toggle reaches the server instead of being answered from cache.
        postRequest.setShouldCache(false); // disable caching
        // The request runs asynchronously on the shared queue, and the listeners above run later
        // on reply.
        AppManager.getInstance().httpRequestQueue.add(postRequest); // add request to request queue
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postData.toString() + "]"); // log web service
    } // end updatePushNotificationSetting

    /**
     * Same request pattern as the push update, but identifies the user by the stored email and not
     * the device id.
     */
    private void updateTextMessageSetting(String value) { // update text message setting
        Log.i("INFO", "Update Text Message Setting... Enabled [" + value + "]"); // Log event
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE); // get reference to application preferences
        // Email is "" when signed out or after sign-out, and that empty value is sent as is.
        String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Sent as a JSON POST body with the app id, email and "Y"/"N" flag.
        final Map<String, String> postData = new HashMap<String, String>();
        postData.put("appid", AppManager.getInstance().getAppId());
        postData.put("email", emailAddress);
        postData.put("enabled", value);

        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() { // success response
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]"); // Log response
                try {
                    // An "error" value of false means the change was accepted. A reply without
                    // "error" is only logged. Once the fragment is detached, there is no reload.
                    if (!response.getBoolean("error") && getActivity() != null) { // text message setting was updated
                        String sourceName = "com.weldetra.FastLaneAutoWash.SOURCE_UPDATE_TEXT_MESSAGE_SETTING"; // update text message setting
                        ((TabsActivity)getActivity()).getAppContent(sourceName); // invoke get app content webservice
                    } // end if...
                } catch (JSONException e) {
                    Log.i("INFO","Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                } // end catch
            } // end onResponse
        }; // end jsonListener

        // Errors are only logged, so no UI state changes on failure.
        final Response.ErrorListener errorListener = new Response.ErrorListener() { // error response
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]"); // log error
            } // end onErrorResponse
        }; // end errorListener

        String url = "https://www.vendor.example/ws/mobile/updatetextmessagesetting.php";
        // No caching and the same shared queue as the push update, so each call makes its own
        // request.
        JsonObjectRequest postRequest = new JsonObjectRequest(url, new JSONObject(postData), jsonListener, errorListener);
        postRequest.setShouldCache(false); // disable caching
        AppManager.getInstance().httpRequestQueue.add(postRequest); // add request to request queue
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postData.toString() + "]"); // log web service
    } // end updateTextMessageSetting
} // end SettingsFragment
