/*
 * Shows a purchased car wash code, an optional free-vacuum code and a barcode image rendered by a
 * web service, and keeps them in shared preferences so the same code comes back when the screen is
 * rebuilt. onViewCreated reads the argument map, lets any stored code replace those values, and,
 * if no code is stored, asks the web service for one over Volley: either a plain purchase or a
 * pre-authorization keyed by a transaction ID. A pre-authorized code starts a Timer that polls the
 * transaction status every 1.5 seconds until a response reports completion, which stops polling
 * and enables the finish button. The code fields are shared by onViewCreated, the network
 * callbacks and refreshView, which redraws every label from them. Confirming "Finished" clears the
 * stored keys and returns to the car wash services screen, so the next visit requests a fresh
 * code.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields hold the current code state; views are bound in onViewCreated and must
 * exist before refreshView or any network callback touches them.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; used to build dialogs, load the logo and load
     * animations, so it is null once the fragment is detached.
     */
    Context context;
    /**
     * Window brightness saved in onStart before it may be raised, and written back in onStop.
     */
    float currentScreenBrightness;

    /**
     * Starts as the placeholder "....." and is replaced by a stored code or by the web service
     * response.
     */
    String sWashCode;
    String sFreeVacuumCode;
    String sBarcodeValue;
    String sBarcodeType;
    /**
     * Fraction of the window width as text (default "0.9"); it is parsed as a double when the
     * barcode image loads, so it must hold a number.
     */
    String sBarcodePercentWidth;
    /**
     * Point-of-sale type that chooses the instruction text and code text size in onViewCreated;
     * empty means the layout defaults stay.
     */
    String sPosType;
    /**
     * Epoch milliseconds at which the code was received; 0 means no code yet and hides the
     * timestamp label.
     */
    long washCodeTimestampUTC;

    String sCarWashServiceId;
    /**
     * Compared with "vacuum" to choose the finish dialog wording and to decide whether the
     * review-prompt counters are bumped.
     */
    String sCarWashProgramId;
    String sCarWashProgramName;
    /**
     * Extras whose names are appended to the program label; it stays empty when neither the
     * arguments nor storage supply any.
     */
    ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<>();

    ImageView barcodeImageViewTopScreen;
    TextView programName;
    TextView washCodeValue;
    TextView freeVacuumCodeValue;
    TextView washCodeTimestamp;
    Button finishedButton;

    /**
     * Non-null exactly while status polling runs; processTransactionStatusUpdate also checks it,
     * so responses that arrive after polling stops are ignored.
     */
    Timer timer;
    /**
     * Set after onViewCreated refreshes the view so that the onStart that follows skips a second
     * refresh; onStart clears it again.
     */
    boolean viewRefreshedInViewCreated;

    /**
     * Both attach overloads go through onAttachToContext. On platforms that have this Context
     * overload, the platform super call also invokes the Activity overload when there is a host
     * activity, so the same object may be assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so without it context would stay null there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        // Inflated with attachToRoot false because the fragment machinery adds the view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");
        // The fragment must be created with arguments; the map inside them may be absent, which
        // the code below handles as null.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The app content JSON comes from AppManager; its "carwashservices" section supplies the
        // logo URL.
        JSONObject appContentCarWash = AppManager.getInstance().appContent.optJSONObject("carwashservices");
        String logoImageUrl = appContentCarWash.optString("carWashLogoImageUrl");

        /////////////////////////////////////////////////
        // Top Barcode Image
        /////////////////////////////////////////////////

        ImageView carWashLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
        // Picasso rejects an empty path but accepts null and then makes no request, so an empty
        // URL is turned into null.
        Picasso.with(context).load(logoImageUrl.isEmpty() ? null : logoImageUrl).into(carWashLogo);

        barcodeImageViewTopScreen = (ImageView) view.findViewById(R.id.img_car_wash_services_barcode_top_screen);

        JSONObject appStylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
        // The barcode image starts hidden unless the styles flag is exactly "Y"; the "sonnys" POS
        // type below can still force it visible.
        String displayBarcode = appStylesJson.optString("displayWashBarcode");
        int barcodeTopImageVisibility = View.GONE;
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            barcodeTopImageVisibility = View.VISIBLE;
        }
        barcodeImageViewTopScreen.setVisibility(barcodeTopImageVisibility);

        /////////////////////////////////////////////////
        // Wash Code Value and Wash Code Timestamp
        /////////////////////////////////////////////////

        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);

        // Defaults used when neither the arguments nor storage provide a value; the dots show
        // while a new code is being fetched.
        sWashCode = ".....";
        sFreeVacuumCode = "";
        sBarcodeValue = "";
        washCodeTimestampUTC = 0L;
        sPosType = "";
        sBarcodeType = "code39";    // Set a default value.
        sBarcodePercentWidth = "0.9";

        String sOrderReferenceId = "";
        String sTransactionId = "";

        // Argument values replace the defaults. A POS type, barcode type or width key that is
        // absent or null keeps the same defaults as above, so those fields are never null
        // afterwards.
        if (parametersMap != null) {

            sCarWashServiceId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
            sOrderReferenceId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID");
            sTransactionId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID");
            sPosType = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE") == null ? "" : (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
            sBarcodeType = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_TYPE") == null ? "code39" : (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_PERCENT_WIDTH");

            // Extras arrive as one serialized string and are turned back into items by AppManager.
            String sMembershipExtras = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
            if (sMembershipExtras != null) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(sMembershipExtras);
            }
        }

        // Stored Parameters - Some values may be overridden below if a stored wash code exists.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Read all stored values first; they are applied only if a code was stored, and then they
        // replace the argument values as a group.
        String savedWashCode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE", "");
        String savedFreeVacuumCode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        String savedBarcodeValue = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_PURCHASE", "");
        long savedWashCodeTimestampUTC = sharedPreferences.getLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0L);
        String savedCarWashServiceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        String savedCarWashProgramId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        String savedCarWashProgramName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        String savedPOSType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        String savedBarcodeType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "code39"); // Default is Code 39.
        String savedBarcodePercentWidth = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "0.9"); // Default is 90%.
        String savedMembershipExtras = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");

        // For example, if the app is reopened after a purchase, the stored code, barcode, time,
        // program and POS settings win over the arguments. The order reference and transaction ID
        // still come from the arguments, and the argument extras stay when the stored extras are
        // empty.
        if (!savedWashCode.isEmpty()) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + savedWashCode + "], Barcode Value [" + savedBarcodeValue + "], Program ID [" + savedCarWashProgramId + "], Program Name [" + savedCarWashProgramName + "]");
            sWashCode = savedWashCode;
            sFreeVacuumCode = savedFreeVacuumCode;
            sBarcodeValue = savedBarcodeValue;
            washCodeTimestampUTC = savedWashCodeTimestampUTC;
            sCarWashServiceId = savedCarWashServiceId;
            sCarWashProgramId = savedCarWashProgramId;
            sCarWashProgramName = savedCarWashProgramName;
            sPosType = savedPOSType;
            sBarcodeType = savedBarcodeType;
            sBarcodePercentWidth = savedBarcodePercentWidth;
            if (!savedMembershipExtras.isEmpty()) {
                selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(savedMembershipExtras);
            }
        }

        TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // Time-charge purchases ask for the cashier to scan; a matching POS type below runs later
        // and replaces this text.
        if (parametersMap != null && ((String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE")).equals("Y")) {
            instructionsTextView.setText("Please have the cashier scan this code");
        }

        // Each known POS type sets its own instructions; every type except "sonnys" also shrinks
        // the code text to 10 dp converted to pixels, and "sonnys" instead forces the barcode
        // image visible.
        if (!sPosType.isEmpty() && "drb".equals(sPosType)) {
            instructionsTextView.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if (!sPosType.isEmpty() && "ics".equals(sPosType)) {
            // The "ics" wording can be overridden from the styles JSON; an empty or missing value
            // falls back to the built-in sentence.
            String instructions = appStylesJson.optString("washCodeInstructionsIcs");
            if (instructions.isEmpty()) {
                instructions = "Scan barcode at top of screen or select enter wash code button to manually enter this code";
            }
            instructionsTextView.setText(instructions);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if (!sPosType.isEmpty() && "sonnys".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen or enter this wash code");
            barcodeImageViewTopScreen.setVisibility(View.VISIBLE);
        } else if (!sPosType.isEmpty() && "washify".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if (!sPosType.isEmpty() && "unitec".equals(sPosType)) {
            instructionsTextView.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        }

        programName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
        freeVacuumCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_free_vacuum_code);
        washCodeTimestamp = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code_timestamp);
        finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_finished);

        // Copied into a final local so the click listener below can read the arguments.
        final HashMap<String, Object> finalParametersMap = parametersMap;
        // Asks for confirmation before leaving, since leaving erases the stored code and it cannot
        // be shown again.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                // Wording priority is time charge first, then a program ID exactly equal to
                // "vacuum", then the wash text; a non-empty style title below overrides all three.
                String alertTitle = finalParametersMap != null && ((String) finalParametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE")).equals("Y") ? "Cashier Finished?" : (sCarWashProgramId.equals("vacuum") ? "Finished Your Vacuum?" : "Finished Your Wash?");
                JSONObject appStylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
                String customAlertTitle = appStylesJson.optString("washCodeFinishedAlertTitle");
                if (!customAlertTitle.isEmpty()) {
                    alertTitle = customAlertTitle;
                }
                String alertMessage = finalParametersMap != null && ((String) finalParametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE")).equals("Y") ? "Has the cashier already scanned your app to finalize the payment? Tap \"Yes\" if the cashier already scanned or entered the code on this screen." : (sCarWashProgramId.equals("vacuum") ? "Have you already entered your vacuum code into the kiosk? Tap \"Yes\" if your vacuum is complete and you have used your code." : "Have you already entered or scanned your wash code? Tap \"Yes\" if your wash is complete and you have used your code.");
                String customAlertMessage = appStylesJson.optString("washCodeFinishedAlertMessage");
                if (!customAlertMessage.isEmpty()) {
                    alertMessage = customAlertMessage;
                }
                alertDialog.setTitle(alertTitle);
                alertDialog.setMessage(alertMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Only "Yes" clears the stored code and navigates; "No" just closes the dialog and
                // leaves the code on screen.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
                alertDialog.show();
            }
        });
        // A non-empty transaction ID in the arguments marks a pre-authorization. Its button is
        // relabelled and disabled until status polling reports the transaction complete.
        boolean isPreAuthorization = sTransactionId != null && !sTransactionId.isEmpty();
        if (isPreAuthorization) {
            if (parametersMap != null && ((String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE")).equals("Y")) {
                finishedButton.setText("Show Phone to Cashier");
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }
        finishedButton.setEnabled(!isPreAuthorization);  // Prevent button from being pressed if monitoring a pre-authorization.

        // Draws the placeholder or restored values right away; the flag tells the following
        // onStart not to draw them again.
        refreshView();
        viewRefreshedInViewCreated = true;

        // A new code is requested only when none is stored, so returning to the screen never buys
        // a second one. A stored code with a transaction ID in the arguments resumes polling
        // instead.
        if (savedWashCode.isEmpty()) {

            // Call the Web Service to get a new wash code if no stored wash code exists.
            if (sTransactionId != null && !sTransactionId.isEmpty()) {
                getCarWashCodePreAuthorization(sCarWashProgramId, sCarWashServiceId, sTransactionId);
            } else {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId, sOrderReferenceId);
            }
        } else if (isPreAuthorization) {
            // A stored pre-authorized code resumes monitoring the transaction status.
            setupStatusCheckTimer();
        }

        TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
        // Looks up the same view as instructionsTextView so it can be coloured and animated below.
        TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

        // Configure label text color.
        String labelTextColor = appStylesJson.optString("carWashMembershipTextColor");
        // Colours are applied only when the style value contains "rgb"; AppManager turns that text
        // into a colour integer, and otherwise the layout colours stay.
        if (!labelTextColor.isEmpty() && labelTextColor.indexOf("rgb") >= 0) {
            int rgbColor = AppManager.getInstance().getColorWithRGB(labelTextColor);
            thankYouTextView.setTextColor(rgbColor);
            programName.setTextColor(rgbColor);
            instructionsText.setTextColor(rgbColor);
            washCodeValue.setTextColor(rgbColor);
        }

        // Configure button background.
        String newButtonColorTopLeft = appStylesJson.optString("buttonEnabledBackgroundColorTopLeft");
        String newButtonColorBottomRight = appStylesJson.optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = appStylesJson.optString("carWashMembershipButtonColor");
        // optString turns a JSON null into the text "null", so that text is rejected along with
        // empty values and values without "rgb".
        boolean validTopLeft = (newButtonColorTopLeft != null && !"null".equals(newButtonColorTopLeft) && !newButtonColorTopLeft.isEmpty() && newButtonColorTopLeft.indexOf("rgb") >= 0);
        boolean validBottomRight = (newButtonColorBottomRight != null && !"null".equals(newButtonColorBottomRight) && !newButtonColorBottomRight.isEmpty() && newButtonColorBottomRight.indexOf("rgb") >= 0);
        if (validTopLeft && validBottomRight) {
            int[] gradientColors = new int[]{AppManager.getInstance().getColorWithRGB(newButtonColorTopLeft), AppManager.getInstance().getColorWithRGB(newButtonColorBottomRight)};
            // The first colour is drawn at the top and the second at the bottom, with corners of 8
            // dp converted to pixels.
            GradientDrawable enabledBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            enabledBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            enabledBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            finishedButton.setBackground(enabledBackgroundDrawable);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int rgbColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable enabledBackgroundDrawable = new GradientDrawable();
            enabledBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            enabledBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
            enabledBackgroundDrawable.setColor(rgbColor);
            finishedButton.setBackground(enabledBackgroundDrawable);
        }

        // AppManager applies the app's action-button font to the finish button.
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);

        // The same left-slide animation instance runs on three views, so they move in step.
        Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        carWashLogo.startAnimation(slideInTopAnimation);
        thankYouTextView.startAnimation(slideInLeftAnimation);
        programName.startAnimation(slideInLeftAnimation);
        instructionsText.startAnimation(slideInLeftAnimation);
        finishedButton.startAnimation(slideInBottomAnimation);
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStart...");
        // Runs on every start, including returns from other apps or screens.
        super.onStart();

        // This runs again on every later start so the code, barcode and the old-code alert reflect
        // the current fields when the user returns to the screen. The first start after
        // onViewCreated skips it, as onViewCreated has already refreshed the view.
        if (!viewRefreshedInViewCreated) {
            refreshView();
        }
        viewRefreshedInViewCreated = false;

        // The current brightness is saved even when it is not changed, so onStop always writes
        // back exactly what was there.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layoutParams.screenBrightness;    // Copy the original value so it may be reset in onStop.
        JSONObject appStylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
        String displayBarcode = appStylesJson.optString("displayWashBarcode");
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y")) {
            // Full brightness only when the barcode is configured to show, which helps scanners
            // read the phone screen.
            layoutParams.screenBrightness = 1.0f;   // Set the screen brightness to full.
            getActivity().getWindow().setAttributes(layoutParams);  // Update the window attributes.
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onStop...");
        super.onStop();
        // Puts back the brightness saved in onStart so the raised level does not outlive this
        // screen.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        // Clearing context and stopping the timer keep status requests and dialogs from running
        // after detach; the error alert falls back to the activity.
        context = null;
        stopStatusCheckTimer();
    }

    /**
     * Rebuilds every code-related view from the fields; it is called from onViewCreated, later
     * starts and each successful code response, and each call may show the old-code alert again.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        String sMembershipLabel = "";
        // Example: program "Deluxe" with extras "Tire Shine" and "Wax" gives "Deluxe (+ Tire
        // Shine, Wax)"; with no extras the label is just the program name.
        if (!selectedCarWashExtras.isEmpty()) {

            // Add any extras to the program label.
            ArrayList<String> extrasLabels = new ArrayList<>();
            for (CarWashExtraItem item : selectedCarWashExtras) {
                extrasLabels.add(item.getExtraName());
            }
            sMembershipLabel = TextUtils.join(", ", extrasLabels);
        }
        String programLabel = sMembershipLabel.isEmpty() ? sCarWashProgramName : sCarWashProgramName + " (+ " + sMembershipLabel + ")";
        programName.setText(programLabel);
        washCodeValue.setText(sWashCode);
        // The free-vacuum line is shown only for a non-empty code and is prefixed with "Free
        // Vacuum".
        if (sFreeVacuumCode.isEmpty()) {
            freeVacuumCodeValue.setVisibility(View.GONE);
        } else {
            freeVacuumCodeValue.setText("Free Vacuum " + sFreeVacuumCode);
            freeVacuumCodeValue.setVisibility(View.VISIBLE);
        }

        /////////////////////////////////////////////////
        // Top Barcode Image
        /////////////////////////////////////////////////

        JSONObject appStylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
        String displayBarcode = appStylesJson.optString("displayWashBarcode");
        // The barcode image is fetched only when the styles flag is "Y" and a barcode value
        // exists; a "sonnys" view that is visible without the flag keeps no image.
        if (!displayBarcode.isEmpty() && displayBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // The image is rendered remotely from the barcode value and the barcode type, so it
            // needs network access each time the view is refreshed.
            String barcodeImageUrl = "https://www.carwash-portal.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            Log.i("INFO", "Barcode Image URL [" + barcodeImageUrl + "]");
            Picasso.with(barcodeImageViewTopScreen.getContext()).load(barcodeImageUrl).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");
                    // Widths of 0.9 or more keep the layout width. Example: "0.6" on a 1080 pixel
                    // window sets the image width to 648 pixels.
                    if (Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9")) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int windowWidth = displayMetrics.widthPixels;
                        int updatedWidth = (int) (Double.valueOf(sBarcodePercentWidth) * windowWidth);   // Convert the percent (0-1) to a width in pixels.
                        Log.i("INFO", "Barcode Image... Window Width [" + windowWidth + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + updatedWidth + "]");
                        barcodeImageViewTopScreen.getLayoutParams().width = updatedWidth;
                        barcodeImageViewTopScreen.requestLayout();
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }
        Log.i("INFO", "Display Barcode [" + displayBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // A timestamp is shown only after a code has been received or restored; the date uses the
        // device's default locale and time zone.
        if (washCodeTimestampUTC > 0L) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy 'at' h:mm a");
            String timestampString = dateFormat.format(new java.util.Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + timestampString);
            // Example: a code created at 8:00 AM and viewed at 2:01 PM is over six hours old, so
            // the alert appears; because refreshView runs on each later start, it reappears on
            // every return.
            double currentTimestampUTC = (double) System.currentTimeMillis();
            double thresholdSeconds = 21600000.0d;  // 6 hours of milliseconds.
            if (currentTimestampUTC > washCodeTimestampUTC + thresholdSeconds) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + timestampString + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");
        } else {
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Storage is cleared before navigating, so the services screen and any later visit here find
     * no stored code.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        resetStoredParameters();
        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
    }

    /**
     * Overwrites every key that onViewCreated restores; an empty wash code is what makes the next
     * visit request a new code. User email, location and the review counters are left alone.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_PURCHASE", "");
        editor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", 0L);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", "");
        // commit writes synchronously, so the cleared values are on disk before navigation
        // continues.
        editor.commit();
    }

    /**
     * Show an alert with message and button to navigate back to car wash services views.
     * @param errorMessage - The alert message.
     */
    private void displayWashCodeErrorAlert(String errorMessage) {

        Log.i("INFO", "Display Wash Code Error Alert [" + errorMessage + "]");

        // Responses can arrive after onDetach has cleared context. The alert needs an activity
        // window, so it is not shown once the fragment has no activity.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Context context = this.context == null ? activity : this.context;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(errorMessage);
        // Cancel navigates through the captured activity rather than getActivity, which may return
        // null if the fragment is detached by the time the button is tapped.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity)activity).displayFragment("CarWashServices", "", false, null);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                contactSupport();
            }
        });
        alertDialog.show();
    }

    /**
     * Contact support using the method defined in the app.
     */
    private void contactSupport() {

        // The styles JSON chooses the channel: exactly "email" opens an email chooser, and any
        // other value, including empty, opens the dialer.
        JSONObject appStylesJson = AppManager.getInstance().appContent.optJSONObject("styles");
        String contactUsMethod = appStylesJson.optString("contactUsMethod");
        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if (!contactUsMethod.isEmpty() && contactUsMethod.equals("email")) {

            // Obtain the email address from the application content and open an email activity using the device's apps if available.
            JSONObject appContent = AppManager.getInstance().appContent;
            // The address comes from the "contact" section of the app content, which must be
            // present for this lookup.
            String contactEmail = appContent.optJSONObject("contact").optString("emailAddress");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/email");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { contactEmail });
            // The body starts with blank lines for the user's text, followed by the device maker,
            // model and Android release.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
            startActivity(Intent.createChooser(sendIntent, "Send Email"));

        } else {

            // Obtain the phone number from the application content and open a phone activity using the device's apps if available.
            JSONObject appContent = AppManager.getInstance().appContent;
            String contactPhone = appContent.optJSONObject("contact").optString("phoneNumber");
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            dialIntent.setData(Uri.parse("tel:" + contactPhone));
            startActivity(dialIntent);
        }
    }

    /**
     * Status polling: the null check makes repeated calls harmless, so resuming from storage and a
     * fresh pre-authorization never start two timers.
     */
    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        // Poll the transaction status on a repeating timer.
        if (timer == null) {

            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // The first status request runs 1.5 seconds after scheduling and then every 1.5
            // seconds, on the Timer's own background thread rather than the UI thread.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling and nulling the timer both stops future ticks and makes
     * processTransactionStatusUpdate ignore responses already in flight.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Handles each status response on the UI thread because it shows a dialog and changes the
     * button; a response that arrives after detach is dropped.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    String transactionComplete = jsonResponse.optString("transactionComplete");
                    // Anything but "Y", including a missing key (optString gives ""), is treated
                    // as still pending, and polling continues. Responses arriving after polling
                    // has stopped are ignored.
                    if (transactionComplete.equals("Y") && timer != null) {

                        String totalAmount = jsonResponse.optString("totalAmount");
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        String accountBalance = jsonResponse.optString("accountBalance");
                        String accountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                        String couponAmount = jsonResponse.optString("couponAmount");
                        // Amounts come from the response as text and are turned into the alert
                        // message by getPurchaseDescription.
                        String purchaseDescription = getPurchaseDescription(totalAmount, chargeAmount, accountBalance, accountBalanceUpdated, couponAmount);

                        // Show an alert and navigate to the next view after transaction complete.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(purchaseDescription);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                        alertDialog.show();

                        ((TabsActivity)getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Construct an updated description for the pre-authorized transaction for the alert.
     * @return A description of the transaction including the remaining balance if necessary.
     */
    private String getPurchaseDescription(String totalAmount, String paymentAmount, String accountBalance, String accountBalanceUpdated, String couponAmount) {

        Log.i("INFO", "Get Purchase Description... Total [" + totalAmount + "], Charge [" + paymentAmount + "], Balance [" + accountBalance + "], Balance Updated [" + accountBalanceUpdated + "]");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Exact double comparison: any difference between the starting and updated balance counts
        // as balance having been used.
        boolean updatedValue = Double.parseDouble(accountBalance) != Double.parseDouble(accountBalanceUpdated);
        boolean usedCoupon = Double.valueOf(couponAmount) > 0;
        boolean remainingPaymentDue = Double.valueOf(paymentAmount) > 0;
        String purchaseDescription = "";

        if (remainingPaymentDue) {
            if (updatedValue && usedCoupon) {
                // Example: balance 20.00 updated to 12.50 with 5.00 still due gives "apply $7.50
                // from your account balance... remaining payment amount is $5.00 and your new
                // account balance is $12.50", with the app's currency symbol in place of "$".
                double amountChargedAccountBalance = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                // Locale.US keeps the decimal point regardless of the device locale, so "%.2f"
                // gives text such as "7.50".
                purchaseDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", amountChargedAccountBalance) + " from your account balance to this order plus " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(paymentAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if (updatedValue) {
                double amountChargedAccountBalance = Double.valueOf(accountBalance) - Double.valueOf(accountBalanceUpdated);
                purchaseDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", amountChargedAccountBalance) + " from your account balance to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(paymentAmount)) + " and your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if (usedCoupon) {
                purchaseDescription = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " from your coupon to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(paymentAmount)) + ".";
            } else {
                purchaseDescription = "Thank you for your purchase! Total amount charged is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(paymentAmount)) + ".";
            }

        } else {
            if (updatedValue && usedCoupon) {
                purchaseDescription = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + " plus the coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed. Your new account balance is " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated)) + ".";
            } else if (updatedValue) {
                purchaseDescription = "Starting Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalance)) + "\nBalance Used Today: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + "\nCurrent Wallet Balance: " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(accountBalanceUpdated));
            } else if (usedCoupon) {
                purchaseDescription = "Your coupon for " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(couponAmount)) + " was enough to fully cover this " + currencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(totalAmount)) + " order, so no additional payment is needed.";
            }
        }

        return purchaseDescription;
    }

    /**
     * Invoke the Web Service to obtain a wash code as a purchased program.
     * @param programId - The program ID to be purchased and invoked at the hardware kiosk using a generated wash code.
     * @param serviceId - The ID of the service where this program exists.
     */
    private void getCarWashCode(String programId, String serviceId, String orderReferenceId) {

        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "], Order Reference ID [" + orderReferenceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // Get the local date in the format yyyy-MM-dd.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the local date is sent, not the time, formatted with the device's default locale.
        String localTimestamp = dateFormat.format(new Date());

        // The email is encoded for the query string; the app ID, location, program and order
        // values are appended as they are.
        String url = "https://www.carwash-portal.example/ws/mobile/getcarwashcodepurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId +  "&email=" + Uri.encode(userEmailAddress) + "&programid=" + programId + "&orderid=" + orderReferenceId + "&localtime=" + localTimestamp;

        // Response from the Web Service.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    boolean errorResponse = response.getBoolean("error");
                    if (errorResponse) {

                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);

                    } else {

                        final String washCode = response.getString("washCode");
                        final String freeVacuumCode = response.getString("freeVacuumCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        // When the callback is already on the UI thread, runOnUiThread runs the
                        // runnable at once, so washCodeTimestampUTC is set before it is saved
                        // below. If the fragment is detached, the fields are set directly instead.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Free Vacuum Code [" + freeVacuumCode + "]");
                                    sWashCode = washCode;
                                    sFreeVacuumCode = freeVacuumCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sFreeVacuumCode = freeVacuumCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // The extras are read again from the arguments, so the map must be present
                        // for a purchase to reach this point.
                        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                        String sCarWashExtras = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS") == null ? "" : (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");

                        // Save the wash code and timestamp to restore the wash code view if the app is restarted.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Saves everything onViewCreated restores, so a restart shows this same
                        // code instead of buying another.
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_FREE_VACUUM", freeVacuumCode);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", sCarWashExtras);

                        // Increment the interaction count (purchases) for the Yelp and Google review prompts.
                        if (!sCarWashProgramId.contains("vacuum")) {
                            int yelpInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0) + 1;
                            editor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpInteractionCount);
                            int googleInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0) + 1;
                            editor.putInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleInteractionCount);
                        }
                        editor.commit();
                    }

                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Error response from the Web Service.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null body makes Volley send this as a GET. The response is not cached, so every call
        // reaches the server, and the retry policy allows no retries.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invoke the Web Service to pre-authorize a payment as a purchased car wash and wash code.
     * @param programId - The program ID to be purchased and invoked at the hardware kiosk.
     * @param serviceId - The ID of the service where this program exists.
     * @param transactionId - The transaction ID to be used when completing the transaction.
     */
    private void getCarWashCodePreAuthorization(String programId, String serviceId, String transactionId) {

        Log.i("INFO","Get Car Wash Code Pre Authorization... Program ID [" + programId + "], Service ID [" + serviceId + "], Transaction ID [" + transactionId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // Get the local date in the format yyyy-MM-dd.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String localTimestamp = dateFormat.format(new Date());

        String url = "https://www.carwash-portal.example/ws/mobile/getcarwashcodepurchasepreauthorize.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId +  "&email=" + Uri.encode(userEmailAddress) + "&programid=" + programId + "&transactionid=" + transactionId + "&localtime=" + localTimestamp;

        // Response from the Web Service.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code Pre Authorization) = [" + response.toString() + "]");
                try {
                    boolean errorResponse = response.getBoolean("error");
                    if (errorResponse) {

                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);

                    } else {

                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            washCodeTimestampUTC = System.currentTimeMillis();
                            refreshView();
                        }

                        // Start a recurring timer to call the Web Service to confirm the transaction has been posted and update the view when the order is complete.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                        // Save the wash code and timestamp to restore the wash code view if the app is restarted.
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // The counter is read before the editor is opened and written back
                        // incremented by one, starting from 0 when absent.
                        int currentYelpInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                        int updatedYelpInteractionCount = currentYelpInteractionCount + 1;  // Increment the interaction count for the Yelp review prompt.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE", washCode);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_PURCHASE", barcodeValue);
                        editor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_TIMESTAMP", washCodeTimestampUTC);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_POS_TYPE", sPosType);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_PURCHASE_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", updatedYelpInteractionCount);
                        editor.commit();
                    }

                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Error response from the Web Service.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Pre Authorization)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Invoke the Web Service to get the status of an authorized transaction for a car wash.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String transactionId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID");

        String url = "https://www.carwash-portal.example/ws/exacta/gettransactionstatus.php";
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("id", transactionId);

        // Success response from the Web Service.
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        };

        // Error response from the Web Service.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null JSON body makes Volley send a POST, and each poll goes to the network because
        // caching is off.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParameters), successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
