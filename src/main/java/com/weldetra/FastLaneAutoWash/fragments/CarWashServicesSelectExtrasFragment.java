/*
 * Shows the optional extras for the car wash program chosen earlier, lets the user toggle them on
 * and off, and then passes the selection on to the next screen. onViewCreated loads the logo,
 * wires the Continue button and calls getCarWashExtras, which sends a Volley GET request. On
 * success the response is stored in jsonCarWashExtras and refreshCarWashExtras rebuilds the extras
 * list and a new adapter. Each row click adds or removes its item in selectedCarWashExtras and
 * then calls refreshCarWashExtras again, so the checkmarks and the summary count are always
 * redrawn from the shared lists. The context saved on attach is cleared on detach, and the
 * response listener checks it before touching the UI.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.CarWashExtraItem;
import com.weldetra.FastLaneAutoWash.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashServicesSelectExtrasFragment extends Fragment {

	TextView infoMessage;
	ListView listView;
	
	TextView extrasSummaryLabel;
	/**
	 * Rebuilt from jsonCarWashExtras on every refresh, so its items are new objects each time; the
	 * adapter's data and the mixed-extras dialog text both come from it.
	 */
	ArrayList<CarWashExtraItem> extras = new ArrayList<CarWashExtraItem>();
	/**
	 * Holds the user's current picks across refreshes; cleared in onViewCreated and serialized
	 * into the parameters map on Continue.
	 */
	ArrayList<CarWashExtraItem> selectedCarWashExtras = new ArrayList<CarWashExtraItem>();
	/**
	 * The raw web service response, kept so refreshCarWashExtras can rebuild the rows after each
	 * selection change without another request.
	 */
	JSONArray jsonCarWashExtras;
	
	Context context;
	FrameLayout frameLayout;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This is called when the fragment attaches to the context for Android API 23 or higher.  This is never called for prior versions.
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// This is called when the fragment attaches to the activity for Android API 22 or lower.  This is never called for later versions.
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	/**
	 * Both onAttach variants funnel here, so exactly one stores the context on any API level;
	 * Picasso, the animations, the adapter and the dialog all use this field.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onCreateView...");
		
		View view = inflater.inflate(R.layout.fragment_car_wash_services_select_extras, container, false);
		return view;
	}
     
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onViewCreated...");
		
		// Reads the same shared appContent JSON that the Continue handler later reads for the
		// styles section.
		JSONObject jsonAppContent_CarWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");
		
		String carWashLogoImageUrl = jsonAppContent_CarWashServices.optString("carWashLogoImageUrl");
		ImageView mobileAppImage_CarWashServices = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
		// An empty logo URL is passed to Picasso as null rather than as an empty path.
		Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(mobileAppImage_CarWashServices);
		
		infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_select_extras_info_message);
		listView = (ListView) view.findViewById(R.id.listview_car_wash_extras);
		extrasSummaryLabel = (TextView) view.findViewById(R.id.text_extras_summary);
		
		// Re-creating the view starts with no extras selected, even if the fragment instance and
		// its lists survived.
		selectedCarWashExtras.clear();

		Button button = (Button) view.findViewById(R.id.button_continue);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed CONTINUE...");
				
				// Get the program parameters.
				HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
				
				// The extras key is added only when at least one extra is chosen, so later screens
				// see no key at all rather than an empty value.
				if (!selectedCarWashExtras.isEmpty()) {
					
					String serializedCarWashExtras = AppManager.getInstance().serializeCarWashExtras(selectedCarWashExtras);
					parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", serializedCarWashExtras);
				}
				
				// Determine whether to display the Check-In fragment before displaying the Payment screen.
				JSONObject jsonAppContent_Styles = AppManager.getInstance().appContent.optJSONObject("styles");
				String singleWashCheckInAfterMenu = jsonAppContent_Styles.optString("singleWashCheckInAfterMenu");
				
				// Only the exact value "Y" routes to check-in first; an empty, missing or any
				// other value goes straight to payment.
				if (singleWashCheckInAfterMenu.isEmpty() || !singleWashCheckInAfterMenu.equals("Y")) {
					
					// The payment screen is picked from the PAYMENT_PROCESSOR constant: REALEX
					// gives the Realex fragment, MONERIS gives the Moneris fragment, and any other
					// value keeps the Stripe default from this line.
					String fragmentName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
					fragmentName = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : fragmentName;
					((TabsActivity) getActivity()).displayFragment(fragmentName, "", false, parametersMap);
					
				} else {
					((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap);
				}
			}
		});
		
		// Retrieve Car Wash Extras.
		getCarWashExtras();
		

		// *** Custom Animations *******************************************************************
		Animation topFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		Animation leftFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation bottomFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

		TextView label = (TextView) view.findViewById(R.id.text_car_wash_services_extras_call_to_action);
		// Each view gets its own animation instance: the logo slides in from the top, the
		// call-to-action label from the left and the list from the bottom.
		mobileAppImage_CarWashServices.startAnimation(topFadeAnimation);
		label.startAnimation(leftFadeAnimation);
		listView.startAnimation(bottomFadeAnimation);
		// *****************************************************************************************
	}
	
	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onStart...");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onStop...");
		super.onStop();
	}
	
	@Override
	public void onDetach() {
		// super.onDetach runs before the context is nulled; a late web response then sees null and
		// returns early.
		Log.i("INFO", "Inside CarWashServicesSelectExtrasFragment onDetach...");
		super.onDetach();
		// Clear the context reference.
		this.context = null;
	}
	
	/**
	 * Declared as an inner, non-static class so each row can read and change the fragment's extras
	 * and selectedCarWashExtras lists directly.
	 */
	public class CarWashExtraItemArrayAdapter extends ArrayAdapter<CarWashExtraItem> {
		private final Context context;
		private final int resourceId;
		private final List<CarWashExtraItem> values;
		
		public CarWashExtraItemArrayAdapter(Context context, int resourceId, List<CarWashExtraItem> values) {
			super(context, resourceId, values);
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every call inflates a new row from resourceId and binds all of its fields and
			// listeners from the item at this position.
			View rowView = layoutInflater.inflate(resourceId, parent, false);
			
			// Create the extra item row.
			final CarWashExtraItem carWashExtraItem = values.get(position);
			final String extraId = carWashExtraItem.getExtraId();
			final String extraName = carWashExtraItem.getExtraName();
			final String extraDescription = carWashExtraItem.getExtraDescription();
			final String price = carWashExtraItem.getPrice();
			final String textColor = carWashExtraItem.getTextColor();
			final String gradientTopColor = carWashExtraItem.getGradientTopColor();
			final String gradientBottomColor = carWashExtraItem.getGradientBottomColor();
			final String downgrade = carWashExtraItem.getDowngrade();
			
			Log.i("INFO", "Created Car Wash Extra Item Row... Extra ID [" + extraId + "], Extra Name [" + extraName + "], " +
					"Price [" + price + "], Text Color [" + textColor + "], Gradient Top Color [" + gradientTopColor + "], " +
					"Gradient Bottom Color [" + gradientBottomColor + "]");
			
			// Retrieve the text color components.
			int appRGB = (textColor != null && !"null".equals(textColor) && !textColor.isEmpty() && textColor.indexOf("rgb") >= 0) ? AppManager.getInstance().getColorWithRGB(textColor) : Color.rgb(255, 255, 255);
			
            // Set the extra name.
            TextView labelExtra = (TextView) rowView.findViewById(R.id.text_extra_name);
            labelExtra.setText(extraName);
            labelExtra.setTextColor(appRGB);
            
            // Set the extra price.
            TextView labelPrice = (TextView) rowView.findViewById(R.id.text_extra_price);
            // Only the ".00" substring is removed, so "12.00" shows as the currency symbol plus
            // "12", while "12.50" stays as it is.
            labelPrice.setText(AppManager.getInstance().getCurrencySymbol() + price.replace(".00", ""));
            labelPrice.setTextColor(appRGB);
            
            // Set the extra description.
            TextView labelDescription = (TextView) rowView.findViewById(R.id.text_extra_description);
            labelDescription.setText(extraDescription);
            labelDescription.setTextColor(appRGB);
            
            // Hide the extra description when it is empty.
            int visible = extraDescription.isEmpty() ? View.GONE : View.VISIBLE;
            RelativeLayout bottomSection = (RelativeLayout) rowView.findViewById(R.id.container_car_wash_extra_bottom_section);
            labelDescription.setVisibility(visible);
            bottomSection.setVisibility(visible);
         
            // Display the checkmark for selected extras.
            ImageView selectedImage = (ImageView) rowView.findViewById(R.id.image_extra_selected_checkmark);
            // INVISIBLE rather than GONE keeps the checkmark's space in the layout, so rows keep
            // the same size whether or not they are selected. contains uses equals, and refresh
            // rebuilds the items, so a match depends on how CarWashExtraItem defines equality.
            selectedImage.setVisibility((selectedCarWashExtras.contains(carWashExtraItem)) ? View.VISIBLE : View.INVISIBLE);
            
            // Color the row.
            int[] gradientColors = {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // An 8 dp corner radius, converted to pixels by AppManager.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            
            rowView.setBackground(gradientDrawable);
         
            // Set the On Click Listener.
            rowView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Log.i("INFO", "Selected Extra... ID [" + extraId + "]");
                  v.playSoundEffect(SoundEffectConstants.CLICK);
                  // Tapping an unselected row tries to add it, and tapping a selected row removes
                  // it. Removal never checks the up/downgrade rule, because taking an item away
                  // cannot create a mix.
                  if (!selectedCarWashExtras.contains(carWashExtraItem)) {
                	  
                	  // Check for mixing of up and downgrades.
                	  
                	  boolean mixedExtras = false;
                	  // Compares the new item's downgrade flag with every item already selected.
                	  // For example, with one selected item flagged "N", tapping an item flagged
                	  // "Y" sets mixedExtras; with nothing selected the loop does not run and the
                	  // item is always accepted.
                	  for (CarWashExtraItem selectedCarWashExtra : selectedCarWashExtras) {
						  if (!selectedCarWashExtra.getDowngrade().equals(downgrade)) {
							  mixedExtras = true;
							  break;
						  }
                	  }
                	  
                	  if (mixedExtras)
                	  {
						  ArrayList<String> availableUpgrades = new ArrayList<String>();
						  ArrayList<String> availableDowngrades = new ArrayList<String>();
						  
						  // The dialog lists every available extra, not just the selected ones.
						  // Items whose downgrade flag is exactly "Y" are listed as downgrades,
						  // and anything else is listed as an upgrade.
						  for (CarWashExtraItem carWashExtraItem : extras) {
							  if (carWashExtraItem.getDowngrade().equals("Y")) {
								  availableDowngrades.add("\u2022 " + carWashExtraItem.getExtraName());
							  } else {
								  availableUpgrades.add("\u2022 " + carWashExtraItem.getExtraName());
							  }
                	  	  }
						  
						  String message = "It is not possible to mix upgrades and downgrades in a single order.\n\n" +
								  "Available upgrades include:\n" + TextUtils.join("\n", availableUpgrades) + "\n\n" +
								  "Available downgrades include:\n" + TextUtils.join("\n", availableDowngrades);
                	  
						  AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						  alertDialog.setTitle("Oops!");
						  alertDialog.setMessage(message);
						  alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  dialog.dismiss();
							  }
						  });
						  alertDialog.show();
                	  
						  // Leaves the handler before the item is added and without refreshing, so
						  // the selection and list stay exactly as they were.
						  return;
                	  }
                	  
                	  selectedCarWashExtras.add(carWashExtraItem);
                  }
                  else {
                	  selectedCarWashExtras.remove(carWashExtraItem);
                  }
                  
                  // Rebuilds the list and a new adapter so the checkmark and the "extra(s) added"
                  // count show the new selection.
                  refreshCarWashExtras();
               }
            });
            
            return rowView;
		}
	}

	/**
	 * Requires jsonCarWashExtras to be set, so it is only reached from the web response listener
	 * or from a row click after that response.
	 */
	private void refreshCarWashExtras() {
		Log.i("INFO", "Refresh Car Wash Extras...");

		// Clearing first keeps repeated refreshes from appending duplicate rows.
		extras.clear();

		for (int i = 0; i < jsonCarWashExtras.length(); i++) {
			// optString returns an empty string for a missing key, so an extra without, for
			// example, a description still builds an item and shows no description.
			JSONObject jsonCarWashExtra = jsonCarWashExtras.optJSONObject(i);
			String extraId = jsonCarWashExtra.optString("extraId");
			String extraName = jsonCarWashExtra.optString("extraName");
			String extraDescription = jsonCarWashExtra.optString("extraDescription");
			String price = jsonCarWashExtra.optString("price");
			String textColor = jsonCarWashExtra.optString("textColor");
			String gradientTopColor = jsonCarWashExtra.optString("gradientTopColor");
			String gradientBottomColor = jsonCarWashExtra.optString("gradientBottomColor");
			String downgrade = jsonCarWashExtra.optString("downgrade");
			String applySalesTax = jsonCarWashExtra.optString("applySalesTax");
			String salesTaxAmount = jsonCarWashExtra.optString("salesTaxAmount");

			CarWashExtraItem carWashExtra = new CarWashExtraItem(extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, applySalesTax, salesTaxAmount);
			extras.add(carWashExtra);
		}

		// Get the current scroll position to maintain after we refresh the listview.
		int scrollPosition = listView.getFirstVisiblePosition();
	    View firstListItem = listView.getChildAt(0);
	    // Saves the pixel offset of the first visible row below the list's top padding. For
	    // example, if row 3 is first and its top is at -20 with padding 0, the list is restored to
	    // row 3 at -20, so tapping an extra does not jump the list back to the top.
	    int scrollOffset = (firstListItem == null) ? 0 : firstListItem.getTop() - listView.getPaddingTop();
		
		CarWashExtraItemArrayAdapter arrayAdapter = new CarWashExtraItemArrayAdapter(context, R.layout.list_row_car_wash_extra_item, extras);
		// A new adapter is set on every refresh and each row rebinds from the current lists.
		listView.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();
		
		// Set the listview to the original scroll position.
		listView.setSelectionFromTop(scrollPosition, scrollOffset);
		
		// Refresh the listview.
		if (extras.isEmpty()) {
			listView.setVisibility(View.GONE);
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText("No Extras Available");
		} else {
			listView.setVisibility(View.VISIBLE);
			infoMessage.setVisibility(View.GONE);
		}
		
		// Update the extras summary label.
		extrasSummaryLabel.setText(String.valueOf(selectedCarWashExtras.size()) + " extra(s) added");
	}
	
	private void getCarWashExtras() {
		Log.i("INFO", "Get Car Wash Extras...");

		// The list stays hidden behind "Loading..." until a response arrives; on success the
		// listener makes it visible again.
		listView.setVisibility(View.GONE);
		infoMessage.setVisibility(View.VISIBLE);
		infoMessage.setText("Loading...");
		
		// Get the Location ID.
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Uses an empty location ID if none has been saved, and the request is still sent.
		String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
			
		// Get the program parameters.
		HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The program ID comes from the same BUNDLE_PARAMETERS_MAP that the Continue handler later
		// adds the extras to.
		String programId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");

		String url = "https://www.carwash-services.example/ws/mobile/getcarwashextraspurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&programid=" + programId;
		
		Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
			
			@Override
			public void onResponse(JSONArray jsonCarWashExtras) {
				Log.i("INFO", "Web Service Response (Get Car Wash Extras) = [" + jsonCarWashExtras.toString() + "]");
				
				// The fragment has been detached, so there is no context to build the list with.
				if (context == null) {
					return;
				}
				
				// Save the car wash extras so that we can refresh the listview when necessary.
				CarWashServicesSelectExtrasFragment.this.jsonCarWashExtras = jsonCarWashExtras;
				
				// Refresh the listview.
				listView.setVisibility(View.VISIBLE);
				infoMessage.setVisibility(View.GONE);
				refreshCarWashExtras();
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Extras)... Error Message [" + volleyError.getMessage() + "]");
				// On error the list stays hidden and the info message switches from "Loading..."
				// to the error text; no retry is made.
				infoMessage.setText("Error Retrieving\nCar Wash Extras");
			}
		};
		
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
        // Turning caching off makes each visit fetch the current extras for this location and
        // program instead of reusing a stored response.
        jsonArrayRequest.setShouldCache(false);
        // The request is added to the shared queue in AppManager, and Volley delivers the listener
        // callbacks on the main thread, where they update views.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
}
