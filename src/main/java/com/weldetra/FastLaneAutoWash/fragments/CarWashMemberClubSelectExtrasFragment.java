/*
 * Shows the member-club car wash extras for the selected program and location, lets the user
 * toggle extras on and off, and on Continue hands the shared parameters map to the next screen.
 * onViewCreated wires the views, clears any earlier selection and calls getCarWashExtras, which
 * queues a Volley GET. Its response stores the JSON array and calls refreshCarWashExtras, which
 * rebuilds the item list and a new adapter. Each row's click listener changes
 * selectedCarWashExtras and calls refreshCarWashExtras again. The arguments bundle must hold a
 * HashMap under BUNDLE_PARAMETERS_MAP, because both the request and the Continue handler read it.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSelectExtrasFragment extends Fragment
{
	/**
	 * Set in onAttach and cleared in onDetach; the response callback checks it for null to drop
	 * replies that arrive after the fragment has left its host.
	 */
	Context context;
	/**
	 * Rebuilt from jsonCarWashExtras on every refresh; each new adapter is given this same list
	 * instance.
	 */
	ArrayList<CarWashExtraItem> extras;
	/**
	 * Extras the user has chosen; contains and remove on this list rely on CarWashExtraItem's
	 * equals.
	 */
	ArrayList<CarWashExtraItem> selectedCarWashExtras;
	FrameLayout frameLayout;
	ListView listView;
	TextView infoMessage;
	/**
	 * Raw array from the last successful response; null until the first reply, so
	 * refreshCarWashExtras must not run before then.
	 */
	JSONArray jsonCarWashExtras;
	TextView extrasSummaryLabel;
	
	/**
	 * Both lists are created once per fragment instance and kept across view re-creation;
	 * onViewCreated empties the selection instead of replacing the list.
	 */
	public CarWashMemberClubSelectExtrasFragment()
	{
		extras = new ArrayList<CarWashExtraItem>();
		selectedCarWashExtras = new ArrayList<CarWashExtraItem>();
	}

	/**
	 * Both onAttach overloads route to onAttachToContext, so context is set whichever one the
	 * platform calls; if both run, the same host is assigned twice.
	 */
	@Override
    public void onAttach(Context context)
	{
        super.onAttach(context);
        
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onAttach(Context)...");

        onAttachToContext(context);       
    }
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }
    
    private void onAttachToContext(Context c)
    {
    	context = c;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onCreate...");
    }
 
    /**
     * Only inflates the layout; all view lookups and listeners are set up in onViewCreated, where
     * the view is already attached to this fragment.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onCreateView...");
        
        View rootView = inflater.inflate(R.layout.fragment_car_wash_member_club_select_extras, container, false);

        return rootView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onViewCreated...");
		
		// Get app logo image URL from app content.
		String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

		// App logo.
		ImageView appLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
		// An empty URL is passed to Picasso as null, because Picasso rejects an empty path string,
		// while a null path just leaves the image without a loaded picture.
		Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(appLogoImage);
		
		infoMessage = (TextView)view.findViewById(R.id.text_car_wash_member_club_select_extras_info_message);

		// Car wash extras list.
		listView = (ListView)view.findViewById(R.id.listview_car_wash_extras);
		
		// Extras summary label.
		extrasSummaryLabel = (TextView)view.findViewById(R.id.text_extras_summary);
		
		// Clear selected car wash extras every time this screen is activated.
		selectedCarWashExtras.clear();
		
		// Continue button.
		Button button = (Button)view.findViewById(R.id.button_continue);
		// Continue goes to the extras screen when at least one extra is selected; otherwise it
		// goes to an activation screen chosen by KEY_ACTIVATION_METHOD.
		button.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	        	Log.i("INFO", "Pressed CONTINUE...");
	        	
	        	// Get parameters.
	        	HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
	        	
	        	// Car wash extras selected.
	        	if (selectedCarWashExtras.isEmpty() == false)
	        	{
	        		// Add selected car wash extras to the parameters map.
	        		parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS", AppManager.getInstance().serializeCarWashExtras(selectedCarWashExtras));
	        		
	        		// Display Car Wash Member Club Extras Stripe page.
		 			((TabsActivity)getActivity()).displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
	        	}
	        	// Car wash extras not selected. Just continue to Car Wash Member Club wash code/QR code page.
	        	else
	        	{
	        		// On the no-extras path the order reference key is still put into the map,
	        		// with an empty value, so the next screen always finds the key.
	        		parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");
	        		
	        	  	// Advance to next member club page according to activation method.
		  			String activationMethod = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");

		  			// Only the exact strings "qrcodeautomatic" and "qrcodetimer" select the QR
		  			// screens; any other value goes to the wash code screen.
		  			if (activationMethod.equals("qrcodeautomatic"))
		  			{
		  				// Display Car Wash Member Club QR Code Automatic page.
			  			((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
		  			}
		  			else if (activationMethod.equals("qrcodetimer"))
		  			{
		  				// Display Car Wash Member Club QR Code Timer page.
		  				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
		  			}
		  			else
		  			{
		  				// Display Car Wash Member Club Wash Code page.
		  				((TabsActivity)getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
		  			}	        		
	        	}
	        }
		});
		
		// Get car wash extras.
		getCarWashExtras();
		
		 // Load animations.
		Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
		Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
		Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
		
		// Animated labels.
		TextView animatedLabel = (TextView)view.findViewById(R.id.text_car_wash_member_club_extras_call_to_action);

		// Start animations.
		appLogoImage.startAnimation(slideInTopFadeIn);
		// The animations start in the same pass as the request, before any reply, so the list view
		// animates while it is still hidden behind the loading message.
		animatedLabel.startAnimation(slideInLeftFadeIn);
		listView.startAnimation(slideInBottomFadeIn);
	}

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onStart...");

    	super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onStop...");

    	super.onStop();
    }

    @Override
    public void onDetach() 
    {
    	Log.i("INFO", "Inside CarWashMemberClubSelectExtrasFragment onDetach...");

    	// Clearing context here is what the response callback's null check in getCarWashExtras
    	// depends on.
    	super.onDetach();
    	
    	// Detach from current context.
    	context = null;
    }
    
	/**
	 * Turns jsonCarWashExtras into fresh CarWashExtraItem objects, rebinds the list while keeping
	 * its scroll position, switches between the list and the empty message, and updates the
	 * "extra(s) added" count. It runs after each successful fetch and after each row toggle.
	 */
	private void refreshCarWashExtras()
	{
		Log.i("INFO", "Refresh Car Wash Extras...");
		
		// Populate extras list view.
		extras.clear();
		// optJSONObject returns null for an entry that is not an object, and the optString calls
		// on the next lines would then fail.
		for (int x = 0; x < jsonCarWashExtras.length(); x++)
		{
			JSONObject jsonExtra = jsonCarWashExtras.optJSONObject(x);
			
			// Get fields.
			String extraId = jsonExtra.optString("extraId");
			// optString returns "" for a missing key and the text "null" for a JSON null, which is
			// why the adapter checks the text color against both.
			String extraName = jsonExtra.optString("extraName");
			String extraDescription = jsonExtra.optString("extraDescription");
			String sPrice = jsonExtra.optString("price");
			String textColor = jsonExtra.optString("textColor");
			String gradientTopColor = jsonExtra.optString("gradientTopColor");
			String gradientBottomColor = jsonExtra.optString("gradientBottomColor");
			String downgrade = jsonExtra.optString("downgrade");
			String applySalesTax = jsonExtra.optString("applySalesTax");
			String salesTaxAmount = jsonExtra.optString("salesTaxAmount");
			
			// Add extra to list view.
			extras.add(new CarWashExtraItem(extraId, extraName, extraDescription, sPrice, textColor, gradientTopColor, gradientBottomColor, downgrade, applySalesTax, salesTaxAmount));
		}
		
		// Save scroll list view position.
		int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // The offset is the pixel distance of the first visible row from the list's top padding.
        // For example, with the first visible index 3, child top -20 and padding 0, the saved
        // offset is -20, and setSelectionFromTop(3, -20) brings the same partly scrolled row back.
        int offset = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
		
        // Recreate array adapter to refresh all the items.
        CarWashExtraItemArrayAdapter adapter = new CarWashExtraItemArrayAdapter(context, R.layout.list_row_car_wash_extra_item, extras);
        // A new adapter resets the list to its top, which is why the position is saved before this
        // and restored after it.
        listView.setAdapter(adapter);
        
		adapter.notifyDataSetChanged();
		
		// Restore scroll list view position.
		listView.setSelectionFromTop(index, offset);
		
		// Set up info message.
		if (extras.isEmpty())
		{
			// With no extras the list is hidden and the info message reads "No Extras Available";
			// it replaces the "Loading..." text set by getCarWashExtras.
			listView.setVisibility(View.GONE);
			
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText("No Extras Available");
		}
		else
		{
			listView.setVisibility(View.VISIBLE);
			
			infoMessage.setVisibility(View.GONE);
		}
		
		// Update extras summary label.
		extrasSummaryLabel.setText(selectedCarWashExtras.size() + " extra(s) added");
	}
	
	/**
	 * Shows "Loading..." in place of the list, builds the request URL from the stored location ID,
	 * the app ID and the selected program ID, and queues a GET whose callbacks fill or fail the
	 * list.
	 */
	private void getCarWashExtras()
	{
		Log.i("INFO", "Get Car Wash Extras...");
		
		// Show loading message.
		listView.setVisibility(View.GONE);
		infoMessage.setVisibility(View.VISIBLE);
		infoMessage.setText("Loading...");
		
		// Location ID and car wash program ID.
		SharedPreferences been = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// If no location ID has been stored, the empty default is sent as an empty locationid
		// query value.
		String locationId = been.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
		HashMap<String, String> parametersMap = (HashMap<String, String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		// The program ID comes from the same arguments map the Continue handler later extends and
		// passes on.
		String programId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");

		// Invoke web service to get the car wash extras.
		String url = "https://api.mobileservice.example/ws/mobile/getcarwashextrasmember.php?appid="+ AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&programid=" + programId;
		// The body argument is null because this is a GET; the expected reply is a JSON array of
		// extra objects.
		JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
		                                                      				new Response.Listener<JSONArray>()
		                                                      				{
																							
																				// Volley calls this back on the main thread, so it
																				// can touch views directly once the fragment is
																				// known to still have a view.
																				@Override
																				public void onResponse(JSONArray json)
																				{
																					Log.i("INFO", "Web Service Response (Get Car Wash Extras Member) = [" + json.toString() + "]");
																					
																					// The screen may have been left before the reply arrived.
																					if (context == null || getView() == null)
																					{
																						// Returning here leaves jsonCarWashExtras unchanged,
																						// so a reply for a screen that has been left never
																						// reaches its views.
																						return;
																					}
																					
																					// Save car wash extras.
																					jsonCarWashExtras = json;
																					
																					// Show list view.
																					listView.setVisibility(View.VISIBLE);
																					// refreshCarWashExtras sets these visibilities again
																					// and hides the list if the array turns out to be
																					// empty.
																					infoMessage.setVisibility(View.GONE);
																					
																					// Fill in extras in the list view.
																					refreshCarWashExtras();
																				}
		                               																},
		                                                      				new Response.ErrorListener()
		                                                      				{
		                                                      					@Override
		                                                      					public void onErrorResponse(VolleyError error)
		                                                      					{
		                                                      						// On failure the list stays hidden and only the
		                                                      						// message text changes; nothing retries the request.
		                                                      						Log.i("INFO", "Error in Web Service Response (Get Car Wash Extras Member)... Error Message [" + error.getMessage() + "]");
		                                                      					
		                                                      						// The text has a newline so the message wraps onto
		                                                      						// two lines.
		                                                      						infoMessage.setText("Error Retrieving\nCar Wash Extras");
		                                                      					}
		                                                      				}
																	);
		 // Caching is off so that each visit to the screen asks the server for the current extras
		 // instead of reusing an earlier response.
		 request.setShouldCache(false);
		 // The request goes on the app-wide queue held by AppManager, which sends it in the
		 // background.
		 AppManager.getInstance().httpRequestQueue.add(request);
		 Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}	
	
	/**
	 * A non-static inner class, so each row's click handler can read extras and
	 * selectedCarWashExtras and call refreshCarWashExtras on the enclosing fragment.
	 */
	public class CarWashExtraItemArrayAdapter extends ArrayAdapter<CarWashExtraItem>
	{
		    private final Context context;
		    private final int resourceId;
		    /**
		     * This is the fragment's extras list, so it changes whenever refreshCarWashExtras
		     * clears and refills it.
		     */
		    private final List<CarWashExtraItem> values;
		
		public CarWashExtraItemArrayAdapter(Context context, int resourceId, List<CarWashExtraItem> values)
		{
			super(context, resourceId, values);
		       
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}
		
		/**
		 * A new row view is inflated on every call, and convertView is never reused; each row gets
		 * its own click listener that captures that row's item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(resourceId, parent, false);
			
			// Car wash extra item for this row.
			final CarWashExtraItem item = values.get(position);
			
			// Get fields.
			final String sExtraId = item.getExtraId();
			final String extraName = item.getExtraName();
			final String extraDescription = item.getExtraDescription();
			final String sPrice = item.getPrice();
			final String sTextColor = item.getTextColor();
			final String sGradientTopColor = item.getGradientTopColor();
			final String sGradientBottomColor = item.getGradientBottomColor();
			final String sDowngrade = item.getDowngrade();
			
			Log.i("INFO", "Created Car Wash Extra Item Row... Extra ID [" + sExtraId + "], Extra Name [" + extraName + "], Price [" + sPrice + "], Text Color [" + sTextColor + "], Gradient Top Color [" + sGradientTopColor + "], Gradient Bottom Color [" + sGradientBottomColor + "]");

			// Text color.
			int textColor = 0;
			// Only a text containing "rgb" is parsed; null, the text "null", an empty string or
			// another format such as "#000000" all fall back to white.
			if ((sTextColor != null) && (!"null".equals(sTextColor)) && (sTextColor.isEmpty() == false) && (sTextColor.indexOf("rgb") >= 0))
			{
				textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
			}
			else
			{
				textColor = Color.rgb(255, 255, 255);
			}
			
			// Name.
			TextView nameTextView = (TextView)rowView.findViewById(R.id.text_extra_name);
			nameTextView.setText(extraName);
			nameTextView.setTextColor(textColor);
			
			// Price.
			TextView priceTextView = (TextView)rowView.findViewById(R.id.text_extra_price);
			// Every ".00" in the price is removed, so "12.00" shows as "12" after the currency
			// symbol, while "12.50" stays as it is.
			priceTextView.setText(AppManager.getInstance().getCurrencySymbol() + sPrice.replace(".00", ""));
			priceTextView.setTextColor(textColor);
			
			// Description.
			TextView descriptionTextView = (TextView)rowView.findViewById(R.id.text_extra_description);
			descriptionTextView.setText(extraDescription);
			descriptionTextView.setTextColor(textColor);
			
			// Don't show description if it's empty.
			int descriptionVisibility = View.VISIBLE;
			// An empty description hides both the description text and its bottom section, so the
			// row shrinks to the name and price.
			if (extraDescription.isEmpty())
			{
				descriptionVisibility = View.GONE;
			}
				
			// Bottom section container.
			RelativeLayout bottomSection = (RelativeLayout)rowView.findViewById(R.id.container_car_wash_extra_bottom_section);
			descriptionTextView.setVisibility(descriptionVisibility);
			bottomSection.setVisibility(descriptionVisibility);
			
			// Check mark.
			ImageView checkMarkImage = (ImageView)rowView.findViewById(R.id.image_extra_selected_checkmark);
			// INVISIBLE rather than GONE keeps the check mark's space, so selected and unselected
			// rows lay out the same.
			int checkMarkVisibility = View.INVISIBLE;
			if (selectedCarWashExtras.contains(item))
			{
				checkMarkVisibility = View.VISIBLE;
			}
			checkMarkImage.setVisibility(checkMarkVisibility);
			
			// Set gradient color.
			int topColor = AppManager.getInstance().getColorWithRGB(sGradientTopColor);
			// Unlike the text color, the gradient colors are passed to getColorWithRGB without any
			// check for the rgb format.
			int bottomColor = AppManager.getInstance().getColorWithRGB(sGradientBottomColor);
			
			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {topColor, bottomColor});
			// The 8 dp corner radius is converted to pixels because GradientDrawable takes a pixel
			// value.
			gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			gradient.setShape(GradientDrawable.RECTANGLE);
			rowView.setBackground(gradient);
			
			// Handle press to toggle car wash extra selection.
		    rowView.setOnClickListener(new View.OnClickListener()
			{
		        // A click toggles this row's extra: a selected one is removed, and an unselected
		        // one is added unless its downgrade flag conflicts with the current selection.
		        @Override
		        public void onClick(View v)
		        {
		        	Log.i("INFO", "Selected Extra... ID [" + sExtraId + "]");

		        	// Play click sound.
		        	v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
		        	
		        	// Car wash extra is not among the selected car wash extras yet, so add it (unless it conflicts with any of the other car wash extras already added/selected).
		        	if (selectedCarWashExtras.contains(item) == false)
		        	{
		        		// The check keeps all selected extras on one downgrade value. For example,
		        		// if the selected extras have "N" and the clicked one has "Y", the first
		        		// comparison fails and the loop stops there.
		        		boolean extraConflicts = false;
		        		
		        		// Car wash extra conflicts if its downgrade flag differs from that of any already selected car wash extra.
		        		for (CarWashExtraItem extraItem : selectedCarWashExtras)
		        		{
		        			if (extraItem.getDowngrade().equals(sDowngrade) == false)
		        			{
		        				extraConflicts = true;
		        				break;
		        			}
		        		}
		        		
		        		// Extra application conflicts.
		        		if (extraConflicts)
		        		{
		        			// Split all car wash extras into normal and downgrade lists.
		        			ArrayList<String> normalCategories = new ArrayList<String>();
		        			ArrayList<String> downgradeCategories = new ArrayList<String>();
		        					
		        			// The dialog lists every loaded extra, not only the selected ones,
		        			// split into "Y" and anything else.
		        			for (CarWashExtraItem extraItem : extras)
		        			{
		        				String extraDowngrade = extraItem.getDowngrade();
		        				String detailsLine = "\u2022 " + extraItem.getExtraName();
		        				
		        				if (extraDowngrade.equals("Y"))
		        				{
		        					downgradeCategories.add(detailsLine);
		        				}
		        				else
		        				{
		        					normalCategories.add(detailsLine);
		        				}
		        			}
		        					
		        			// Show car wash extras downgrade details as list in an alert dialog.
		        			String extraDetails = "Some of the items you selected cannot be combined in a single order.\n\nThe following items:" + "\n" + TextUtils.join("\n", normalCategories) + "\n\nCannot be combined with:" + "\n" + TextUtils.join("\n", downgradeCategories);
		        					
		        			// The dialog only explains the conflict; the selection is left as it
		        			// was and nothing is refreshed.
		        			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		        			alertDialog.setTitle("Oops!");
		        			alertDialog.setMessage(extraDetails);
		        			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		        			{
		        		        public void onClick(DialogInterface dialog, int which)
		        		        {
		        		        	// Close dialog.
		        		        	dialog.dismiss();
		        		        }
		        			});
		        		    alertDialog.show();			
		        		}
		        		else
		        		{		        		
		        			// Adding is followed by a refresh so the check marks and the "extra(s)
		        			// added" count are redrawn from the updated selection.
		        			selectedCarWashExtras.add(item);
		        			
		        			// Refresh car wash extras.
		        			refreshCarWashExtras();
		        		}
		        	}
		        	// Car wash extra is already among the selected car wash extras, so remove it.
		        	else
		        	{
		        		// Removal goes through equals, like the contains check above; a refresh
		        		// then redraws the rows and the count.
		        		selectedCarWashExtras.remove(item);

		        		// Refresh car wash extras.
		        		refreshCarWashExtras();
		        	}
		        }
			});
			
			return rowView;
		}
	}		
}
