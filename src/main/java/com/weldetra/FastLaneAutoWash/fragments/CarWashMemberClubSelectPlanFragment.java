/*
 * Fetches the club plans for the stored location and user email from a web service through
 * AppManager's shared Volley queue, and lists them when they arrive. The list view, info message
 * and plan list are fields, so the response callbacks update the same views and data the adapter
 * reads. The adapter starts empty and is refreshed with notifyDataSetChanged. A tapped plan's
 * fields are written into the incoming parameters map before it is handed on. The back button
 * returns to the fragment id stored in that map.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wash Club plan selection, opened from the club screen, the disclaimer and the summary with
 * KEY_PREVIOUS_FRAGMENT_ID and KEY_DISCOUNTED_PLANS. Lists the location's plans; a tap adds the
 * plan's id, name, monthly price and sales tax flag to the map and opens
 * CarWashMemberClubAddBillingStripe.
 */
public class CarWashMemberClubSelectPlanFragment extends Fragment {

	ListView listView;
	TextView infoMessage;
	/**
	 * Backs the adapter and is indexed by the click handler. It is filled only in the success
	 * callback, so rows and positions stay in step.
	 */
	ArrayList<JSONObject> membershipPlans = new ArrayList<JSONObject>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onCreateView...");

		return inflater.inflate(R.layout.fragment_car_wash_member_club_select_plan, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubSelectPlanFragment onViewCreated...");

		// This same map object is changed on a tap and passed forward, so the values added there
		// travel to the billing screen. Back passes null instead.
		final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

		ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_select_plan_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed BACK");

				v.playSoundEffect(SoundEffectConstants.CLICK);

				((TabsActivity) getActivity()).displayFragment((String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PREVIOUS_FRAGMENT_ID"), "", false, null);
			}
		});

		infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_plan_info_message);
		listView = (ListView) view.findViewById(R.id.listview_membership_plans);

		listView.setAdapter(new ArrayAdapter<JSONObject>(getActivity(), R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_car_wash_membership_plan_gradient, parent, false);
				// Each row shows planName, then the currency symbol and planMonthlyPrice with
				// ".00" removed (25.00 shows as 25, 25.50 is kept), then planDescription.
				JSONObject plan = getItem(position);

				((TextView) rowView.findViewById(R.id.text_car_wash_program_name)).setText(plan.optString("planName"));
				((TextView) rowView.findViewById(R.id.text_car_wash_member_price)).setText(AppManager.getInstance().getCurrencySymbol() + plan.optString("planMonthlyPrice").replace(".00", ""));
				((TextView) rowView.findViewById(R.id.text_car_wash_program_description)).setText(plan.optString("planDescription"));
				rowView.setBackgroundResource(R.drawable.background_car_wash_membership_list_item);

				return rowView;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				JSONObject plan = membershipPlans.get(position);

				Log.i("INFO", "Selected Plan ID [" + plan.optString("planId") + "]");

				v.playSoundEffect(SoundEffectConstants.CLICK);

				// optString stores an empty string for a missing field rather than leaving the key
				// out. applySalesTax is passed on as text.
				parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", plan.optString("planId"));
				parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME", plan.optString("planName"));
				parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_MONTHLY_PRICE", plan.optString("planMonthlyPrice"));
				parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_APPLY_SALES_TAX", plan.optString("applySalesTax"));

				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubAddBillingStripe", "", false, parametersMap);
			}
		});

		// Loading starts after the adapter and listeners are set, so the response can fill the
		// list at once.
		getCarWashMemberPlans((String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS"));
	}

	private void getCarWashMemberPlans(String discountedPlans) {
		Log.i("INFO", "Get Car Wash Membership Plans...");

		// The list stays hidden and the message reads Loading until a response decides which of
		// the two to show.
		listView.setVisibility(View.GONE);
		infoMessage.setText("Loading...");

		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Missing preferences default to empty strings, which are sent as empty query values.
		String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
		String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

		// Location id, email and discount are percent-encoded so characters such as @ or & in them
		// do not break the query string. The app id is appended as returned.
		String url = "https://www.carwash-backend.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(email) + "&discount=" + Uri.encode(discountedPlans);

		Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

				// Clearing first means a repeated load replaces the plans instead of adding to
				// them.
				membershipPlans.clear();
				for (int i = 0; i < response.length(); i++) {
					membershipPlans.add(response.optJSONObject(i));
				}
				((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();

				// The list is shown when plans arrived and the message otherwise. The message text
				// is set in both cases but only seen when there are no plans.
				listView.setVisibility(membershipPlans.isEmpty() ? View.GONE : View.VISIBLE);
				infoMessage.setVisibility(membershipPlans.isEmpty() ? View.VISIBLE : View.GONE);
				infoMessage.setText("No Plans Available");
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

				// On error the list stays hidden from the loading step and only the message text
				// changes.
				infoMessage.setText("Error Retrieving\nCar Wash Plans");
			}
		};

		JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener);
		// Caching is off, so every visit asks the service again.
		request.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(request);

		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
}
