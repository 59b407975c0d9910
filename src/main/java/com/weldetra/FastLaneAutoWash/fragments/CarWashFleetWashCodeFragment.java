/*
 * Shows a fleet wash code, its optional barcode image and its creation time, either fetched from a
 * web service or restored from shared preferences. onViewCreated reads the chosen program from the
 * arguments map and lets any saved code in preferences replace it. It then styles the view from
 * the app content JSON and requests a new code only when none was saved. A successful reply fills
 * the fields and saves them to preferences. When the reply carries a pre-authorization transaction
 * ID, a timer polls the transaction status every 1.5 seconds and the Finished button stays
 * disabled until the status reads complete. Finishing clears the saved values and shows the
 * check-in fragment, while onStart and onStop raise and restore screen brightness and onDetach
 * stops polling.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the displayed wash-code state shared by view setup, the response handlers
 * and the polling timer; refreshView renders them, so they must be assigned before it runs.
 */
public class CarWashFleetWashCodeFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; refreshView checks it before loading the barcode,
     * and the error alert falls back to the activity when it is null.
     */
    Context context;
    TextView programName, washCodeValue, washCodeTimestamp;
    ImageView barcodeImageViewTopScreen;
    Button finishedButton;
    /**
     * Window brightness captured in onStart and written back in onStop, so the forced full
     * brightness lasts only while the fragment is started.
     */
    float currentScreenBrightness;
    /**
     * Milliseconds since the epoch when the code was received; 0 means no code yet, which hides
     * the timestamp label and skips the age alert.
     */
    long washCodeTimestampUTC;

    /**
     * Non-null only between setupStatusCheckTimer and stopStatusCheckTimer; the null check keeps
     * setup from starting a second timer and acts as the still-polling flag in
     * processTransactionStatusUpdate.
     */
    Timer timer;

    /**
     * sBarcodePercentWidth holds a decimal fraction of the screen width as text, parsed with
     * Double.valueOf when the barcode loads; a non-empty sPreAuthorizationTransactionId means a
     * charge is pending and the Finished button stays disabled.
     */
    String sCarWashServiceId, sCarWashProgramId, sCarWashProgramName, sWashCode, sBarcodeValue, sPreAuthorizationTransactionId, sPosType, sBarcodeType, sBarcodePercentWidth;

    // region Fragment Lifecycle Related Methods

    @Override
    public void onAttach(Context context) {
        // The base onAttach(Context) also invokes the Activity overload below when a host activity
        // exists, so the context may be stored twice; both routes store the same object.
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this overload, so it must record the context as well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onCreateView...");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_fleet_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onViewCreated...");

        // Set the App logo
        String carWashFleetLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("carWashLogoImageUrl");
        final ImageView appLogoImageView = view.findViewById(R.id.img_car_wash_fleet_app_logo);
        // An empty logo URL becomes null because Picasso rejects an empty path, while a null path
        // just skips the request.
        Picasso.with(context).load(carWashFleetLogoUrl.isEmpty() ? null : carWashFleetLogoUrl).into(appLogoImageView);

        programName = view.findViewById(R.id.text_car_wash_fleet_program_name);

        // Defaults shown before any code arrives: the dots placeholder in the code field, no
        // barcode, no transaction, and a timestamp of 0 that hides the date label.
        sWashCode = ".....";
        sBarcodeValue = "";
        sPreAuthorizationTransactionId = "";
        washCodeTimestampUTC = 0L;
        sPosType = "";
        // Opened from the menu there is no map, and the program stays empty (not null).
        sCarWashServiceId = sCarWashProgramId = sCarWashProgramName = "";

        // Fallback barcode symbology and width fraction; 0.9 is also the threshold in refreshView
        // at or above which the image keeps its laid-out width.
        sBarcodeType = "code39";
        sBarcodePercentWidth = "0.9";

        // The arguments carry the program chosen on the previous screen; missing POS type, barcode
        // type and width keys fall back to the same defaults as above.
        HashMap<String, Object> params = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if ( params != null ) {
            sCarWashServiceId = (String) params.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID");
            sCarWashProgramId = (String) params.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
            sCarWashProgramName = (String) params.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
            sPosType = params.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE") == null ? "" : (String) params.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
            sBarcodeType = params.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_TYPE") == null ? "code39" : (String) params.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_TYPE");
            sBarcodePercentWidth = params.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_PERCENT_WIDTH") == null ? "0.9" : (String) params.get("com.weldetra.FastLaneAutoWash.KEY_BARCODE_PERCENT_WIDTH");
        }

        // Check for a saved Wash Code to display and then restore state if applicable
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String savedWashCode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET", "");
        String savedWashBarcode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_FLEET", "");
        long savedWashCodeTimestamp = sharedPreferences.getLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0L);
        String savedSelectedServiceId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        String savedSelectedProgramId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        String savedSelectedProgramName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        String savedPreAuthorizationTransactionId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", "");
        String savedPosType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        String savedBarcodeType = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "code39");
        String savedBarcodePercentWidth = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "0.9");
        // A saved code means an earlier visit got a code and never finished, so every saved value
        // replaces the argument values and no new code is requested below. Example: the arguments
        // name program A but preferences hold a code for program B, so program B is shown.
        if ( !savedWashCode.isEmpty() ) {
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + savedWashCode + "], Program ID [" + savedSelectedProgramId + "], Program Name [" + savedSelectedProgramName + "]");

            sWashCode = savedWashCode;
            sBarcodeValue = savedWashBarcode;
            washCodeTimestampUTC = savedWashCodeTimestamp;
            sCarWashServiceId = savedSelectedServiceId;
            sCarWashProgramId = savedSelectedProgramId;
            sCarWashProgramName = savedSelectedProgramName;
            sPreAuthorizationTransactionId = savedPreAuthorizationTransactionId;
            sPosType = savedPosType;
            sBarcodeType = savedBarcodeType;
            sBarcodePercentWidth = savedBarcodePercentWidth;

            // A saved transaction ID means the charge was still pending, so polling resumes at
            // once.
            if ( !sPreAuthorizationTransactionId.isEmpty() ) {
                setupStatusCheckTimer();
            }
        }

        washCodeValue = view.findViewById(R.id.text_car_wash_fleet_wash_code);

        // Setup the new barcode image
        barcodeImageViewTopScreen = view.findViewById(R.id.img_car_wash_fleet_barcode_top_screen);

        String displayWashCodeBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // Only the exact value Y shows the barcode; any other value, including an empty one,
        // removes the view from the layout.
        int barcodeImagePlacement = (displayWashCodeBarcode.isEmpty() || !displayWashCodeBarcode.equals("Y")) ? View.GONE : View.VISIBLE;
        barcodeImageViewTopScreen.setVisibility(barcodeImagePlacement);

        // Setup the generated Wash Code timestamp view
        washCodeTimestamp = view.findViewById(R.id.text_car_wash_fleet_wash_code_timestamp);

        final TextView instructions = view.findViewById(R.id.text_car_wash_fleet_instructions);
        if ( params != null ) {
            // For a time-charge program the instructions point to the cashier; this runs before
            // the POS-type checks, so a matching POS type below replaces this text.
            String timeChargeProgram = (String) params.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE");
            if ( timeChargeProgram.equals("Y") ) {
                instructions.setText("Please have the cashier scan this code");
            }
        }

        // Override defaults depending on the POS Type for this wash user
        if ( !sPosType.isEmpty() && "drb".equals(sPosType) ) {
            instructions.setText("Scan or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if ( !sPosType.isEmpty() && "ics".equals(sPosType) ) {
            String washCodeInstructionsIcs = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeInstructionsIcs");
            instructions.setText(washCodeInstructionsIcs.isEmpty() ? "Scan barcode at top of screen or select enter wash code button to manually enter this code" : washCodeInstructionsIcs);
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if ( !sPosType.isEmpty() && "washify".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen or enter this wash code");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        } else if ( !sPosType.isEmpty() && "unitec".equals(sPosType) ) {
            instructions.setText("Scan barcode at top of screen");
            washCodeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppManager.getInstance().getPixelValueFromDpValue(10));
        }

        finishedButton = view.findViewById(R.id.button_car_wash_fleet_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed FINISHED...");

                // Plays the standard click sound, effect constant 0, for the tap.
                view.playSoundEffect(0);

                // If one of the vacuum options was selected from the car wash programs list, then simply move to the check-in view instead of asking about finished wash
                if ( sCarWashProgramId.equals("vacuum") ) {
                    resetStoredParameters();
                    ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                    return;
                }

                // Any other program asks for confirmation; the title and message come from the
                // styles content, with built-in text when either is empty.
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                String alertDialogTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertTitle");
                String alertDialogMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washCodeFinishedAlertMessage");
                alertDialogTitle = alertDialogTitle.isEmpty() ? "Finished Your Wash?" : alertDialogTitle;
                alertDialogMessage = alertDialogMessage.isEmpty() ? "Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code." : alertDialogMessage;

                alertDialog.setTitle(alertDialogTitle);
                alertDialog.setMessage(alertDialogMessage);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Yes runs displayNextView, which clears saved state before leaving; No only
                // closes the dialog and keeps the code on screen.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                displayNextView();
                            }
                        });
                alertDialog.show();
            }
        });

        // Renders the placeholder or the restored code before any request; a restored code older
        // than six hours triggers the age alert here.
        refreshView();

        // A code is requested only when none was restored, so returning to this screen keeps
        // showing the same code instead of creating another.
        if ( savedWashCode.isEmpty() ) {
            getCarWashCodeFleet(sCarWashProgramId, sCarWashServiceId);
        }

        // Set the TextView text and button background colors
        final TextView topTextView = view.findViewById(R.id.text_car_wash_fleet_thank_you);
        final TextView bottomTextView = view.findViewById(R.id.text_car_wash_fleet_instructions);

        String colorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A color string is applied only if it contains rgb; AppManager converts it to a color
        // int, otherwise the layout colors stay.
        if ( !colorRGB.isEmpty() && colorRGB.indexOf("rgb") >= 0 ) {
            int textColor = AppManager.getInstance().getColorWithRGB(colorRGB);
            topTextView.setTextColor(textColor);
            programName.setTextColor(textColor);
            bottomTextView.setTextColor(textColor);
            washCodeValue.setTextColor(textColor);
        }

        String buttonTopLeftColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonBottomRightColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String buttonEnabledColorRGB = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // A color counts as present only if it is non-null, not the literal text null, which
        // optString yields for a JSON null, non-empty, and contains rgb.
        boolean haveButtonTopLeftColor = buttonTopLeftColorRGB != null && !"null".equals(buttonTopLeftColorRGB) && !buttonTopLeftColorRGB.isEmpty() && buttonTopLeftColorRGB.indexOf("rgb") >= 0;
        boolean haveButtonBottomRightColor = buttonBottomRightColorRGB != null && !"null".equals(buttonBottomRightColorRGB) && !buttonBottomRightColorRGB.isEmpty() && buttonBottomRightColorRGB.indexOf("rgb") >= 0;

        // If a button top left, and bottom right color was specified in the JSON payload, use those for the button background colors
        if ( haveButtonTopLeftColor && haveButtonBottomRightColor ) {
            int colors[] = {
                    AppManager.getInstance().getColorWithRGB(buttonTopLeftColorRGB),
                    AppManager.getInstance().getColorWithRGB(buttonBottomRightColorRGB)
            };

            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            finishedButton.setBackground(gradient);

        } else if ( !buttonEnabledColorRGB.isEmpty() && buttonEnabledColorRGB.indexOf("rgb") >= 0 ) {
            int buttonColor = AppManager.getInstance().getColorWithRGB(buttonEnabledColorRGB);
            GradientDrawable button = new GradientDrawable();
            button.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            button.setShape(GradientDrawable.RECTANGLE);
            button.setColor(buttonColor);

            finishedButton.setBackground(button);
        }

        // Setup animations for the UI components
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // programName and the two text views share one Animation instance, so they slide in
        // together.
        appLogoImageView.startAnimation(slideInTopFadeInAnimation);
        topTextView.startAnimation(slideInLeftFadeInAnimation);
        programName.startAnimation(slideInLeftFadeInAnimation);
        bottomTextView.startAnimation(slideInLeftFadeInAnimation);
        finishedButton.startAnimation(slideInBottomFadeInAnimation);

        // Configure the action button's font
        AppManager.getInstance().configureActionButtonFont(context, finishedButton);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStart...");

        super.onStart();

        // The current brightness is read before any override so onStop can write back exactly the
        // value the window held.
        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        currentScreenBrightness = layout.screenBrightness;

        String displayWashCodeBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if ( (!displayWashCodeBarcode.isEmpty()) && displayWashCodeBarcode.equals("Y") ) {
            // 1F forces full brightness for this window only, and only when the barcode is
            // displayed.
            layout.screenBrightness = 1F;
            getActivity().getWindow().setAttributes(layout);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onStop...");

        super.onStop();

        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
        // Restores unconditionally; when onStart made no override this writes back the unchanged
        // value.
        layout.screenBrightness = currentScreenBrightness;
        getActivity().getWindow().setAttributes(layout);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetWashCodeFragment onDetach...");

        super.onDetach();

        // Stopping the timer on detach keeps its thread from sending status requests after the
        // fragment is gone.
        context = null;
        stopStatusCheckTimer();
    }

    // endregion

    private void refreshView() {
        // Pushes the current fields into the views; called from onViewCreated and again whenever a
        // new code arrives, so the barcode load and the age check run each time.
        Log.i("INFO", "Refresh View...");

        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);

        String displayWashCodeBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode image is requested only when the fragment has a context, the styles flag is
        // exactly "Y" and a barcode value exists. Before the code arrives, the value is empty and
        // nothing is loaded.
        if ( context != null && (!displayWashCodeBarcode.isEmpty()) && displayWashCodeBarcode.equals("Y") && (!sBarcodeValue.isEmpty()) ) {
            // The barcode value and type go straight into the query string of the image URL, with
            // a fixed size and size factor.
            String barcodeImageUrl = "https://www.appvendor.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + sBarcodeType + "&sizefactor=5";
            Picasso.with(context).load(barcodeImageUrl).into(barcodeImageViewTopScreen, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Barcode Image Load Callback Success");

                    // Resize the barcode width as needed
                    if ( Double.valueOf(sBarcodePercentWidth) < Double.valueOf("0.9") ) {
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        int width = displaymetrics.widthPixels;
                        int imageWidth = (int) (Double.valueOf(sBarcodePercentWidth) * width);
                        Log.i("INFO", "Barcode Image... Window Width [" + width + "], Full Screen Percentage [" + sBarcodePercentWidth + "], Updated Width [" + imageWidth + "]");
                        barcodeImageViewTopScreen.getLayoutParams().width = imageWidth;
                        barcodeImageViewTopScreen.requestLayout();
                    }
                }
                @Override
                public void onError() {
                    Log.i("INFO", "Barcode Image Load Callback Error");
                }
            });
        }

        Log.i("INFO", "Display Barcode [" + displayWashCodeBarcode + "], Barcode Value [" + sBarcodeValue + "]");

        // While a transaction ID is set the button is relabeled and disabled;
        // processTransactionStatusUpdate re-enables it when the charge completes.
        boolean havePreAuthorizationTransaction = !sPreAuthorizationTransactionId.isEmpty();

        if ( havePreAuthorizationTransaction ) {
            // Need some special button text if this is a time charge program
            HashMap<String, Object> params = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if ( params != null ) {
                String timeChargeProgram = (String) params.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE");
                if ( timeChargeProgram.equals("Y") ) {
                    finishedButton.setText("Show Phone to Cashier");
                } else {
                    finishedButton.setText("Start Cleaning");
                }
            } else {
                finishedButton.setText("Start Cleaning");
            }
        }

        finishedButton.setEnabled(!havePreAuthorizationTransaction);

        // A positive timestamp shows the creation time as day, abbreviated month, year, the word
        // at, and 12-hour time with an AM/PM marker.
        if ( washCodeTimestampUTC > 0L ) {
            washCodeTimestamp.setVisibility(View.VISIBLE);
            String strDate = new SimpleDateFormat("d MMM yyyy 'at' h:mm a").format(new Date(Long.valueOf(washCodeTimestampUTC)));
            washCodeTimestamp.setText("Created on " + strDate);

            // Display an alert dialog if the user returned to the App more than six hours after the Wash Code was generated
            double currentTimestampUTC = Long.valueOf(System.currentTimeMillis()).doubleValue();

            // Units = milliseconds, thus 1000 (# of milliseconds) * 60 (seconds in a minute) * 60 (minutes in an hour) * N (Number of hours after which the old wash code alert will be shown)
            int numberOfHours = 6;
            // Six hours is 1000 × 60 × 60 × 6 = 21,600,000 ms. Example: a code saved at time T
            // shows the alert when refreshView runs at T + 21,600,001 ms or later; a freshly
            // received code never does, since its timestamp is the current time.
            if ( currentTimestampUTC > (washCodeTimestampUTC + (1000L * 60L * 60L * numberOfHours)) ) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                alertDialog.setTitle("Old Wash Code Alert");
                alertDialog.setMessage("The wash code displayed on this screen was generated on " + strDate + ".\n\nIf this is a previously used code, please tap the \"Finished\" button on this screen and generate a new code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }

            Log.i("INFO", "Wash Code Generated Timestamp [" + washCodeTimestampUTC + "], Current Timestamp [" + currentTimestampUTC + "]");

        } else {
            // With no timestamp the label is removed, as on first entry before the response
            // arrives.
            washCodeTimestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks every saved wash-code value so the next onViewCreated finds an empty code, skips
     * restoration and requests a new one; the review-prompt counters are left unchanged.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_FLEET", "");
        sharedPreferencesEditor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_TIMESTAMP", 0L);
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_POS_TYPE", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", "");
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", "");
        // commit writes synchronously, so the cleared values are stored before the caller switches
        // fragments.
        sharedPreferencesEditor.commit();
    }

    private void displayWashCodeErrorAlert(final String message) {
        Log.i("INFO", "Display Wash Code Error Alert [" + message + "]");

        // Falls back from the attached context to the activity. After detach there is neither,
        // and no dialog is shown.
        Context context = this.context == null ? getActivity() : this.context;
        if (context == null) {
            return;
        }

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(message);
        // Cancel returns to the check-in fragment without touching preferences; Contact Support
        // opens the configured support channel and leaves this screen in place.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Contact Support",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        contactSupport();
                    }
                });
        alertDialog.show();
    }

    private void contactSupport() {
        // Email is used only when contactUsMethod is exactly email; any other value, including
        // empty, falls back to the phone number from the contact content.
        String contactUsMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("contactUsMethod");

        Log.i("INFO", "Contact Support [" + contactUsMethod + "]");

        if ( (!contactUsMethod.isEmpty()) && contactUsMethod.equals("email") ) {
            String address = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
            // The email body opens with blank lines for the user's own message, then a separator
            // and the device manufacturer, model and OS release.
            String extraText = "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2";
            intent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(Intent.createChooser(intent, "Send Email"));

        } else {
            // Place a call to the phone number specified in the App content
            String phoneNumber = AppManager.getInstance().appContent.optJSONObject("contact").optString("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in; the user still starts the
            // call, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    }

    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // A call while a timer already exists does nothing, so only one polling loop runs at a
        // time.
        if ( timer == null ) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // First check after 1.5 s and then every 1.5 s on the Timer's own thread; each tick
            // queues a new request without waiting for earlier replies.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if ( timer != null ) {
            // cancel stops future ticks; a reply already in flight is then dropped by the timer
            // null check in processTransactionStatusUpdate.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if ( getActivity() != null ) {
            // Volley already calls back on the main thread, where runOnUiThread runs the block at
            // once; the getActivity check skips the update once the fragment is detached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // Display a message informing the user the charge is complete, based on the string values from the payload
                    String transactionCompleteFlag = jsonResponse.optString("transactionComplete");
                    // Only a "Y" flag ends the transaction. Any other value, or a missing key,
                    // leaves the timer polling and the button disabled. A reply that arrives
                    // after the timer has stopped is ignored.
                    if (transactionCompleteFlag.equals("Y") && timer != null) {
                        // Example: with a currency symbol of $ and a totalAmount of 12.50 the
                        // message reads charged $12.50; a missing amount leaves nothing after the
                        // symbol.
                        String totalAmount = jsonResponse.optString("totalAmount");
                        String alertDialogMessage = "Your company's fleet account has been charged " + AppManager.getInstance().getCurrencySymbol() + totalAmount + " for your total wash time. Thank you for your visit!";

                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Transaction Complete!");
                        alertDialog.setMessage(alertDialogMessage);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        displayNextView();
                                    }
                                });
                        alertDialog.show();

                        // Stop the timer, change the button text to Finished, and enable the button
                        stopStatusCheckTimer();
                        finishedButton.setText("Finished");
                        finishedButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Shared end of the flow for the Finished confirmation and the completion dialog: saved state
     * is cleared first so the check-in screen starts fresh.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        resetStoredParameters();
        ((TabsActivity)getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
    }

    // region Web Service Related Methods

    private void getCarWashCodeFleet(String programId, String serviceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + programId + "], Service ID [" + serviceId + "]");

        // Get the email address from shared prefs and the location ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // Sends the device's local date in yyyy-MM-dd form.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        HashMap<String, Object> params = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String preAuthorizationAmount = "";
        // The pre-authorization amount comes only from the arguments and stays empty when absent.
        if ( params != null && params.get("com.weldetra.FastLaneAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT") != null ) {
            preAuthorizationAmount = (String) params.get("com.weldetra.FastLaneAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        }

        // The email address is encoded so characters such as '+' and '&' reach the server unchanged
        String url = "https://www.appvendor.example/ws/mobile/getcarwashcodefleet.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&programid=" + programId + "&serviceid=" + serviceId + "&localtime=" + currentDate + "&preauthamount=" + preAuthorizationAmount;
        // A null body makes this JsonObjectRequest a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Get Car Wash Code Fleet) = [" + response.toString() + "]");

                        // Parse the JSON object for error code, message, and Wash Code
                        try {
                            // getBoolean and getString throw when a key is missing or of the wrong
                            // type; that lands in the catch below, which only logs, so no alert
                            // appears and nothing is saved.
                            boolean error = response.getBoolean("error");

                            if ( error ) {
                                String errorMessage = response.getString("errorMessage");
                                displayWashCodeErrorAlert(errorMessage);
                            } else {
                                final String washCode = response.getString("washCode");
                                final String barcodeValue = response.getString("barcodeValue");
                                final String transactionId = response.getString("transactionId");

                                // Volley delivers on the main thread, where runOnUiThread runs at
                                // once, so the fields are already updated when the checks below
                                // read them.
                                if ( getActivity() != null ) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "], Transaction ID [" + transactionId + "]");

                                            sWashCode = washCode;
                                            sBarcodeValue = barcodeValue;
                                            sPreAuthorizationTransactionId = transactionId;
                                            washCodeTimestampUTC = System.currentTimeMillis();
                                            refreshView();
                                        }
                                    });
                                } else {
                                    // Without an activity the fields are still set, so the values
                                    // saved below describe the new code.
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");

                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    sPreAuthorizationTransactionId = transactionId;
                                    washCodeTimestampUTC = System.currentTimeMillis();
                                    refreshView();
                                }

                                // If a pre-authorization transaction ID was returned, then set up the status check timer
                                if ( !sPreAuthorizationTransactionId.isEmpty() && getActivity() != null ) {
                                    setupStatusCheckTimer();
                                }

                                // Save the newly generated Wash Code to shared preferences
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
                                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET", washCode);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_BARCODE_FLEET", barcodeValue);
                                sharedPreferencesEditor.putLong("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_TIMESTAMP", washCodeTimestampUTC);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", sPreAuthorizationTransactionId);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_POS_TYPE", sPosType);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_BARCODE_TYPE", sBarcodeType);
                                sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE_FLEET_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);

                                // Count this wash towards the review prompts interaction count, except for vacuum programs
                                if ( !sCarWashProgramId.contains("vacuum") ) {
                                    int currentYelpReviewPromptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                                    // Both review-prompt counters go up by one per code obtained.
                                    // Example: a stored count of 2 becomes 3, and a missing key
                                    // counts as 0 and becomes 1.
                                    sharedPreferencesEditor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", (currentYelpReviewPromptInteractionCount + 1));

                                    int currentGoogleReviewsPromptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                                    sharedPreferencesEditor.putInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", (currentGoogleReviewsPromptInteractionCount + 1));
                                }

                                // A single commit writes the code, its context and the counters
                                // together.
                                sharedPreferencesEditor.commit();
                            }
                        } catch (JSONException e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code Fleet)... Error Message [" + error.getMessage() + "]");
                // Network and HTTP failures show a fixed message with Cancel and Contact Support
                // choices instead of server text.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        });

        // Caching is off so every call reaches the server; the retry policy passes a zero timeout
        // and a negative retry count, so a failed attempt is not retried.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    private void getTransactionStatus() {
        // Runs on the Timer thread and only builds and queues the request; Volley hands the reply
        // to processTransactionStatusUpdate on the main thread.
        Log.i("INFO", "Get Transaction Status");

        final String url = "https://www.appvendor.example/ws/exacta/gettransactionstatus.php";

        Map<String, String> postParams = new HashMap<>();
        // The transaction ID is read at each tick; the body is a JSON object holding just that id.
        postParams.put("id", sPreAuthorizationTransactionId);

        // Supplying a body makes this request a POST.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(postParams),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                        processTransactionStatusUpdate(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next tick sends a fresh request.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        });

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }

    // endregion
}
