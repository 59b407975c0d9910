package com.weldetra.FastLaneAutoWash.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.ExpandableHeightListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
	The NetworkAppSummaryActivity class implements the activity for displaying the NetworkApp summary screen.
*/
public class NetworkAppSummaryActivity extends BaseActivity {
		
	//-----------------------------------------------------------------------------------------------------------------------------------
	// field variables
	//-----------------------------------------------------------------------------------------------------------------------------------
	BroadcastReceiver broadcastReceiver;
	/**
	 * This holds the activity so the anonymous click listeners can build intents with it.
	 */
	Context context;
	ExpandableHeightListView listView;
	TextView infoMessage;
	Button selectCarWashButton;
	Button startWashingButton;
	// set once the tabs activity has been launched for the current load
	private boolean tabsLaunched = false;
	
	// selected car wash array list
	ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();
	
	
	//-----------------------------------------------------------------------------------------------------------------------------------
	// BaseActivity overrides
	//-----------------------------------------------------------------------------------------------------------------------------------
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // set the content view
        setContentView(R.layout.activity_network_app_summary);
        
        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");
        
        // set this activity into the context field variable here
        context = this;
        
        // read data from saved instance state if available in order to retrieve saved fields...
        if (savedInstanceState != null) {
	         // The JSON from the bundle is used only when AppManager no longer holds
	         // networkAppContent, so content that is already loaded is never replaced. If the JSON
	         // cannot be parsed, the error is logged and the field is left as it was.
	         try {
	        	 Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");
	        	 // retrieve the NetworkApp content JSONObject from saved instance state or from the AppManager...
		     	 if (AppManager.getInstance().networkAppContent == null && savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null)
		     		 AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
	   
	         } catch (JSONException jsonException) {
	        	 Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
	         }          
        }
        
        // retrieve a reference to the shared preferences for the application
     	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
		// determine the name of the selected NetworkApp
     	JSONObject networkAppJSON = AppManager.getInstance().networkAppContent.optJSONObject("networkapp");
     	// optString returns an empty string when "networkAppName" is absent, so the toolbar then
     	// shows no title.
     	String networkAppName = networkAppJSON.optString("networkAppName");
     	
