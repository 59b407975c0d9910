/*
 * Shows the car wash RFID instructions screen to a logged-in user, and sends anyone not logged in
 * to the account overview screen instead. The logged-in flag, the first name and the shared app
 * content are read once, when the view is created, so what the screen shows is fixed at that
 * moment. The arguments name the screen the user came from. On the not-logged-in path those values
 * are passed on under pre-login keys, together with the prompt texts for the overview, sign-up and
 * sign-in screens.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class CarWashRfidInstructionsFragment extends Fragment 
{
	/**
	 * Host context, set on attach and cleared on detach. It is only valid between those calls and
	 * is used to style the back button.
	 */
	Context context;

	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Context)...");
		onAttachToContext(context);
	}  

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Activity)...");
		onAttachToContext(activity);
	} 

	/**
	 * Both attach overloads end here, so the context is stored whichever one the platform version
	 * calls.
	 */
	private void onAttachToContext(Context context) 
	{        
		this.context = context;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_car_wash_rfid_instructions, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onViewCreated...");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	
		boolean isUserLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);

		// The fragment must be created with an arguments bundle; a missing boolean key reads as
		// false.
		String priorFragmentId = getArguments().getString("FRAGMENT_ID");
		String priorMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean includBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
		
		// When the user is not logged in, the screen hands off to the account overview and none of
		// the views below are set up.
		if(!isUserLoggedIn)
		{
			Map<String, String> usersPriorFragmentInfo = new HashMap<String, String>();
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", priorFragmentId);
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", priorMenuItemTitle);
        	// The map holds only strings, so the flag is stored as Y or N.
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includBackButton ? "Y" : "N"));	
        	
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
			
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
			
         	((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includBackButton, usersPriorFragmentInfo);
        	
			return;
		}
		
		ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_rfid_back_button);
		// Back always goes to the member club summary with an empty title, no back button and no
		// extra data, not to the screen named in the arguments.
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.i("INFO", "Pressed BACK");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)CarWashRfidInstructionsFragment.this.getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
			}
		});
		// Uses the stored context, so this must run while the fragment is attached.
		AppManager.getInstance().configureBackButtonImage(this.context, backButton);
		
		String userFirstName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
		// A stored name of Sam gives Welcome, Sam!, and an empty or missing name gives Welcome!.
		String welcomeText = userFirstName.isEmpty() ? "Welcome!" : "Welcome, " + userFirstName + "!";
		((TextView)view.findViewById(R.id.text_car_wash_rfid_instructions_welcome)).setText(welcomeText);
		
		// App content must contain a carwashmembership object or the next line fails; a missing
		// instructions entry shows as an empty string.
		JSONObject carWashMembershipContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
		String descriptionEntry = carWashMembershipContent.optString("carWashRfidInstructions");
		((TextView)view.findViewById(R.id.text_car_wash_rfid_instructions_description)).setText(descriptionEntry);
		
	}

	@Override
	public void onStart() 
	{
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStart...");
		super.onStart();
	}
	
	@Override
	public void onStop() 
	{
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStop...");
		super.onStop();
	}

	@Override
	public void onDetach() 
	{
		Log.i("INFO", "Inside CarWashRfidInstructionsFragment onDetach...");
		super.onDetach();
		// Dropped so the fragment keeps no reference to the host after detaching.
		this.context = null;
	}

}
