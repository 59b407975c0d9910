/*
 * Handles account sign-in: it validates an email and password, posts them with device and location
 * ids to a web service through AppManager's Volley queue, and acts on the JSON reply. On success
 * it saves login state to shared preferences, reloads app content through BaseActivity, and
 * returns to the screen recorded in the parameters map. Any failure shows an alert dialog. The
 * input fields, spinner and button are captured in onViewCreated and used later by
 * signInButtonPressed and the response listeners, so sign-in only works after the view exists.
 * While a request is in flight the spinner shows and the button is disabled.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSignInFragment extends Fragment {

	/**
	 * Context is set on attach and nulled on detach; handleAccountSignInError checks it to skip
	 * dialogs once the fragment is gone.
	 */
	Context context;

	FrameLayout frameLayout;
	/**
	 * These fields are filled in onViewCreated and read by signInButtonPressed and the Volley
	 * callbacks, which may run after the click returns.
	 */
	EditText emailAddress, password;
	ProgressBar spinner;
	Button signInButton;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside AccountSignInFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside AccountSignInFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside AccountSignInFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");
		View view = inflater.inflate(R.layout.fragment_account_sign_in, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside AccountSignInFragment onViewCreated...");

		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fragment_account_sign_in_container);
		frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

		TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_account_sign_in_title);
		// The toolbar text comes straight from the MENU_ITEM_TITLE argument the caller supplied.
		topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		TextView title = (TextView) view.findViewById(R.id.text_sign_in_description);
		title.setText((CharSequence) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION"));

		ImageView backButton = (ImageView) view.findViewById(R.id.img_account_sign_in_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("INFO", "Pressed BACK");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				// The map is read again from the arguments at click time. Only an exact "Y" for
				// the pre-login back-button key shows a back button on the overview; any other
				// value, or none, hides it.
				HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
				boolean includeBackButton = "Y".equals(parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
				((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
			}
		});
		backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE));

		Button forgotPasswordButton = (Button) view.findViewById(R.id.button_forgot_password);
		forgotPasswordButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_FORGOT_YOUR_PASSWORD"));
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("INFO", "Pressed FORGOT YOUR PASSWORD!");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
				((TabsActivity)getActivity()).displayFragment("ResetPassword", "Reset Your Password", true, parametersMap);
			}
		});

		emailAddress = (EditText) view.findViewById(R.id.account_sign_in_input_email_address);
		password = (EditText) view.findViewById(R.id.account_sign_in_input_password);

		((GradientDrawable) emailAddress.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
		((GradientDrawable) password.getBackground()).setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

		emailAddress.setHint(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_EMAIL_ADDRESS"));
		password.setHint(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PASSWORD"));

		spinner = (ProgressBar) view.findViewById(R.id.progress_spinner_sign_in);
		// INVISIBLE rather than GONE keeps the spinner's space, so the layout does not shift when
		// it appears.
		spinner.setVisibility(View.INVISIBLE);

		signInButton = (Button) view.findViewById(R.id.button_account_sign_in);
		
// BUTTON BACKGROUND COLORS and GRADIENT CHECKS Start HERE
		String topLeftColorRGBA = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		String bottomRightColorRGBA = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");


// Only use the gradient when both values are rgb/rgba colors
		boolean isTopLeftColor = true;
		boolean isBottomRightColor = true;
		if (topLeftColorRGBA == null || "null".equals(topLeftColorRGBA) || topLeftColorRGBA.isEmpty() || topLeftColorRGBA.indexOf("rgb") < 0) {
			isTopLeftColor = false;
		}
		if (bottomRightColorRGBA == null || "null".equals(bottomRightColorRGBA) || bottomRightColorRGBA.isEmpty() || bottomRightColorRGBA.indexOf("rgb") < 0) {
			isBottomRightColor = false;
		}

		// Same rule as the other account screens: the gradient is used only when both style values
		// name rgb colors.
		if (isTopLeftColor && isBottomRightColor) {

			int[] colors = {
				AppManager.getInstance().getColorWithRGB(topLeftColorRGBA),
				AppManager.getInstance().getColorWithRGB(bottomRightColorRGBA)
			};
			GradientDrawable buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			buttonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			buttonBackground.setShape(GradientDrawable.RECTANGLE);	
			signInButton.setBackground(buttonBackground);

		} 

		signInButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SIGN_IN"));
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("INFO", "Pressed SIGN IN!");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				signInButtonPressed();
			}
		});

		AppManager.getInstance().configureActionButtonFont(context, (Button) signInButton);

	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside AccountSignInFragment onDetach...");
		super.onDetach();
		context = null;
	}

	/**
	 * Checks run in order and stop at the first failure, which wiggles that field's icon and sends
	 * nothing. The email is checked first, then the password; a password of "abc" (3 characters)
	 * is refused and "abcd" is accepted. Only input that passes both checks shows the spinner and
	 * disables the button, which blocks repeat taps until one of the listeners re-enables it.
	 */
	public void signInButtonPressed() {
		Log.i("INFO", "Sign In Button Pressed");
		// The animation is loaded before validation so either failing field can use it.
		Animation wiggle = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

		String enteredEmailAddress = emailAddress.getText().toString();
		if (!((TabsActivity) getActivity()).isValidEmail(enteredEmailAddress)) {
			ImageView emailIconImageView = (ImageView) getView().findViewById(R.id.img_sign_in_email);
			emailIconImageView.startAnimation(wiggle);
			return;
		}
		String enteredPassword = password.getText().toString();
		if (enteredPassword.length() < 4) {
			ImageView passwordIconImageView = (ImageView) getView().findViewById(R.id.img_sign_in_password);
			passwordIconImageView.startAnimation(wiggle);
			return;
		}

		spinner.setVisibility(View.VISIBLE);

		signInButton.setEnabled(false);

		accountSignIn(enteredEmailAddress, enteredPassword);

	}

	public void accountSignIn(String emailAddress, String password) {
		Log.i("INFO", "Account Sign In... Email Address ["+emailAddress+"], Password [********]");
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY",
			Context.MODE_PRIVATE);
		String deviceId = AppManager.getInstance().getDeviceId_2();
		// An empty location id is sent when none has been saved yet.
		String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("appid", AppManager.getInstance().getAppId());
		params.put("deviceid", deviceId);
		params.put("email", emailAddress);
		params.put("password", password);
		params.put("locationid", locationId);
		// Volley delivers this on the main thread. The spinner and button are reset before
		// parsing, so they are restored whatever the reply says.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Account Sign In) = ["+response.toString()+"]");
				spinner.setVisibility(View.INVISIBLE);
				signInButton.setEnabled(true);
				try {
					// A reply without an "error" field throws JSONException and ends in the
					// generic error message below.
					boolean isError = response.getBoolean("error");
					if (isError) {
						String message = response.getString("errorMessage");
						handleAccountSignInError("Oops!", message);
					}
					else {
						// optString returns an empty string for a missing name, which is then
						// replaced by the fixed placeholder.
						String firstName = response.optString("firstName");
						if (firstName.isEmpty()) {
							firstName = "Your First Name";
						}
						SharedPreferences sharedPreferences = AppManager.getInstance()
							.getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
						sharedPreferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", true);
						sharedPreferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
						sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", emailAddress);
						sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", firstName);
						// commit writes synchronously, so the logged-in flags are on disk before
						// the content reload and navigation below.
						sharedPreferencesEditor.commit();
						FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", emailAddress);
						// If the fragment has detached while waiting, the login state is still
						// saved but reload and navigation are skipped, since both need the
						// activity.
						if (getActivity() == null) {
							return;
						}
						((BaseActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_ACCOUNT_SIGN_IN_COMPLETE");
						HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
						// The target screen is the one recorded in the map before login began; its
						// title and back-button flag come from the same map.
						String preLoginFragmentId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID");
						String preLoginMenuItemTitle = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
						boolean preLoginIncludeBackButton = "Y".equals(parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON"));
						((TabsActivity) getActivity()).displayFragment(preLoginFragmentId, preLoginMenuItemTitle, preLoginIncludeBackButton, parametersMap);
					}
				}
				catch (JSONException e) {
					Log.i("INFO", "Error Parsing JSON (Account Sign In)... Message ["+e.getMessage()+"]");
					handleAccountSignInError("Oops!", "An error occurred during the login process, please try again or contact our support team.");
				}
			}
		};
		// Covers network failures and error HTTP statuses. The user sees the same generic message
		// as for an unreadable reply.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Account Sign In)... Error Message [" + error.getMessage() + "]");
				spinner.setVisibility(View.INVISIBLE);
				signInButton.setEnabled(true);
				handleAccountSignInError("Oops!", "An error occurred during the login process, please try again or contact our support team.");
			}
		};
		// Because a JSON body is passed, Volley sends this as a POST whose body is the params map
		// serialised as JSON.
		JsonObjectRequest webServiceRequest = new JsonObjectRequest("https://www.appvendor.example/ws/mobile/accountsignin.php",
				new JSONObject(params), listener, errorListener);
		// Caching is off, so each sign-in reaches the server instead of replaying an earlier
		// reply.
		webServiceRequest.setShouldCache(false);
		// A retry limit of -1 makes Volley's retry check fail after the first attempt, so a failed
		// sign-in is reported rather than resent.
		webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		AppManager.getInstance().httpRequestQueue.add(webServiceRequest);
		// Keep the password out of the log
		Map<String, String> loggedParams = new HashMap<String, String>(params);
		// The copy is masked, not params, so the map already used for the request body is left as
		// it was.
		loggedParams.put("password", "********");
		Log.i("INFO", "Invoked Web Service at URL [https://www.appvendor.example/ws/mobile/accountsignin.php]" +
				", Post Parameters ["+loggedParams.toString()+"]");
	}

	/**
	 * Returns silently when detached, because there is no context to build the dialog from.
	 * Otherwise it shows a dialog whose single OK button only dismisses it.
	 */
	public void handleAccountSignInError(String title, String message) {
		Log.i("INFO", "Handle Account Sign In Error... Title ["+title+"], Message ["+message+"]");
		if (context == null) {
			return;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}
		);
		alertDialog.show();
	}

}
