/*
 * Picks which car-wash screen the user sees and, when no shortcut applies, runs a check-in that
 * confirms by device location that the user is at a wash. onViewCreated reads login, purchase and
 * timer state from shared preferences and hands the first match to TabsActivity.displayFragment.
 * Otherwise it uses the app content "styles" flags and the "locations" array to jump straight to
 * service selection, or else builds the check-in screen. A check-in runs from the button through
 * requestCurrentLocation and its permission and settings checks to a LocationListener. The
 * listener compares the fix with each location's detection radius, then shows that location with
 * Yes/No buttons, or shows an alert and resets through refreshView. The fields locationName and
 * locationImageUrl carry the chosen location to displayCarWashServicesView, so they must be set
 * before it runs.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.GoogleReviewsManager;
import com.weldetra.FastLaneAutoWash.utilities.YelpReviewManager;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform android.app.Fragment whose code casts getActivity() to TabsActivity or BaseActivity,
 * so it only works inside a host of those types.
 */
public class CarWashServicesFragment extends Fragment {

    /**
     * Host context saved on attach and set to null in onDetach. Dialogs and Picasso loads built
     * from it only work while the fragment is attached.
     */
    Context context;
    /**
     * Container that receives the background image, blurred or not. It is assigned only on the
     * check-in path of onViewCreated.
     */
    FrameLayout frameLayout;
    TextView locationNoticeText;
    /**
     * Image URL of the chosen location, set by the single-location shortcut, the stored-location
     * lookups or the location listener, and read by displayCarWashServicesView.
     */
    String locationImageUrl;
    String locationName;
    /**
     * The check-in screen has two alternating view sets: checkInButton with infoMessageText, and
     * the notice, image, confirmation text with the Yes/No buttons. refreshView shows the first
     * set and displayLocationDetails shows the second.
     */
    TextView userConfirmationText;
    TextView infoMessageText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    ImageView locationImage;

