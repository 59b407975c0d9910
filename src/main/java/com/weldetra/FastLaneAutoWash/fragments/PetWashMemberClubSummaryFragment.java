/*
 * Asks the server for the member's pet plans at the saved location. When at least one plan comes
 * back, it shows the first plan's name and adds a button for each machine listed in the app
 * content. Each machine button builds a fresh map from the machine's program fields and machine id
 * plus the plan and pet ids, then asks TabsActivity to open the machine screen. The request is
 * issued in onViewCreated. The stored context, cleared in onDetach, tells the late response
 * whether the fragment is still attached.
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
 The pet wash member's summary: the member's pet plan, and a button for each pet wash machine of the app content (petwash.machines). A tap opens the pet Nayax screen for that machine with the member's plan and pet.
 */

public class PetWashMemberClubSummaryFragment extends Fragment {

    /**
     * Doubles as the attached flag that the response listener checks before creating buttons.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Context)...");
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onViewCreated...");

        final TextView planTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_summary_plan);
        final LinearLayout machinesLayout = (LinearLayout) view.findViewById(R.id.layout_pet_wash_member_club_machines);

        // Same preference file and keys as the plan selection screen; values that were never saved
        // become empty strings.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Location and e-mail are URL-encoded so that characters such as + or & in them cannot
        // split the query.
        String url = "https://www.vendorapi.example/ws/mobile/getpetplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress);
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Pet Plans) = [" + response.toString() + "]");
                // A response after onDetach finds a null context and leaves the views alone.
                if (context == null) {
                    return;
                }
                // With no plans only the message changes and no machine buttons are made, so the
                // machines are offered only to a member with a plan.
                if (response.length() == 0) {
                    planTextView.setText("You Have No Pet Wash Plan");
                    return;
                }

                // The machines start the member's plan: the first one the server lists.
                final JSONObject petPlan = response.optJSONObject(0);
                // A plan without planName shows as the label alone, because optString returns an
                // empty string.
                planTextView.setText("Your Plan: " + petPlan.optString("planName"));

                JSONObject petWash = AppManager.getInstance().appContent.optJSONObject("petwash");
                // Missing petwash content gives an empty array. A petwash object without a
                // machines array gives null, which the loop condition treats as no machines.
                JSONArray machines = petWash == null ? new JSONArray() : petWash.optJSONArray("machines");
                for (int i = 0; machines != null && i < machines.length(); i++) {
                    final JSONObject machine = machines.optJSONObject(i);
                    Button machineButton = new Button(context);
                    // Example: machineName Bay 1 and programName Full Wash give the label Bay 1 -
                    // Full Wash.
                    machineButton.setText(machine.optString("machineName") + " - " + machine.optString("programName"));
                    machineButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed Machine [" + machine.optString("nayaxId") + "]");
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            // This map starts empty rather than from received arguments, so the
                            // next screen gets only the six keys put below.
                            HashMap<String, String> hashMapArguments = new HashMap<String, String>();
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID", machine.optString("programId"));
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME", machine.optString("programName"));
                            // The price key is filled from the machine's programPrice field, while
                            // the car wash program list fills the same key from a field named
                            // price.
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_PRICE", machine.optString("programPrice"));
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_NAYAX_MACHINE_ID", machine.optString("nayaxId"));
                            // petPlan comes from the response, so every machine button carries the
                            // same plan and pet ids.
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", petPlan.optString("planId"));
                            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_PET_ID", petPlan.optString("petId"));
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubNayax", "", false, hashMapArguments);
                        }
                    });
                    machinesLayout.addView(machineButton);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Pet Plans)... Error Message [" + error.getMessage() + "]");
                // A failed request only changes the plan line, and no machine buttons appear.
                planTextView.setText("Error Retrieving Your Pet Wash Plan");
            }
        };
        JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener);
        // Caching is off, so each visit fetches the plans anew.
        getRequest.setShouldCache(false);
        // The listeners run on the main thread once Volley has the answer.
        AppManager.getInstance().httpRequestQueue.add(getRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubSummaryFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
