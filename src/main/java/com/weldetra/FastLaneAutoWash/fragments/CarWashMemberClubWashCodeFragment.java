/*
 * Shows a member's car wash code as text and, when the app content's styles enable it, as a
 * barcode image fetched from a web service. onViewCreated first fills the fields from the
 * arguments map, then overwrites them with a code saved in shared preferences if one exists,
 * styles the screen, and calls getCarWashCode only when nothing was saved. A successful code reply
 * sets the fields, calls refreshView and persists every value under the preference keys that
 * resetStoredParameters later clears. When the code carries a pre-authorization transaction id, a
 * Timer polls the transaction status every 1.5 seconds until a completed status arrives or the
 * fragment detaches, and the Finished button stays disabled meanwhile. onStart raises screen
 * brightness while barcodes are displayed and onStop puts back the value it captured.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.CarWashExtraItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the lifecycle methods, the button and dialog listeners, the timer
 * task and the Volley callbacks, so each of these paths sees whatever value the last one wrote.
 */
public class CarWashMemberClubWashCodeFragment extends Fragment {

    /**
     * Starts as the "....." placeholder in onViewCreated and keeps it until a saved code is
     * restored or the code request succeeds.
     */
    String sWashCode;
    /**
     * Empty means refreshView loads no barcode image, even when barcode display is switched on in
     * the styles.
     */
    String sBarcodeValue;
    /**
     * A non-empty id marks a pre-authorization code: it disables the Finished button, starts the
     * status poll and is sent as "id" in each status request.
     */
    String sPreAuthorizationTransactionId;
    /**
     * Selects one of four instruction texts ("drb", "ics", "washify", "unitec"); any other value,
     * including empty, keeps the layout's own text.
     */
    String sPosType;
    /**
     * Sent as the codetype query value of the barcode image request; defaults to "code39" when
     * neither the arguments nor the saved state supply one.
     */
    String sBarcodeType;
    /**
     * Decimal text giving the barcode width as a fraction of the window width, parsed with
     * Double.valueOf; only values below 0.9 change the image width.
     */
    String sBarcodePercentWidth;
    /**
     * Epoch milliseconds at which the code was received; 0 means no code yet and hides the
     * timestamp row.
     */
    long washCodeTimestampUTC;
    String sCarWashServiceId;
    String sCarWashProgramId;
    /**
     * Shown as the program line, with any extras appended in parentheses by refreshView.
     */
    String sCarWashProgramName;
    String sVehicleId;
    /**
     * Starts empty so refreshView can iterate it before any extras are deserialized.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    /**
     * Set on attach and cleared on detach, so code that runs late must check it or fall back to
     * getActivity.
     */
    Context context;
    TextView programName;
    TextView vehicleMakeModelColor;
    TextView licensePlateNumber;
    TextView washCodeValue;
    TextView washCodeTimestamp;
    TextView thankYou;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Window brightness captured in onStart before any override, written back in onStop.
     */
    float currentScreenBrightness;
    /**
     * Non-null only while polling; setupStatusCheckTimer uses it to avoid a second timer and
     * processTransactionStatusUpdate uses it to drop replies that arrive after polling stopped.
     */
    Timer timer;
    /**
     * Reset for each new view in onViewCreated, so the old-code alert can appear at most once per
     * view.
     */
    boolean oldWashCodeAlertShown;