    /**
     * Registered for both network and GPS updates by requestCurrentLocation, and removed after the
     * first fix and again in onDetach.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever one the
     * platform invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View fragmentView = inflater.inflate(R.layout.fragment_car_wash_services, container, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        final View fragmentView = view;

        try {
            // The same preferences file and mode are opened again in the location listener and the
            // Yes handler, so all three see the same stored keys.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);
            // getArguments() must be non-null and hold FRAGMENT_ID, MENU_ITEM_TITLE and
            // INCLUDE_BACK_BUTTON. A missing bundle throws NullPointerException, which the
            // JSONException catch below does not handle.
            String fragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Routing order: signed out goes to account overview, then a pending wash-code
            // purchase, then a running QR-code timer, then the location shortcuts, and only then
            // the check-in screen. Each branch returns, so later steps never run once one matches.
            if (!userLoggedIn) {
                // Display the account overview fragment

                HashMap<String, String> parameters = new HashMap<>();

                // Passes this fragment's own id, title and back-button flag to the account
                // screens, so they receive the destination that was asked for. The boolean becomes
                // "Y" or "N" because the map holds only strings.
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));

                // These strings are the single-wash variants for the overview, sign-up and sign-in
                // texts.
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_START_WASHING_NOW"));
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));

                parameters.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SIGN_UP_NOW"));
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));

                parameters.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parameters);

                return;
            }

            // A non-empty transaction id means a wash-code purchase is outstanding. The empty
            // default means none, and the check falls through.
            String carWashCodePurchaseTransactionId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE", "");

            if (!carWashCodePurchaseTransactionId.isEmpty()) {
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);

                return;
            }

            // A non-empty program id marks a QR-code timer wash in progress. Its stored values are
            // forwarded under the generic order, program and transaction keys that the timer
            // screens read.
            String qrCodeTimerProgramId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");

            if (!qrCodeTimerProgramId.isEmpty()) {
                // Continue Wash
                String qrCodeTimerProgramName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                String qrCodeTimerOrderReferenceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                String qrCodeTimerPreAuthorizationTransactionId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                // The count-up flag picks the timer screen to resume. When it is true, the
                // count-up screen opens; when it is false or missing, the plain timer screen
                // opens.
                boolean qrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);

                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderReferenceId);
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", qrCodeTimerPreAuthorizationTransactionId);

                if (qrCodeTimerCountUpStarted) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, parameters);
                }
                else {
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parameters);
                }

                return;
            }

            // Unless the location check is enforced, skip it and display the services directly when the location is already known

            String enforceSingleWashLocation = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");

            // optString returns "" for a missing key, so any value other than "Y" counts as not
            // enforced and lets the shortcuts below skip the location check. For example, "N" or a
            // missing key tries the shortcuts, while "Y" goes straight to the check-in screen.
            if (enforceSingleWashLocation.isEmpty() || !enforceSingleWashLocation.equals("Y")) {
                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                // The "locations" array must be present here, because its length is read without a
                // null check.
                int count = locations.length();

                // With exactly one configured location there is nothing to choose between, so its
                // name and image are used and service selection opens with no location check.
                if (count == 1) {
                    JSONObject location = locations.optJSONObject(0);

                    String locationName = location.optString("locationName");
                    String locationImageUrl = location.optString("locationImageUrl");

                    this.locationName = locationName;
                    this.locationImageUrl = locationImageUrl;

                    // Display options
                    displayCarWashServicesView();

                    return;
                }

                // When this flag is "Y", the KEY_LOCATION_ID stored by an earlier successful
                // check-in is matched against each locationId in order. The first match goes to
                // service selection. With no match, execution falls through to the next flag.
                String skipIsCloseSingleWashCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");

                if (!skipIsCloseSingleWashCheck.isEmpty() && skipIsCloseSingleWashCheck.equals("Y")) {
                    String currentLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

                    for (int x = 0; x < locations.length(); x++) {
                        JSONObject location = locations.optJSONObject(x);

                        String locationId = location.optString("locationId");
                        String locationName = location.optString("locationName");
                        String locationImageUrl = location.optString("locationImageUrl");

                        if (currentLocationId.equals(locationId)) {
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            // Display options
                            displayCarWashServicesView();

                            return;
                        }
                    }
                }

                // This flag runs the same stored-location lookup as the block above, so either
                // flag being "Y" with a known location skips the check-in.
                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");

                if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {
                    String currentLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

                    for (int x = 0; x < locations.length(); x++) {
                        JSONObject location = locations.optJSONObject(x);

                        String locationId = location.optString("locationId");
                        String locationName = location.optString("locationName");
                        String locationImageUrl = location.optString("locationImageUrl");

                        if (currentLocationId.equals(locationId)) {
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;

                            // Display options
                            displayCarWashServicesView();

                            return;
                        }
                    }
                }
            }

            // Display Select View Check In Services

            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

            // This ImageView is never added to the layout. It only serves as Picasso's target, so
            // the loaded drawable can be reused as the container background. getJSONObject and
            // getString above throw JSONException when the key is missing, which skips all of the
            // setup below.
            final ImageView backgroundImage = new ImageView(fragmentView.getContext());

            frameLayout = (FrameLayout)fragmentView.findViewById(R.id.fragment_car_wash_services_container);

            // Picasso loads asynchronously and the callback runs later, so the background may
            // appear after the rest of the screen. If the load fails, the container background is
            // left unchanged.
            Picasso.with(fragmentView.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur applies when the flag is missing or "Y". Any other value uses the
                    // loaded image unchanged.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            int bitmapWidth = bitmap.getWidth();
                            int bitmapHeight = bitmap.getHeight();
                            // Downscaling to a quarter before blurring makes the blur work on a
                            // sixteenth of the pixels. Integer truncation can trim a few pixels:
                            // 1081x1921 becomes 270x480, and after scaling by 4 it returns as
                            // 1080x1920.
                            int scaledWidth = (int)(bitmapWidth * .25);
                            int scaledHeight = (int)(bitmapHeight * .25);

                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

                            // Scaling the blurred bitmap back up by 4 restores roughly the
                            // original size. The unfiltered (false) scaling adds to the softened
                            // look.
                            int blurredScaledWidth = (int)(blurredBitmap.getWidth() * 4.0);
                            int blurredScaledHeight = (int)(blurredBitmap.getHeight() * 4.0);

                            Bitmap blurredScaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, blurredScaledWidth, blurredScaledHeight, false);

                            backgroundImage.setImageBitmap(blurredScaledBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception) {
                            // If memory runs out before setImageBitmap, the ImageView still holds
                            // the unblurred image, which is used as the background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // getJSONObject and getString throw when "carwashservices" or the logo key is missing,
            // which skips the rest of the setup.
            String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");

            ImageView logoImage = (ImageView)fragmentView.findViewById(R.id.img_car_wash_services_app_logo);

            // Picasso throws on an empty path string but accepts null, so an empty URL is passed
            // as null.
            Picasso.with(context).load(logoImageUrl.isEmpty() ? null : logoImageUrl).into(logoImage);

            // Location Notice Text
            // Location Image
            // User Confirmation Text
            // Check In Button
            // Yes Button
            // No Button

            locationNoticeText = (TextView)fragmentView.findViewById(R.id.text_car_wash_services_check_in_location_notice);
            // These lookups must happen before refreshView, displayLocationDetails or the click
            // handlers run, since all of them use these fields without null checks.
            locationImage = (ImageView)fragmentView.findViewById(R.id.img_car_wash_services_location);
            userConfirmationText = (TextView)fragmentView.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);

            checkInButton = (Button)fragmentView.findViewById(R.id.button_car_wash_services_check_in);
            yesButton = (Button)fragmentView.findViewById(R.id.button_car_wash_services_check_in_yes);
            noButton = (Button)fragmentView.findViewById(R.id.button_car_wash_services_check_in_no);

            infoMessageText = (TextView)fragmentView.findViewById(R.id.text_car_wash_services_check_in_info_message);

            // The location service comes from the application-wide AppManager context rather than
            // the fragment context.
            locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // Handles one location fix per check-in. After processing it removes itself, so later
            // fixes from either provider do not trigger a second alert or a second location
            // update.
            locationListener = new LocationListener() {
                // Scans the locations in array order, and the first one within its radius wins.
                // For example, a fix 150 m from a location with detectionRadiusMeters "200"
                // matches, while one 250 m away moves on to the next location.
                public void onLocationChanged(Location location) {
                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                    final JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
                    boolean found = false;
                    // locationId and comingSoon are overwritten on each pass and the loop breaks
                    // on a match, so after a match they hold that location's values. Without a
                    // match they hold the last location's values, but found stays false and they
                    // are not used.
                    String locationId = null;
                    String comingSoon = "N";

                    for (int x = 0; x < locations.length(); x++) {
                        JSONObject jsonObject = locations.optJSONObject(x);

                        String latitude = jsonObject.optString("latitude");
                        String longitude = jsonObject.optString("longitude");
                        locationId = jsonObject.optString("locationId");
                        String locationName = jsonObject.optString("locationName");
                        comingSoon = jsonObject.optString("comingSoon");
                        String detectionRadiusMeters = jsonObject.optString("detectionRadiusMeters");
                        final String locationImageUrl = jsonObject.optString("locationImageUrl");

                        if (latitude != null && longitude != null) {
                            // The provider name is unused. This Location only carries coordinates
                            // for distanceTo.
                            Location targetLocation = new Location("");
                            targetLocation.setLatitude(Double.valueOf(latitude));
                            targetLocation.setLongitude(Double.valueOf(longitude));

                            // distanceTo returns the distance in meters as a float, in the same
                            // unit as detectionRadiusMeters.
                            float distanceInMeters = location.distanceTo(targetLocation);

                            Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distanceInMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                            // The radius is parsed from its configured string on every comparison.
                            // A fix exactly on the radius still counts as a match.
                            if (distanceInMeters <= Float.valueOf(detectionRadiusMeters)) {
                                CarWashServicesFragment.this.locationName = locationName;
                                CarWashServicesFragment.this.locationImageUrl = locationImageUrl;

                                found = true;

                                Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                // Updates were requested from the click handler on the main thread
                                // without a Looper, so callbacks arrive there and runOnUiThread
                                // runs the block at once. When detached, getActivity() is null and
                                // the details are shown directly.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("INFO", "Inside Run Method...");

                                            // Display Location Details View Check In Services

                                            displayLocationDetails(locationImageUrl);
                                        }
                                    });
                                }
                                else {
                                    // Display Location Details View Check In Services

                                    displayLocationDetails(locationImageUrl);
                                }

                                break;
                            }
                        }
                    }

                    // displayLocationDetails has already run by this point. In the coming-soon
                    // case, refreshView right after the alert hides those details again and leaves
                    // the stored location id unchanged.
                    if (found) {
                        // If coming soon, inform user
                        // If locationId has changed, perform the following steps:
                        // Store location ID in SharedPreferences
                        // Set locationId using OneSignal
                        // Get App Resources for the new locationId

                        if (comingSoon.equals("Y")) {
                            // The dialog is built from the context field, so it needs the fragment
                            // to still be attached when the fix arrives.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            refreshView();
                        }
                        else {
                            // The side effects below run only when the matched location differs
                            // from the stored one. Checking in again at the same location just
                            // shows its details.
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String currentLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

                            // The side effects run in this order: save the new id, create a
                            // payment customer id if a publishable key is set, tag the push
                            // profile, then have BaseActivity save the id and refetch app content,
                            // menu items and notification history.
                            if (!currentLocationId.equals(locationId)) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", locationId);
                                // commit() writes synchronously, so the BaseActivity calls below
                                // already read the new id from preferences.
                                editor.commit();

                                // Create Stripe Customer ID

                                String stripePublishableKey = AppManager.getInstance().getStripePublishableKey();

                                // createStripeCustomerId runs only when a publishable key is
                                // configured, since an empty key means payments are not set up for
                                // the app.
                                if (!stripePublishableKey.isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }

                                try {
                                    JSONObject data = new JSONObject();
                                    data.put("locationId", locationId);

                                    // OneSignal.sendTags attaches the locationId tag to this
                                    // device's push profile. A JSONException from building the
                                    // data only skips the tag, and the BaseActivity calls that
                                    // follow still run. Those calls cast getActivity(), so they
                                    // need an attached host, and both content refreshes pass the
                                    // same source constant naming this screen.
                                    OneSignal.sendTags(data);
                                }
                                catch (JSONException exception) {
                                    Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
                                }

                                // Save location ID
                                ((BaseActivity)getActivity()).saveLocationId(locationId);

                                // Update menu with location resources
                                ((BaseActivity)getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                ((BaseActivity)getActivity()).getMenuItems("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");

                                ((BaseActivity)getActivity()).getPushNotificationHistory();
                            }
                        }
                    }
                    else {
                        // No location was within its radius, so the user is told and the screen
                        // returns to check-in, which re-enables the button.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        refreshView();
                    }

                    // Make sure to remove updates so this is not called again when the location changed
                    locationManager.removeUpdates(locationListener);

                    return;
                }

                // These callbacks are empty because only the first fix matters. They exist to
                // satisfy the LocationListener interface.
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {

                }
            };

            // Starts a location check. The button stays disabled once updates are requested, until
            // refreshView re-enables it.
            checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CHECK IN...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    requestCurrentLocation();
                }
            });
            // Yes confirms the location shown. A stored automatic QR order goes to its screen, and
            // otherwise service selection opens with the location the listener chose.
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed YES...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    // A non-empty reference id means an automatic QR-code order is waiting for
                    // this check-in.
                    String orderReferenceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                    if (!orderReferenceId.isEmpty()) {
                        // Save Purchase Check-In Timestamp
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Records the confirmation time as epoch milliseconds, which the automatic
                        // screen can read from the same preferences file.
                        editor.putLong("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                        editor.commit();

                        String programId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                        String programName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                        String posType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                        parameters.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", programId);
                        parameters.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", programName);
                        parameters.put("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE", posType);

                        ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parameters);
                    }
                    else {
                        // locationName and locationImageUrl were set by the listener before the
                        // Yes button became visible.
                        displayCarWashServicesView();
                    }
                }
            });
            // No means the detected location is not where the user is. It shows the same
            // not-close-enough alert as a failed match and resets to check-in.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed NO...");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                    refreshView();
                }
            });

            // Fonts

            AppManager.getInstance().configureActionButtonFont(context, checkInButton);
            // The Yes and No buttons get the same action-button font as the check-in button.
            AppManager.getInstance().configureActionButtonFont(context, yesButton);
            AppManager.getInstance().configureActionButtonFont(context, noButton);

            // Puts the screen in its initial check-in state. It must run after the view lookups
            // above.
            refreshView();

            // A non-empty Google reviews URL selects the Google rating prompt, and otherwise the
            // Yelp manager runs its own check.
            String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

            if (!googleReviewsUrl.isEmpty()) {
                GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
                googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
            }
            else {
                YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
                yelpReviewManager.checkDisplayYelpRatingsPrompt();
            }
        }
        catch (JSONException exception) {
            // Only JSONException from the strict getJSONObject/getString calls is caught here. It
            // ends setup early, leaving the check-in views without listeners.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    /**
     * Removing the listener stops location callbacks from reaching a detached fragment. Clearing
     * context means the code above no longer uses the old host for dialogs or loads.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");

        super.onDetach();

        // Both fields stay null when onViewCreated returned early through a shortcut, hence the
        // check.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        // After this, dialogs and Picasso loads that use context cannot be built until the
        // fragment is attached again.
        context = null;
    }

    /**
     * Restores the check-in state and re-applies the configured texts and colors. It runs on first
     * display, after every failed or coming-soon check-in, and after No.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Hide Location view
        locationNoticeText.setVisibility(View.GONE);
        // The location confirmation views are hidden so only the check-in button and message
        // remain.
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);

        // Show Check In view

        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Empty or missing style values fall back to the built-in title and message.
        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        if (singleWashCheckInButtonTitle.isEmpty()) {
            singleWashCheckInButtonTitle = "Check In";
        }

        // Re-enables the button that requestCurrentLocation disabled while waiting for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(singleWashCheckInButtonTitle);

        String singleWashCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        if (singleWashCheckInMessage.isEmpty()) {
            singleWashCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }

        infoMessageText.setText(singleWashCheckInMessage);

        // Check If remapping for Membership (just in case)

        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color value is used only when it contains "rgb", the format getColorWithRGB parses.
        // For example, "rgb(0,0,0)" is applied and "#000000" is ignored.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int headerTextColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

            locationNoticeText.setTextColor(headerTextColor);
            userConfirmationText.setTextColor(headerTextColor);
        }

        // Message Background Color

        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        // Gives the info message a rounded, solid-color background when a valid color is
        // configured.
        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int messageBackgroundColor = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            GradientDrawable drawable = new GradientDrawable();
            // The 8 dp corner radius is converted to pixels for the current screen density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(messageBackgroundColor);

            infoMessageText.setBackground(drawable);
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // optString returns "null" for a JSON null value, so that literal is rejected along with
        // empty strings.
        boolean validButtonEnabledBackgroundColorTopLeft = (buttonEnabledBackgroundColorTopLeft != null && !buttonEnabledBackgroundColorTopLeft.equals("null") && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0);
        boolean validButtonEnabledBackgroundColorBottomRight = (buttonEnabledBackgroundColorBottomRight != null && !buttonEnabledBackgroundColorBottomRight.equals("null") && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0);

        // Precedence: a two-color gradient if both endpoints are valid, else the action button
        // color, else the membership button color, else the backgrounds are left unchanged. Only
        // checkInButton and yesButton are styled; noButton keeps its layout background.
        if (validButtonEnabledBackgroundColorTopLeft && validButtonEnabledBackgroundColorBottomRight) {
            int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);

            int [] colors = {topLeftColor, bottomRightColor};

            // The orientation is TOP_BOTTOM, so the "TopLeft" color runs along the top edge and
            // the "BottomRight" color along the bottom.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            // A single solid color is used when the gradient endpoints are not both valid.
            int carWashMembershipActionButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(carWashMembershipActionButtonBackgroundColor);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            // Last fallback: the general membership button color is used only when the action
            // button color is absent or invalid.
            int carWashMembershipButtonBackgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(carWashMembershipButtonBackgroundColor);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    /**
     * Opens service selection with whatever location was last chosen. Both values can be null if
     * no path set them, and HashMap accepts null values.
     */
    private void displayCarWashServicesView() {
        Log.i("INFO", "Display Car Wash Services View...");

        HashMap<String, String> parameters = new HashMap<>();
        // The name and image URL are passed so the service selection screen can show the chosen
        // location.
        parameters.put("com.weldetra.FastLaneAutoWash.KEY_LOCATION_NAME", locationName);
        parameters.put("com.weldetra.FastLaneAutoWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

        ((TabsActivity)getActivity()).displayFragment("CarWashServicesSelectService", "", false, parameters);
    }

    /**
     * Switches to the confirmation view set and loads the matched location's image, showing a
     * placeholder until the download finishes.
     */
    private void displayLocationDetails(String url) {
        Log.i("INFO", "Display Location Details...");

        // Show Location view
        locationNoticeText.setVisibility(View.VISIBLE);
        // These stay visible until Yes navigates away, or until No or a coming-soon alert calls
        // refreshView.
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);

        // Hide Check In view
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        // Set Image
        // Picasso
        Picasso.with(context).load(url).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Checks each condition in turn (fine-location permission, location services on, high-accuracy
     * mode) and starts updates only if all pass. Each failure shows its own prompt instead.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        // Below API 23 permissions are granted at install, so the flag stays true.
        boolean permissionGranted = true;

        // We still check explicitly here for Android version 6 and above

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            // Checked against the application context from AppManager, whose permission state is
            // the same for the whole app.
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }

