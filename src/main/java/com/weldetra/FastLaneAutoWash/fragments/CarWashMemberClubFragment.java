/*
 * Entry screen of the wash club that sends the user to the right club screen or, if needed, offers
 * membership. Not logged in sends the user to AccountOverview with the data needed to return here
 * after sign-in. Having a stored wash code goes to the wash code screen, and a purchased
 * membership goes to the summary. Otherwise it requests fresh app content, fills in the logo,
 * title, text and styled CONTINUE button, and keeps CONTINUE disabled. A broadcast receiver,
 * registered from onStart to onStop, calls checkPurchasedStatus when that refresh arrives. That
 * call either moves to the summary or enables CONTINUE.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class CarWashMemberClubFragment extends Fragment {

	Context context;
	
	// Views...
	Button continueButton;
	FrameLayout frameLayout;
	
	/**
	 * A new receiver is created on every onStart and unregistered on every onStop, so content
	 * refreshes are handled only while the fragment is started.
	 */
	BroadcastReceiver broadcastReceiver;

	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");

		onAttachToContext(context);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		
		// The receiver keeps a reference to this fragment so it can call checkPurchasedStatus when
		// the refresh reply arrives.
		this.broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
		getActivity().registerReceiver(this.broadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");

		getActivity().unregisterReceiver(this.broadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");

		View view = inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);

		return view;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");
		
		// Mode 0 is Context.MODE_PRIVATE. The login flag and wash code read below both come from
		// this preferences file, and a missing login flag counts as logged out.
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);

		boolean userLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);
		
		// Extract parameters...
        String fragmentId = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

		// The pre-login keys record how this screen was opened, so the sign-in flow can reopen the
		// same menu item once sign-in succeeds.
		if (!userLoggedIn) {
			// User is not logged in.
			// Save the Menu Item User just selected and all parameters necessary to display Fragment upon successful logon...
			
			// Display AccountOverview Fragment with Parameters...
			HashMap parametersMap = new HashMap();
			
	        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
	        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
	        // The boolean is stored as text, for example true becomes "Y" and false becomes "N",
	        // so the map holds only strings.
	        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", ((includeBackButton == false) ? "N" : "Y"));

			// Add other general parameters as appropriate per calling Menu Item...
			parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_YOUR_MEMBERSHIP_AWAITS"));
			parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
			parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_MEMBER_SIGN_UP"));
			parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
			parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
	        
	        ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
		} else {
			// User is logged in.
			
	        continueButton = (Button) view.findViewById(R.id.button_car_wash_member_club_continue);

	        // Has User Registered with a Wash Code?
	        String washCode = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_WASH_CODE", "");

	        // A stored non-empty wash code takes priority over the membership check below, and the
	        // screen goes straight to the wash code fragment.
	        if (!washCode.isEmpty()) {
				// User has a Wash Code...
				
				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
			} else {
				// User has no Wash Code...

		        // If user has not yet purchased Wash Club membership present description and CONTINUE button to User.
		        // Otherwise, present Wash Club membership summary...
		        String purchasedCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

				Log.i("INFO", "Car Wash Membership Purchased [" + purchasedCarWashMembership + "]");

		        // This check uses the cached app content. A "Y" here skips both the refresh and
		        // the view setup.
		        if (purchasedCarWashMembership.equals("Y")) {
		    		//  Display CarWashMemberClubSummary Fragment...
		        	((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
		        } else {
		        	// CONTINUE stays disabled until the refreshed App Content arrives.
					continueButton.setEnabled(false);

		        	// Get latest App Content from Web Service...
		    		((BaseActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");

		        	// Populate title bar logo image value...
					String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

					ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);

					// An empty URL is passed as null rather than as an empty string, because
					// Picasso rejects an empty path but accepts null without loading anything.
					Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(appLogo);

					// Title falls back to a default when none is configured...
					String strCarWashMemberClubTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");

					if (strCarWashMemberClubTitle.isEmpty()) {
						strCarWashMemberClubTitle = "Wash Club Member Program";
					}

					TextView textViewCarWashMemberClubTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_title);
					textViewCarWashMemberClubTitle.setText(strCarWashMemberClubTitle);

					// A missing invitation text leaves the overview empty, because optString
					// returns an empty string for absent keys.
					String carWashMemberClubInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");

					TextView carWashMemberClubOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_overview);
					carWashMemberClubOverview.setText(carWashMemberClubInvitationText);

					// Continue Button...
			        continueButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Log.i("INFO", "Pressed CONTINUE...");

							v.playSoundEffect(SoundEffectConstants.CLICK);

							// The membership flag tested here is the value read while the view was
							// being built, not one re-read on click.
							if (purchasedCarWashMembership.equals("Y")) {
								//  Display CarWashMemberClubSummary Fragment...
								((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
							} else {
								// Display CarWashMemberClubSelectPlan Fragment...
								HashMap parametersMap = new HashMap();

								// The previous fragment id lets the disclaimer's back button
								// return to this screen. "N" for discounted plans asks the plan
								// screen for the regular plans.
								parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
								parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS", "N");

								// Check for Disclaimer...
								String disclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");

								// The disclaimer is shown only when the style flag is exactly "Y";
								// any other value, or none, goes straight to plan selection.
								if ((!disclaimerEnabled.isEmpty()) && (disclaimerEnabled.equals("Y"))) {
									// Display Wash Club Disclaimer Fragment...
									((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, parametersMap);
								} else {
									// Display Wash Club Select Plan Fragment...
									((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
								}
							}
						}
			        });

				// Update control colors where appropriate...
					String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

					TextView appTitle = (TextView) view.findViewById(R.id.text_car_wash_member_club_title);

					// Only values containing "rgb" are parsed. Anything else keeps the layout's
					// text colours for both the title and the overview.
					if ((!textColor.isEmpty() )&& (textColor.indexOf("rgb") >= 0)) {
						int color = AppManager.getInstance().getColorWithRGB(textColor);
						appTitle.setTextColor(color);
						carWashMemberClubOverview.setTextColor(color);
					}

				// Gradient Button ?
					String topLeftColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
					String bottomRightColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

					// Solid Button ?
					String solidButtonColorValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

					// Each corner colour counts only if it is non-null, not the literal text
					// "null", non-empty and contains "rgb". optString can return "null" for a JSON
					// null value.
					boolean topLeftColorExists = false;
					boolean bottomRightColorExists = false;

					if ((topLeftColorValue != null) && (!topLeftColorValue.equals("null")) && (!topLeftColorValue.isEmpty()) && (topLeftColorValue.indexOf("rgb") >= 0)) {
						topLeftColorExists = true;
					}

					if ((bottomRightColorValue != null) && (!bottomRightColorValue.equals("null")) && (!bottomRightColorValue.isEmpty()) && (bottomRightColorValue.indexOf("rgb") >= 0)) {
						bottomRightColorExists = true;
					}

					// A gradient needs both colours. If either is missing, the button falls back
					// to the solid colour, and if that is also missing it keeps its layout
					// background.
					if ((topLeftColorExists == true) && (bottomRightColorExists == true)) {
						int[] colors = { AppManager.getInstance().getColorWithRGB(topLeftColorValue), AppManager.getInstance().getColorWithRGB(bottomRightColorValue) };

						// With TOP_BOTTOM orientation the first array entry, the top-left colour,
						// is drawn at the top and the bottom-right colour at the bottom.
						GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
						// The 8 dp corner radius is converted to pixels so the rounding looks the
						// same across screen densities; the solid variant below uses the same
						// radius.
						gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
						gradientDrawable.setShape(GradientDrawable.RECTANGLE);

						continueButton.setBackground(gradientDrawable);
					} else {
						if ((!solidButtonColorValue.isEmpty()) && (solidButtonColorValue.indexOf("rgb") >= 0)) {
							int color = AppManager.getInstance().getColorWithRGB(solidButtonColorValue);

							GradientDrawable gradientDrawable = new GradientDrawable();
							gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
							gradientDrawable.setShape(GradientDrawable.RECTANGLE);
							gradientDrawable.setColor(color);

							continueButton.setBackground(gradientDrawable);
						}
					}
				}
			}
		}
    }

	/**
	 * Runs after the membership refresh broadcast and re-reads the now updated app content. "Y"
	 * replaces this screen with the summary, and any other value re-enables the CONTINUE button
	 * disabled in onViewCreated.
	 */
	private void checkPurchasedStatus() {
		String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");

		Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");

		if (purchased.equals("Y")) {
			// Display CarWashMemberClubSummary Fragment...
			((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
		} else {
			//Allow CONTINUE button so user can select Wash Club Membership...
			continueButton.setEnabled(true);
		}
	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");

		super.onDetach();

		context = null;
	}

	/**
	 * Declared as an inner class and also given the fragment explicitly, which it uses to reach
	 * checkPurchasedStatus.
	 */
	public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {

		private CarWashMemberClubFragment fragment = null;

		public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment theFragment) {
			this.fragment = theFragment;
		}

		@Override
		public void onReceive(Context contex, Intent intent) {
			Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

			// Catch refresh content Intents explicitly, etc...
			if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				String source = intent.getExtras().getString("com.weldetra.FastLaneAutoWash.SOURCE");

				// Refreshes requested from elsewhere use other source tags and are ignored here,
				// so only the refresh started by onViewCreated unlocks CONTINUE.
				if (source.equals("com.weldetra.FastLaneAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH")) {
					((CarWashMemberClubFragment) fragment).checkPurchasedStatus();
				}
			}
		}
	}
}