    /**
     * Both attach overloads route to onAttachToContext, so the field holds the host whichever one
     * the platform calls, and a call to both stores the same host twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Platform levels that predate onAttach(Context) call only this overload, so it also has to
     * store the host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_member_club_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onViewCreated...");

        // The logo URL comes from the "carwashmembership" section of the app content; a blank
        // value is turned into null below so Picasso is never asked to load an empty path.
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        Picasso.with(context).load(logoImageUrl.isEmpty() ? null : logoImageUrl).into(logoImageView);

        programName = view.findViewById(R.id.text_car_wash_member_club_program_name);

        // Defaults are set before reading the arguments so any key missing from the map leaves a
        // usable value; the placeholder code stays visible until a real code arrives.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0;
        sPosType = "";
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";
        sVehicleId = "";
        // getArguments must be non-null here; the map itself may be absent, in which case only the
        // defaults and any saved state are used.
        HashMap<String, String> parameterItems = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        if (parameterItems != null) {
            sCarWashServiceId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
            // Each optional key is null-checked and falls back to the same default set above, so a
            // missing key never replaces a default with null.
            sPosType = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE") == null ? "" : parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
            sBarcodeType = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_TYPE") == null ? "code39" : parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_PERCENT_WIDTH");
            sVehicleId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID") == null ? "" : parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
            // Extras travel as a JSON string and are turned into CarWashExtraItem objects by
            // AppManager; with no string the list stays empty.
            String selectedExtrasJson = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");

            if (selectedExtrasJson != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedExtrasJson);
            }
        }

        // Saved state from an earlier visit; each getString default matches the field default,
        // except the wash code, whose empty default means nothing is saved.
        SharedPreferences sharedPreferences = ((AppManager)AppManager.getInstance()).getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sharedPreferencesWashCode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE", "");
        String sharedPreferencesWashBarcodeValue = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE", "");
        long sharedPreferencesWashCodeMemberTimestamp = sharedPreferences.getLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        String sharedPreferencesSelectedServiceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        String sharedPreferencesSelectedProgramId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        String sharedPreferencesSelectedProgramName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        String sharedPreferencesPreAuthorizationTransactionId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", "");
        String sharedPreferencesPosType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        String sharedPreferencesBarcodeType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "code39");
        String sharedPreferencesBarcodePercentWidth = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "0.9");
        String sharedPreferencesSelectedProgramExtras = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        String sharedPreferencesValueVehicleId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");

        // A non-empty saved code means one was generated and not yet cleared by
        // resetStoredParameters; every saved value then replaces the argument values, including
        // program and service, so the screen shows the earlier code and its program rather than
        // the newly passed one.
        if (!sharedPreferencesWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sharedPreferencesWashCode + "], Program ID [" + sharedPreferencesSelectedProgramId + "], Program Name [" + sharedPreferencesSelectedProgramName + "]");

            sWashCode = sharedPreferencesWashCode;
            sBarcodeValue = sharedPreferencesWashBarcodeValue;
            washCodeTimestampUTC = sharedPreferencesWashCodeMemberTimestamp;
            sCarWashServiceId = sharedPreferencesSelectedServiceId;
            sCarWashProgramId = sharedPreferencesSelectedProgramId;
            sCarWashProgramName = sharedPreferencesSelectedProgramName;
            sPreAuthorizationTransactionId = sharedPreferencesPreAuthorizationTransactionId;
            sPosType = sharedPreferencesPosType;
            sBarcodeType = sharedPreferencesBarcodeType;
            sBarcodePercentWidth = sharedPreferencesBarcodePercentWidth;
            sVehicleId = sharedPreferencesValueVehicleId;

            // An empty saved extras string keeps whatever list was deserialized from the arguments
            // above instead of clearing it.
            if (!sharedPreferencesSelectedProgramExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sharedPreferencesSelectedProgramExtras);
            }

            // A restored pre-authorization code resumes polling, so the screen still learns when
            // that transaction completes.
            if (!sPreAuthorizationTransactionId.isEmpty()) {
                setupStatusCheckTimer();
            }
        }

        vehicleMakeModelColor = view.findViewById(R.id.text_car_wash_member_club_vehicle_make_model_color);
        licensePlateNumber = view.findViewById(R.id.text_car_wash_member_club_license_plate_number);
        washCodeValue = view.findViewById(R.id.text_car_wash_member_club_wash_code);

        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_member_barcode_top_screen);
        String showBarcodeInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode view is shown only when the styles flag is exactly "Y"; any other value,
        // including blank, hides it.
        int visibility = (!showBarcodeInfo.isEmpty() && showBarcodeInfo.equals("Y")) ? View.VISIBLE : View.GONE;
        barcodeImageViewTopScreen.setVisibility(visibility);

        washCodeTimestamp = view.findViewById(R.id.text_car_wash_member_club_wash_code_timestamp);

        TextView instructions = view.findViewById(R.id.text_car_wash_member_club_instructions);

        // Change Instructions for Time Charge Car Wash Plans
        if (parameterItems != null && (parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE") != null && parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE").equals("Y"))) {
            // The POS-type branches below run after this one and overwrite this text whenever the
            // POS type matches one of them, so the time-charge text survives only for other POS
            // types.
            instructions.setText("Please have the cashier scan this code");
        }

        // Each recognised POS type sets its own instructions and shrinks the code text to 10 dp;
        // getPixelValueFromDpValue already returns pixels, which is why the unit is
        // COMPLEX_UNIT_PX.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        }
        else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // Instruction text for "ics" can be set in the styles; a blank value falls back to the
            // built-in sentence.
            String dynamicInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(dynamicInstructions.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : dynamicInstructions);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        }
        else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        }
        else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        }

        finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_finished);
        // The click handler reads sCarWashProgramId when clicked, so it sees whatever value
        // restore or the arguments left there.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // A vacuum program clears the saved state and goes to the summary with no
                // confirmation; every other program asks first, and "Yes" follows the same
                // clear-then-navigate path through displayNextView.
                if (sCarWashProgramId.equals("vacuum")) {
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
                else {
                    // Title and message come from the styles, each falling back to built-in text
                    // when blank.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    String alertTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                    String alertMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                    alertTitle = alertTitle.isEmpty() ? "Finished Your Wash?" : alertTitle;
                    alertMessage = alertMessage.isEmpty() ? "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code." : alertMessage;
                    alertDialog.setTitle(alertTitle);
                    alertDialog.setMessage(alertMessage);
                    // "No" only dismisses, leaving the saved code in place, so coming back to this
                    // screen restores the same code.
                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                            dialog.dismiss();
                            displayNextView();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        thankYou = view.findViewById(R.id.text_car_wash_member_club_thank_you);

        // A colour is applied only when the string contains "rgb", the form getColorWithRGB
        // parses; it recolours four text views but not the timestamp or vehicle rows.
        String programSpecificTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        if (!programSpecificTextColor.isEmpty() && programSpecificTextColor.indexOf("rgb") >= 0) {
            int textColorRGB = AppManager.getInstance().getColorWithRGB(programSpecificTextColor);
            thankYou.setTextColor(textColorRGB);
            programName.setTextColor(textColorRGB);
            instructions.setTextColor(textColorRGB);
            washCodeValue.setTextColor(textColorRGB);
        }

        String topButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String bottomButtonColorString = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String programSpecificButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        // The gradient needs both colours: each must be non-null, not the literal text "null", not
        // blank and contain "rgb", otherwise the single program colour is tried instead.
        boolean buttonColorsAvailable = (topButtonColorString != null && !"null".equals(topButtonColorString) && !topButtonColorString.isEmpty() && topButtonColorString.indexOf("rgb") >= 0);
        buttonColorsAvailable = buttonColorsAvailable && (bottomButtonColorString != null && !"null".equals(bottomButtonColorString) && !bottomButtonColorString.isEmpty() && bottomButtonColorString.indexOf("rgb") >= 0);

        // Order of preference: a top-to-bottom two-colour gradient, then one flat program colour,
        // both with 8 dp rounded corners; with neither, the layout's own background stays.
        if (buttonColorsAvailable) {
            int topButtonColor = AppManager.getInstance().getColorWithRGB(topButtonColorString);
            int bottomButtonColor = AppManager.getInstance().getColorWithRGB(bottomButtonColorString);

            int[] viewBackgroundColors = new int[] {topButtonColor, bottomButtonColor};
            GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, viewBackgroundColors);
            backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundGradient.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(backgroundGradient);
        }
        else if (!programSpecificButtonColor.isEmpty() && programSpecificButtonColor.indexOf("rgb") >= 0) {
            int newColor = AppManager.getInstance().getColorWithRGB(programSpecificButtonColor);
            GradientDrawable backgroundGradient = new GradientDrawable();
            backgroundGradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            backgroundGradient.setShape(GradientDrawable.RECTANGLE);
            backgroundGradient.setColor(newColor);
            finishedButton.setBackground(backgroundGradient);
        }

        // Cleared before the first refreshView so a new view can show the old-code alert once even
        // if an earlier view already did.
        oldWashCodeAlertShown = false;
        // The first refresh shows either the placeholder or the restored code, together with its
        // timestamp and barcode.
        refreshView();

        // Get Car Wash Code
        if (sharedPreferencesWashCode.isEmpty()) {
            // Runs only when nothing was saved; a restored code is never requested again, so a new
            // code needs resetStoredParameters first.
            getCarWashCode(sCarWashProgramId, sCarWashServiceId);
        }

        // Get Vehicle Make Model Color and License Plate Number
        String displayVehicleInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayMemberWashCodeVehicleInfo");
        // Both rows stay hidden until the vehicle details reply arrives, so the first layout check
        // sees them hidden and keeps the thank-you text.
        vehicleMakeModelColor.setVisibility(View.GONE);
        licensePlateNumber.setVisibility(View.GONE);

        // The request uses sVehicleId, which may come from the arguments or from the restored
        // state.
        if (displayVehicleInfo.equals("Y")) {
            getVehicleDetails();
        }

        // Fragment Animation
        Animation slideInCenterTop = AnimationUtils.loadAnimation(context,R.anim.slide_in_top_fade_in);
        Animation slideInCenterLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_left_fade_in);
        Animation slideInBottomLeft = AnimationUtils.loadAnimation(context,R.anim.slide_in_bottom_fade_in);
        logoImageView.startAnimation(slideInCenterTop);
        programName.startAnimation(slideInCenterLeft);
        instructions.startAnimation(slideInCenterLeft);
        finishedButton.startAnimation(slideInBottomLeft);

        final RelativeLayout relativeLayout = view.findViewById(R.id.container_car_wash_member_club_wash_code);
        // The listener runs checkSmallScreenLayout once real positions exist, then removes itself
        // so later layout passes do not repeat the check; the vehicle reply calls the check again
        // on its own.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        checkSmallScreenLayout();
                        relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStart...");
        super.onStart();
        // Rebuilding the views here also re-runs the six-hour age check whenever the fragment
        // returns to the foreground.
        refreshView();

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Captured on every start, even when no override follows, so onStop always has a value to
        // write back.
        currentScreenBrightness = lp.screenBrightness;
        String displayBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // Full brightness (1.0) applies only while barcode display is enabled in the styles.
            lp.screenBrightness = 1.0F;
            getActivity().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onStop...");
        super.onStop();

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Written back unconditionally; without an override this simply stores the value read in
        // onStart.
        lp.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(lp);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubWashCodeFragment onDetach...");
        super.onDetach();
        // Clearing the host lets late callbacks detect detachment; displayWashCodeErrorAlert
        // relies on this to fall back or skip its dialog.
        context = null;

        // Stops polling once the fragment leaves its host; replies already in flight are dropped
        // by the timer check in processTransactionStatusUpdate.
        stopStatusCheckTimer();
    }

    /**
     * Copies the current fields into the views. It is called from onViewCreated, from every
     * onStart, and after a new code arrives, so each step must be safe to repeat; the old-code
     * alert is shown only once per view.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        String selectedCarWashExtrasString = "";
        // Extra names are joined with ", ", so program "Deluxe" with extras "Tire Shine" and "Wax"
        // shows "Deluxe (+ Tire Shine, Wax)"; with no extras the program name is shown alone.
        if (!selectedCarWashExtras.isEmpty()) {
            ArrayList<String> selectedCarWashExtraNames = new ArrayList<String>();
            for (CarWashExtraItem carWashExtraItem : selectedCarWashExtras) {
                selectedCarWashExtraNames.add(carWashExtraItem.getExtraName());
            }

            selectedCarWashExtrasString = TextUtils.join(", ", selectedCarWashExtraNames);
        }

        String carWashProgramName = selectedCarWashExtrasString.isEmpty() ? sCarWashProgramName : sCarWashProgramName + " (+ " + selectedCarWashExtrasString + ")";
        programName.setText(carWashProgramName);
        washCodeValue.setText(sWashCode);

        // Update Barcode Image
        String showBarcodeInfo = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");

        // An image is requested only when barcode display is "Y" and a barcode value exists, so
        // the placeholder phase loads nothing.
        if (!showBarcodeInfo.isEmpty() && showBarcodeInfo.equals("Y") && !sBarcodeValue.isEmpty()) {
            // Size, orientation and size factor are fixed; only the barcode value and type vary
            // between requests.
            final String barcodeLetterHeight = "100";
            final String barcodeOrientation = "horizontal";
            final String barcodeSizeFactor = "5";
            // The query carries the barcode value, the fixed size settings and sBarcodeType; the
            // image is fetched anew on every refreshView.
            String barcodeImageUrl = "https://www.washcode-service.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=" + barcodeLetterHeight + "&orientation=" +
                    barcodeOrientation + "&codetype=" + sBarcodeType + "&sizefactor=" + barcodeSizeFactor;

            Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");

            Callback loadCallback = new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");

                    // Resizing happens only after the image has loaded and only for fractions
                    // below 0.9; at 0.9 or more the layout's width is kept.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        Activity activity = null;
                        DisplayMetrics displaymetrics = new DisplayMetrics();

                        // The Activity comes from the stored context when it is one, otherwise
                        // from getActivity; with neither the width stays as it is.
                        if (context != null && context instanceof Activity) {
                            activity = (Activity) context;
                        }
                        else {
                            activity = getActivity();
                        }

                        if (activity != null) {
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                            int windowWidth = displaymetrics.widthPixels;
                            // The cast truncates: a fraction of "0.6" on a 1440-pixel window gives
                            // 864, and "0.55" on 1081 pixels gives 594.
                            int newWidth = (int)(Double.valueOf(sBarcodePercentWidth) * windowWidth);
                            Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + newWidth + "]");
                            barcodeImageViewTopScreen.getLayoutParams().width = newWidth;
                            barcodeImageViewTopScreen.requestLayout();
                        }
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            };

            // Picasso takes its context from the image view, so loading still works after the
            // context field has been cleared.
            Picasso.with(barcodeImageViewTopScreen.getContext()).load(barcodeImageUrl).into(barcodeImageViewTopScreen, loadCallback);
        }

        Log.i("INFO", "Display Barcode [" + showBarcodeInfo + "], Barcode Value [" + sBarcodeValue + "]");

        // Code - Pre Authorization
        boolean isPreAuthorizationTransaction = !sPreAuthorizationTransactionId.isEmpty();

        // Disable finish button for pre auth transactions
        if (isPreAuthorizationTransaction) {
            // The arguments are read again only to pick the button label for time-charge plans.
            @SuppressWarnings("unchecked") HashMap<String, String> parameterItems = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parameterItems != null && "Y".equals(parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE"))) {
                finishedButton.setText("Show Phone to Cashier");
            }
            else {
                finishedButton.setText("Start Cleaning");
            }
        }

        // The button stays disabled for a pre-authorization code until
        // processTransactionStatusUpdate enables it on completion; other codes leave it enabled.
        finishedButton.setEnabled(!isPreAuthorizationTransaction);

        // Update Wash Code Timestamp
        if (washCodeTimestampUTC > 0) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            // Formatting uses the device's default locale and time zone.
            DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String generatedTimestamp = dateFormat.format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + generatedTimestamp);

            // Check if the generated wash code is older than 6 hours
            double currentTimestampUTC = System.currentTimeMillis();
            // 6 × 60 × 60 × 1000 = 21,600,000 ms, computed in int arithmetic, which fits, then
            // widened to double.
            final double sixHoursMilliseconds = 6 * 60 * 60 * 1000;

            // The comparison is strict: a code created at T alerts at T + 21,600,001 ms but not at
            // exactly T + 21,600,000.
            if (!oldWashCodeAlertShown && currentTimestampUTC > (washCodeTimestampUTC + sixHoursMilliseconds)) {
                oldWashCodeAlertShown = true;
                // The dialog uses the context field, which is set whenever this view is showing.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + generatedTimestamp + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        }
        else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Positions come from getTop and getBottom, relative to each view's parent; when the wash
     * code's bottom edge lies below the vehicle line's top and that line is visible, the thank-you
     * text is hidden, and nothing here shows it again.
     */
    private void checkSmallScreenLayout() {
        Log.i("INFO", "Check Small Screen Layout...");

        int vehicleMakeModelColorTopY = vehicleMakeModelColor.getTop();
        int washCodeBottomY = washCodeValue.getBottom();
        Log.i("INFO", "Global Layout Complete... Vehicle Make Model Color Label Top Y [" + vehicleMakeModelColorTopY + "], Wash Code Bottom Y [" + washCodeBottomY + "]");

        if (washCodeBottomY > vehicleMakeModelColorTopY) {
            if (vehicleMakeModelColor.getVisibility() == View.VISIBLE) {
                thankYou.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing the saved state before moving on means the next visit requests a fresh code instead
     * of restoring this one.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    /**
     * Each key is written as empty or zero rather than removed; the empty wash code is what
     * onViewCreated checks, and the barcode type and width come back only after a new code
     * rewrites them. commit writes synchronously, so the cleared state is stored before the next
     * fragment is shown.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor editor = ((AppManager)AppManager.getInstance()).getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE", "");
        editor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", 0);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_POS_TYPE", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", "");
        editor.commit();
    }

    /**
     * Cancel goes to the summary only while an activity is attached; Contact Support opens email
     * or the dialer instead. Neither button clears the saved preferences.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Prefers the attached context, then the activity; with neither, no dialog is shown, since
        // this can run after detach.
        Context alertContext = context;
        if (alertContext == null) {
            if (getActivity() == null) {
                return;
            }
            else {
                alertContext = getActivity();
            }
        }

        AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        });
        alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * Email is used only when contactUsMethod is exactly "email"; any other value, including
     * blank, opens the dialer with the configured number, which ACTION_DIAL only pre-fills without
     * placing the call.
     */
    private void contactSupport() {
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {
            String emailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
            // The body starts with blank lines for the user's text, followed by device
            // manufacturer, model and OS release.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n" + "-------------------------------------" + "\n" + "To help us debug issues:" + "\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", " + "v1.2");
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        }
        else {
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(phoneIntent);
        }
    }

    /**
     * Timer runs its task on its own background thread, first after 1500 ms and then every 1500 ms
     * measured from the previous run; the null check lets onViewCreated and the code reply both
     * call this without creating two timers.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread and queues a new request on each tick whether or
                    // not the previous one has answered.
                    getTransactionStatus();
                }
            };

            timer.schedule(timerTask, 1500L, 1500L);
        }
    }

    /**
     * cancel stops future ticks; nulling the field lets a later setup start again and marks
     * polling as stopped for late replies.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only transactionComplete == "Y" ends the poll; any other response leaves the timer running.
     * When the fragment has no activity the response is dropped, and the next tick tries again.
     * Replies that arrive after the poll has stopped are ignored.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // The timer check drops a completed reply that arrives after polling has
                    // already stopped, which prevents a second completion dialog.
                    if (timer != null && jsonResponse.optString("transactionComplete").equals("Y")) {
                        SharedPreferences sharedPreferences = ((AppManager)AppManager.getInstance()).getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        String firstName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
                        String alertMessage = firstName.isEmpty() ? "Your member wash is now complete. Thank you for your visit!" : "Your member wash is now complete. Thank you for your visit, " + firstName + "!";

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertMessage);
                        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        // Polling stops right after the dialog is shown; the button is relabelled
                        // and enabled so the user can leave even without tapping OK.
                        stopStatusCheckTimer();

                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Sends a GET with every value in the query string; the email goes through Uri.encode, and an
     * absent argument key is concatenated as the word "null", except extrasOrderId, which defaults
     * to empty.
     */
    private void getCarWashCode(String carWashProgramId, String carWashServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + carWashProgramId + "], Service ID [" + carWashServiceId + "]");

        SharedPreferences sharedPreferences = ((AppManager)AppManager.getInstance()).getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // localtime carries only the device's date, in yyyy-MM-dd form.
        String localTime = dateFormat.format(new Date());

        // getArguments and the map must both be non-null here, since several keys are read from it
        // directly.
        HashMap<String, String> parameterItems = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID");
        final String vehicleId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        String preAuthorizationAmount = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String discountClub = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String discountClubOrderId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        String extrasOrderId = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null ? parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") : "";

        // Web Service URL
        String postUrl = "https://www.washcode-service.example/ws/mobile/getcarwashcodemember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(emailAddress) + "&programid=" + carWashProgramId +
                "&serviceid=" + carWashServiceId + "&localtime=" + localTime + "&planid=" + planId + "&vehicleid=" + vehicleId + "&preauthamount=" + preAuthorizationAmount + "&discountclub=" + discountClub +
                "&discountcluborderid=" + discountClubOrderId + "&vehicleplanid=" + vehiclePlanId + "&extrasorderid=" + extrasOrderId;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try {
                    // A reply missing "error" or any field read below throws JSONException, which
                    // is only logged, leaving the placeholder on screen with nothing saved.
                    boolean error = response.getBoolean("error");

                    if (error) {
                        // Error Occurred
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    }
                    else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        final String transactionId = response.getString("transactionId");

                        // The preference block below stores washCodeTimestampUTC, which is
                        // assigned inside this Runnable; runOnUiThread runs it at once only when
                        // the caller is already on the main thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();

                                    refreshView();
                                }
                            });
                        }
                        else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            sPreAuthorizationTransactionId = transactionId;
                            washCodeTimestampUTC = System.currentTimeMillis();