    	// update the top toolbar title
     	TextView topToolbarTitle = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);
     	topToolbarTitle.setText(networkAppName);
		    	
     	// determine welcome message, stored in shared preferences...
     	String firstName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
     	String welcomeMessage;
     	
     	// A missing or empty stored first name gives the generic greeting.
     	if (firstName.isEmpty())
     		welcomeMessage = "Welcome!";
     	
     	else
     		welcomeMessage = "Welcome, " + firstName + "!"; 
     	
     	// update welcome message
     	TextView welcomeTextView = (TextView) findViewById(R.id.text_network_app_summary_welcome);
     	welcomeTextView.setText(welcomeMessage);
     	
     	// retrieve selected car washes listview
     	listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);
    	
    	// retrieve info text view
    	infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);
    	
    	// configure the select car wash button
    	selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
        selectCarWashButton.setOnClickListener(new View.OnClickListener() {
			  
            @Override
            public void onClick(View v) {
            	Log.i("INFO", "Pressed SELECT CAR WASH");
            	
				// play button sound
           	 	v.playSoundEffect(SoundEffectConstants.CLICK);
			    
            	// launch the the NetworkApp locations activity
           	 	Intent launchIntent = new Intent(context, NetworkAppLocationsActivity.class);
        		startActivity(launchIntent);
			}   	
        });
        
    	// configure the start washing button
        startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
        startWashingButton.setOnClickListener(new View.OnClickListener() {
			        
            @Override
            public void onClick(View v) {
            	Log.i("INFO", "Pressed START WASHING");
            	
				// play button sound
           	 	v.playSoundEffect(SoundEffectConstants.CLICK);
			    
            	// retrieve a reference to the shared preferences for the application
             	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);

             	SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
             	
             	// If the app being started differs from the one the user picked, the stored login
             	// flags, email and first name are cleared and committed first. After that, the
             	// chosen ids are copied from the *_SELECTED keys into KEY_APP_ID and
             	// KEY_LOCATION_ID. If the ids match, the login state is kept.
             	String loadedAppId = AppManager.getInstance().getAppId();
             	
             	// determine selected AppId and Location Id
             	String appIdSelected = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_APP_ID_SELECTED", "");
             	String locationIdSelected = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID_SELECTED", "");   	
             	
             	// if loaded app id does not match selected app id...
             	if (!loadedAppId.equals(appIdSelected)) {
             		
             		// reset saved logged credentials...
             		sharedPreferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);
             		sharedPreferencesEditor.putBoolean("com.weldetra.FastLaneAutoWash.KEY_DEVICE_MANAGER_LOGGED_IN", false);
             		
             		sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
             		sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");
             		
  					sharedPreferencesEditor.commit();	
             	}
             	
        			// save as currently logged in AppId and Location Id
        			sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_APP_ID", appIdSelected);
        			sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", locationIdSelected);
        			// This is the second commit on the same editor. It writes the new app and
        			// location ids whether or not the reset above ran.
        			sharedPreferencesEditor.commit();
            	
            	// disable buttons while loading app content and menu items
            	selectCarWashButton.setEnabled(false);
        		// Both buttons stay disabled while the requests below run. In this class only
        		// refreshView enables them again, from onCreate and from onRestart when the screen
        		// comes back. Each load is tagged with the SOURCE_LOAD_NETWORK_APP source, which
        		// NetworkAppSummaryActivityReceiver checks before reacting.
        		startWashingButton.setEnabled(false); 
            	
        		// drop the content loaded before, so the tabs open once both lists of this car wash are in
        		AppManager.getInstance().appContent = null;
        		AppManager.getInstance().menuItems = null;
        		tabsLaunched = false;
        		
        		// get app content to populate all the categories and items
    	    	getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_LOAD_NETWORK_APP");
    	    	
    	    	// get menu items to populate all the categories and items    	    	
    	    	getMenuItems("com.weldetra.FastLaneAutoWash.SOURCE_LOAD_NETWORK_APP");
    	    	
    	    	// get the last pushNotification content for use in the Alert History tab
    	    	getPushNotificationHistory();		      
    	    	
    	    	// if device Id for the NetworkApp is not set yet, create the AppUserDevice...
    	    	if (AppManager.getInstance().getDeviceId_2().isEmpty()) {
    	    		
    	    		// create the app user device
    	    		createAppUserDevice();
    	    		
    	    	} else {
    	    		
    	    		// the device Id for the NetworkApp is set, log access...
    	    		Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getDeviceId_2() + "]");
    	    		// A device id is already stored for this NetworkApp, so the access is logged
    	    		// instead of registering a new device.
    	    		logAccess();
    	    	}
			}   	
        });    		
        
        // This runs last, because it sets the text, background and enabled state of both buttons
        // and the list, so all of them must already be looked up.
        refreshView();
    }

    /**
     * onSaveInstanceState method
     * @param savedInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	 super.onSaveInstanceState(savedInstanceState);
    	 
    	 // for debugging...
    	 Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");

    	 // This pairs with the restore in onCreate. Nothing is written when the content is null,
    	 // and onCreate then finds no JSON_NETWORK_APP_CONTENT key.
    	 if (AppManager.getInstance().networkAppContent != null)
    		 savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
    }    
    
    /**
     * onRestoreInstanceState method
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	 super.onRestoreInstanceState(savedInstanceState);

    	 // for debugging...
    	 Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");
    }
    
    /**
	 * onStart method
	 */
	@Override
	protected void onStart() {
        super.onStart();
        
        // for debugging...
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");
        
        // create an intent filter and broadcast receiver for receiving intents from the background service...
	 	IntentFilter intentFilter = new IntentFilter();
	 	intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
	 	intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED");
	    broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);
	    // The receiver is registered in onStart and unregistered in onStop, so broadcasts that
	    // arrive while the activity is stopped are not delivered to it. The two calls must stay
	    // paired. Unregistering a receiver that was never registered throws
	    // IllegalArgumentException.
	    registerReceiver(broadcastReceiver, intentFilter);
	 }
	
	/**
	 * onRestart method
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        
        // back on screen (from the tabs), the buttons that START WASHING disabled are enabled again
        refreshView();
	}
	
	/**
	 * onResume() method
	 */
	@Override
	protected void onResume() {
        super.onResume();
        
        // for debugging
        Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");
	}
	
	/**
	 * onStop method
	 */
	@Override
	protected void onStop() {
		
		// for debugging...
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");
        
		// The receiver is released before super.onStop, matching its registration after
		// super.onStart.
		unregisterReceiver(broadcastReceiver);
		
	    super.onStop();
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------------------------
	// private implementation
	//-----------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * refreshView method
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View");
		
		// retrieve AppId and Location Id from shared preferences
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
		
		// This screen shows the *_SELECTED ids. The saved KEY_APP_ID and KEY_LOCATION_ID are
		// written only when START WASHING is pressed.
		String appId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_APP_ID_SELECTED", "");
		String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID_SELECTED", "");
		
		// set info text view to default to not visible
		infoMessage.setVisibility(View.GONE);
		
		// determine if there is no selected car wash, or a car wash has already been selected...
		selectedCarWashes.clear();
		
		// generate list of NetworkApps from the JSON content...
	 	JSONArray locationsJSONArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");
	 	
	 	// Every location entry whose appId and locationId both equal the selected ids is listed.
	 	// If the locations array contains duplicate entries, each one becomes its own row.
	 	for (int i = 0; i < locationsJSONArray.length(); i++) {
	 		JSONObject locationJSONObject = locationsJSONArray.optJSONObject(i);
	 		
	 		String appIdLocation = locationJSONObject.optString("appId");
	 		String locationIdLocation = locationJSONObject.optString("locationId");
	 		String locationImageUrl = locationJSONObject.optString("imageUrl");
	 		String locationName = locationJSONObject.optString("locationName");
	 		String address = locationJSONObject.optString("address");
	 		String city = locationJSONObject.optString("city");
	 		String state = locationJSONObject.optString("state");
	 		
	 		// if the appId and locationId matches, add to selected car washes
	 		if (appId.equals(appIdLocation) && locationId.equals(locationIdLocation)) {
	 			
	 			// add the locations model object to the array list
	 			selectedCarWashes.add(new NetworkAppLocation(appIdLocation, locationIdLocation, locationImageUrl, locationName, address, city, state, 10000000));
	 		}
	 	}
	 	
	    // remember the current scroll position of the list view
	    int firstVisiblePosition = listView.getFirstVisiblePosition();
	    
	    // The pixel offset of the first visible row is measured from the top padding, so that
	    // setSelectionFromTop can put it back in the same place. When the list has no child views
	    // yet, the offset is 0.
	    View v = listView.getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();

	    // add items to the list view...
		NetworkAppLocationArrayAdapter adapter = new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, selectedCarWashes);     	    
	    // A new adapter is created on every refresh, wrapping selectedCarWashes, which was cleared
	    // and refilled above.
	    listView.setAdapter(adapter);
	    
	    // notify adapter data set changed (this way, getCount() and getView etc gets fresh data)
	    adapter.notifyDataSetChanged();
	    
	    // force to expand
	    listView.setExpanded(true);
	    
		// restore the previous scroll position of the list view
	    listView.setSelectionFromTop(firstVisiblePosition, top);
	    
	    // if no car wash is selected, show info message
	    if (selectedCarWashes.isEmpty()) {
	    	
	    	// With no selection, the list is hidden, the prompt is shown, and START WASHING is
	    	// disabled. The select button stays enabled so the user can make a choice.
	    	listView.setVisibility(View.GONE);
	    	
	    	infoMessage.setVisibility(View.VISIBLE);
	    	infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");
	    	
	    	Drawable button = null;
	    	
	    	// Resources.getDrawable(int, Theme) exists only from API 21. Older versions need the
	    	// single-argument form.
	    	if (Build.VERSION.SDK_INT < 21) {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
	    	
	    	} else {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null); 	
	    	}	    	
	    	
	    	selectCarWashButton.setText("Select Your Car Wash");
	    	selectCarWashButton.setEnabled(true);
	    	selectCarWashButton.setBackground(button);

	    	if (Build.VERSION.SDK_INT < 21) {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
	    	
	    	} else {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null); 	
	    	}	    	
	    	
	    	startWashingButton.setEnabled(false);
	    	startWashingButton.setBackground(button);
	    
	    } else {
	    	
	    	// With a selection, the list is shown, the select button becomes "Change Your Car
	    	// Wash", and START WASHING is enabled.
	    	listView.setVisibility(View.VISIBLE);
	    	
	    	infoMessage.setVisibility(View.GONE);
	    	
	    	Drawable button = null;
	    	
	    	if (Build.VERSION.SDK_INT < 21) {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash);
	    	
	    	} else {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null); 	
	    	}	    	
	    	
	    	selectCarWashButton.setText("Change Your Car Wash");
	    	selectCarWashButton.setEnabled(true);
	    	selectCarWashButton.setBackground(button);
	    	
	    	if (Build.VERSION.SDK_INT < 21) {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
	    	
	    	} else {
	    		button = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null); 	
	    	}	    	
	    	
	    	startWashingButton.setEnabled(true);
	    	startWashingButton.setBackground(button);
	    }		
	}

    /**
	 * checkLoadingCompletion method
	 */
	private void checkLoadingCompletion() {
		// This runs once for each matching broadcast. TabsActivity starts only when both
		// appContent and menuItems are non-null, and only the first broadcast that finds both
		// loaded triggers the launch.
		Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");
		
    	boolean appContentLoaded = false;
    	boolean menuItemsLoaded = false;
    	
	 	// if the app content has been loaded...
	 	if (AppManager.getInstance().appContent != null)
	 		appContentLoaded = true;
	 	
	 	// if the menu items have been loaded...
	 	if (AppManager.getInstance().menuItems != null)
	 		menuItemsLoaded = true;
	 	
	 	// if all the lists have been loaded...
	 	if (appContentLoaded && menuItemsLoaded && !tabsLaunched) {
	 		tabsLaunched = true;
	 		
	 		// launch the tabs activity
	     	Intent launchIntent = new Intent(this, TabsActivity.class);
			startActivity(launchIntent);   		
	 	}	 		
	}

    //-----------------------------------------------------------------------------------------------------------------------------------
 	// listener classes
 	//-----------------------------------------------------------------------------------------------------------------------------------


 	/**
 	 * NetworkAppSummaryActivityReceiver class
 	 */
 	public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
		// field variables
		//-----------------------------------------------------------------------------------------------------------------------------------
		private NetworkAppSummaryActivity activity = null;
 		
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		// constructor
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		
 		
 		/**
 		 * NetworkAppSummaryActivityReceiver constructor
 		 * @param activity
 		 */
 		public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity activity) {
 			this.activity = activity;
 		}
 		
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
		// BroadcastReceiver overrides
		//-----------------------------------------------------------------------------------------------------------------------------------
		 
		 /**
		  * onReceive method
		  * @param context
		  * @param intent
		  */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");

	    	// if the app content has been received, check whether loading has completed...
	    	if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED") &&
	    		intent.getExtras().getString("com.weldetra.FastLaneAutoWash.SOURCE").equals("com.weldetra.FastLaneAutoWash.SOURCE_LOAD_NETWORK_APP")) {	
	    		
	    		activity.checkLoadingCompletion();
	    	}
	    	
	    	// if the menu items have been received, check whether loading has completed...
	    	if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_MENU_ITEMS_RECEIVED") &&
	    		intent.getExtras().getString("com.weldetra.FastLaneAutoWash.SOURCE").equals("com.weldetra.FastLaneAutoWash.SOURCE_LOAD_NETWORK_APP")) {	
	    		
	    		activity.checkLoadingCompletion();
	    	}
	    }
 	}		
 	
 	/** 
 	 *  NetworkAppLocationArrayAdapter class 
 	 **/
 	public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		//field variables
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		private final Context context;
 		private final int resourceId;
 		private final List<NetworkAppLocation> values;
 		
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		// constructor
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		
 		
 		/**
 		 * NetworkAppLocationArrayAdapter constructor
 		 * @param context
 		 * @param resourceId
 		 * @param values
 		 */
 		public NetworkAppLocationArrayAdapter(Context context, int resourceId, List<NetworkAppLocation> values) {
 			super(context, resourceId, values);
 			
 		    this.context = context;
 		    this.resourceId = resourceId;
 		    this.values = values;
 		}

 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		// ArrayAdapter overrides
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		 
 	    @Override
 	    public View getView(int position, View convertView, ViewGroup parent) {
 	    	
 	        // A new row view is inflated on every call. convertView is not reused.
 	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);               
 	        View rowView = inflater.inflate(resourceId, parent, false);
 	        
 	        NetworkAppLocation location = values.get(position);
	 		
	 		String locationImageUrl = location.getLocationImageUrl();
	 		String locationName = location.getLocationName();
	 		String address = location.getAddress();
	 		String city = location.getCity();
	 		String state = location.getState();
	 		double distanceMeters = location.getDistanceMeters();
 	        
	 		ImageView imageView = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);	
	 		// The placeholder drawable is shown until Picasso finishes loading the image URL into
	 		// the row.
	 		Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(imageView);
	 		
	 		TextView nameTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_name);
	        nameTextView.setText(locationName);        

	        TextView addressTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_address);
	        addressTextView.setText(address);    
	        
	        // determine miles for distance
	        String cityStateDistance;
	        
	        // The constructor calls in refreshView always pass 10000000 as the distance, so that
	        // value marks an unknown distance and only the city and state are shown. Any other
	        // value is converted from meters to miles. For example, 8046.72 m × 0.000621371 ≈ 5.0,
	        // which is shown as "City, ST • 5.0 Miles".
	        if (distanceMeters != 10000000) {
	        	double miles = distanceMeters * 0.000621371;
	        	cityStateDistance = city + ", " + state + " \u2022 " + String.format(Locale.US, "%.1f", miles) + " Miles";
	        
	        } else
	        	cityStateDistance = city + ", " + state;
	        
	        TextView cityStateTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);
	        cityStateTextView.setText(cityStateDistance);  
 	                    
 	        return rowView;
 	    }
 	}
 	
 	//-----------------------------------------------------------------------------------------------------------------------------------
	//model objects
	//-----------------------------------------------------------------------------------------------------------------------------------

 	/*
 	  NetworkApp location model object, built from an entry of the "locations" JSON array
 	  (appId, locationId, imageUrl, locationName, address, city, state)
   */
 	public class NetworkAppLocation {
 		
 		/**
 		 * This is set only by the constructor and has no setters, so an instance never changes
 		 * after it is built.
 		 */
 		private String appId;
 		private String locationId;
 		private String locationImageUrl;
 		private String locationName;
 		private String address;
 		private String city;
 		private String state;
 		private double distanceMeters;
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		// constructor
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		 
 		public NetworkAppLocation(String appId, String locationId, String locationImageUrl, String locationName, String address, String city, 
 								  String state, double distanceMeters) {
 			
 			this.appId = appId;
 			this.locationId = locationId;
 			this.locationImageUrl = locationImageUrl;
 			this.locationName = locationName;
 			this.address = address;
 			this.city = city;
 			this.state = state;
 			this.distanceMeters = distanceMeters;
 		}
 		
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		// getter methods
 		//-----------------------------------------------------------------------------------------------------------------------------------
 		 
		public String getAppId() {
			return appId;
		}

		public String getLocationId() {
			return locationId;
		}

		public String getLocationImageUrl() {
			return locationImageUrl;
		}

		public String getLocationName() {
			return locationName;
		}

		public String getAddress() {
			return address;
		}

		public String getCity() {
			return city;
		}

		public String getState() {
			return state;
		}
		
		public double getDistanceMeters() {
			return distanceMeters;
		}
 	}
}
