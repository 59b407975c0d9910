/*
 * Scans a QR code with the camera and sends it to a web service that activates the wash timer for
 * the chosen program. onViewCreated builds a QR-only barcode detector fed by a camera source,
 * attaches a processor to it, and calls configureCamera. That call either starts the preview or
 * asks for the camera permission, and the answer comes back through onRequestPermissionsResult.
 * The processor runs off the main thread; on the first detection it posts
 * processTimerQrCodePurchase to the UI thread. That opens a status dialog and queues a JSON
 * request built from the scan, the fragment arguments and shared preferences. The response sets
 * timerActivationSuccess and the dialog text, and the dialog's close button then chooses the next
 * screen from that flag and the transaction ID.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.android.volley.RetryPolicy;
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

public class CarWashServicesQrCodeTimerScanFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; used to build the detector, camera
     * source, toasts and the status dialog.
     */
    Context context;
    private SurfaceView cameraView;
    /**
     * Status label over the live preview, set to a fixed text when a code is first detected.
     */
    TextView qrCodeValue;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * These three dialog views are assigned in displayQrCodeStatusDialog and later updated by the
     * Volley listeners, so the dialog must be built before the request is queued, as
     * processTimerQrCodePurchase does.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Written at the first detection, before the dialog is posted, and never reset while this fragment
     * lives.
     */
    private boolean displayedModalDialog = false;
    /**
     * Set to true only when the service reports "error" as false, and never set back to false; the
     * dialog's close button reads it to choose the next screen.
     */
    boolean timerActivationSuccess = false;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer_scan, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onViewCreated...");

        // Kept final so the close button listener can pass it back to the timer screen unchanged.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = (Button)view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
            }
        });

        // Check if Google play services is available
        int googlePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Here the result only goes into logStatement; nothing below depends on it.
        boolean isGooglePlayServicesAvailable = (googlePlayServicesAvailability == ConnectionResult.SUCCESS);
        String logStatement = "Inside CarWashServicesQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + isGooglePlayServicesAvailable + "]... ";


        // Initialize the video stream UI views
        cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);
        cameraView.setVisibility(View.INVISIBLE); // The view will be made visible once the live video stream begins
        // Restricting the formats to QR_CODE means other barcode types are never delivered to the
        // processor below.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;
        int windowWidth = displayMetrics.widthPixels;
        int requestedVideoStreamHeight = windowHeight;
        int requestedVideoStreamWidth = windowWidth;

        // Create the camera source
        cameraSource = new CameraSource.Builder(context, barcodeDetector).setRequestedPreviewSize(requestedVideoStreamHeight, requestedVideoStreamWidth).setAutoFocusEnabled(true).build();
        logStatement = logStatement + "Camera Window Height [" + windowHeight + " px]... Camera Window Width [" + windowWidth + " px]... ";


        // Add Event Listener to QR code detector
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();
                // Frames with no decoded code are ignored.
                if (barcodeSparseArray.size() != 0) {
                    // We need to synchronized access in order to display the QR info in a modal dialog on the main UI thread
                    synchronized(context) {
                        // A new tone generator is made for every frame that holds a code, so the
                        // beep repeats while a code stays in view, not only the first time. The
                        // release is posted 150 ms later on the main looper to match the 150 ms
                        // tone, so the tone plays out before the generator is freed.
                        final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                toneG.release();
                            }
                        }, 150);

                        // The first detected value is used as the QR code ID
                        final String sQrCodeValue = barcodeSparseArray.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // The "displayedModalDialog" flag makes sure the status dialog is only displayed once
                        if ((getActivity() != null) && (displayedModalDialog == false)) {
                            displayedModalDialog = true;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");
                                    // This runnable runs on the main thread, which the dialog and
                                    // the view updates in processTimerQrCodePurchase need.
                                    qrCodeValue.setText("QR Code Detected");
                                    displayedModalDialog = true;

                                    // Process purchase based on scanned QR Code ID
                                    processTimerQrCodePurchase(sQrCodeValue);
                                }
                            });
                        }
                    }
                }
            }
        });

        // Check whether the barcode detector dependencies are available
        logStatement = logStatement + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";
        // isOperational is false while the detector's dependencies are still missing on the
        // device, and in that case the detector does not report any codes.
        if (!barcodeDetector.isOperational()) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Low device storage prevents the dependencies from being downloaded
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky broadcast, so a non-null
            // result means the low storage state is in effect now.
            boolean hasLowStorage = (getActivity().registerReceiver(null, lowStorageFilter) != null);
            logStatement = logStatement + "Has Low Storage [" + hasLowStorage + "]... ";
            if (hasLowStorage) {
                Toast.makeText(context,"Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }

        }


        // Called last, after the detector and its processor are ready, because the preview may
        // start right away.
        configureCamera();
    }



    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStart...");
        super.onStart();
    }



    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        context = null;
        // Releases the camera source built in onViewCreated when the fragment detaches.
        cameraSource.release();
    }

    /**
     * Below Android 6.0 the camera permission is granted at install time, so the flag keeps its
     * default of true there. Request code 50000 must match the check in
     * onRequestPermissionsResult.
     */
    private void configureCamera() {
        // Dynamically check that the "android.permission.CAMERA" was granted...
        boolean cameraPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            cameraPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");
        // If permission is missing, the preview stays invisible and no frames reach the detector
        // until the user grants it.
        if (cameraPermissionGranted) {
            // Request the camera preview since the permission has already been granted
            displayCameraPreview();
        } else {
            // The result of requesting this permission will be handled in the onRequestPermissionsResult() function
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }

    }

    /**
     * Making the surface visible is what leads to surfaceCreated; the camera starts only inside
     * that callback, because CameraSource needs a live surface holder.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        cameraView.setVisibility(View.VISIBLE);
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // The permission is checked again because the surface can be created again
                    // later, for example after returning to this screen, and the permission may
                    // have been revoked in between. If start throws an IOException, the trace is
                    // printed and the preview stays blank.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Check if permission has been granted or re-granted
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    }
                    else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping the camera when the surface goes away frees it while nothing is
                // displayed; the next surfaceCreated starts it again.
                cameraSource.stop();
            }
        });
    }

    /**
     * Must run on the main thread, and getView() must be non-null, since the click sound plays on
     * the fragment's view.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);
        // With both cancel routes turned off, the close button is the only way out of the dialog,
        // and that button stays hidden until a web service response or error arrives.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // Store relevant items to be updated after the web service call is completed
        responseMessage = (TextView)dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button)dialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // If timer has been successfully activated, then:
                // 1) If a transaction ID is present, display the count up fragment
                // 2) Otherwise, clear the stored parameters and display the first tab again
                // If timer was not activated successfully, then display the main timer fragment again
                if (timerActivationSuccess) {
                    // On success, a non-empty transaction ID stores the count-up flag and opens
                    // the count-up screen with the same parameters. An empty ID clears the stored
                    // timer values and returns to the first tab.
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    if (!((String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID")).isEmpty()) {
                        // Store boolean flag to show that the count up screen has started
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", true); // true = Count up screen has started
                        editor.commit();

                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, parametersMap);
                    } else {
                        // Clear the shared preference values stored for the QR code timer
                        resetStoredParameters();

                        // Display the first tab again for the user
                        LinearLayout menuLinearLayout = (LinearLayout)((TabsActivity) getActivity()).getBottomButtonBar().getChildAt(0);
                        // The first child of the bottom button bar carries a TabsActivity.MenuItem
                        // tag whose IDs are used both to highlight that tab and to load its
                        // fragment with no parameters.
                        String fragmentId = ((TabsActivity.MenuItem) menuLinearLayout.getTag()).getFragmentId();
                        String menuItemId = ((TabsActivity.MenuItem) menuLinearLayout.getTag()).getMenuItemId();
                        ((TabsActivity) getActivity()).highlightSelectedTab(menuItemId);
                        ((TabsActivity)getActivity()).displayFragment(fragmentId, "", false, null);
                    }
                } else {
                    // On failure the original parameters go back to the timer screen, which shows
                    // the same program again and stores its values once more.
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    // Return the user to the previous QR code screen with the preselected program options
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * The keys are overwritten with empty strings rather than removed, so readers that use "" as
     * the default see the same result either way.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Only answers to the camera request made in configureCamera are handled; an empty
        // grantResults, as when the request is interrupted, is treated as a denial.
        if (requestCode == 50000) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission for CAMERA was granted
                Log.i("INFO", "Permission for CAMERA Granted");
                // Configure the camera immediately as the permission has been obtained
                if (getActivity() != null) {
                    // configureCamera is run on the UI thread here because it changes view
                    // visibility and adds a surface callback.
                    getActivity().runOnUiThread(new Runnable() {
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
                // Permission for CAMERA was denied
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    // Sends the scanned QR code ID together with the selected order, program and transaction to the timer activation web service
    private void processTimerQrCodePurchase(String qrCodeId) {
        Log.i("INFO", "Process Timer QR Code Purchase... QR Code ID [" + qrCodeId + "]");

        // Display the modal to the user and track its progress
        displayQrCodeStatusDialog();

        // Read order reference ID, program ID and transaction ID from the fragment arguments
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID");
        final String programId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String transactionId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID");

        // Only the date is sent as "localtime", in the device's default time zone, with no time of
        // day.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // If the location or email was never stored, an empty string is sent for that field.
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Compile the request to purchase the order ID
        String urlPostPaymentAutomatic = "https://api.carwash-backend.example/ws/iotdevice/timeractivation/processrequestpurchase.php";

        // This map becomes the JSON request body; all eight values are sent as strings, and a null
        // value from the arguments is sent as null.
        Map<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("appid", AppManager.getInstance().getAppId());
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("orderid", orderReferenceId);
        postParameters.put("programid", programId);
        postParameters.put("qrcodeid", qrCodeId);
        postParameters.put("localtime", currentDate);
        postParameters.put("transactionid", transactionId);

        Response.Listener<JSONObject> responseSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Timer QR Code Purchase) = [" + response.toString() + "]");

                try {
                    // Determine whether the web service call was successful
                    boolean success = !response.getBoolean("error");
                    if (success) {
                        timerActivationSuccess = true;
                    }

                    // Re-Set the text message and display the close button
                    String responseMessageValue = response.getString("responseMessage");
                    responseMessage.setText(responseMessageValue);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
                catch (JSONException je) {
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Purchase)... Message [" + je.getMessage() + "]");

                    // Display the error message and display the close button
                    String responseMessageValue = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                    responseMessage.setText(responseMessageValue);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }

            }
        };

        // Network failures, timeouts and error status codes all end here; timerActivationSuccess
        // stays false, so closing the dialog returns to the timer screen.
        Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Purchase)... Error Message [" + error.getMessage() + "]");

                // Re-Set the text message and display the close button
                String responseMessageValue = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                responseMessage.setText(responseMessageValue);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Giving a non-null JSON body to this constructor makes Volley send the request as a POST.
        JsonObjectRequest jsonResponseRequest = new JsonObjectRequest(urlPostPaymentAutomatic, new JSONObject(postParameters), responseSuccessListener, responseErrorListener);
        // Caching is turned off so a repeat activation is always sent to the server instead of
        // being answered from a stored response.
        jsonResponseRequest.setShouldCache(false);

        // Set timeout to 0 (no timeout) and do not retry the request
        int socketTimeout = 0;
        // With -1 retries, Volley's first retry check already finds no attempts left, so any
        // failure goes straight to the error listener.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonResponseRequest.setRetryPolicy(policy);

        // The request runs on the shared queue from AppManager, and this method returns at once;
        // the dialog's spinner stays up until one of the two listeners runs on the main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonResponseRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + urlPostPaymentAutomatic + "], Post Parameters [" + postParameters.toString() + "]");
    }
}
