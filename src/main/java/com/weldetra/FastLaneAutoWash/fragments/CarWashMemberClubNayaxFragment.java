/*
 * A member screen that starts a wash machine and follows the payment on it until the transaction
 * ends. Activate sends a notify request with the program, plan, vehicle, location and member
 * e-mail. A success reply gives a transaction id, and a Timer then polls the status service every
 * 1.5 s with that id. Each status reply is handled on the UI thread, where the current step
 * updates the text of a modal dialog. An end step stops the timer and shows Close, which leaves
 * for the summary screen. The dialog views, the timer, the transaction id and exitScreen are
 * shared fields that the Volley listeners and timer callbacks read and write.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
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
 * Its lifecycle overrides only log, keep the host context and stop polling on detach; the work
 * starts from the Activate button.
 */
public class CarWashMemberClubNayaxFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;
    Button activateMachineButton;
    /**
     * The button's label as inflated, kept so Close can restore it after a failed notify has
     * replaced it with the processing text.
     */
    CharSequence activateMachineButtonText;

    /**
     * Non-null only while polling runs. It is created on the first successful notify and reset to
     * null when stopped, and null also tells late status replies to do nothing.
     */
    Timer timer;
    /**
     * Together with progressBar and closeDialogButton, this points into the dialog most recently
     * built by displayTransactionStatusDialog, so the listeners must not run before it has been
     * called.
     */
    TextView transactionStatus;
    Button closeDialogButton;
    /**
     * Empty until a notify reply succeeds; every status poll sends it as "id".
     */
    String nayaxTransactionId = "";
    ProgressBar progressBar;
    /**
     * Set once the transaction reaches an end state, the server reports an error or a status poll
     * fails. Decides whether Close leaves this screen for the summary.
     */
    boolean exitScreen = false;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * On platforms where the framework's onAttach(Context) also calls this overload,
     * onAttachToContext runs twice with the same host, which only reassigns the field.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);
        return viewGroup;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");

        // The arguments must hold this HashMap under BUNDLE_PARAMETERS_MAP. A key that is absent
        // yields null for the values read below.
        final HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedProgramName = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_NAYAX_MACHINE_ID");

        Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

        String url = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Picasso throws on an empty path string, so an empty URL is turned into null, which loads
        // nothing into the logo view.
        Picasso.with(context).load(url.isEmpty() ? null : url).into(logoImageView);

        TextView programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        TextView description = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
        programName.setText(selectedProgramName);
        // The description line also shows the program name, not a separate description.
        description.setText(selectedProgramName);

        activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButtonText = activateMachineButton.getText();

        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed ACTIVATE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                activateMachineButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PROCESSING"));
                // Disabling the button keeps a second tap from sending another notify while one is
                // in progress. Only Close re-enables it, and only when exitScreen is false.
                activateMachineButton.setEnabled(false);

                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");
        super.onDetach();
        // Stopping the timer here ends polling once the fragment leaves its activity; any reply
        // already in flight is then dropped by the timer check in processTransactionStatusUpdate.
        context = null;

        // Stop Status Check Timer:
        stopStatusCheckTimer();
    }

    /**
     * Builds a new dialog on every call and points the shared transactionStatus, progressBar and
     * closeDialogButton fields at its views. A spinner shows while work runs, and Close is hidden
     * until a result is known.
     */
    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");

        // Play Sound Effect:
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Setup Alert Dialog:
        final android.app.AlertDialog transactionStatusDialog = new android.app.AlertDialog.Builder(context).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View transactionStatusAlertDialogView = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(transactionStatusAlertDialogView);
        // Back and outside touches cannot dismiss the dialog, so the Close button is the only way
        // out and the exitScreen decision below always runs.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // Setup Transaction Status Text:
        transactionStatus = transactionStatusAlertDialogView.findViewById(R.id.nayax_transaction_status_description);

        // Setup Progress Bar:
        progressBar = (ProgressBar) transactionStatusAlertDialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        // Setup Close Button:
        closeDialogButton = transactionStatusAlertDialogView.findViewById(R.id.button_nayax_transaction_status_close);
        // Kept hidden until an end step, an error reply or a failed request makes the listeners
        // show it.
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");

                // Play Sound Effect:
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss Dialog:
                transactionStatusDialog.dismiss();

                // Only an end state, a server-reported error or a failed status poll leaves the
                // screen. After a parse or network failure of the notify, Close dismisses the
                // dialog and makes Activate usable again.
                if (exitScreen == true) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                } else {
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        });

        // Show Alert Dialog:
        transactionStatusDialog.show();
    }

    /**
     * The null check makes a repeated call a no-op, so at most one timer polls at a time.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // The first poll runs 1.5 s after the notify succeeds and then every 1.5 s, on the
            // Timer's own background thread rather than the UI thread.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    /**
     * Cancelling stops future ticks but not a request already queued; nulling the field is what
     * makes its later reply be ignored.
     */
    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from the status reply listener, it moves the work onto the UI thread before touching
     * any views. NOTIFY_SENT and AUTHORIZATION_RECEIVED only change the text, while five end steps
     * finish the transaction. Any other step, including a missing one, changes nothing, and
     * polling goes on.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");
                    // Replies that land after polling has ended or after the fragment has left its
                    // activity are ignored.
                    if (timer == null || getActivity() == null) {
                        return;
                    }

                    // optString returns "" for an absent key, so a reply without currentStep
                    // matches no branch below.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // In-progress steps keep the spinner and the timer; an empty server message is
                    // replaced with a default text.
                    if (currentStep.equals("NOTIFY_SENT")) {
                        if (responseMessage.isEmpty() == true) {
                            responseMessage = "Contacting Machine...";
                        }

                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        if (responseMessage.isEmpty() == true) {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }

                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // Each end step sets exitScreen, hides the spinner, shows Close and stops
                        // the timer last. For example, after SALE_RECEIVED a poll that was still
                        // in flight and answers NOTIFY_SENT finds timer null and cannot overwrite
                        // the thank-you text.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Check for Updated Account Balance:
                        ((TabsActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop Status Check Timer:
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED")) {
                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop Status Check Timer:
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED")) {
                        // Refund and cancel end the flow like a sale but do not ask for a new
                        // account balance, and neither does SALE_END_NOTIFICATION_RECEIVED below.
                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop Status Check Timer:
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED")) {
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Check for Updated Account Balance:
                        ((TabsActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Stop Status Check Timer:
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Stop Status Check Timer:
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * Shows the dialog, collects the request fields from the arguments and shared preferences, and
     * queues a single POST. Its reply either ends the flow with the server's error, starts polling
     * with the returned transaction id, or shows a generic failure.
     */
    private void notifyNayax() {
        String url = "https://www.service-host.example/ws/nayax/notifymember.php";

        Log.i("INFO", "Notify Nayax");
        // The dialog has to exist before the request is queued, because both listeners below write
        // to the dialog views it sets up.
        displayTransactionStatusDialog();

        final HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String nayaxMachineId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_NAYAX_MACHINE_ID");
        String selectedProgramId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        String selectedPlanId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        String selectedVehicleId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        String selectedVehiclePlanId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID");

        // Only the date in the device's default time zone is sent, with no time of day, for
        // example "2024-03-05" in the yyyy-MM-dd pattern.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values fall back to "" when nothing has been saved under the key, and that empty
        // string is then sent as is.
        String selectedLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", selectedLocationId);
        params.put("email", userEmailAddress);
        params.put("nayaxid", nayaxMachineId);
        params.put("programid", selectedProgramId);
        params.put("localtime", localTime);
        params.put("planid", selectedPlanId);
        params.put("vehicleid", selectedVehicleId);
        params.put("vehicleplanid", selectedVehiclePlanId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {
                    // getBoolean throws JSONException when "error" is missing or not a boolean, so
                    // such a reply takes the catch path and keeps exitScreen false.
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // A server-reported error counts as final, so Close leaves for the summary
                        // instead of re-enabling Activate.
                        exitScreen = true;
                    } else {
                        // A reply without transactionId also throws here, before any polling
                        // starts.
                        nayaxTransactionId = response.getString("transactionId");
                        // Polling starts only while the fragment is still attached; otherwise the
                        // dialog stays on its spinner.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + e.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available when the request never reached the server
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = error.networkResponse != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Passing a JSON body to this constructor makes Volley send a POST with the params as a
        // JSON object.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // A negative retry count means Volley makes one attempt and reports a failure at once
        // instead of resending the request.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }

    /**
     * Runs on each timer tick and posts the stored transaction id to the status service. A reply
     * is handed to processTransactionStatusUpdate, while a failure shows Close and marks the
     * screen for exit.
     */
    private void getTransactionStatus() {
        String url = "https://www.service-host.example/ws/nayax/gettransactionstatus.php";

        Log.i("INFO", "Get Transaction Status");

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", nayaxTransactionId);

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // The reply goes through processTransactionStatusUpdate so that the timer check
                // and the thread hop are done in one place.
                processTransactionStatusUpdate(response);
            }
        };

        // A failed poll shows Close, which leaves for the summary, so a status service that keeps
        // failing does not hold the member behind the spinner. The timer stays running, so the
        // next tick 1.5 s later tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                exitScreen = true;
                closeDialogButton.setVisibility(View.VISIBLE);
                // No network response is available when the request never reached the server
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = error.networkResponse != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
            }
        };

        // Caching and retries are set as for the notify request, so each tick makes one fresh
        // request and a failure waits for the next tick.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");
    }
}
