/*
 * Runs a camera-based QR scan for a car wash member and turns the first detected code into a
 * machine activation request. onViewCreated connects a barcode detector that reads only QR codes
 * to a camera source. It then checks or requests camera permission and shows the preview once the
 * surface exists. The first detection on a screen instance moves to the UI thread, opens a status
 * dialog, and sends the scanned value with plan, vehicle and location data to a web service chosen
 * by the POS type in the fragment arguments. For "exacta" and "unitec", the reply carries a
 * transaction id that a timer polls every 1.5 seconds until the status reports completion; other
 * POS types get one final reply.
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment arguments must hold a serializable HashMap under "BUNDLE_PARAMETERS_MAP", and its
 * POS type entry must be a non-null string because several branches call equals on it directly.
 */
public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {


    /**
     * Surface that the camera source draws into; it stays hidden until displayCameraPreview runs,
     * which only happens once camera permission is confirmed.
     */
    SurfaceView cameraView;
    /**
     * Shows "QR Code Detected" after the first accepted scan; nothing else in this class writes to
     * it.
     */
    TextView qrCodeValue;
    /**
     * Built in onViewCreated over the detector, started from the surface callback and released in
     * onDetach, so onDetach expects onViewCreated to have run.
     */
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Lets only one detection start an activation. It is set on the detector thread before the
     * UI-thread runnable is posted, so frames that arrive in between are ignored.
     */
    private boolean displayedModalDialog = false;

    /**
     * Stored by either onAttach overload and cleared in onDetach; it is also the lock object in
     * the detection callback.
     */
    Context context;

    /**
     * These three views live inside the status dialog and are assigned only in
     * displayQrCodeStatusDialog, so every request listener that touches them relies on that dialog
     * having been built first.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;

    /**
     * Decides where the dialog's Close button goes; it is set true by a synchronous success reply
     * or by a completed status poll that reports "Y".
     */
    boolean washActivationSuccess = false;

    /**
     * Non-null only while polling; startTimer and stopTimer use null to mean that no timer is
     * running.
     */
    Timer timer;
    /**
     * Transaction id from an accepted asynchronous trigger reply; each poll sends it under the key
     * "id".
     */
    String sTransactionId = "";
    /**
     * Created with the fragment instance and released in onDetach, so a detached instance no
     * longer has a usable generator.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    /**
     * Both attach overloads pass their argument to onAttachToContext, so context is set whichever
     * one the platform calls; if both run, the same context is simply stored twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");

        // For API level 22 and below, this is invoked. Cast the Activity as a System Context...
        onAttachToContext((Context) activity);
    }

    /**
     * The only place context is assigned; the detector and camera builders, the toast and the
     * dialog builder all read it later.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Only logs; all setup waits for onViewCreated, when the inflated views exist.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");


    }

    /**
     * Inflates the scan layout without attaching it to the container; the views are looked up in
     * onViewCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
    }


    /**
     * Sets up the screen in a fixed order: Close button, detector, camera source, detector
     * processor, operational check, then configureCamera. The processor is attached before any
     * camera start, and configureCamera runs last because it may show the preview at once.
     */
    public void onViewCreated(View v, Bundle savedInstanceState){
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        Bundle bundle = this.getArguments();
        // Unchecked cast; this map is captured by the Close listener and by the detection
        // runnable, so both use the arguments as they were when the view was created.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        // Close on the scan screen returns to "CarWashMemberClubQrCodeAutomatic" with the same
        // parameter map.
        Button buttonClose = (Button) v.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
        });

        // The result only feeds the log line; setup continues whether or not Play Services report
        // SUCCESS.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String logMessage = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (resultCode == ConnectionResult.SUCCESS) + "]... ";

        // 01. Set Reference to Camera View (SurfaceView)
        cameraView = (SurfaceView) v.findViewById(R.id.live_camera_view);

        // 02. Set Reference to Text View QR Code Value
        qrCodeValue = (TextView) v.findViewById(R.id.text_qrcodevalue);

        // 03. Default Visibility to False
        cameraView.setVisibility(View.INVISIBLE);

        // 04. Create Barcode Detector to Only Detect QR Codes
        barcodeDetector = new BarcodeDetector.Builder( context ).setBarcodeFormats( Barcode.QR_CODE ).build();

        // 05. Create Camera Source to Stream Feed to Camera View
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the display size in pixels from the host activity, so getActivity() must be
        // non-null at this point.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int windowHeight = displayMetrics.heightPixels;
        int windowWidth = displayMetrics.widthPixels;

        // Height is passed first and width second to setRequestedPreviewSize; on a display of 1080
        // by 2340 pixels, the request is 2340 then 1080.
        cameraSource = new CameraSource.Builder( context, barcodeDetector)
                .setRequestedPreviewSize(windowHeight, windowWidth)
                .setAutoFocusEnabled(true)
                .build();


        logMessage = logMessage + "Camera Window Height [" + windowHeight + " px]... Camera Window Width [" + windowWidth + " px]... ";

        // 06. Add Callback to Fire When Bar Code Detected
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            // There is nothing to free when the detector releases this processor.
            @Override
            public void release() {}

            // Called by the detector for processed frames off the UI thread, which is why all view
            // work below is posted with runOnUiThread.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // An empty array means the frame held no QR code, and the callback returns without
                // playing a tone or taking any action.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if(barcodes.size() != 0){

                    // Callbacks that lock the same context object run this block one at a time;
                    // context must still be non-null when a frame arrives.
                    synchronized ( context ) {

                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // Only the first code in the frame is used; if several are visible, the
                        // others are ignored.
                        final String sQrCodeValue = barcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // When the fragment is no longer attached to an activity, nothing is
                        // posted and the detection is dropped.
                        if(getActivity() != null) {
                            // This flag is set before the UI-thread runnable is posted and nothing in
                            // this class clears it. Once it is set, later detections only play the
                            // tone and log. Leaving and reopening the screen is how a new scan
                            // starts.
                            if(!displayedModalDialog) {
                                displayedModalDialog = true;
                                // Opening the dialog, starting the request and updating views all
                                // happen on the main thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO", "Execute Code on Main Thread");

                                        qrCodeValue.setText("QR Code Detected");
                                        displayedModalDialog = true;

                                        // Routing by POS type: "exacta" and "unitec" use the
                                        // asynchronous trigger with polling, and any other value,
                                        // such as "washddi", uses the single synchronous request.
                                        String posType = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");

                                        if(posType.equals("exacta")) {

                                            processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);

                                        } else {

                                            if(posType.equals("unitec")) {

                                                processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);

                                            } else {

                                                processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);

                                            }

                                        } // if(posType.equals("exacta"))

                                    }

                                });
                            }
                        }

                    }

                }

            }



        });

        // The camera is still configured below even when the detector reports it is not
        // operational.
        logMessage = logMessage + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if(!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky storage-low broadcast, if
            // there is one, without subscribing; a non-null intent means storage is low right now.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            logMessage = logMessage + "Has Low Storage [" + hasLowStorage + "]... ";

            // Only the low-storage case is shown to the user; otherwise the unavailable
            // dependencies are just logged.
            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            } // if (hasLowStorage)

        } // if(!barcodeDetector.isOperational())

        // This must run after the camera source exists, because a granted permission leads
        // straight to the preview and to the surface callback that starts the source.
        configureCamera();
    }

    @Override
    public void onStart(){

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();

    }

    @Override
    public void onStop(){

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();

    }

    /**
     * Teardown clears context, releases the camera and tone generator, then cancels polling. A
     * status request already queued still completes, and processTransactionStatusUpdate checks
     * getActivity() before it touches the dialog.
     */
    public void onDetach(){
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();

        // 7. Release Resources Associated w/ Camera and Timer
        context = null;
        cameraSource.release();
        toneGenerator.release();

        stopTimer();
    }


    /**
     * Chooses between showing the preview and asking for permission. Below API 23, permission
     * counts as granted and the preview is shown directly. On 23 and above, a missing grant calls
     * requestPermissions with code 50000, and after a grant onRequestPermissionsResult calls this
     * method again, which then takes the preview branch.
     */
    private void configureCamera() {

        boolean permissionGranted = true;

        final String CAMERA = "android.permission.CAMERA";

        // Check permission for API 23 and ABOVE...
        if ( Build.VERSION.SDK_INT >= 23 ) {
            // The check uses the application object from AppManager rather than the fragment's
            // context.
            permissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + permissionGranted + "]");

        if(permissionGranted) {
            displayCameraPreview();
        } else {
            requestPermissions(new String[]{CAMERA }, 50000);
        }


    }

    /**
     * Makes the surface visible and registers a callback. The camera is started only in
     * surfaceCreated, once the holder has a surface.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        // Making the view visible lets its surface be created, and that creation fires
        // surfaceCreated.
        cameraView.setVisibility(View.VISIBLE);

        // Add Callback to Handle Camera Events...
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                Log.i("INFO", "Camera Surface Created...");

                try {
                    // The camera starts on API 23 and above only with the grant, and on any lower
                    // level without a check; on 23 and above without the grant, the surface
                    // appears but the camera stays off.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission( AppManager.getInstance(), Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED ) {
                        cameraSource.start(cameraView.getHolder());
                    } else {
                        if(Build.VERSION.SDK_INT < 23) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    }

                } catch (IOException ie) {
                    // A start failure is only printed; the preview stays blank, and no new attempt
                    // is made until the surface is created again.
                    ie.printStackTrace();
                }

            }


            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                Log.i("INFO", "Camera Surface Changed...");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.i("INFO", "Camera Surface Destroyed...");
                // Stops the camera when the surface goes away; a later surfaceCreated starts the
                // same source again, as long as onDetach has not released it.
                cameraSource.stop();
            }
        });

    }

    /**
     * Builds a dialog that cannot be cancelled, with a visible spinner and a hidden Close button,
     * and stores its three views in fields for the response handlers. The only way out of the
     * dialog is Close, which the handlers reveal once a final answer or an error arrives.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");
        // getView() must be non-null; this is reached from the UI-thread runnable after
        // onViewCreated.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog = builder.create();
        // Inflated with a null parent because the dialog supplies its own container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        alertDialog.setView(view);

        // Prevent Accidentally Closing Dialog...
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) view.findViewById(R.id.qr_code_status_description);

        progressBar = (ProgressBar)view.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) view.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                // Success goes to the summary screen with no parameters. Any other outcome,
                // including a network or parse error, returns to the QR screen with the original
                // argument map.
                if(washActivationSuccess) {
                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    // This listener has no copy of the map from onViewCreated, so it reads the
                    // arguments again.
                    Bundle bundle = getArguments();
                    HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
                }

            }
        });

        alertDialog.show();
    }

    /**
     * Clears six stored discount-club values by writing empty strings instead of removing the
     * keys; it is called only after a confirmed activation.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");

        // 01. Reset QR Code Automatic Discount Club Parameters Stored in Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        // commit writes the values before it returns; both callers run it from a main-thread
        // callback.
        editor.commit();

    }

    /**
     * Starts polling at most once, and a second call while the timer exists is ignored. The first
     * poll runs 1.5 seconds after the call and then every 1.5 seconds, so a trigger accepted at 0
     * s is polled at 1.5 s, 3.0 s, 4.5 s and so on.
     */
    private void startTimer() {
        Log.i("INFO", "Start Timer");

        if(timer == null) {

            timer = new Timer();

            TimerTask myTask = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the Timer's own thread and only queues a network request; the view
                    // updates happen later in processTransactionStatusUpdate.
                    getTransactionStatus();

                }
            };

            timer.schedule(myTask, 1500, 1500);

        }

    }

    /**
     * Cancels future polls and resets the field to null so that startTimer can create a new timer;
     * it does nothing when no timer exists.
     */
    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if(timer != null) {

            timer.cancel();
            timer = null;

        }

    }

    /**
     * Applies one status reply on the UI thread. Every reply updates the dialog text. Only a reply
     * with transactionComplete "Y" records the outcome, hides the spinner, shows Close and stops
     * polling. A reply that arrives after the activity is gone is dropped.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonObject) {
        Log.i("INFO", "Process Transaction Status Update");

        if(getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString gives an empty string for a missing key, so a reply without
                    // transactionComplete counts as not complete and polling continues.
                    final String transactionComplete = jsonObject.optString("transactionComplete");
                    final String responseMessage = jsonObject.optString("responseMessage");
                    // The comparison is exact: "Y" gives true, while "y", "N", "" or a missing key
                    // give false.
                    final boolean washActivationSuccess = jsonObject.optString("washActivationSuccess").equals("Y");


                    // The local string has the same name as the TextView field, so the qualified
                    // this is needed to reach the view.
                    CarWashMemberClubQrCodeAutomaticScanFragment.this.responseMessage.setText(responseMessage);

                    if(transactionComplete.equals("Y")) {

                        // The outcome is recorded only on completion; replies before that leave it
                        // false.
                        CarWashMemberClubQrCodeAutomaticScanFragment.this.washActivationSuccess = washActivationSuccess;

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if(CarWashMemberClubQrCodeAutomaticScanFragment.this.washActivationSuccess) {
                            // Stored discount-club values are cleared only when the activation
                            // succeeded; a failed completion keeps them.
                            resetStoredParameters();
                        }

                        stopTimer();

                    } // if(transactionComplete.equals("Y"))

                }
            });

        } // if(getActivity() != null)

    }


    /**
     * Handles the reply to the 50000 request from configureCamera. A grant reruns configureCamera,
     * which now sees the permission and shows the preview. A denial or an empty result array
     * leaves the preview hidden and asks no further.
     */
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        if (requestCode == 50000) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // With an activity present, the call is posted to the UI thread; without one,
                // configureCamera runs directly on the current thread.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                } else {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }


            } else {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }


    }


    /**
     * Activation in one round for POS types other than "exacta" and "unitec". It shows the dialog
     * and posts the scan with plan, vehicle, club and user data, and the single reply decides the
     * outcome. No transaction id or polling is involved.
     */
    private void processAutomaticWashQrCodeMemberSynchronous(final String sQrCodeValue) {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + sQrCodeValue + "]");

        // 01. Display Modal Dialog
        displayQrCodeStatusDialog();

        // 02. Get Parameters Required for Post to Web Service (Synchronous)
        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sCarWashProgramId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPlanId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        final String sDiscountClub = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // The order reference id is the only parameter given a default: null becomes an empty
        // string, while the other map values are passed on as they are.
        final String sDiscountClubOrderId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        final String posType = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");

        // 03. Get Current Device Date (in Format 'yyyy-MM-dd')
        SimpleDateFormat dateSDF = new SimpleDateFormat("yyyy-MM-dd");
        // Only the date is sent under "localtime": a four-digit year, month and day in the
        // device's default time zone, with no time of day.
        String sLocalTime = dateSDF.format(new Date());

        // 04. Get Required Parameters
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);

        // Location and e-mail come from shared preferences and fall back to empty strings when
        // absent.
        final String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        final String sUserEmailAddress = (String)sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // 05. Select Web Service URL by POS Type
        final String sUrl;
        // POS type "washddi" selects the first endpoint; every other POS type that reaches this
        // method uses the second.
        if(posType.equals("washddi")) {
            sUrl = "https://www.washbackend.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        } else {
            sUrl = "https://www.washbackend.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        }



        // Both activation methods send the same twelve fields; only the URL and the handling of
        // the reply differ.
        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sUserEmailAddress);
        params.put("programid", sCarWashProgramId);
        params.put("qrcodeid", sQrCodeValue);
        params.put("localtime", sLocalTime);
        params.put("planid", sPlanId);
        params.put("vehicleid", sVehicleId);
        params.put("discountclub", sDiscountClub);
        params.put("discountcluborderid", sDiscountClubOrderId);
        params.put("vehicleplanid", sVehiclePlanId);
        params.put("postype", posType);

        // 06. Listener to Receive JSON Response from Web Service
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            // The reply must contain a boolean "error" and a string "responseMessage"; if either
            // is missing, the JSONException branch shows the generic text.
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + response.toString() + "]");

                try {

                    boolean error = response.getBoolean("error");

                    if(!error) {

                        // Success is recorded and stored values are reset before responseMessage
                        // is read. A reply with "error" false but no message therefore still sends
                        // Close to the summary screen, under the generic error text.
                        CarWashMemberClubQrCodeAutomaticScanFragment.this.washActivationSuccess = true;
                        resetStoredParameters();

                        // Program ids containing "vacuum" do not count toward the review prompts:
                        // "wash-vacuum-2" is skipped, while "wash-2" raises both counters.
                        if(!sCarWashProgramId.contains("vacuum")) {
                            // Count Interaction Towards Yelp / Google Review Prompts
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            // Each counter starts from 0 if unset and goes up by one, so stored
                            // values 4 and 7 become 5 and 8, both saved by a single commit.
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            yelpReviewPromptInteractionCount++;
                            editor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpReviewPromptInteractionCount);

                            int googleReviewPromptInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            googleReviewPromptInteractionCount++;
                            editor.putInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleReviewPromptInteractionCount);

                            editor.commit();
                        } // if(!sCarWashProgramId.contains("vacuum"))


                    }

                    // The server's message is shown whether or not "error" was set.
                    final String responseMessage = response.getString("responseMessage");
                    CarWashMemberClubQrCodeAutomaticScanFragment.this.responseMessage.setText(responseMessage);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                    // 7b. Check if Error From Parsing JSON...
                } catch (JSONException e) {
                    // The local message string is scoped to the try block, so responseMessage here
                    // is the dialog's TextView field.
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } // try


            }
        };

        // 07. Listener for Web Service Failure
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 7a. Parse Error Message
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");

                // Network and HTTP failures end up here; washActivationSuccess is left unchanged,
                // so Close returns to the QR screen.
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

            }
        };

        // 08. Invoke JSON Request w/ WebService URL and Listeners
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(params), responseListener, errorListener);
        // Caching is turned off, so each activation is sent to the server.
        jsonRequest.setShouldCache(false);

        int MY_SOCKET_TIMEOUT_MS = 0;
        // Built from a timeout of 0 ms, a retry count of -1 and Volley's default backoff
        // multiplier; all three requests in this class use the same values.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 09. Invoke Web Service
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");

    }


    /**
     * Trigger-and-poll activation for "exacta" and "unitec". The first reply only says whether the
     * trigger was accepted. On acceptance, its transaction id is stored, and the timer polls until
     * a status reply marks the transaction complete, which is when the spinner goes away.
     */
    private void processAutomaticWashQrCodeMemberAsynchronous(final String sQrCodeValue) {
        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + sQrCodeValue + "]");

        // 01. Display Modal Dialog
        displayQrCodeStatusDialog();

        // 02. Get Parameters Required for Post to Web Service
        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sCarWashProgramId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPlanId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        final String sVehiclePlanId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID");
        final String sVehicleId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        final String sDiscountClub = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        final String sDiscountClubOrderId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") == null ? "" : (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        final String posType = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");

        // 03. Get Current Device Date (in Format 'yyyy-MM-dd')
        SimpleDateFormat dateSDF = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTime = dateSDF.format(new Date());

        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);

        final String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        final String sUserEmailAddress = (String)sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");


        final String sUrl;
        // Only "exacta" and "unitec" reach this method, so the else branch serves "unitec".
        if(posType.equals("exacta")) {
            sUrl = "https://www.washbackend.example/ws/exacta/washbaytriggermember.php";
        } else {
            sUrl = "https://www.washbackend.example/ws/unitec/washbaytriggermember.php";
        }

        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sUserEmailAddress);
        params.put("programid", sCarWashProgramId);
        params.put("qrcodeid", sQrCodeValue);
        params.put("localtime", sLocalTime);
        params.put("planid", sPlanId);
        params.put("vehicleid", sVehicleId);
        params.put("discountclub", sDiscountClub);
        params.put("discountcluborderid", sDiscountClubOrderId);
        params.put("vehicleplanid", sVehiclePlanId);
        params.put("postype", posType);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + response.toString() + "]");
                try {

                    // 5. Get Error Flag and Response Message From Web Service
                    boolean error = response.getBoolean("error");
                    // Both "error" and "responseMessage" are read before anything is shown, so a
                    // reply missing either one goes straight to the generic error text.
                    final String responseMessage = response.getString("responseMessage");

                    CarWashMemberClubQrCodeAutomaticScanFragment.this.responseMessage.setText(responseMessage);

                    // A refused trigger ends the flow here with Close visible, and
                    // washActivationSuccess stays false.
                    if(error) {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                    } else {

                        // Machine Starting... Poll for Transaction Status
                        sTransactionId = response.getString("transactionId");
                        // The spinner stays visible and Close stays hidden; from here on, only
                        // processTransactionStatusUpdate can end the wait. If "transactionId" is
                        // missing, reading it throws JSONException before this call, and no
                        // polling begins.
                        startTimer();

                    } // if(error)

                    // Check if Error From Parsing JSON...
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");

                    // As in the synchronous path, this is the dialog's TextView field, not the
                    // string from the try block.
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } // try


            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Parse Error Message
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");

                // A failed trigger request ends the flow without polling, because the timer is
                // never started.
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

            }
        };

        // Invoke JSON Request w/ WebService URL and Listeners
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(params), responseListener, errorListener);
        jsonRequest.setShouldCache(false);

        int MY_SOCKET_TIMEOUT_MS = 0;
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 09. Invoke Web Service
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");

    }


    /**
     * One status poll, run from the timer thread. It sends only the stored transaction id to the
     * endpoint that matches the POS type and passes any reply to processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // getArguments must still return the bundle on each tick; the POS type is read again every
        // time instead of being cached.
        Bundle bundle = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sUrl;

        String posType = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");

        // "exacta" has its own status endpoint; any other value, which here means "unitec", uses
        // the other.
        if(posType.equals("exacta")) {

            sUrl = "https://www.washbackend.example/ws/exacta/getwashbaytriggertransactionstatus.php";

        } else {

            sUrl = "https://www.washbackend.example/ws/unitec/gettransactionstatus.php";

        }

        Map<String, String> params = new HashMap<String, String>();

        // Polling starts only after an accepted trigger has set the id, so each poll sends the
        // value from that reply.
        params.put("id", sTransactionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                // The reply is passed on whole; parsing and view updates happen in
                // processTransactionStatusUpdate on the UI thread.
                processTransactionStatusUpdate(response);

            }
        };

        // A failed poll is only logged; the timer keeps running, and the next tick tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Parse Error Message
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

            }
        };

        // Invoke JSON Request w/ WebService URL and Listeners
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(params), responseListener, errorListener);
        jsonRequest.setShouldCache(false);

        int MY_SOCKET_TIMEOUT_MS = 0;
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // 09. Invoke Web Service
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");

    }


}
