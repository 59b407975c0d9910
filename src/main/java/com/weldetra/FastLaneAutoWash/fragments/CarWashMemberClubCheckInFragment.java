/*
 * Runs the membership check in screen: it confirms the user is at a configured wash before they
 * pick a service. On view creation it first looks in shared preferences for a pending QR code
 * purchase or timer flow and, if one is found, hands straight over to that screen. Otherwise,
 * tapping the check in button runs the permission and location setting checks and requests a
 * single location fix. The fix is compared against each location in the app content. A location
 * within its radius switches the layout to a yes/no confirmation, and a change of wash location is
 * saved and pushed to the host activity. The location listener stores the matched name and image
 * URL in fields that the yes button later forwards, and refreshView returns the screen to its
 * starting state after each attempt.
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
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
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
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to TabsActivity for navigation and to BaseActivity for the location
 * refresh calls, so the fragment must be attached to an activity that is an instance of both, or
 * those casts throw.
 */
public class CarWashMemberClubCheckInFragment extends Fragment
{
    /**
     * Set by whichever onAttach overload runs and cleared in onDetach; dialogs and Picasso loads
     * use it, so they depend on running while the fragment is attached.
     */
    Context context;

    ImageView locationImage;
    /**
     * Written only by the location listener when a wash is within range and read by the yes
     * button; until a match happens both this and locationName are null.
     */
    String locationImageUrl;
    String locationName;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView locationNoticeText;
    TextView userConfirmationText;
    TextView infoMessageText;
    FrameLayout frameLayout;

