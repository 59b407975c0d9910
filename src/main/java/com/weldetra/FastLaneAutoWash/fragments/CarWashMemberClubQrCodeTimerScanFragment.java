/*
 * Scans a QR code with the device camera and posts it, with the program, plan and vehicle values
 * from the fragment arguments, to a timer activation web service, then routes the user on
 * according to the reply. onViewCreated builds the barcode detector and camera source, wires a
 * detection processor and calls configureCamera. configureCamera either starts the preview once
 * the surface exists, or asks for the camera permission and is called again from
 * onRequestPermissionsResult. The first detection sets displayedModalDialog and posts
 * processTimerQrCodeMember to the UI thread, which opens a status dialog and queues a Volley
 * request whose listeners fill that dialog. The dialog's close button reads timerActivationSuccess
 * and the cached transaction ID in shared preferences to choose the next screen through
 * TabsActivity.displayFragment.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    /**
     * Preview surface whose holder callback starts and stops cameraSource.
     */
    private SurfaceView cameraView;
    TextView qrCodeValue;
    /**
     * Limited to the QR_CODE format; it receives frames from cameraSource and hands them to the
     * processor set in onViewCreated.
     */
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    /**
     * responseMessage, progressBar and closeDialogButton point into the dialog inflated by
     * displayQrCodeStatusDialog, so they stay null until that dialog is built; the Volley
     * listeners write to them.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Set in onAttach, cleared in onDetach, and also used as the lock object in receiveDetections.
     */
    Context context;

    /**
     * Latch that lets only the first detection reach processTimerQrCodeMember. It is set before
     * posting to the UI thread, so frames arriving in the meantime are ignored. Nothing in this
     * class sets it back to false, so each fragment instance handles one scan.
     */
    private boolean displayedModalDialog = false;

    /**
     * Created lazily on the first detection and released in onDetach.
     */
    private ToneGenerator toneGenerator;

    /**
     * Becomes true only when the service reply carries error false; the dialog's close button
     * reads it to pick the next screen.
     */
    boolean timerActivationSuccess = false;

    /**
     * The Context overload and the Activity overload both route to onAttachToContext. On older
     * platform versions only onAttach(Activity) is called, so context is set on either path.
     */
    @Override
    public void onAttach(Context ctxt) {
        super.onAttach(ctxt);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(ctxt);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context ctxt) {
        context = ctxt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

        // Read from the arguments bundle, so getArguments() must be non-null here. The CLOSE
        // listener passes the same map back to the CarWashMemberClubQrCodeTimer screen.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button clearPaymentInfo = (Button) view.findViewById(R.id.button_close);
        clearPaymentInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
        });

        // The availability result only feeds the diagnostic string and does not gate anything
        // below.
        int googleServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String logString = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... " + "Google Play Services Available [" + (googleServicesAvailable == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The full display size in pixels is used as the preview request, with height passed in
        // the width position. A 1080×2340 portrait screen therefore requests 2340 wide by 1080
        // tall, and CameraSource picks the closest size the camera supports.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int cameraViewHeight = displayMetrics.heightPixels;
        int cameraViewWidth = displayMetrics.widthPixels;

        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(cameraViewHeight, cameraViewWidth).setAutoFocusEnabled(true).build();
        logString = logString + "Camera Window Height [" + cameraViewHeight + " px]... Camera Window Width [" + cameraViewWidth + " px]... ";

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> qrCode = detections.getDetectedItems();

                // Frames without codes are ignored. Every frame that does hold a code beeps, even
                // after the dialog is up, because the tone is played before the latch check.
                if (qrCode.size() != 0) {

                    // Serializes detections so the lazy toneGenerator creation and the
                    // displayedModalDialog check-and-set happen once per frame.
                    synchronized (context) {

                        // Generate beep tone
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // When several codes are in frame, only the item at index 0 of the
                        // SparseArray is used.
                        String qrCodeString = qrCode.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + qrCodeString + "]");

                        // getActivity() returns null once detached; the frame is then dropped
                        // without setting the latch.
                        if (getActivity() != null) {

                            if (!displayedModalDialog) {

                                final String sQrCodeValue = qrCodeString;
                                displayedModalDialog = true;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.i("INFO", "Execute Code on Main Thread");

                                        qrCodeValue.setText("QR Code Detected");
                                        displayedModalDialog = true;

                                        processTimerQrCodeMember(sQrCodeValue);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        logString = logString + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // Check that the barcode detector dependencies are available on the device
        if (!barcodeDetector.isOperational()) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check whether the device storage is low, which prevents the dependency download
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            boolean hasLowStorage = false;
            // registerReceiver with a null receiver returns the current sticky intent if there is
            // one, so a non-null result means the storage-low broadcast is in effect.
            if (getActivity().registerReceiver(null, lowStorageFilter) != null) {
                hasLowStorage = true;
            }

            logString = logString + "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called after the processor is set, so detections have a target as soon as the preview
        // starts.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        // context is cleared and both the camera source and the tone generator are released here,
        // ending camera and audio use for this instance.
        context = null;

        cameraSource.release();

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Runtime permission checks apply only from Android M; below that the manifest grant is
     * assumed. When granted, the preview callback is registered. Otherwise the permission is
     * requested, and a grant brings control back here through onRequestPermissionsResult.
     */
    private void configureCamera() {

        boolean permissionGranted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            int permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + permissionGranted + "]");

        if (permissionGranted) {
            displayCameraPreview();
        }
        else {
            // This request code must match the one checked in onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * Only registers a surface callback; the camera actually starts in surfaceCreated, not in this
     * method.
     */
    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {
                    // The permission is checked again because cameraSource.start needs it at the
                    // moment the surface appears.
                    boolean permissionGranted = true;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                        int permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                        }
                    }

                    if (permissionGranted) {
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview when the surface goes away; the source itself is released
                // later in onDetach.
                cameraSource.stop();
            }
        });
    }

    /**
     * Builds a dialog that cannot be cancelled, showing a spinner with the close button hidden.
     * The Volley listeners later hide the spinner and reveal the button, so the user cannot leave
     * until the request finishes or fails.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog.Builder qrCodeStatusAlertDialogBuilder = new AlertDialog.Builder(context);

        final AlertDialog qrCodeStatusAlertDialog = qrCodeStatusAlertDialogBuilder.create();
        View qrCodeDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusAlertDialog.setView(qrCodeDialogView);
        qrCodeStatusAlertDialog.setCancelable(false);
        qrCodeStatusAlertDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) qrCodeDialogView.findViewById(R.id.qr_code_status_description);

        progressBar = (ProgressBar) qrCodeDialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) qrCodeDialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                qrCodeStatusAlertDialog.dismiss();

                // There are three outcomes. Success with a stored transaction ID marks count-up as
                // started and opens the count-up screen. Success without an ID clears the timer
                // preferences and returns to the first bottom tab. Failure goes back to the timer
                // screen with the same parameters.
                if (timerActivationSuccess) {

                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                    String timerActivationTransactionId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                    // The ID comes from optString in responseListener, which yields an empty
                    // string when the reply has no transactionId, so empty means the server sent
                    // none.
                    if (!timerActivationTransactionId.isEmpty()) {

                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        // commit writes synchronously, so the flag is stored before the next
                        // fragment is displayed.
                        preferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        preferencesEditor.commit();

                        // Display QR code timer count up screen
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                    }
                    else {

                        resetStoredParameters();

                        // Child 0 of the bottom bar is treated as the first menu item; its tag
                        // must be a TabsActivity.MenuItem for these casts to succeed.
                        LinearLayout previouslySelectedMenuItem = (LinearLayout) ((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);
                        String previousFragment = ((TabsActivity.MenuItem) previouslySelectedMenuItem.getTag()).getFragmentId();
                        String previousMenuItemName = ((TabsActivity.MenuItem) previouslySelectedMenuItem.getTag()).getMenuItemId();
                        // Highlight the first menu item in the bottom tab bar
                        ((TabsActivity) getActivity()).highlightSelectedTab(previousMenuItemName);

                        // Display the screen of the first menu item
                        ((TabsActivity) getActivity()).displayFragment(previousFragment, "", false, null);
                    }
                }
                else {

                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusAlertDialog.show();
    }

    /**
     * Overwrites the seven timer keys with empty strings and false rather than removing them,
     * using a synchronous commit.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
        preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
        preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
        preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
        preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
        preferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
        preferencesEditor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only this fragment's request code is handled. An empty grantResults, as when the request
        // is interrupted, counts as a denial. A denial leaves the preview off and does not ask
        // again.
        if (requestCode == 50000) {

            boolean permissionGranted = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }

            if (permissionGranted) {

                Log.i("INFO", "Permission for CAMERA Granted");

                // With an activity, configureCamera is posted to the UI thread; without one, it
                // runs directly on the calling thread.
                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }
                else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            }
            else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Shows the dialog first so responseMessage, progressBar and closeDialogButton exist before
     * either listener runs. Volley delivers both listeners on the main thread.
     */
    private void processTimerQrCodeMember(String qrCodeId) {

        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sLocationId;
        final String sUserEmailAddress;
        final String sAppId = AppManager.getInstance().getAppId();

        final String sProgramId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        final String sCarWashMemberDiscountClub = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // Only the order reference ID gets an empty-string default when absent; the other map
        // values are passed on exactly as stored.
        String sCarWashMemberDiscountClubOrderReferenceId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        final String sQrCodeId = qrCodeId;

        // Carries only the date in yyyy-MM-dd form, with no time part, using the default locale
        // and time zone.
        String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Location and email come from shared preferences and fall back to an empty string if
        // never stored.
        sLocationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        sUserEmailAddress = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", sAppId);
        postParams.put("locationid", sLocationId);
        postParams.put("email", sUserEmailAddress);
        postParams.put("programid", sProgramId);
        postParams.put("qrcodeid", sQrCodeId);
        postParams.put("localtime", sLocalTime);
        postParams.put("planid", sPlanId);
        postParams.put("vehicleid", sVehicleId);
        postParams.put("discountclub", sCarWashMemberDiscountClub);
        postParams.put("discountcluborderid", sCarWashMemberDiscountClubOrderReferenceId);
        postParams.put("vehicleplanid", sVehiclePlanId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + response.toString() + "]");

                try {

                    // getBoolean throws JSONException when "error" is missing or not a boolean.
                    // That lands in the catch block with a generic message, and
                    // timerActivationSuccess stays false.
                    boolean resultError = response.getBoolean("error");

                    if (!resultError) {
                        timerActivationSuccess = true;
                    }

                    // Cache the transaction ID for the timer activation
                    String timerActivationTransactionId = response.optString("transactionId");
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    preferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", timerActivationTransactionId);
                    preferencesEditor.commit();

                    String resultMessage = response.optString("responseMessage");
                    // The server's message is shown as sent; if it is absent, the text becomes
                    // empty.
                    responseMessage.setText(resultMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException je) {
                    String sError = je.getMessage();
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message [" + sError + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        String url = "https://www.washservice.example/ws/iotdevice/timeractivation/processrequestmember.php";
        JsonObjectRequest jsonObjectRequest;
        // Volley sends this constructor's request as a POST with the map serialized as the JSON
        // body, because the body is non-null.
        jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), responseListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // With maxNumRetries at -1, the retry policy has no attempts left after the first, so the
        // activation request is sent once and never retried.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared request queue held by AppManager; the listeners above handle the
        // outcome.
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