                            refreshView();
                        }

                        // Polling starts only while attached, so a reply that lands after detach
                        // saves the code but starts no timer.
                        if (!sPreAuthorizationTransactionId.isEmpty() && getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        {
                            // Store Generated Wash Code in Saved Preferences
                            HashMap<String, String> parameterItems = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                            String serializedCarWashExtras = parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : parameterItems.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");

                            SharedPreferences sharedPreferences = ((AppManager)AppManager.getInstance()).getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE", washCode);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE", barcodeValue);
                            editor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_TIMESTAMP", washCodeTimestampUTC);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_POS_TYPE", sPosType);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_TYPE", sBarcodeType);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", serializedCarWashExtras);
                            editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_MEMBER_CLUB_VEHICLE_ID", vehicleId);

                            // Yelp / Google Review Prompt Interaction Counts
                            if (!sCarWashProgramId.contains("vacuum")) {
                                int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                                editor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount + 1);

                                int carWashMembershipReviewPromptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                                editor.putInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", carWashMembershipReviewPromptInteractionCount + 1);
                            }

                            // commit stores the whole set together, so a restore never sees a code
                            // without its program and transaction.
                            editor.commit();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");

                // Network failures of any kind get this one message; the server's own errorMessage
                // is shown only for replies that set "error".
                String errorMessage = "An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet " +
                        "connection and try again or contact our support if the error persists.";
                displayWashCodeErrorAlert(errorMessage);
            }
        };

        // A null JSON body makes this a GET request.
        JsonObjectRequest request = new JsonObjectRequest(postUrl, null, listener, errorListener);
        request.setShouldCache(false);
        // Caching is off so each request reaches the server; a max retry count of -1 sends any
        // failure straight to the error listener with no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "]");
    }

    /**
     * Called from the timer thread; a failed request is only logged, and the next tick tries again
     * with the same id.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        String postUrl = "https://www.washcode-service.example/ws/exacta/gettransactionstatus.php";

        // Post Parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", sPreAuthorizationTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null body makes this a POST whose JSON body is {"id":
        // sPreAuthorizationTransactionId}.
        JsonObjectRequest request = new JsonObjectRequest(postUrl, new JSONObject(params), responseListener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * All five fields are read with getString, so one missing key throws JSONException and both
     * vehicle rows stay hidden. Unlike the other requests, this one keeps Volley's default retry
     * policy.
     */
    private void getVehicleDetails() {
        Log.i("INFO", "Get Vehicle Details... Vehicle ID [" + sVehicleId + "]");

        String postUrl = "https://www.washcode-service.example/ws/mobile/getvehicledetails.php?id=" + sVehicleId;

        // Response Listener
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Vehicle Details) = [" + response.toString() + "]");

                try {
                    final String sMake = response.getString("make");
                    final String sModel = response.getString("model");
                    final String sColor = response.getString("color");
                    final String sLicensePlateNumber = response.getString("licensePlateNumber");
                    final String sLicensePlateStateCode = response.getString("licensePlateStateCode");
                    Log.i("INFO", "Make [" + sMake + "], Model [" + sModel + "], Color [" + sColor + "], License Plate Number [" + sLicensePlateNumber + "], State Code [" + sLicensePlateStateCode + "]");

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.i("INFO", "UI Thread Run Method");

                                // The state code is appended only when present: number "ABC123"
                                // with state "CA" shows "Plate # ABC123 (CA)", and with an empty
                                // state just "Plate # ABC123".
                                String licensePlateText = sLicensePlateStateCode.isEmpty() ? sLicensePlateNumber : sLicensePlateNumber + " (" + sLicensePlateStateCode + ")";
                                licensePlateNumber.setVisibility(View.VISIBLE);
                                licensePlateNumber.setText("Plate # " + licensePlateText);

                                // Make, model and colour are joined with single spaces, so an
                                // empty field leaves a double space.
                                String vehicleMakeModelColorText = sMake + " " + sModel + " " + sColor;
                                vehicleMakeModelColor.setVisibility(View.VISIBLE);
                                vehicleMakeModelColor.setText(vehicleMakeModelColorText);

                                // Now that the vehicle rows are visible, the overlap check runs
                                // again and may hide the thank-you text.
                                checkSmallScreenLayout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Vehicle Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(postUrl, null, responseListener, errorListener);
        request.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + postUrl + "]");
    }
}