    /**
     * Created in onViewCreated on the normal path; the listener is registered by
     * requestCurrentLocation and unregistered after its first fix or in onDestroyView.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Both attach overloads go through onAttachToContext, so the context field is filled whichever
     * variant the platform calls on the running API level.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    /**
     * Assigning the field from this overload too stores the same host reference, so running both
     * overloads leaves the same state as running one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_check_in, container, false);
    }

    /**
     * Works in three phases: resume a pending QR code flow and return early, otherwise look up the
     * views, build the location listener and wire the buttons, then apply styles and possibly show
     * a review prompt. On the early return paths no view field, location manager or listener is
     * assigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onViewCreated...");

        // The same preferences file is read again inside the listener for the stored location id
        // and email, and written there when the wash location changes.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Check if there was an in progress Automatic Discount Club purchase via QR code...

        final String consumerAutomaticDiscountClubQrCodeOrderReferenceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");

        // A non-empty order reference id marks a pending automatic purchase, and the empty default
        // means none is pending. This check runs before the timer check, so if both kinds of state
        // are stored the automatic screen wins.
        if (!consumerAutomaticDiscountClubQrCodeOrderReferenceId.isEmpty())
        {
            final String consumerAutomaticDiscountClubQrCodeProgramId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            final String consumerAutomaticDiscountClubQrCodeProgramName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            final String consumerAutomaticDiscountClubQrCodePlanId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            final String consumerAutomaticDiscountClubQrCodeVehicleId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            final String consumerAutomaticDiscountClubQrCodePosType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // The discount club flag is fixed to Y on this path because it only runs when an order
            // reference id exists; the other values are passed through exactly as stored, empty
            // strings included.
            final HashMap<String, Serializable> parametersMap = new HashMap<>();
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", consumerAutomaticDiscountClubQrCodeProgramId);
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", consumerAutomaticDiscountClubQrCodeProgramName);
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", consumerAutomaticDiscountClubQrCodePlanId);
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID", consumerAutomaticDiscountClubQrCodeVehicleId);
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", consumerAutomaticDiscountClubQrCodeOrderReferenceId);
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE", consumerAutomaticDiscountClubQrCodePosType);

            ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);

            // Returning skips all view setup, so the check in layout is never prepared while a
            // purchase is pending.
            return;
        }
        else
        {
            // Check if there was a QR Code / Timer Program in progress...

            final String consumerQrCodeTimerProgramId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");

            // A stored timer program id marks a timer flow in progress; the other timer values are
            // read only once this is known.
            if (!consumerQrCodeTimerProgramId.isEmpty())
            {
                final String consumerQrCodeTimerProgramName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                final String consumerQrCodeTimerPlanId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                final String consumerQrCodeTimerVehicleId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                final String consumerQrCodeTimerDiscountClubOrderReferenceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                final String consumerQrCodeTimerTransactionId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                // Defaults to false, so a missing flag resumes the countdown screen rather than
                // the count-up one.
                final boolean consumerQrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

                final HashMap<String, Serializable> parametersMap = new HashMap<>();
                // The discount flag is derived, not stored: a stored order reference such as abc
                // gives Y and an empty one gives N, and the reference itself is put in the map
                // either way.
                boolean hasDiscountClub = !consumerQrCodeTimerDiscountClubOrderReferenceId.isEmpty();
                String hasDiscountClubValue = (hasDiscountClub) ? "Y" : "N";

                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", consumerQrCodeTimerProgramId);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", consumerQrCodeTimerProgramName);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", consumerQrCodeTimerPlanId);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID", consumerQrCodeTimerVehicleId);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", hasDiscountClubValue);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", consumerQrCodeTimerDiscountClubOrderReferenceId);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", consumerQrCodeTimerTransactionId);

                // The two timer screens receive the same parameter map; only the stored count-up
                // flag decides which one opens.
                if (consumerQrCodeTimerCountUpStarted)
                {
                    ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                }
                else
                {
                    ((TabsActivity) this.getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }

                // As above, returning leaves every view field unassigned, which is why
                // onDestroyView checks for null.
                return;
            }
        }

        // Logo area...

        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        // The logo URL comes from the carwashmembership section of the app content, and Picasso
        // fills the image view once the download finishes.
        ImageView appLogoImage = view.findViewById(R.id.img_car_wash_member_club_app_logo);

        Picasso.with(context)
                .load(carWashLogoImageUrl)
                .into(appLogoImage);

        // These fields are assigned only on this path, after the early returns; refreshView, the
        // listener and the button handlers all use them.
        locationNoticeText = view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
        locationImage = view.findViewById(R.id.img_car_wash_member_club_location);
        userConfirmationText = view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
        checkInButton = view.findViewById(R.id.button_car_wash_member_club_check_in);
        yesButton = view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
        noButton = view.findViewById(R.id.button_car_wash_member_club_check_in_no);
        infoMessageText = view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);
        // Obtained from the application-level AppManager context, so getting the service does not
        // depend on the fragment context field.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Handles the first fix from either provider in four steps: report a debug message if no
        // location is in range, apply an optional coordinate override, find the first configured
        // location within its radius and act on it, then unregister itself so each check in uses
        // one fix.
        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

                // For error string reporting below...

                boolean anyClose = false;
                // Starts at Float.MAX_VALUE so the first measured distance always replaces it;
                // with an empty locations array it stays at that value and is reported unchanged.
                float closestDistance = Float.MAX_VALUE;

                // This first pass measures from the device coordinates, before the override below
                // is applied, so the failure report shows where the device really was. It stops at
                // the first location in range; for example, distances of 900 m and 40 m with radii
                // of 100 m and 50 m give a closest distance of 40 and anyClose true at the second
                // entry.
                for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++)
                {
                    JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);

                    String latitude = locationObject.optString("latitude");
                    String longitude = locationObject.optString("longitude");
                    String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                    if (latitude != null && longitude != null)
                    {
                        Location targetLocation = new Location("");
                        targetLocation.setLatitude(Double.valueOf(latitude));
                        targetLocation.setLongitude(Double.valueOf(longitude));

                        float distance = location.distanceTo(targetLocation);
                        if (distance < closestDistance)
                        {
                            closestDistance = distance;
                        }

                        // The comparison is inclusive: a distance exactly equal to the detection
                        // radius counts as close, in both passes.
                        if (distance <= Float.valueOf(detectionRadiusMeters))
                        {
                            anyClose = true;
                            break;
                        }
                    }
                }

                // Only attempts with no location in range send a report; the stored location id
                // and email are included as read and may be empty, for example on a first check
                // in.
                if (!anyClose)
                {
                    final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
                    String consumerEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

                    String debugString = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() +
                            "]<br /><br />Location ID [" + locationId +
                            "]<br /><br />Email [" + consumerEmailAddress +
                            "]<br /><br />Current Latitude [" + location.getLatitude() +
                            "]<br /><br />Current Longitude [" + location.getLongitude() +
                            "]<br /><br />Closest Distance to Car Wash Location [" + closestDistance + " Meters]";

                    AppManager.getInstance().sendDebugMessage(debugString);
                }

                // Location override from app styles...

                String locationOverrideLatitude = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                String locationOverrideLongitude = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");

                // Both override values must be non-empty. When they are, the received Location
                // object itself is changed, so the second pass measures from the override point
                // instead of the device position; if only one value is set, the device coordinates
                // are kept.
                if (!locationOverrideLatitude.isEmpty() && !locationOverrideLongitude.isEmpty())
                {
                    Log.i("INFO", "Latitude Override Member [" + locationOverrideLatitude + "], Longitude Override Member [" + locationOverrideLongitude + "]");

                    location.setLatitude(Double.valueOf(locationOverrideLatitude));
                    location.setLongitude(Double.valueOf(locationOverrideLongitude));
                }

                // The second pass repeats the distance check, now with any override applied, and
                // this time acts on the match.
                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");

                // Search over all locations in the app...

                String locationId = null;
                // locationId stays null when nothing matches, which selects the not-close-enough
                // branch below. comingSoon takes the matched entry's value, which optString
                // returns as empty when absent, and only the exact value Y blocks the check in.
                String comingSoon = "N";

                // Picks the first entry in array order whose radius contains the point, not the
                // nearest one; with overlapping radii the order of the locations in the app
                // content decides the wash.
                for (int i = 0; i < locationsArray.length(); i++)
                {
                    JSONObject currentLocationObject = locationsArray.optJSONObject(i);

                    String currentLatitude = currentLocationObject.optString("latitude");
                    String currentLongitude = currentLocationObject.optString("longitude");
                    String locationImageUrl = currentLocationObject.optString("locationImageUrl");
                    String currentLocationIdentifier = currentLocationObject.optString("locationId");
                    String locationName = currentLocationObject.optString("locationName");
                    String currentComingSoon = currentLocationObject.optString("comingSoon");
                    String detectionRadiusMeters = currentLocationObject.optString("detectionRadiusMeters");

                    if (currentLatitude != null && currentLongitude != null)
                    {
                        Location currentWashLocation = new Location("");
                        currentWashLocation.setLatitude(Double.valueOf(currentLatitude));
                        currentWashLocation.setLongitude(Double.valueOf(currentLongitude));

                        float distanceTo = location.distanceTo(currentWashLocation);

                        // Logs each comparison so the distances and radii behind a match or miss
                        // can be read back from the log.
                        Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + currentLatitude + "], Longitude [" + currentLongitude + "] is [" + distanceTo + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                        if (distanceTo <= Float.valueOf(detectionRadiusMeters))
                        {
                            locationId = currentLocationIdentifier;
                            comingSoon = currentComingSoon;

                            // The outer fields must be named through the fragment because the
                            // local variables of the same names shadow them; the yes button reads
                            // these values later.
                            CarWashMemberClubCheckInFragment.this.locationName = locationName;
                            CarWashMemberClubCheckInFragment.this.locationImageUrl = locationImageUrl;

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName +  "]...");

                            // Transition UI into confirmation state...

                            locationNoticeText.setVisibility(View.VISIBLE);
                            locationImage.setVisibility(View.VISIBLE);
                            userConfirmationText.setVisibility(View.VISIBLE);
                            yesButton.setVisibility(View.VISIBLE);
                            noButton.setVisibility(View.VISIBLE);
                            // Hiding the check in button while the yes/no choice is shown keeps a
                            // second request from starting; refreshView shows it again and
                            // reverses this whole set of visibility changes.
                            checkInButton.setVisibility(View.GONE);
                            infoMessageText.setVisibility(View.GONE);

                            // Load Location Image...

                            Picasso.with(CarWashMemberClubCheckInFragment.this.context)
                                    .load(locationImageUrl)
                                    .placeholder(R.drawable.car_wash_location_loading)
                                    .into(locationImage);

                            // Stops at the first match so its id, coming soon flag, name and image
                            // stay the ones used below.
                            break;
                        }
                    }
                }

                // A match is handled in one of two ways: a coming soon location is refused,
                // otherwise a change of wash location is saved and propagated.
                if (locationId != null)
                {
                    // Handle locations that are in app config but coming soon...

                    if (comingSoon.equals("Y"))
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        // Resets to the initial layout even though the confirmation views were
                        // just shown, so a coming soon match ends back at the check in button with
                        // the dialog on top.
                        CarWashMemberClubCheckInFragment.this.refreshView();
                    }
                    else
                    {
                        // Check to see if current location ID is the same (user has not changed wash locations)...

                        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // The empty default means the first successful check in always counts as a
                        // change of location.
                        String currentLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

                        // Everything below runs only when the matched wash differs from the stored
                        // one; checking in again at the same wash leaves the confirmation layout
                        // showing and skips the refresh work.
                        if (!currentLocationId.equals(locationId))
                        {
                            // Store location ID preference...

                            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                            sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", locationId);
                            // commit writes synchronously, so the new id is stored before the
                            // customer setup and the activity refresh calls below read it.
                            sharedPreferencesEditor.commit();

                            // A customer id is created only when AppManager reports a non-empty
                            // publishable key; with no key configured this step is skipped.
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty())
                            {
                                // Setup Stripe customer...

                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Setup One Signal location tag...

                            try
                            {
                                // Tags the push subscription with the new location id through
                                // OneSignal so it follows the wash the user last checked in at.
                                JSONObject tagsJsonObj = new JSONObject();
                                tagsJsonObj.put("locationId", locationId);

                                OneSignal.sendTags(tagsJsonObj);
                            }
                            catch (JSONException e)
                            {
                                // A JSON failure here is only logged; saving the id in the
                                // activity and the refresh calls still run.
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // Save location ID in activity...

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).saveLocationId(locationId);

                            // Refresh services, etc for new location ID...

                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getMenuItems("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                            ((BaseActivity) CarWashMemberClubCheckInFragment.this.getActivity()).getPushNotificationHistory();
                        }
                    }
                }
                else
                {
                    // Falls back to getActivity when the context field is null, which happens
                    // after onDetach; the other dialogs in this class use the field directly.
                    Context alertDialogContext = (CarWashMemberClubCheckInFragment.this.context != null) ? CarWashMemberClubCheckInFragment.this.context : CarWashMemberClubCheckInFragment.this.getActivity();
                    AlertDialog alertDialog = new AlertDialog.Builder(alertDialogContext).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();

                    // After the dialog is shown the layout returns to its initial state and the
                    // check in button is enabled again for another try.
                    CarWashMemberClubCheckInFragment.this.refreshView();
                }

                // Remove location listener updates...

                locationManager.removeUpdates(locationListener);
            }

            // These three callbacks are empty, so provider status changes are ignored. If no fix
            // arrives, the request keeps waiting with the button disabled until a fix comes or the
            // view is destroyed.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };

        // Starts the permission and settings checks; the location request itself happens only when
        // all of them pass.
        checkInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CHECK IN...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                CarWashMemberClubCheckInFragment.this.requestCurrentLocation();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed YES...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Reads the parameter map passed in this fragment's arguments under
                // BUNDLE_PARAMETERS_MAP and adds the matched location name and image URL before
                // opening service selection. It relies on the fragment having been given that
                // argument.
                HashMap<String, Serializable> parameters = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_LOCATION_NAME", locationName);
                parameters.put("com.weldetra.FastLaneAutoWash.KEY_LOCATION_IMAGE_URL", locationImageUrl);

                ((TabsActivity) CarWashMemberClubCheckInFragment.this.getActivity()).displayFragment("CarWashMemberClubSelectService", "", false, parameters);
            }
        });

        // A no is handled like an unmatched fix: the same not-close-enough message is shown and
        // the layout is reset. The stored location id and the matched name and image fields are
        // left as they were.
        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed NO...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                AlertDialog alertDialog = new AlertDialog.Builder(CarWashMemberClubCheckInFragment.this.context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                CarWashMemberClubCheckInFragment.this.refreshView();
            }
        });

        // Style Setup...

        refreshView();

        // Start-up review prompt system (display only when appropriate)...

        String googleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

        // The review prompt manager is chosen by whether the googlereviews section has a URL; when
        // it is empty, YelpReviewManager is used instead.
        if (!googleReviewsUrl.isEmpty())
        {
            // Each manager receives this fragment and its context and decides inside its check
            // call whether to show anything.
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, this.context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        }
        else
        {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, this.context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    /**
     * The null check covers the early return paths in onViewCreated, where neither the manager nor
     * the listener is created.
     */
    @Override
    public void onDestroyView()
    {
        // A pending check in is dropped with the view; a new view starts with the button enabled.
        if (locationManager != null && locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubCheckInFragment onDetach...");
        super.onDetach();

        // Cleared after super.onDetach, which leaves the field null for anything that runs later;
        // this is the case the listener's failure dialog guards against.
        this.context = null;
    }

    /**
     * Resets the screen to its initial check in state and reapplies styles from the styles section
     * of the app content on every call, so it serves both at setup and after each finished,
     * refused or declined attempt.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");

        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Missing style values fall back to built-in text, since optString returns an empty string
        // for an absent key.
        String checkInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if (checkInButtonTitle.isEmpty())
            checkInButtonTitle = "Check In";

        // Re-enables the button that requestCurrentLocation disabled while waiting for a fix.
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        String checkInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if (checkInMessage.isEmpty())
            checkInMessage = "Tap below when\nyou are ready\nto start your wash!";

        infoMessageText.setText(checkInMessage);

        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

        // Colours are applied only when the style string contains rgb, the form passed to
        // getColorWithRGB; any other value keeps the colours from the layout.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0)
        {
            int textColorColor = AppManager.getInstance().getColorWithRGB(textColor);
            locationNoticeText.setTextColor(textColorColor);
            userConfirmationText.setTextColor(textColorColor);
        }

        // Car Wash App Membership check in background color...

        String checkInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");

        if (!checkInMessageBackgroundColor.isEmpty() && checkInMessageBackgroundColor.indexOf("rgb") >= 0)
        {
            int color = AppManager.getInstance().getColorWithRGB(checkInMessageBackgroundColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            // The same getPixelValueFromDpValue(8) radius is used for every rounded background
            // built in this method.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(color);

            infoMessageText.setBackground(gradientDrawable);
        }

        // Button...

        String buttonEnabledColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // The literal string null is treated as unset because optString returns it for a JSON null
        // value. Despite the top-left and bottom-right names, the two colours form a top to bottom
        // gradient.
        boolean buttonEnabledColorTopLeftSet = (buttonEnabledColorTopLeft != null && !"null".equals(buttonEnabledColorTopLeft) && !buttonEnabledColorTopLeft.isEmpty() && buttonEnabledColorTopLeft.indexOf("rgb") >= 0);
        boolean buttonEnabledColorBottomRightSet = (buttonEnabledColorBottomRight != null && !"null".equals(buttonEnabledColorBottomRight) && !buttonEnabledColorBottomRight.isEmpty() && buttonEnabledColorBottomRight.indexOf("rgb") >= 0);

        // Button backgrounds are chosen in priority order: the two-colour gradient, then the
        // single action button colour, then the general button colour. If none is usable the
        // layout backgrounds stay, and the no button is never restyled here.
        if (buttonEnabledColorTopLeftSet && buttonEnabledColorBottomRightSet)
        {
            int[] colors = new int[]{
                    AppManager.getInstance().getColorWithRGB(buttonEnabledColorTopLeft),
                    AppManager.getInstance().getColorWithRGB(buttonEnabledColorBottomRight)};

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            checkInButton.setBackground(gradientDrawable);
            yesButton.setBackground(gradientDrawable);
        }
        else
        {
            if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0)
            {
                int carWashMembershipActionButtonColorColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(carWashMembershipActionButtonColorColor);

                checkInButton.setBackground(gradientDrawable);
                yesButton.setBackground(gradientDrawable);
            }
            else
            {
                if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0)
                {
                    int buttonColorColor = AppManager.getInstance().getColorWithRGB(buttonColor);

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(buttonColorColor);

                    checkInButton.setBackground(gradientDrawable);
                    yesButton.setBackground(gradientDrawable);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: permission first, and if it is missing the system request is
     * made and nothing else happens, with the result callback calling this method again. Then
     * location services, then high accuracy mode; both providers are requested only when all three
     * pass. The request code 10000 must match the value checked in onRequestPermissionsResult.
     */
    private void requestCurrentLocation()
    {
        Log.i("INFO", "Request Current Location...");

        // Check if the app has ACCESS_FINE_LOCATION permission...

        boolean locationPermissionGranted = true;

        // Below API 23 the permission is granted at install time, so the flag stays true there.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                locationPermissionGranted = false;
            }
        }

