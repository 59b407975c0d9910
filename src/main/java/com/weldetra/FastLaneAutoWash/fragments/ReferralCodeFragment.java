/*
 * Shows the signed-in user's referral code with ways to copy and share it, and sends signed-out
 * users to an account overview screen instead. onViewCreated checks the stored login flag, fills
 * the toolbar, image and texts from the shared appContent JSON held by AppManager, and wires the
 * copy, history and share handlers. refreshView then builds the invite messages that those
 * handlers read from fields, so they depend on it having run. While the code is still the five-dot
 * placeholder, refreshView asks the hosting BaseActivity for fresh content, and the receiver
 * registered between onStart and onStop calls refreshView again when that content broadcast
 * arrives tagged with the matching source.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the platform Fragment, so the host must be a BaseActivity, and a TabsActivity for the
 * navigation calls, because both casts happen without checks.
 */
public class ReferralCodeFragment extends Fragment {

    /**
     * Never assigned here; onViewCreated declares a local of the same name instead.
     */
    FrameLayout frameLayout;
    /**
     * Set by either onAttach overload and cleared in onDetach; the toast and the AppManager
     * appearance helpers read it.
     */
    Context context;
    /**
     * Filled from app.appName in onViewCreated before refreshView runs, because every invite
     * message and the clipboard label include it.
     */
    String sAppName;
    /**
     * Holds the code TextView that refreshView writes into; the click handler reads the code again
     * from appContent rather than from this view.
     */
    TextView referralCode;
    BroadcastReceiver broadcastReceiver;
    /**
     * The five invite messages are rebuilt on each refreshView call, so the share handlers always
     * send the latest code and bonus.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    public ReferralCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Both onAttach overloads feed the same helper, so the context is stored whether the platform
     * calls the Context or the Activity version.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Registers in onStart and unregisters in onStop, so refresh broadcasts are handled only while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside ReferralCodeFragment onStart...");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // A new receiver is created on each start, so the instance that onStop unregisters is
        // always the one registered last.
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);
        this.getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        this.getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
        // Inflate the view for this fragment
        View view = inflater.inflate(R.layout.fragment_referral_code, container, false);
        return view;
    }

    /**
     * Returns early through TabsActivity when no user is logged in; otherwise it builds the screen
     * and ends with refreshView. A JSONException from any required key ends setup at the point of
     * failure, leaving later views without text or listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");
        try {
            AppManager appManager = AppManager.getInstance();
            SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
            // Reads from the same preferences file and login key used elsewhere in the app; a
            // missing key counts as logged out.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);
            // Reads its arguments without a null check, so callers must always pass FRAGMENT_ID,
            // MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON.
            String fragmentIdRequested = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // Saves the requested fragment, its title and its back-button choice (as "Y" or "N")
            // under the pre-login keys, along with the sign-up and sign-in texts for the account
            // overview screen.
            if (userLoggedIn == false) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentIdRequested);
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_YOUR_BONUS_AWAITS"));
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_MEMBER_SIGN_UP"));
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
                dataMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
                ((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, dataMap);
                // Stops here so none of the referral views are filled for a signed-out user.
                return;
            }
            // Show this fragment since the user is already logged in
            FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.fragment_referral_code_container);
            frameLayout.setBackgroundColor(Constants.COLOR_WHITE);
            TextView textViewTitle = (TextView)view.findViewById(R.id.top_toolbar_referral_code_title);
            textViewTitle.setText(menuItemTitle);
            ImageView imageViewBackButton = (ImageView)view.findViewById(R.id.img_referral_code_back_button);
            imageViewBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // Uses the same INCLUDE_BACK_BUTTON argument read above: true shows the button, and
            // false removes it from the layout with GONE.
            imageViewBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE);
            // Configure Navigation Bar Appearance
            appManager.configureBackButtonImage(context, imageViewBackButton);
            RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.top_toolbar_referral_code);
            appManager.configureNavigationBarAppearance(context, relativeLayout, textViewTitle, imageViewBackButton);
            // Set the Referral Bonus Image
            ImageView imageViewGiftBox = view.findViewById(R.id.img_referral_code_gift_box);
            JSONObject joStyles = appManager.appContent.optJSONObject("styles");
            String referralBonusImageUrl = joStyles.optString("referralBonusImageUrl");
            // Only a non-empty URL that contains "http" is handed to Picasso; otherwise the image
            // set in the layout stays in place.
            if(!referralBonusImageUrl.isEmpty() && referralBonusImageUrl.indexOf("http") >= 0) {
                Picasso.with(context).load(referralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(imageViewGiftBox);
            }
            // Get the Referral Incentive Description
            JSONObject joReferralCode = appManager.appContent.getJSONObject("referralcode");
            String referralIncentiveDescription = joReferralCode.getString("referralIncentiveDescription");
            TextView textViewReferralIncentiveDescription = view.findViewById(R.id.text_referral_incentive_description);
            textViewReferralIncentiveDescription.setText(referralIncentiveDescription);
            TextView textViewReferralHistory = view.findViewById(R.id.text_referral_history);
            textViewReferralHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                }
            });
            // Also throws when app or appName is missing, so sAppName stays null and the remaining
            // listeners are never attached.
            sAppName = appManager.appContent.getJSONObject("app").getString("appName");
            referralCode = (TextView)view.findViewById(R.id.text_referral_code);
            referralCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Touched Referral Code...");
                    JSONObject joReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode");
                    String referralCode = joReferralCode.optString("referralCode");
                    // Copies only a real code; while the five-dot placeholder is still stored, a
                    // tap does nothing.
                    if(!referralCode.equals(".....")) {
                        // Gets the clipboard through the AppManager instance, then labels the clip
                        // with the app name followed by " Referral Code".
                        ClipboardManager cbm = (ClipboardManager)AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        cbm.setPrimaryClip(ClipData.newPlainText(sAppName + " Referral Code", referralCode));
                        Toast copyToast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                        copyToast.setGravity(Gravity.CENTER, 0, 0);
                        copyToast.show();
                    }
                }
            });
            ImageButton imageButtonEmailInvite = view.findViewById(R.id.button_referral_email_invite);
            imageButtonEmailInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed EMAIL INVITE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/email");
                    // The subject is the localized prefix, then the app name, then "!"; the body
                    // is the HTML email message, turned into styled text so the strong and br tags
                    // render.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                }
            });
            // Shares a location web address through the Facebook sharer URL, not
            // facebookInviteMessage. If no address is found, it opens the Facebook home page.
            ImageButton imageButtonFacebookInvite = view.findViewById(R.id.button_referral_facebook_invite);
            imageButtonFacebookInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed FACEBOOK INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    String facebookShareURL = "https://www.facebook.com";
                    AppManager appManager = AppManager.getInstance();
                    SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
                    // An empty default never matches a location whose locationId is set, so
                    // without a saved location the loop finds nothing and the address stays null.
                    String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
                    JSONArray arrayLocations = appManager.appContent.optJSONArray("locations");
                    String locationWebAddress = null;
                    // Takes the first location whose locationId equals the saved id. optString
                    // gives "" when the address key is missing, so a match without an address
                    // still builds a sharer URL, with an empty u value.
                    for(int k = 0; k < arrayLocations.length(); k++) {
                        JSONObject joLocation = arrayLocations.optJSONObject(k);
                        String id = joLocation.optString("locationId");
                        if(locationId.equals(id)) {
                            locationWebAddress = joLocation.optString("locationWebAddress");
                            break;
                        }
                    }
                    if(locationWebAddress != null) {
                        try {
                            // URL-encodes the address so characters such as '&' and '?' don't
                            // break the query; if encoding throws, the home page URL assigned
                            // above is kept.
                            facebookShareURL = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(locationWebAddress, "UTF-8");
                        } catch (Exception exception) {
                            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                        }
                    }
                    Log.i("INFO", "Facebook URL for Sharing [" + facebookShareURL + "]");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(facebookShareURL));
                    startActivity(browserIntent);
                }
            });
            // Opens the tweet intent with the Twitter invite message URL-encoded, for example
            // spaces become '+' and apostrophes become %27.
            ImageButton imageButtonTwitterInvite = view.findViewById(R.id.button_referral_twitter_invite);
            imageButtonTwitterInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed TWITTER INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    String twitterTweetURL = "https://www.twitter.com";
                    try {
                        // Any exception here keeps the plain home page fallback, so the browser
                        // still opens.
                        twitterTweetURL = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");
                    } catch (Exception exception) {
                        Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                    }
                    Log.i("INFO", "Twitter URL for Sharing [" + twitterTweetURL + "]");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(twitterTweetURL));
                    startActivity(browserIntent);
                }
            });
            // Same pattern as the Twitter handler, but it builds a WhatsApp link with the WhatsApp
            // invite message as the text value.
            ImageButton imageButtonWhatsAppInvite = view.findViewById(R.id.button_referral_whatsapp_invite);
            imageButtonWhatsAppInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed WHATSAPP INVITE");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    String whatsAppMessageURL = "https://www.whatsapp.com/";
                    try {
                        // Any exception during encoding keeps the plain WhatsApp home page as the
                        // fallback link.
                        whatsAppMessageURL = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
                    } catch (Exception exception) {
                        Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                    }
                    Log.i("INFO", "WhatsApp URL for Sharing [" + whatsAppMessageURL + "]");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(whatsAppMessageURL));
                    startActivity(browserIntent);
                }
            });
            TextView textViewReferralCodeTitle = view.findViewById(R.id.text_referral_code_title);
            // text_referral_history is looked up again here; it is the same view that got the
            // history click listener above, so it now also receives its localized label.
            TextView textViewReferralHistoryTitle = view.findViewById(R.id.text_referral_history);
            TextView textViewReferralShareTitle = view.findViewById(R.id.text_referral_share_title);
            // Localize the references
            JSONObject joAppContent = appManager.appContent;
            JSONObject joStyles1 = joAppContent.optJSONObject("styles");
            String referralCodeTitle = joStyles1.optString("referralCodeTitle");
            // A non-empty referralCodeTitle in styles overrides the localized default title.
            if(!referralCodeTitle.isEmpty()) {
                textViewReferralCodeTitle.setText(referralCodeTitle);
            } else {
                textViewReferralCodeTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE"));
            }
            textViewReferralHistoryTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
            textViewReferralShareTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));
            // Refresh the view
            this.refreshView();
        } catch (JSONException exception) {
            // Logs the exception class and message; the views already set up stay as they are, and
            // the ones after the failing key stay blank.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    /**
     * Clears the stored context after the superclass detaches, so handlers that run later see
     * null.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Only request code 40000 is handled, and only the first grant result is checked; a granted
     * permission sends the SMS invite right away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        if(requestCode == 40000) {
            // An empty grantResults array, such as from a cancelled request, is treated as a
            // denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for SEND SMS Granted");
                sendSmsButtonPressed();
            } else {
                Log.i("INFO", "Permission for SEND SMS Denied");
            }
        }
    }

    /**
     * Shows the stored code, fetches fresh content while the code is the placeholder, and rebuilds
     * every invite message from the current appContent, the saved first name and the currency
     * symbol. It runs from onViewCreated and again from the receiver, so it must not depend on
     * arguments or on the click handlers.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");
        AppManager appManager = AppManager.getInstance();
        JSONObject joReferralCode = appManager.appContent.optJSONObject("referralcode");
        // optString returns "" when the key is missing, so the view can show an empty code; only
        // the exact five-dot value triggers a refresh.
        String referralCode = joReferralCode.optString("referralCode");
        this.referralCode.setText(referralCode);
        if(referralCode.equals(".....")) {
            // Request fresh app content so the referral code can be shown
            BaseActivity baseActivity = (BaseActivity)getActivity();
            // Tags the request with the refresh source; the receiver reacts only to broadcasts
            // carrying that tag, and it calls back here. If the code is still the placeholder, it
            // asks again.
            baseActivity.getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_REFERRAL_CODE_REFRESH");
        }
        // Bonus, store URLs and language come from optString, so a missing key puts "" into the
        // messages rather than throwing.
        String referralBonusUSD = appManager.appContent.optJSONObject("referralcode").optString("referralBonusUSD");
        String iosDownloadUrl = appManager.appContent.optJSONObject("app").optString("appStoreUrl");
        String androidDownloadUrl = appManager.appContent.optJSONObject("app").optString("googlePlayStoreUrl");
        // An empty first name changes the opening of the email and Italian messages, from "<name>
        // just gave" to "Just gave" and from "<name> ti ha appena" to "Ti ha appena".
        String userFirstName = appManager.getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0).getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
        String languageCode = appManager.appContent.optJSONObject("app").optString("languageCode");
        String currencySymbol = appManager.getCurrencySymbol();
        // The HTML email message makes the code bold and separates the download links with br
        // tags; the plain-text channels get the same facts without markup. For example, a "$"
        // symbol and a bonus of "5" give "a FREE $5 credit".
        this.emailInviteMessage = (userFirstName.isEmpty() ? "Just" : userFirstName + " just") + " gave you a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! " +
                "To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + referralCode + "'</strong> " +
                "on the payment screen inside the app.<br /><br />iOS Download: " + iosDownloadUrl + "<br />Android Download: " + androidDownloadUrl;
        this.smsInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + referralCode + "' " +
                "on the payment screen inside the app to claim your award. The iOS download link is: " + iosDownloadUrl + " and the Android download link is: " + androidDownloadUrl;
        this.facebookInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter my referral code '" + referralCode + "' " +
                "on the payment screen inside the app to claim your award. The iOS download link is: " + iosDownloadUrl + " and the Android download link is: " + androidDownloadUrl;
        this.twitterInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter '" + referralCode + "' as your referral code " +
                "in iOS " + iosDownloadUrl + " or Android " + androidDownloadUrl;
        this.whatsAppInviteMessage = "Here is a FREE " + currencySymbol + referralBonusUSD + " credit on " + sAppName + "! Just enter '" + referralCode + "' as your referral code " +
                "in iOS " + iosDownloadUrl + " or Android " + androidDownloadUrl;
        // Localize the default messages
        if("it".equals(languageCode)) {
            // For the Italian language code, only the email and WhatsApp messages are replaced,
            // and both use a literal € rather than currencySymbol; the SMS, Facebook and Twitter
            // messages stay in English.
            this.emailInviteMessage = (userFirstName.isEmpty() ? "Ti ha appena" : userFirstName + " ti ha appena") + " donato €" + referralBonusUSD + " di credito GRATUITO da usare con l'APP " +
                    sAppName + "! Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" +
                    referralCode + "'</strong> in fase di pagamento all'interno dell'APP.<br /><br />iOS APP: " +iosDownloadUrl + "<br />Android APP: " + androidDownloadUrl;
            this.whatsAppInviteMessage = "Hai appena ricevuto €" + referralBonusUSD + " di credito GRATUITO da usare con l'APP " + sAppName + "! Per riscattare il credito gratuito, " +
                    "scarica l'APP e assicurati di inserire il codice passaparola '" + referralCode + "' in fase di pagamento all'interno dell'APP iOS " + iosDownloadUrl +
                    " o Android " + androidDownloadUrl;
        }
    }

    /**
     * Sends smsInviteMessage, so it needs refreshView to have run first; it is reached only from a
     * granted permission result for request code 40000.
     */
    private void sendSmsButtonPressed() {
        Log.i("INFO", "Send SMS Button Pressed");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("text/plain");
        // setData clears the type, so the intent carries only the smsto: address that SMS apps answer.
        sendIntent.setData(Uri.parse("smsto:"));
        // SMS apps read the message body from the "sms_body" extra, not from EXTRA_TEXT.
        sendIntent.putExtra("sms_body", smsInviteMessage);
        // Starts the SMS activity only when some app resolves the intent, which avoids an
        // ActivityNotFoundException when none can handle it.
        if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendIntent);
        }
    }

    /**
     * Inner receiver created in onStart; it filters first on the content-received action, then on
     * the source extra.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment passed in, so onReceive calls refreshView on that instance.
         */
        private ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Checks the action again, although the filter registered in onStart already limits
            // delivery to this action.
            if(intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                String source = bundle.getString("com.weldetra.FastLaneAutoWash.SOURCE");
                // Compares against the source tag that refreshView sends, so content fetched for
                // other screens does not refresh this one; the broadcast must carry the SOURCE
                // extra.
                if(source.equals("com.weldetra.FastLaneAutoWash.SOURCE_REFERRAL_CODE_REFRESH")) {
                    // Refresh the fragment
                    this.fragment.refreshView();
                }
            }
        }
    }
}
