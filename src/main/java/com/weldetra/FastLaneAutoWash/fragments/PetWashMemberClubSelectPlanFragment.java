/*
 * Fetches the member plans for the saved location and user e-mail with one Volley GET, then adds a
 * button for each returned plan. The request starts in onViewCreated and is answered later on the
 * listeners. For that reason the success listener first checks the stored context, which onDetach
 * clears, before it builds any button. The message text and the plan layout are captured as finals
 * so both listeners can update them, and each button copies the shared parameter map before adding
 * its plan's keys.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.LinearLayout;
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

import java.util.HashMap;

/*
 The pet wash plans of the location, one button each. A tap opens the pet billing screen with the map received, the plan's id, name and monthly price, and KEY_DISCOUNTED_PLANS ("N" unless the map holds it).
 */

public class PetWashMemberClubSelectPlanFragment extends Fragment {

    /**
     * Also serves as the attached flag for the response listener: it is null after onDetach, so a
     * late answer creates no buttons.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Context)...");
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onViewCreated...");

        // A missing map is replaced by an empty one, so the fragment also works when opened
        // without parameters.
        HashMap<String, String> receivedMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final HashMap<String, String> parametersMap = receivedMap == null ? new HashMap<String, String>() : receivedMap;
        // Only an absent key is filled, so a value already received is kept. The default is
        // written into the received map itself, and every tap's copy carries it.
        if (parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS") == null) {
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS", "N");
        }

        final TextView messageTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_select_plan_message);
        final LinearLayout plansLayout = (LinearLayout) view.findViewById(R.id.layout_pet_wash_member_club_plans);

        // Location id and e-mail come from the app's private preferences; each becomes an empty
        // string if it was never saved.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Both values are URL-encoded so that characters such as + or & in an e-mail address
        // cannot alter the query; the app id is appended as returned.
        String url = "https://www.vendorapi.example/ws/mobile/getpetwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress);
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Pet Wash Membership Plans) = [" + response.toString() + "]");
                // The answer may arrive after the fragment has left its host; a null context then
                // ends the handler without touching the views.
                if (context == null) {
                    return;
                }
                // An empty array only shows the no-plans message, and the loop below then adds
                // nothing.
                messageTextView.setText(response.length() == 0 ? "No Pet Wash Plans Available" : "Select Your Plan");
                for (int i = 0; i < response.length(); i++) {
                    final JSONObject plan = response.optJSONObject(i);
                    Button planButton = new Button(context);
                    // Example: planName Basic, planMonthlyPrice 19.99 and symbol $ give Basic -
                    // $19.99 Per Month; the price string is shown exactly as the server sent it.
                    planButton.setText(plan.optString("planName") + " - " + AppManager.getInstance().getCurrencySymbol() + plan.optString("planMonthlyPrice") + " Per Month");
                    planButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed Plan [" + plan.optString("planId") + "]");
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            // Copying per tap keeps one button's plan keys out of the map that the
                            // other buttons copy.
                            HashMap<String, String> hashMapArguments = new HashMap<String, String>(parametersMap);
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", plan.optString("planId"));
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME", plan.optString("planName"));
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_MONTHLY_PRICE", plan.optString("planMonthlyPrice"));
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubAddBillingStripe", "", false, hashMapArguments);
                        }
                    });
                    // Buttons are appended in the order the server lists the plans.
                    plansLayout.addView(planButton);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any request failure only the message line changes; no buttons are added and
                // nothing retries.
                Log.i("INFO", "Error in Web Service Response (Get Pet Wash Membership Plans)... Error Message [" + error.getMessage() + "]");
                messageTextView.setText("Error Retrieving Pet Wash Plans");
            }
        };
        JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener);
        // With caching off, every visit asks the server again instead of reusing a stored answer.
        getRequest.setShouldCache(false);
        // Volley runs the request off the main thread and delivers the listeners on it, which lets
        // them update the views.
        AppManager.getInstance().httpRequestQueue.add(getRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