        // Check if location services are available under device settings...

        boolean locationServicesAvailable = this.isLocationServicesAvailable();

        // Check if location mode high accuracy is enabled under device settings...

        boolean highAccuracyLocationModeEnabled = this.isHighAccuracyLocationModeEnabled();

        // Log result...

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + locationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");

        if (locationPermissionGranted)
        {
            // ACCESS_FINE_LOCATION permission is granted...

            // Check if location services are available under device settings...

            if (locationServicesAvailable)
            {
                // Location services are available under device settings...

                // Check if location mode high accuracy is enabled under device settings...

                if (highAccuracyLocationModeEnabled)
                {
                    // Location mode high accuracy is enabled under device settings...

                    // Request current location...

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    // Both providers are registered with zero minimum time and distance, so
                    // whichever delivers first triggers the listener, which then removes itself
                    // from both.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // Disable check in button and display updating text...

                    infoMessageText.setText("Requesting Location...");
                    // The disabled button blocks repeat requests while waiting; only refreshView
                    // or a new view enables it again.
                    checkInButton.setEnabled(false);
                }
                else
                {
                    // Location mode high accuracy is not enabled under device settings...

                    // Display message letting user know to enable location mode high accuracy under device settings...

                    this.displayLocationModeHighAccuracyAlert();
                }
            }
            else
            {
                // Location services are not available under device settings...

                // Display message letting user know to enable location under device settings...

                this.displayLocationServicesAvailableAlert();
            }
        }
        else
        {
            // ACCESS_FINE_LOCATION permission is not granted...

            // Request permission for ACCESS_FINE_LOCATION if not set already...

            this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On API 19 and later LOCATION_MODE is read, and if the setting is missing the mode stays 0,
     * the off value, so the result is false. Earlier versions count any non-empty list of allowed
     * providers as available.
     */
    private boolean isLocationServicesAvailable()
    {
        boolean isLocationServicesAvailable = false;

        if (Build.VERSION.SDK_INT >= 19)
        {
            // Find out if GPS is enabled or not...

            int locationMode = 0;

            try
            {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // Checks location mode for GPS enabled status using these settings:
            //
            // 0 - Off (GPS disabled)
            // 1 - Device Only (GPS enabled but cellular/WiFi not available for location)
            // 2 - Battery Saving (GPS enabled and cellular/WiFi available for location but less accurate)
            // 3 - High Accuracy (GPS enabled and cellular/WiFi available for location)

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
            {
                isLocationServicesAvailable = true;
            }
        }
        else
        {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            isLocationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "Location Services Available [" + isLocationServicesAvailable + "]");

        return isLocationServicesAvailable;
    }

    /**
     * On API 19 and later this returns true only for LOCATION_MODE_HIGH_ACCURACY, so device only
     * and battery saving modes fail. Below API 19 it gives the same answer as
     * isLocationServicesAvailable, any allowed provider.
     */
    private boolean isHighAccuracyLocationModeEnabled()
    {
        boolean isHighAccuracyLocationModeEnabled = false;

        if (Build.VERSION.SDK_INT >= 19)
        {
            // Find out if GPS is enabled or not...

            int locationMode = 0;

            try
            {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            // Checks location mode for GPS enabled status using these settings:
            //
            // 0 - Off (GPS disabled)
            // 1 - Device Only (GPS enabled but cellular/WiFi not available for location)
            // 2 - Battery Saving (GPS enabled and cellular/WiFi available for location but less accurate)
            // 3 - High Accuracy (GPS enabled and cellular/WiFi available for location)

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
            {
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                {
                    isHighAccuracyLocationModeEnabled = true;
                }
            }
        }
        else
        {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            isHighAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");

        return isHighAccuracyLocationModeEnabled;
    }

    /**
     * The OK button opens the system location settings after dismissing the dialog; the check is
     * not re-run on return, so the user must tap check in again.
     */
    private void displayLocationServicesAvailableAlert()
    {
        Log.i("INFO", "Display Location Services Available Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as the services alert but reached when location is on in a mode other than high
     * accuracy.
     */
    private void displayLocationModeHighAccuracyAlert()
    {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        alertDialog.show();
    }

    /**
     * Only request code 10000, the one used in requestCurrentLocation, is handled. An empty result
     * array, as when the request is interrupted, is treated as a denial; a grant re-runs the whole
     * check chain from the permission step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 10000)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                this.requestCurrentLocation();
            }
            else
            {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // The denial dialog also sends the user to the location settings screen when
                // dismissed; the permission request is not repeated automatically.
                AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                alertDialog.show();
            }
        }
    }
}
