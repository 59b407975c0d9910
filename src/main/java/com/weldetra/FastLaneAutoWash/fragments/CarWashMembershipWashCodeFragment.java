/*
 * Shows a car wash membership wash code screen and manages that code's lifetime in shared
 * preferences. onViewCreated styles the screen from the app content, takes the program and service
 * from the fragment arguments, and lets a previously stored wash code override them. If no code is
 * stored, it asks the web service for one. refreshView copies the shared fields sWashCode,
 * sBarcodeValue and sCarWashProgramName into the views, both during setup and again when the
 * server answers. The stored code stays until Finished is confirmed (or pressed, for "vacuum"),
 * which clears it and returns to the check-in screen. onStart and onStop raise and then restore
 * window brightness around the visit.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment {

    /**
     * Written in onStart whether or not brightness is changed, so onStop always writes back the
     * value that was in place before this screen started.
     */
    float currentScreenBrightness;
    /**
     * Set by either onAttach overload and cleared in onDetach; used as the context for dialogs and
     * for loading animations.
     */
    Context context;
    FrameLayout frameLayout;
    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageView;
    Button finishedButton;

    /**
     * These five strings are the state shared by setup, refreshView, the Finished handler and the
     * network response; they are persisted together under matching preference keys.
     */
    String sCarWashProgramId;
    String sCarWashProgramName;
    String sWashCode;
    String sBarcodeValue;
    String sCarWashServiceId;

    /**
     * The framework's Context version forwards to the Activity version when the host is an
     * activity, so both overrides may run for one attach; the second call just stores the same
     * reference again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onViewCreated...");

        try {
            // getJSONObject throws when "styles" is missing, which jumps to the catch at the end
            // and skips all remaining setup, including the Finished button and the wash code
            // request.
            JSONObject stylesObject = AppManager.getInstance().appContent.getJSONObject("styles");
            final String backgroundImageUrl = stylesObject.getString("viewBackgroundImageUrl");
            // The background is loaded into an ImageView that is never added to the layout; only
            // its drawable is used, and only on success, as the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    // Set Background with Blur if Option is Set or Not Specified
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur applies when the option is missing (optString gives "") or exactly "Y";
                    // any other value, such as "N", uses the image unblurred.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Shrink Bitmap and Blur Image
                            Bitmap backgroundImageBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy costs far less than blurring the full
                            // image. For example, a 1080x1920 bitmap shrinks to 270x480, is
                            // blurred, and is scaled back by 4 to 1080x1920. An odd width such as
                            // 1081 truncates to 270 and comes back as 1080.
                            int shrinkWidth = (int) (backgroundImageBitmap.getWidth() * .25);
                            int shrinkHeight = (int) (backgroundImageBitmap.getHeight() * .25);
                            Bitmap redacedBitmap = Bitmap.createScaledBitmap(backgroundImageBitmap, shrinkWidth, shrinkHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(redacedBitmap);
                            int blurredWidth = (int) (blurredBitmap.getWidth() * 4.0);
                            int blurredHeight = (int) (blurredBitmap.getHeight() * 4.0);
                            // Apply Blurred Bitmap to ImageView
                            backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, blurredWidth, blurredHeight, false));
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError e) {
                            Log.e("ERROR","OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                // On failure the frame keeps whatever background the layout gave it.
                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            JSONObject carWashMembershipObject = AppManager.getInstance().appContent.getJSONObject("carwashmembership");
            String carWashLogoImageUrl = carWashMembershipObject.getString("carWashLogoImageUrl");
            ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // Picasso rejects an empty path string, so an empty URL is mapped to null, which
            // Picasso accepts as a request with no image.
            Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(logoImageView);

            programName = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);

            // Load Default Parameters Values to Display
            sWashCode = ".....";
            // An empty barcode value makes refreshView skip the barcode, and "....." stays on
            // screen until a code is restored or fetched.
            sBarcodeValue = "";

            // Get Parameters Map from Arguments
            HashMap<String,String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // Without a parameters map the IDs stay empty unless a stored wash code restores them
            // below.
            sCarWashServiceId = sCarWashProgramId = sCarWashProgramName = "";
            if (parametersMap != null) {
                // Get Service ID, Program ID, and Program Name
                sCarWashServiceId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
            }

            // Get Wash Code Parameters
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // All five values are read even when no code is stored; they are used only when the
            // wash code is non-empty.
            String washCode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE","");
            String barcodeValue = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE","");
            String carWashServiceIdValue = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID","");
            String carWashProgramIdValue = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID","");
            String carWashProgramNameValue = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME","");
            // A stored code wins over the arguments, and all five fields are replaced together. So
            // if a code was fetched for one program, reopening the screen with a different program
            // in the arguments still shows the stored code with its original program name and ID.
            if (!washCode.isEmpty()) {
                // Restore Wash Code Variables
                Log.i("INFO","Restoring Wash Code View... Wash Code [" + washCode + "], Program ID [" + carWashProgramIdValue + "], Program Name [" + carWashProgramNameValue + "]");
                sWashCode = washCode;
                sBarcodeValue = barcodeValue;
                sCarWashServiceId = carWashServiceIdValue;
                sCarWashProgramId = carWashProgramIdValue;
                sCarWashProgramName = carWashProgramNameValue;
            }

            // Get Wash Code Text View
            washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_membership_wash_code);

            // Get Barcode Image View
            barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_barcode);

            // Setup Finished Button
            finishedButton = (Button) view.findViewById(R.id.button_car_wash_membership_finished);
            // The handler reads sCarWashProgramId at click time, so it sees any value restored
            // from preferences rather than only the argument value.
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i("INFO","Pressed FINISHED...");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Test if Car Wash Program is "Vacuum"
                    if (sCarWashProgramId.equals("vacuum")) {
                        // Reset Stored Parameters
                        resetStoredParameters();

                        // Display Car Wash Membership Check In Screen
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false,null);
                    }
                    else {
                        // The dialog uses the attached context, so it relies on the fragment still
                        // being attached when the button is pressed.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Finished Your Wash?");
                        alertDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing Required...
                                dialog.dismiss();
                            }
                        });
                        // Only "Yes" clears the stored code; "No" leaves everything in place so
                        // the same code is shown again.
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reset Stored Parameters
                                dialog.dismiss();
                                // Clearing must happen before navigating away; otherwise the next
                                // visit to this screen would find the old code in preferences and
                                // restore it instead of requesting a new one.
                                resetStoredParameters();

                                // Display Car Wash Membership Check In Screen
                                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false,null);
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // Called before any request so the placeholder or the restored code is visible right
            // away; a fetched code arrives later through the response listener, which calls
            // refreshView again.
            refreshView();

            // Test for Empty Wash Code
            if (washCode.isEmpty()) {
                // Get Car Wash Code from Server
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            // Get Thank You Text View
            TextView thankyouTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_thank_you);

            // Get Instructions Text View
            TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_instructions);

            // Set Text Color and Finished Button Color from Stored Styles Colors
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // A colour is applied only when its string contains "rgb", the form passed to
            // getColorWithRGB; other formats are ignored, and the layout's own colours stay.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                thankyouTextView.setTextColor(textColor);
                programName.setTextColor(textColor);
                instructionsTextView.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }

            // The button gets a new rounded rectangle filled with the configured colour, replacing
            // its default background entirely.
            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // An 8 dp radius is converted to pixels because GradientDrawable takes its corner
                // radius in pixels.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                finishedButton.setBackground(gradientDrawable);
            }

            // Animate Car Wash Membership Views
            Animation fadeInSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation fadeInSlideLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation fadeInSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            logoImageView.startAnimation(fadeInSlideDown);
            thankyouTextView.startAnimation(fadeInSlideLeft);
            programName.startAnimation(fadeInSlideLeft);
            instructionsTextView.startAnimation(fadeInSlideLeft);
            finishedButton.startAnimation(fadeInSlideUp);
        }
        catch (JSONException e) {
            Log.e("ERROR","Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onStart...");
        super.onStart();

        // Get Window Parameters from Device
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        // Save Current Screen Brightness
        currentScreenBrightness = layoutParams.screenBrightness;

        // Set Screen Brightness to Full (1.0) if Setting is Set
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Uses the same "Y" test as refreshView, so brightness is raised only when a barcode may
        // be shown.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            layoutParams.screenBrightness = 1f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onStop...");
        super.onStop();

        // Get Window Parameters from Device
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();

        // Reset Screen Brightness to Current Value
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashMembershipWashCodeFragment onDetach...");
        super.onDetach();
        // After detach, displayWashCodeErrorAlert falls back to the activity for its dialog
        // context, or shows no dialog when there is none.
        context = null;
    }

    /**
     * Requires programName, washCodeValue and barcodeImageView to be set, so it can run only after
     * onViewCreated has looked them up.
     */
    private void refreshView() {
        Log.i("INFO","Refresh View...");
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        // Load and Display Barcode if Display Barcode Setting is Set and Barcode is Available
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // If the setting is off or the value is empty, the barcode view is left as it was rather
        // than cleared.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // The barcode is rendered remotely as a horizontal code39 image built from the value,
            // and Picasso loads the returned image into the view.
            String barcodeImageUrl = "https://www.appvendor.example/lib/barcode/barcode.php" + "?" +
                    "text" + "=" + sBarcodeValue + "&" +
                    "size" + "=" + "100" + "&" +
                    "orientation" + "=" + "horizontal" + "&" +
                    "codetype" + "=" + "code39" + "&" +
                    "sizefactor" + "=" + "5";
            Picasso.with(barcodeImageView.getContext()).load(barcodeImageUrl).into(barcodeImageView);
        }

        Log.i("INFO","Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    /**
     * Keys are overwritten with empty strings rather than removed; onViewCreated treats an empty
     * wash code as no stored code. commit() writes synchronously, so the values are saved before
     * the caller navigates.
     */
    private void resetStoredParameters() {
        Log.i("INFO","Reset Stored Parameters");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.commit();
    }

    /**
     * Used for both a server-reported error and a failed request. Either way, nothing has been
     * stored for this code, so leaving the screen needs no reset.
     */
    private void displayWashCodeErrorAlert(final String errorMessage) {
        Log.i("INFO","Display Wash Code Error Alert [" + errorMessage + "]");
        // Dialog context fallback order: the attached context, then the activity. Without either,
        // no dialog is shown. A late network response can arrive after detach.
        Context messageContext = context;
        if (messageContext == null) {
            if (getActivity() == null) {
                return;
            }
            else {
                messageContext = getActivity();
            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(messageContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Display Car Wash Membership Check In Screen
                ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
            }
        });
        // Call Support only opens the dialer, and the screen stays where it is.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callSupport();
            }
        });
        alertDialog.show();
    }

    private void callSupport() {
        Log.i("INFO","Call Support...");
        // ACTION_DIAL opens the dialer with the number filled in and lets the user place the call,
        // so no call permission is needed.
        Intent callSupportIntent = new Intent(Intent.ACTION_DIAL);
        callSupportIntent.setData(Uri.parse("tel:" + "555-555-0100"));
        startActivity(callSupportIntent);
    }

    /**
     * Sends a GET request to the wash code web service and returns at once. The listeners then
     * either show an error alert, or store the new code in the fields, redraw, and persist it with
     * the program details.
     */
    private void getCarWashCode(final String carWashProgramId, final String carWashServiceId) {
        Log.i("INFO","Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values fall back to "" when never stored, and they are then sent as empty query
        // parameters.
        String userEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS","");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID","");

        // Build Local Time String
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Despite the name, the pattern carries only the date, in the device's default time zone,
        // with no time of day.
        String localTime = simpleDateFormat.format(new Date());

        // Build URL to Application Web Service
        String getCarWashCodeUrl = "https://www.appvendor.example/ws/mobile" + "/" + "getcarwashcode.php" + "?" +
                "appid" + "=" + AppManager.getInstance().getAppId() + "&" +
                "locationid" + "=" + locationId + "&" +
                "email" + "=" + Uri.encode(userEmailAddress) + "&" +
                "programid" + "=" + carWashProgramId + "&" +
                "serviceid" + "=" + carWashServiceId + "&" +
                "localtime" + "=" + localTime;

        // Create Success Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    // A response without an "error" field throws here, and the exception is only
                    // logged: no alert is shown, and the placeholder stays on screen.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        // Volley already delivers responses on the main thread, where
                        // runOnUiThread runs the block at once. The else branch does the same work
                        // directly when the fragment has no activity.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO","Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO","Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }

                        // Save Wash Code Values to Shared Preferences
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE", barcodeValue);
                        // The current program and service are saved alongside the code so a later
                        // visit can restore the whole screen from preferences.
                        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);

                        // Increment Review Prompt Interaction Counter
                        if (!sCarWashProgramId.equals("vacuum")) {
                            int promptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            sharedPreferencesEditor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (promptInteractionCount + 1));
                        }

                        // Commit Shared Preferences
                        sharedPreferencesEditor.commit();
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR","Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Create Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport failure, such as no connection, a timeout or a non-2xx status,
                // ends here with a fixed user-facing message.
                Log.i("INFO","Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // Create JsonObjectRequest
        JsonObjectRequest request = new JsonObjectRequest(getCarWashCodeUrl, null, responseListener, errorListener);
        request.setShouldCache(false);

        // Set Retry Policy with Zero Timeout, No Retries and No Backoff
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Get Global Queue and Add Request
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + getCarWashCodeUrl + "]");
    }

}