        // Both settings are read before branching so they can be logged together.
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (permissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Both providers are registered with a 0 ms interval and 0 m distance so a fix
                    // arrives as soon as either provider has one. The listener acts on the first
                    // fix and then unregisters.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);

                    // Disabling the button prevents a second request while one is pending.
                    // refreshView re-enables it.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                displayLocationServicesAvailableAlert();
            }
        }
        else {
            // The fragment's own requestPermissions routes the answer back to
            // onRequestPermissionsResult, where the code 10000 is matched.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * From API 19 this reads LOCATION_MODE, and any mode other than off counts as available.
     * Earlier versions read the allowed-providers list and treat a non-empty list as available.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;

        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // A missing setting leaves the mode at off, so the method reports unavailable rather
            // than failing.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException exception) {
                Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");
            }

            locationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // TextUtils.isEmpty treats both null and "" as no providers.
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");

        return locationServicesAvailable;
    }

    /**
     * From API 19 only LOCATION_MODE_HIGH_ACCURACY passes. Battery-saving or device-only modes
     * return false even though location is on, and requestCurrentLocation then shows the
     * high-accuracy prompt.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyLocationModeEnabled = false;

        if (android.os.Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);

                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException exception) {
                Log.e("ERROR", "Error Getting Location Mode [" + exception.getMessage() + "]");
            }

            // The not-off test is implied by the equality test, so the result depends only on
            // whether the mode is high accuracy.
            highAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            // Before API 19 there is no mode setting, so any enabled provider counts as high
            // accuracy.
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        return highAccuracyLocationModeEnabled;
    }

    /**
     * Tells the user that location is off and opens the system location settings when they press
     * OK.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The user has to tap Check In again after returning, since nothing here
                        // retries automatically.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high-accuracy mode. OK opens the same location settings
     * screen.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        alertDialog.show();
    }

    /**
     * Handles the answer to the fine-location request. On a grant it retries the whole check so
     * the settings are checked too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Results with any other request code are ignored here.
        if (requestCode == 10000) {
            // grantResults is empty when the request was interrupted, and that case is handled the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                requestCurrentLocation();
            }
            else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // On denial the user is told why location is needed, and OK opens the location
                // settings screen.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });

                alertDialog.show();
            }
        }
    }
}
