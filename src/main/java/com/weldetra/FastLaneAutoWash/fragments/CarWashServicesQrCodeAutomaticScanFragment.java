/*
 * Runs a live camera scan for a QR code, then activates a chosen wash program by posting the code,
 * with order and program details, to a web service picked by POS type. The barcode detector's
 * processor runs off the UI thread: it beeps and hands each hit to the UI thread. There, a
 * check-in timeout read from shared preferences can block the purchase, and two flags let only one
 * alert or one purchase start per fragment instance. One purchase path posts once and shows the
 * reply. The other posts a trigger, stores the returned transaction id and polls a status service
 * on a Timer until a reply marks the transaction complete. Both paths write into status dialog
 * views kept in fields, and that dialog's close button routes the user by the
 * washActivationSuccess flag; camera permission is obtained before the preview surface is shown,
 * and onDetach releases the camera, tone generator and timer.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its arguments bundle to hold a HashMap under BUNDLE_PARAMETERS_MAP with the POS type,
 * order reference id and selected program id; several methods re-read that map from the arguments
 * rather than keeping their own copy.
 */
public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Kept INVISIBLE until camera permission is confirmed; its holder is the surface the camera
     * source draws into.
     */
    private SurfaceView cameraView;
    /**
     * Set to a fixed detected message on the UI thread when a scan is handled; the scanned value
     * itself is only logged and posted, never shown here.
     */
    TextView qrCodeValue;
    /**
     * Restricted to QR_CODE; the processor attached in onViewCreated is the entry point for every
     * scan result.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Built on the detector so each preview frame feeds it; started when the surface is created,
     * stopped when the surface is destroyed and released in onDetach.
     */
    private CameraSource cameraSource;
    /**
     * Created lazily on the first detection, then released and set back to null in onDetach, so a
     * later detection would build a fresh one.
     */
    private ToneGenerator toneGenerator;

    /**
     * Captured in onAttach and cleared in onDetach; also serves as the lock object in the
     * detection callback and as the context for dialogs and the detector.
     */
    Context context;
    /**
     * Set once a purchase starts. It is checked on the detector thread and again on the UI thread,
     * because several frames can post runnables before the first one runs.
     */
    private boolean displayedModalDialog=false;
    /**
     * Set when the check-in timeout alert is shown; once true, it blocks both a second alert and
     * any purchase for this fragment instance.
     */
    private boolean displayedTimeoutAlert=false;

    // Declare member variables required for posting transactions and displaying a status dialog
    TextView responseMessage;
    /**
     * Assigned in displayQrCodeStatusDialog and written by the web service listeners and the
     * status update, so that dialog must be built before any request is queued.
     */
    ProgressBar progressBar;
    /**
     * Hidden while a request is pending and shown once a final reply or error is known; its
     * handler reads washActivationSuccess to pick the next screen.
     */
    Button closeDialogButton;

    // Declare member variables required for processing later transactions
    boolean washActivationSuccess=false;
    /**
     * Id returned by the trigger service and sent as the only parameter of each status poll; empty
     * until that reply arrives.
     */
    String sTransactionId = "";
    /**
     * Non-null only while polling; startTimer and stopTimer use the null check to avoid a second
     * schedule or a double cancel.
     */
    Timer timer;

    /**
     * On releases that call this form, the super call goes on to invoke onAttach(Activity) for an
     * attached activity, so the context field may be set twice with the same host; older releases
     * call only the Activity form.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    /**
     * Covers releases that deliver only the Activity form of the attach callback.
     */
    @Override
    public void onAttach(Activity activity){

        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    /**
     * Single place that stores the host context for both attach callbacks.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");
        // Inflates without attaching to the container; the framework adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
    }

    /**
     * Builds the detector, camera source and scan processor, then starts camera setup; the
     * arguments bundle must already hold the parameters map, because it is cast and read here
     * without a check.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");

        // Receive parameters passed in from the containing activity
        final HashMap<String,String> parametersMap = (HashMap<String,String>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Listen for clicks on the close button
        Button closeButton = (Button)view.findViewById(R.id.button_close);
        // Returns to the automatic QR code screen with the same parameters map, so that screen
        // receives the same POS type, order and program values again.
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);         // Play accessibility sound

                // Return to the automatic QR code fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            }
        });

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Play Services availability only goes into the diagnostic string; scanning setup
        // continues whatever the result.
        boolean googlePlayServicesAvailable = (apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        String logTemp = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + googlePlayServicesAvailable + "]... ";

        // Initialize the member variables
        this.cameraView = view.findViewById(R.id.live_camera_view);
        this.qrCodeValue = view.findViewById(R.id.text_qrcodevalue);

        // Hidden here and made visible only by displayCameraPreview, which runs after camera
        // permission is confirmed.
        this.cameraView.setVisibility(View.INVISIBLE);
        this.barcodeDetector =
                new BarcodeDetector.Builder(context)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // Use the display size as the requested camera preview size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the full display size in pixels to request a preview close to the screen size; the
        // camera source picks the best match among the sizes it supports.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int desiredCameraWindowHeightPixels = (int)displayMetrics.heightPixels;
        int desiredCameraWindowWidthPixels = (int)displayMetrics.widthPixels;
        // Frames from this source go straight into barcodeDetector, whose processor below receives
        // each batch of detections.
        this.cameraSource = new CameraSource
            .Builder(context, barcodeDetector)
            .setRequestedPreviewSize(desiredCameraWindowHeightPixels, desiredCameraWindowWidthPixels)
            .setAutoFocusEnabled(true)
            .build();

        logTemp = logTemp + "Camera Window Height [" + desiredCameraWindowHeightPixels + " px]... Camera Window Width [" + desiredCameraWindowWidthPixels + " px]... ";

        // Detection callbacks arrive on a worker thread of the vision library, not the UI thread,
        // which is why all view and dialog work below is posted through runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {

            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> stringDetections) {

                final SparseArray<Barcode> qrcodes = stringDetections.getDetectedItems();
                // Batches with no QR code are ignored, and the label is not reset when codes leave
                // the frame.
                if (qrcodes.size() != 0) {

                    // Locks on the host context so the lazy tone generator creation and the
                    // handling of each hit are serialized across callbacks.
                    synchronized(context) {

                        // Generate a short beep sound to indicate that the QR Code has been detected
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        // A 150 ms pip at maximum volume on the music stream. It sounds on every
                        // callback that holds a code, including ones after a purchase has started,
                        // because the flag check comes after it.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                        // Only the first item of the array is used when several codes are in view.
                        String sQrCodeValue = qrcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // First check, made off the UI thread; without it every frame with a code
                        // would queue a runnable. getActivity() is null once the fragment is
                        // detached.
                        if(getActivity() != null && !displayedModalDialog)
                        {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Log.i("INFO", "Execute Code on Main Thread");
                                    qrCodeValue.setText("QR Code Detected");

                                    // Consider the timestamp when the user checked in versus the current time
                                    // Display a modal dialog to indicate that the user must check in again if it has been more
                                    // than N seconds since the user last checked in.
                                    String STYLE_KEY_QR_TIMEOUT_SECONDS = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");
                                    // An empty or non-positive style value turns the timeout check
                                    // off. Example: with a value of 300 and a check-in stored at T
                                    // ms, the threshold is T + 300000, and a scan after that
                                    // instant shows the alert.
                                    if(!STYLE_KEY_QR_TIMEOUT_SECONDS.isEmpty() && Double.valueOf(STYLE_KEY_QR_TIMEOUT_SECONDS) > 0)
                                    {
                                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                                        // A stored 0 means no check-in; resetStoredParameters
                                        // writes 0 after a successful activation, which also turns
                                        // the alert below off.
                                        long checkinTimestampValue = sharedPreferences.getLong("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
                                        long qrCodeTimeoutTimestamp = checkinTimestampValue + (long)(Double.valueOf(STYLE_KEY_QR_TIMEOUT_SECONDS) * 1000);
                                        long currentTimestamp = System.currentTimeMillis();

                                        Log.i("INFO", "QR Timeout Seconds [" + STYLE_KEY_QR_TIMEOUT_SECONDS + "], Check In Timestamp [" + checkinTimestampValue + "], Timeout Threshold [" + qrCodeTimeoutTimestamp + "], Current Timestamp [" + currentTimestamp + "]");
                                        // All three must hold: a real check-in, a threshold
                                        // already passed, and no earlier alert for this fragment
                                        // instance.
                                        if(checkinTimestampValue > 0 && qrCodeTimeoutTimestamp < currentTimestamp && !displayedTimeoutAlert)
                                        {
                                            displayedTimeoutAlert=true;   // only report the error once
                                            Log.i("INFO", "Display Timeout Alert");

                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                                            AlertDialog modalDialog = alertDialog.create();
                                            modalDialog.setTitle("Please Check In Again");
                                            modalDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");

                                            // OK sends the user to the car wash services screen
                                            // with no parameters, so the new check-in starts from
                                            // there.
                                            modalDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();
                                                    ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
                                                }
                                            });

                                            modalDialog.show();

                                            // Leaves without starting a purchase.
                                            // displayedModalDialog stays false, but
                                            // displayedTimeoutAlert now stops later scans at the
                                            // check below.
                                            return;
                                        }
                                    }

                                    // Rechecks both flags on the UI thread, because runnables
                                    // queued by earlier frames may reach this point after a
                                    // purchase or alert has begun.
                                    if(!displayedTimeoutAlert && !displayedModalDialog)
                                    {
                                        // Set before any request is built, so each queued runnable
                                        // that follows sees it and does nothing.
                                        displayedModalDialog=true;

                                        String sPosType = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
                                        // Two named POS types take the trigger-then-poll path; the
                                        // third named type and any other value take the
                                        // single-request path.
                                        if(sPosType.equals("exacta"))
                                        {
                                            processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                        }
                                        else if(sPosType.equals("unitec"))
                                        {
                                            processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
                                        }
                                        else if(sPosType.equals("washddi"))
                                        {
                                            processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                        }
                                        else
                                        {
                                            // Default web service invocation type
                                            processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // While the detector is not operational, frames yield no detections; the only notice shown
        // to the user is the low-storage toast.
        logTemp = logTemp + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";
        if (!barcodeDetector.isOperational()) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky low-storage broadcast without
            // registering anything; a non-null result means the device is low on storage.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            logTemp = logTemp + "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {

                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Runs last, so the detector's processor is attached before the camera can start feeding
        // frames.
        this.configureCamera();
    }

    @Override
    public void onStart() {

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO","Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        this.context = null;

        // Releases the camera source and the tone generator so no frames or tones continue once
        // the fragment has left its activity.
        this.cameraSource.release();
        if (this.toneGenerator != null) {
            this.toneGenerator.release();
            this.toneGenerator = null;
        }

        // Cancels polling, whose replies would otherwise target a detached fragment;
        // processTransactionStatusUpdate also checks getActivity() for that case.
        stopTimer();
    }

    /**
     * Called from onViewCreated and again after the permission dialog grants access; the second
     * call finds the permission granted and shows the preview.
     */
    private void configureCamera() {

        // Prompt the user to grant permission to take photos with the camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean cameraPermissionGranted = (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            Log.i("INFO","Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

            if (!cameraPermissionGranted) {
                // 50000 is the request code matched in onRequestPermissionsResult; the preview
                // stays hidden until that callback runs.
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
                return;
            }

            this.displayCameraPreview();
        }
        else
        {
            // Below API 23 the camera permission is granted at install time, so no runtime check
            // is needed.
            Log.i("INFO","Configure Camera... Camera Permission Granted [" + true + "]");
            this.displayCameraPreview();
        }

    }

    /**
     * Makes the surface visible and ties the camera to the surface lifecycle, so the camera runs
     * only while the surface exists.
     */
    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        this.cameraView.setVisibility(View.VISIBLE);
        this.cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                Log.i("INFO", "Camera Surface Created...");

                try {

                    // Check permissions again
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                        // Requires user permissions to be granted programmatically for API 23+ (Marshmallow and above)
                        Log.i("INFO", "Camera Source Start");
                        // start needs the surface's holder; an IOException while opening the
                        // camera is only printed, which leaves the preview blank.
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                // Stops without releasing, so a newly created surface can restart the same source;
                // release happens in onDetach.
                cameraSource.stop();
            }
        });
    }

    /**
     * Builds the status dialog in its pending state, with the spinner shown and the close button
     * hidden, and stores its views in fields for the response handlers to update.
     */
    private void displayQrCodeStatusDialog()
    {
        Log.i("INFO","Display QR Code Status Dialog");
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);   // Play a click sound

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog qrCodeStatusDialog = dialogBuilder.create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_qr_code_status, null);

        qrCodeStatusDialog.setView(dialogView);
        // Cancel and outside touches are both disabled, so the user waits for a final result and
        // leaves only through the close button, which performs the navigation.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        this.responseMessage = (TextView)dialogView.findViewById(R.id.qr_code_status_description);
        this.progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        this.progressBar.setVisibility(View.VISIBLE);
        this.closeDialogButton = (Button)dialogView.findViewById(R.id.button_qr_code_status_close);
        this.closeDialogButton.setVisibility(View.GONE);

        this.closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO","Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);              // Make a sound when the button is clicked

                qrCodeStatusDialog.dismiss();

                // Set by a successful synchronous reply or by a completed status poll; it stays
                // false after any error, which sends the user back to retry.
                if(washActivationSuccess)
                {
                    // Read the style to determine whether or not to direct the user to the claim ticket tab
                    String STYLE_KEY_ENABLE_CLAIM_TICKET_NAVIGATION = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");

                    // Only the exact value Y enables the claim tickets screen; any other value
                    // goes to the first tab.
                    if(!STYLE_KEY_ENABLE_CLAIM_TICKET_NAVIGATION.isEmpty() && STYLE_KEY_ENABLE_CLAIM_TICKET_NAVIGATION.equals("Y"))
                    {
                        // Direct the user to the claim tickets tab
                        ((TabsActivity)getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
                    }
                    else
                    {
                        // Display the first tab of the bottom button bar
                        LinearLayout layoutTab = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);                                                                 // MUST HIGHLIGHT THE FIRST TAB
                        // The first child of the bottom bar carries a TabsActivity.MenuItem tag
                        // whose fragment and menu ids are used to highlight and open that tab.
                        String sFragmentId = ((TabsActivity.MenuItem)layoutTab.getTag()).getFragmentId();
                        String sMenuItemId = ((TabsActivity.MenuItem)layoutTab.getTag()).getMenuItemId();

                        ((TabsActivity)getActivity()).highlightSelectedTab(sMenuItemId);
                        ((TabsActivity)getActivity()).displayFragment(sFragmentId, "", false, null);
                    }
                }
                else
                {
                    // Just close back to the main fragment to try activating the wash program again
                    HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Runs after a successful activation to mark the saved purchase as redeemed; the zero
     * timestamp also turns off the check-in timeout check for later scans.
     */
    private void resetStoredParameters()
    {
        Log.i("INFO","Reset Stored Parameters");

        // Clear the stored QR code purchase parameters
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
        editor.putLong("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
        // commit writes synchronously, so the cleared values are saved before this method returns.
        editor.commit();
    }

    /**
     * Schedules getTransactionStatus on the Timer's own background thread; the null check makes
     * repeated calls harmless while polling is already running.
     */
    private void startTimer()
    {
        Log.i("INFO", "Start Timer");
        if (this.timer == null)
        {
            this.timer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    getTransactionStatus();
                }
            };

            int delay_Seconds = 1;
            // 1 × 1500 gives 1500 ms: the first poll runs 1.5 s after scheduling, then one runs
            // every 1.5 s until stopTimer.
            int delay_Milliseconds = delay_Seconds * 1500;
            this.timer.schedule(task, delay_Milliseconds, delay_Milliseconds);		// first time is the delay, second is how often it repeats
        }
    }

    /**
     * Cancels the timer, which also drops its pending poll task, and clears the field so a later
     * startTimer can create a new one.
     */
    private void stopTimer()
    {
        Log.i("INFO", "Stop Timer");
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Called from a status poll reply; it applies the reply on the UI thread and ends polling only
     * when the transaction is reported complete.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonObject)
    {
        Log.i("INFO", "Process Transaction Status Update");
        // Update the status dialog with whether the wash was activated and the response message
        if(this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i("INFO","UI Thread Run Method");
                    // optString returns an empty string for a missing key, so a reply without
                    // transactionComplete or washActivationSuccess counts as not complete or not
                    // successful.
                    String sTransactionComplete = jsonObject.optString("transactionComplete");
                    String sResponseMessage = jsonObject.optString("responseMessage");
                    boolean bWashActivationSuccess = jsonObject.optString("washActivationSuccess").equals("Y");

                    // Update the dialog status of whether the transaction has completed
                    responseMessage.setText(sResponseMessage);
                    // Before completion only the message changes; the spinner keeps running and
                    // the next poll stays scheduled.
                    if(sTransactionComplete.equals("Y"))
                    {
                        washActivationSuccess = bWashActivationSuccess;

                        // The transaction has completed processing
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        if(washActivationSuccess)
                        {
                            // Reset stored parameters
                            resetStoredParameters();
                        }

                        // Stop polling for the transaction status
                        stopTimer();
                    }
                }
            });
        }
    }

    /**
     * Handles only request code 50000; an empty result array counts as denied and leaves the
     * preview hidden.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO","Got Request Permission Result");

        if (requestCode == 50000)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("INFO","Permission for CAMERA Granted");

                if(this.getActivity() != null)
                {
                    // Configure the camera on the main UI thread
                    this.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Log.i("INFO","Call Configure Camera on Main UI Thread");
                            // configureCamera checks the permission again, finds it granted and
                            // shows the preview.
                            configureCamera();
                        }
                    });
                }
                else
                {
                    Log.i("INFO","Call Configure Camera on NOT on Main UI Thread");
                    this.configureCamera();
                }
            }
            else
            {
                Log.i("INFO","Permission for CAMERA Denied");
            }

            return;
        }
    }

    /**
     * Single-request path: shows the pending dialog, posts the scan with order, program, location
     * and user details, and shows the final reply in the dialog with no follow-up poll.
     */
    private void processAutomaticWashQrCodePurchaseSynchronous(String sQrCodeId)
    {
        Log.i("INFO","Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + sQrCodeId + "]");

        // Display a dialog box to indicate that the transaction is taking place and with a spinner activity indicator.
        // When the transaction has completed, the dialog shows the status information and a "Close" button.
        this.displayQrCodeStatusDialog();     // This dialog box will either indicate that the QR code has been approved or there was an error.

        // Get the selected wash program and other information passed in from the container
        HashMap<String,String> parametersMap = (HashMap<String,String>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sOrderReferenceId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID");
        final String sProgramId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
        // Only the device-local calendar date, in yyyy-MM-dd form, is sent; no time of day is
        // included.
        String sLocalTimeValue = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());

        // Retrieve the required location ID and customer email address parameters from shared preferences
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing location or email preference is sent as an empty string rather than stopping
        // the request.
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Select the web service URL based on the POS type
        String sWebServiceUrl = "";
        // One named POS type has its own endpoint; every other type reaching this method uses the
        // generic endpoint.
        if(sPosType.equals("washddi"))
        {
            sWebServiceUrl = "https://www.washservice.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
        }
        else
        {
            // Use the generic web service to activate the wash program
            sWebServiceUrl = "https://www.washservice.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
        }
        final String webServiceUrl = sWebServiceUrl;

        // Set up the web service request by defining the POST parameter values to be sent to the web service for processing
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("orderid", sOrderReferenceId);
        params.put("programid", sProgramId);
        params.put("qrcodeid", sQrCodeId);
        params.put("localtime", sLocalTimeValue);
        params.put("postype", sPosType);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + jsonObject.toString() + "]");

                // Parse the web service results of the web service
                try {

                    // Parse the error status
                    boolean bErrorValue = jsonObject.getBoolean("error");

                    // Success is recorded before the message is parsed. If responseMessage is
                    // missing, the catch shows the generic error text even though the purchase has
                    // already been counted and cleared.
                    if (!bErrorValue)
                    {
                        // The wash was activated
                        washActivationSuccess = true;

                        // Reset stored parameters
                        resetStoredParameters();

                        // Keep track of the total number of wash programs purchased at this location to determine when to prompt for a review,
                        // and only count actual wash purchases, not vacuum purchases.
                        if(!sProgramId.contains("vacuum"))
                        {
                            // This is not a vacuum, so assume this is an actual wash purchase
                            int interactionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            // Both review-prompt counters rise together for each activation of a
                            // program id that does not contain vacuum; for example, counts of 2
                            // and 5 become 3 and 6.
                            int googleInteractionCount = sharedPreferences.getInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("com.weldetra.FastLaneAutoWash.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", interactionCount + 1);
                            editor.putInt("com.weldetra.FastLaneAutoWash.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleInteractionCount + 1);
                            editor.commit();
                        }
                    }

                    // Parse the response message for either success or error
                    String strResponseMessage = jsonObject.getString("responseMessage");
                    // Shows the server's text for both success and error replies, then ends the
                    // pending state so the close button can be used.
                    responseMessage.setText(strResponseMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network failures, HTTP errors and unparseable bodies arrive here; the dialog shows the
        // generic text and washActivationSuccess stays false, so closing returns to the automatic
        // QR code screen.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // With a non-null JSON body, this Volley constructor sends a POST whose body is the
        // parameters as JSON, and it expects a JSON object back.
        JsonObjectRequest request = new JsonObjectRequest(webServiceUrl, new JSONObject(params), responseListener, errorListener);

        // Do not cache the response
        request.setShouldCache(false);

        // Set the retry policy
        int socketTimeout = 0;      // no timeout value, and a negative retry count so there is no retry
        // Volley allows a retry only while the attempt count is at most the maximum, so with -1
        // the first failure is final.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        // Queued on the shared application request queue; the reply comes back through the
        // listeners above.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Trigger path: posts the scan to a POS-specific trigger service, and on an accepted reply
     * stores the transaction id and starts polling; the dialog stays pending until a status reply
     * reports completion.
     */
    private void processAutomaticWashQrCodePurchaseAsynchronous(String sQrCodeId)
    {
        Log.i("INFO","Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + sQrCodeId + "]");

        // Display a dialog box to indicate that the transaction is taking place and with a spinner activity indicator.
        // When the transaction has completed, the dialog shows the status information and a "Close" button.
        this.displayQrCodeStatusDialog();     // This dialog box will either indicate that the QR code has been approved or there was an error.

        // Get the selected wash program and other information passed in from the container
        HashMap<String,String> parametersMap = (HashMap<String,String>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sOrderReferenceId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID");
        final String sProgramId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String sPosType = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
        String sLocalTimeValue = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());

        // Retrieve the required location ID and customer email address parameters from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Select the web service URL based on the POS type
        String sWebServiceUrl = "";
        // Only one named POS type gets the first endpoint; any other value reaching here uses the
        // second.
        if(sPosType.equals("exacta"))
        {
            sWebServiceUrl = "https://www.washservice.example/ws/exacta/washbaytriggerpurchase.php";
        }
        else
        {
            // Otherwise use the Unitec web service
            sWebServiceUrl = "https://www.washservice.example/ws/unitec/washbaytriggerpurchase.php";
        }

        // Set up the web service request by defining the POST parameter values to be sent to the web service for processing
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sEmailAddress);
        params.put("orderid", sOrderReferenceId);
        params.put("programid", sProgramId);
        params.put("qrcodeid", sQrCodeId);
        params.put("localtime", sLocalTimeValue);
        params.put("postype", sPosType);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + jsonObject.toString() + "]");

                // Parse the web service results of the web service
                try {

                    // Parse the error status and response message
                    boolean bErrorValue = jsonObject.getBoolean("error");
                    String strResponseMessage = jsonObject.getString("responseMessage");

                    responseMessage.setText(strResponseMessage);
                    // On an error the final message is shown at once. Otherwise the message is an
                    // interim status while the spinner keeps running.
                    if(bErrorValue)
                    {
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Initiate a timer process to check and update the status
                        sTransactionId = jsonObject.getString("transactionId");
                        // If transactionId is missing, getString throws before this line; the
                        // catch then shows the generic error and no polling begins.
                        startTimer();
                    }

                } catch (JSONException e) {

                    // Clear the progress state
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(sWebServiceUrl, new JSONObject(params), responseListener, errorListener);

        // Do not cache the response
        request.setShouldCache(false);

        // Set the retry policy
        int socketTimeout = 0;      // no timeout value, and a negative retry count so there is no retry
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Runs on the Timer thread once per tick and only queues a request, so polls can overlap when
     * a reply takes longer than the 1.5 s interval.
     */
    private void getTransactionStatus()
    {
        Log.i("INFO","Get Transaction Status");

        // Select the web service URL based on the POS type
        String sWebServiceUrl = "";

        HashMap<String,String> parametersMap = (HashMap<String,String>)this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sPosType = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");
        // Uses the same POS type split as the trigger call, so the status is read from the service
        // family that started the transaction.
        if(sPosType.equals("exacta"))
        {

            sWebServiceUrl = "https://www.washservice.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        }
        else
        {
            sWebServiceUrl = "https://www.washservice.example/ws/unitec/gettransactionstatus.php";
        }

        // Set up the web service request by defining the POST parameter values to be sent to the web service for processing
        Map<String, String> params = new HashMap<String, String>();
        // The transaction id from the trigger reply is the only parameter.
        params.put("id", sTransactionId);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonObject.toString() + "]");

                // Update the status dialog with the transaction status
                processTransactionStatusUpdate(jsonObject);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only logged; the timer keeps running, so the next tick tries again
                // and the dialog stays pending.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Sent as a JSON POST like the purchase requests, with the same no-cache, no-retry
        // settings below.
        JsonObjectRequest request = new JsonObjectRequest(sWebServiceUrl, new JSONObject(params), responseListener, errorListener);

        // Do not cache the response
        request.setShouldCache(false);

        // Set the retry policy
        int socketTimeout = 0;      // no timeout value, and a negative retry count so there is no retry
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + sWebServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
