/*
 * Shows a logged-in user a QR code and its ID for use at the car wash, and sends anyone not logged
 * in to the account overview screen instead. The QR image is loaded from a web service keyed by
 * the app ID and the stored email, and the ID text comes from the user ID in the shared app
 * content. If that ID is not yet known, refreshView asks the activity for fresh app content. The
 * inner receiver calls refreshView again when a broadcast reports content received for the updated
 * user ID. While started, the fragment raises the window to full brightness and listens for those
 * broadcasts, and onStop undoes both.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class CarWashScanQrCodeFragment extends Fragment 
{
	Context context;
	/**
	 * Registered in onStart and unregistered in onStop, so updates only reach the view while the
	 * fragment is started.
	 */
	BroadcastReceiver broadcastReceiver;
	/**
	 * Set in onViewCreated before the first refreshView, which writes into it.
	 */
	TextView qrCodeId;
	/**
	 * Window brightness saved in onStart and put back in onStop.
	 */
	float currentScreenBrightness;
	
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Context)...");
		onAttachToContext(context);
	}  

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onAttach(Activity)...");
		onAttachToContext(activity);
	} 

	private void onAttachToContext(Context context) 
	{        
		this.context = context;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onCreateView...");
		return inflater.inflate(R.layout.fragment_car_wash_scan_qr_code, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onViewCreated...");
		
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		
		boolean isUserLoggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);

		// Arguments must be present; a missing boolean key reads as false.
		String priorFragmentId = getArguments().getString("FRAGMENT_ID");
		String priorMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
		boolean includBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
		
		// Same login gate as the rest of the flow: when the user is not logged in, the views below
		// are left unset.
		if(!isUserLoggedIn)
		{
			Map<String, String> usersPriorFragmentInfo = new HashMap<String, String>();
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", priorFragmentId);
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", priorMenuItemTitle);
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includBackButton ? "Y" : "N"));	
        	
        	usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
			
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
			usersPriorFragmentInfo.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
			
         	((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includBackButton, usersPriorFragmentInfo);
        	
			return;
		}
		
		String welcomeMessage = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_WELCOME");
		
		String userFirstName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
		// With a localized greeting of Welcome and a stored name of Sam this gives Welcome, Sam!;
		// with no stored name it gives Welcome!.
		String welcomeText = userFirstName.isEmpty() ? welcomeMessage + "!" : welcomeMessage + ", " + userFirstName + "!";
		((TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_welcome)).setText(welcomeText);
		
		JSONObject carWashMembershipContent = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
		String descriptionEntry = carWashMembershipContent.optString("carWashScanQrCodeInstructions");
		((TextView)view.findViewById(R.id.text_car_wash_scan_qr_code_instructions)).setText(descriptionEntry);
		
		String userEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
		String makeGetQrCodeRequestCall = "https://www.qrcodes.example/ws/mobile/getqrcode.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress);
		ImageView qrCodeImage = (ImageView) view.findViewById(R.id.img_car_wash_scan_qr_code);
		// Picasso fetches the image in the background and sets it on the view when it arrives.
		Picasso.with(this.context).load(makeGetQrCodeRequestCall).into(qrCodeImage);
		
		this.qrCodeId = (TextView) view.findViewById(R.id.text_car_wash_scan_qr_code_id);
		
		refreshView();
	}

	@Override
	public void onStart() 
	{
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onStart...");
		
		super.onStart();
		
    	WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
    	// Saved first so onStop can put back the level that was in effect, which may be the
    	// negative value meaning no override.
    	this.currentScreenBrightness = layoutParams.screenBrightness;
    	// 1 is full brightness on the 0 to 1 scale.
    	layoutParams.screenBrightness = 1;
    	// The attributes object must be set back on the window for the change to take effect.
    	getActivity().getWindow().setAttributes(layoutParams);

		// And create broadcaster receiver to listen for user ID updates
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		// A new receiver is made on each start and replaces the field, so onStop unregisters the
		// one from the matching onStart.
		this.broadcastReceiver = new CarWashScanQrCodeFragmentReceiver(this);
	    getActivity().registerReceiver(this.broadcastReceiver, filter);

	}
	
	@Override
	public void onStop() 
	{
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onStop...");
		super.onStop();
		
    	WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
    	// Restores the level saved in onStart, which must have run first.
    	layoutParams.screenBrightness = this.currentScreenBrightness;
    	getActivity().getWindow().setAttributes(layoutParams);

		// Destroy broadcast receiver
		getActivity().unregisterReceiver(this.broadcastReceiver);
		
	}

	@Override
	public void onDetach() 
	{
		Log.i("INFO", "Inside CarWashScanQrCodeFragment onDetach...");
		super.onDetach();
		this.context = null;
	}
	
	/**
	 * Shows the user ID from the settings object in app content, or an empty string while it is
	 * unknown; the settings object must be present. In org.json, optString gives the text null for
	 * a JSON null value and an empty string for a missing key. Only the first case starts a fetch,
	 * tagged with the updated-user-ID source so the receiver can match the reply.
	 */
	private void refreshView()
	{
		Log.i("INFO", "Refresh Scan QR Code View...");
		
		JSONObject settings = AppManager.getInstance().appContent.optJSONObject("settings");
		
		String userId = settings.optString("userId");
		
		if(null == userId || "null".equals(userId))
		{
			((BaseActivity)getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_USER_ID");
			userId = ""; // Show nothing until the user ID arrives
		}
		
		this.qrCodeId.setText(userId);
	}
	
	public class CarWashScanQrCodeFragmentReceiver extends BroadcastReceiver 
	{
		private CarWashScanQrCodeFragment fragment = null;
	    public CarWashScanQrCodeFragmentReceiver(CarWashScanQrCodeFragment fragment) 
	    {
	        this.fragment = fragment;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	Log.i("", "CarWashScanQrCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			
            // The extras must hold a SOURCE string. Other sources are ignored, so content fetched
            // for other reasons does not refresh this view.
            if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) 
            {
            	String source = intent.getExtras().getString("com.weldetra.FastLaneAutoWash.SOURCE");
            	if (source.equals("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_USER_ID")) 
            	{
            		this.fragment.refreshView();
            	}
            }
	    }
	}

}
