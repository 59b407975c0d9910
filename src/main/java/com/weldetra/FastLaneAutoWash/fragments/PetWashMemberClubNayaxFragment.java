package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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

public class PetWashMemberClubNayaxFragment extends Fragment {
	
	Context context;
	Timer timer;
	Button activateMachineButton;
	FrameLayout frameLayout;
	TextView transactionStatus;
	ProgressBar progressBar;
	Button closeDialogButton;
	String nayaxTransactionId = ""; // Used by the Timer when periodically polling the status of a transaction
	boolean exitScreen = false; // Used to determine if the user should be sent to the PetWashMemberClubSummary screen after clicking the dialog's Close button
	
    @Override 
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");
		onAttachToContext(context);
    }
	
    @Override 
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");
		onAttachToContext(activity);
    }
    
    private void onAttachToContext(Context context) {
    	this.context = context;
    }
	
    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedState) {
    	Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");
    	
    	// Find relevant info within the Bundle passed to the Fragment.
		HashMap hashMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The same map is read again in notifyNayax, so the arguments must still hold it when
		// Activate is pressed. The price is only logged here.
		String selectedProgramName = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
		String selectedProgramPrice = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_PRICE");
		String nayaxMachineId = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_NAYAX_MACHINE_ID");
		Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxMachineId + "]");

		// Load the logo image from its URL into the UI.
		String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
		ImageView carWashLogoImageView = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);	
	    // The Context stored in onAttach is used as Picasso's context.
	    Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(carWashLogoImageView);
    	
		// Setup the UI using the data from the Bundle.
	    TextView programNameTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_program_name);
	    TextView servicesDescriptionTextView = (TextView)view.findViewById(R.id.text_pet_wash_services_item_description);
	    programNameTextView.setText(selectedProgramName);
	    servicesDescriptionTextView.setText(selectedProgramName);
	    
	    // Find the Activate button and set its OnClickListener.
	    activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
	    // The button is disabled before notifyNayax runs and is never re-enabled in this class, so
	    // each view sends at most one notify request.
	    activateMachineButton.setOnClickListener(new View.OnClickListener() {
    		@Override public void onClick(View view) {
    			Log.i("INFO", "Pressed ACTIVATE");
    			view.playSoundEffect(SoundEffectConstants.CLICK);
    			// Disable the button and show the processing text while the machine is notified.
    			activateMachineButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PROCESSING"));
    			activateMachineButton.setEnabled(false);
    			notifyNayax();
    		}
    	});
    }
    
	@Override public void onStart() {
    	Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
		super.onStart();
    }

    @Override public void onStop() {
    	Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
    	super.onStop();
    }

    @Override public void onDetach() {
    	Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
    	super.onDetach();
    	// Clearing the context and stopping the Timer keep the TimerTask from polling and touching
    	// the dialog after the Fragment has left its Activity.
    	context = null;
    	stopStatusCheckTimer(); // Ensure the Timer instance is stopped and invalidated
    }

    private void displayTransactionStatusDialog() {
    	Log.i("INFO", "Display Transaction Status Dialog"); 
    	this.getView().playSoundEffect(SoundEffectConstants.CLICK);
		// Display a Dialog that will be used to inform the user of the status of this Nayax transaction.
    	final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
    	LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
    	View dialogView = layoutInflater.inflate(R.layout.dialog_nayax_transaction_status, null);
		transactionStatusDialog.setView(dialogView);
		// With no cancel and no outside touch, the Close button is the only way to dismiss the
		// dialog.
		transactionStatusDialog.setCancelable(false);
		transactionStatusDialog.setCanceledOnTouchOutside(false);
		// Get a reference to the TextView within the Dialog so it can be updated as Nayax responses are received, and to the ProgressBar so it can be hidden when the transaction reaches its conclusion.
		transactionStatus = (TextView)dialogView.findViewById(R.id.nayax_transaction_status_description);
		progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
		progressBar.setVisibility(View.VISIBLE);
		// Get a reference to the Close button within the Dialog so that its click handler can be set, and hide the button while the Nayax transaction is still in progress so that the user cannot dismiss the Dialog if it in progress.
		closeDialogButton = (Button)dialogView.findViewById(R.id.button_nayax_transaction_status_close);
		closeDialogButton.setVisibility(View.GONE);
		// Set an OnClickListener for the Close button, which will close the Dialog and, if the transaction has ended or its status could not be had, show the PetWashMemberClubSummary screen.
    	closeDialogButton.setOnClickListener(new View.OnClickListener() {
    		@Override public void onClick(View view) {
    			Log.i("INFO", "Pressed CLOSE");
    			view.playSoundEffect(SoundEffectConstants.CLICK);
    			transactionStatusDialog.dismiss();
    			if (exitScreen) // Once the transaction has ended or a status poll has failed, send the member to the PetWashMemberClubSummary screen after they click Close
    				((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
    		}
    	});
		transactionStatusDialog.show();
    }
    
    private void setupStatusCheckTimer() {
    	Log.i("INFO", "Setup Status Check Timer");
    	// Make sure the Timer is currently null before attempting to configure it to execute.
    	if (timer == null) {
	    	timer = new Timer();
	    	TimerTask timerTask = new TimerTask() {
	            // This runs on the Timer's background thread. It only queues a request, and the UI
	            // changes are posted back in processTransactionStatusUpdate.
	            @Override public void run() {
					getTransactionStatus();
	            }
	        };
	        // Run the getTransactionStatus() method repeatedly, once every 1.5 seconds
	        timer.schedule(timerTask, 1500, 1500);
    	}
    }
    
    private void stopStatusCheckTimer() {
    	Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
        	// cancel() stops future runs, but replies to requests already queued can still arrive
        	// after this; processTransactionStatusUpdate ignores them once the Timer is null.
        	timer.cancel();
        	timer = null;
        }
    }
    
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
    	Log.i("INFO", "Process Transaction Status Update");
		// A reply that comes after the Fragment is detached has no Activity, so it is dropped.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Log.i("INFO", "UI Thread Run Method");
					// Replies that land after polling has ended or after the Fragment has left its Activity are ignored.
					if (timer == null || getActivity() == null)
						return;
					// optString returns an empty string for a missing key, so an absent step
					// matches no branch. An unknown step also leaves the dialog as it is and lets
					// polling continue.
					String currentStep = jsonResponse.optString("currentStep"); // The current step in the Nayax transaction process
					String responseMessage = jsonResponse.optString("responseMessage"); // Used when proving feedback to the user after activation
					if (currentStep.equals("NOTIFY_SENT")) { // The Notify request has been sent to Nayax; use the returned message instead of the generic one when there is one.
						responseMessage = (responseMessage.isEmpty()) ? "Contacting Machine..." : responseMessage;
						transactionStatus.setText(responseMessage);
					} else if (currentStep.equals("AUTHORIZATION_RECEIVED")) { // The authorization message has been received from Nayax; use the returned message instead of the generic one when there is one.
						responseMessage = (responseMessage.isEmpty()) ? "Please refer to the machine and select your item(s)..." : responseMessage;
						transactionStatus.setText(responseMessage);
					} else if (currentStep.equals("SETTLEMENT_RECEIVED")) { // The settlement message has been received from Nayax; stop requesting updates from Nayax
						exitScreen = true;
						transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");	
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						((TabsActivity)getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
						stopStatusCheckTimer();
					} else if (currentStep.equals("CANCEL_RECEIVED")) { // The cancel transaction has been received from Nayax; stop requesting updates from Nayax
						exitScreen = true;
						transactionStatus.setText("Transaction cancelled...");
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						stopStatusCheckTimer();
					} else if (currentStep.equals("REFUND_RECEIVED")) { // The refund transaction has been received from Nayax; stop requesting updates from Nayax
						exitScreen = true;
						transactionStatus.setText("Transaction refunded...");
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						stopStatusCheckTimer();
					} else if (currentStep.equals("SALE_RECEIVED")) { // The sale transaction has been received from Nayax; stop requesting updates from Nayax
						exitScreen = true;
						transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");	
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						((TabsActivity)getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
						stopStatusCheckTimer();
					} else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) { // The sale end notification message has been received from Nayax; stop requesting updates from Nayax
						exitScreen = true;
						transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");	
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						stopStatusCheckTimer();
					}
				}
			});
		}
    }
    
	private void notifyNayax() {
		Log.i("INFO", "Notify Nayax");
		// Display a Dialog to the user with a message noting that the application is attempting to communicate with Nayax.
		displayTransactionStatusDialog();
		
		// Read the request parameters to be included in the Web Service call.
		HashMap hashMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String nayaxMachineId = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_NAYAX_MACHINE_ID");
		String selectedProgramId = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
		String selectedPlanId = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
		String selectedPetId = (String)hashMap.get("com.weldetra.FastLaneAutoWash.KEY_PET_ID");
		// This sends only the device's current date in its default time zone, with no time of day.
		String localTime = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// A missing location or email is sent as an empty string, not left out.
		String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
		String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("appid", AppManager.getInstance().getAppId());
		postParameters.put("locationid", locationId);
		postParameters.put("email", emailAddress);
		postParameters.put("nayaxid", nayaxMachineId);
		postParameters.put("programid", selectedProgramId);
		postParameters.put("localtime", localTime);
		postParameters.put("planid", selectedPlanId);
		postParameters.put("petid", selectedPetId);
		
		// Instantiate the listener and error handler for the Web Service call.
	    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + response.toString() + "]");
				try {
					boolean error = response.getBoolean("error");
					if (error) {
						String errorMessage = response.getString("errorMessage");
						transactionStatus.setText(errorMessage);	
						progressBar.setVisibility(View.GONE);
						closeDialogButton.setVisibility(View.VISIBLE);
						// A service-reported error sends the member to the summary on Close. A
						// JSON parse error or a network error below leaves exitScreen false, so
						// Close only dismisses the dialog.
						exitScreen = true;
					} else {
						// Start the Timer to regularly request the status of this transaction
						String transactionId = response.getString("transactionId");
						// The id must be stored before the Timer starts, because every poll sends
						// nayaxTransactionId. Before this point it is an empty string.
						nayaxTransactionId = transactionId;
						if (getActivity() != null)
							setupStatusCheckTimer();
					}
				} catch (JSONException jsonException) {
					Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + jsonException.getMessage() + "]");
					transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");	
					progressBar.setVisibility(View.GONE);
					closeDialogButton.setVisibility(View.VISIBLE);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError volleyError) {
				Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + volleyError.getMessage() + "]");
				transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");	
				progressBar.setVisibility(View.GONE);
				closeDialogButton.setVisibility(View.VISIBLE);
			}
		};
		
		// Configure the Web Service request.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.service-host.example/ws/nayax/notifymemberpet.php", new JSONObject(postParameters), responseListener, errorListener);
		jsonObjectRequest.setShouldCache(false);
		// A negative retry count means a failed notify is never resent automatically. A resend
		// could ask the machine to start a second transaction.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [https://api.service-host.example/ws/nayax/notifymemberpet.php], Post Parameters [" + postParameters.toString() + "]");
	}
	
	private void getTransactionStatus() {
		Log.i("INFO", "Get Transaction Status");
		
		Map<String, String> postParameters = new HashMap<String, String>();
		// The id is read again at each poll, but it only changes when a notify succeeds.
		postParameters.put("id", nayaxTransactionId);
				
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			@Override public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
				processTransactionStatusUpdate(response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError volleyError) {
				// The Timer keeps polling, and Close is shown so that a status service that keeps failing
				// does not hold the member behind the spinner. There is no network response on timeouts or connection failures.
				exitScreen = true;
				closeDialogButton.setVisibility(View.VISIBLE);
				String statusCode = (volleyError.networkResponse != null) ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
				// The error body is decoded with the platform default charset, for logging only.
				String rawData = (volleyError.networkResponse != null && volleyError.networkResponse.data != null) ? new String(volleyError.networkResponse.data) : "null";
				Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + volleyError.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
			}
		};
		
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.service-host.example/ws/nayax/gettransactionstatus.php", new JSONObject(postParameters), responseListener, errorListener);
		jsonObjectRequest.setShouldCache(false);
		// The policy here matches the notify request, with no automatic retry. Recovery comes from
		// the next Timer tick instead.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
		Log.i("INFO", "Invoked Web Service at URL [https://api.service-host.example/ws/nayax/gettransactionstatus.php], Post Parameters [" + postParameters.toString() + "]");
	}

}
