/*
 * Shows the signed-in user's car wash membership vehicles and plans, and routes to the next
 * screen. onViewCreated fills the labels from localized strings, lets non-empty app content
 * "styles" values override them, wires the add and start buttons, then calls getVehiclesPlans.
 * getVehiclesPlans disables the start button, shows "Loading..." and queues a GET on the shared
 * Volley queue. The response is stored in jsonVehiclesPlans, and refreshView then rebuilds the
 * VehiclePlan list, auto-selects a plan when exactly one is uncancelled, rebinds the adapter and
 * decides whether the start button is enabled. Tapping an uncancelled row sets the three selected
 * ids and calls refreshView again, so the adapter and the start button both read selection state
 * from the fragment's fields.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.ExpandableHeightListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashMemberClubSummaryFragment extends Fragment
{
    /**
     * Last server response. It is null until the first successful request, and refreshView treats
     * null as an empty list.
     */
    JSONArray jsonVehiclesPlans = null;

    /**
     * Rows backing the adapter. refreshView clears and refills this same instance from
     * jsonVehiclesPlans on every call, and each new adapter is given this instance.
     */
    ArrayList<VehiclePlan> vehiclesPlans = new ArrayList<VehiclePlan>();

    /**
     * Selection read by the adapter and the start button, and written by row taps and the
     * single-plan auto-select. It stays null until a plan is chosen, and refreshView does not
     * reset it when it rebuilds the list.
     */
    String selectedVehicleId = null;
    String selectedPlanId = null;
    /**
     * Compared with each row's vehiclePlanId to draw the selected background and checkmark, and
     * passed to check-in as KEY_VEHICLE_PLAN_ID.
     */
    String selectedVehiclePlanId = null;

    ExpandableHeightListView listView;
    TextView infoMessage;

    Button startWashingButton;

    /**
     * Set by either onAttach overload and cleared in onDetach. When it is null, refreshView and
     * the adapter fall back to the activity, and then to the AppManager instance.
     */
    Context context;

    /**
     * Both overloads store the context, so the field is set whichever overload the platform
     * invokes.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    /**
     * The one place where both attach paths write the context field.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_summary, container, false);
    }

    /**
     * Builds the screen once the layout exists: the welcome text, both button handlers and the
     * titles, then the plans request. getVehiclesPlans must run last because it uses
     * startWashingButton, listView and infoMessage, which are assigned earlier in this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onViewCreated...");

        // Reads the same SharedPreferences file that getVehiclesPlans reads the email from. A
        // missing first name gives an empty string.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String firstName = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "");

        String welcomeMessage = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME");
        // With no stored first name the greeting ends with just "!". Otherwise the name is
        // appended as ", name!" after the localized greeting.
        if(firstName.isEmpty() == true)
        {
            welcomeMessage += "!";
        }
        else
        {
            welcomeMessage += ", " + firstName + "!";
        }

        TextView textWelcome = view.findViewById(R.id.text_car_wash_member_club_summary_welcome);
        textWelcome.setText(welcomeMessage);

        // The list and the info message share one area. The list shows data, and the message shows
        // during loading, on error and when there are no plans.
        listView = view.findViewById(R.id.listview_vehicles_plans);
        infoMessage = view.findViewById(R.id.text_car_wash_member_club_no_plans);

        Button buttonAddVehiclePlan = (Button)view.findViewById(R.id.button_add_vehicle_plan);
        buttonAddVehiclePlan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed ADD VEHICLE PLAN");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // Counts the plans that are still active. A plan counts only when cancelled is "N"
                // and its cancellation timestamp is absent or the literal text "null", which is
                // what optString returns for a JSON null.
                int activePlans = 0;
                for(VehiclePlan vehiclePlan : vehiclesPlans)
                {
                    // cancelledDateTimeUTC may be null and/or cancelled may be Y (yes)
                    String cancelledDateTimeUTC = vehiclePlan.getCancelledDateTimeUTC();

                    // The flag starts true and is cleared only when no cancellation timestamp
                    // exists, so any real timestamp keeps the plan out of the count.
                    boolean planCancelled = true;
                    if(cancelledDateTimeUTC == null || "null".equals(cancelledDateTimeUTC))
                    {
                        planCancelled = false;
                    }

                    // The stored cancelled value comes from optString, so it is never null, and a
                    // missing field (an empty string) does not count as active.
                    if(vehiclePlan.getCancelled().equals("N") && planCancelled == false)
                    {
                        activePlans++;
                    }
                }

                // KEY_DISCOUNTED_PLANS is "Y" when at least one active plan was counted. For
                // example, two active plans give "Y" and zero give "N".
                String discountedPlanString = "N";
                if(activePlans > 0)
                {
                    discountedPlanString = "Y";
                }
                Log.i("INFO", "Active Plan Count [" + activePlans + "]");

                Map<String, String> dataMapToPass = new HashMap<String, String>();

                // The next screen receives this screen's id and the flag. The disclaimer screen
                // comes first only when styles.washClubDisclaimerEnabled is exactly "Y".
                dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClubSummary");

                dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS", discountedPlanString);

                String carWashMemberClubDisclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                // Any other value, including a missing key, goes straight to plan selection with
                // the same data map.
                if (carWashMemberClubDisclaimerEnabled.isEmpty() == false && carWashMemberClubDisclaimerEnabled.equals("Y"))
                {
                    // getActivity is cast to TabsActivity, so navigation here depends on this
                    // fragment being hosted by that activity.
                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashMemberClubDisclaimer", "", false, dataMapToPass);
                }
                else
                {
                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashMemberClubSelectPlan", "", false, dataMapToPass);
                }
            }
        });

        // A missing memberClubMultipleVehicles setting is treated as "N". Only "Y" hides the add
        // button; any other value shows it.
        String carWashMemberClubMultipleVehicles = AppManager.getInstance().appContent.optJSONObject("styles").optString("memberClubMultipleVehicles");
        if(carWashMemberClubMultipleVehicles.isEmpty() == true)
        {
            carWashMemberClubMultipleVehicles = "N";
        }

        if(carWashMemberClubMultipleVehicles.equals("Y") == true)
        {
            buttonAddVehiclePlan.setVisibility(View.GONE);
        }
        else
        {
            buttonAddVehiclePlan.setVisibility(View.VISIBLE);
        }

        String titleText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING");

        // Kept as a field because refreshView and getVehiclesPlans change its enabled state and
        // background after this method returns.
        startWashingButton = (Button)view.findViewById(R.id.button_car_wash_member_club_start_washing);
        startWashingButton.setText(titleText);
        startWashingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed START WASHING");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                // The activation method is read from appContent at click time. The attendant, lpr
                // and rfid methods open their own screens without needing a selected plan. Every
                // other method requires a selected vehicle and plan, and then opens check-in.
                String carWashMembershipMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

                if(carWashMembershipMemberActivationMethod.equals("attendant") == true)
                {
                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashScanQrCode", "", false, null);
                }
                else if(carWashMembershipMemberActivationMethod.equals("lpr") == true)
                {
                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashLprInstructions", "", false, null);
                }
                else if(carWashMembershipMemberActivationMethod.equals("rfid") == true)
                {
                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashRfidInstructions", "", false, null);
                }
                else if(selectedVehicleId == null || selectedPlanId == null)
                {
                    // Reached when the method is not one of the three above and nothing is
                    // selected. For example, with two uncancelled plans and no row tapped, no
                    // auto-selection happens, because it applies only when exactly one plan is
                    // uncancelled.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Oops!");
                    alertDialog.setMessage("Please tap on and select the vehicle and plan above that you are using for this visit before proceeding.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                else
                {
                    // selectedVehiclePlanId is not checked here. Both places that assign the
                    // selection (row taps and the auto-select) set all three ids together.
                    Map<String, String> dataMapToPass = new HashMap<String, String>();

                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID", selectedVehiclePlanId);

                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID", selectedVehicleId);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", selectedPlanId);

                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashMemberClubCheckIn", "", false, dataMapToPass);
                }
            }
        });

        // Both titles and the add button text start as localized strings. Each is replaced by its
        // matching styles value when that value is non-empty.
        TextView textTitle = (TextView)view.findViewById(R.id.top_toolbar_car_wash_member_club_summary_title);

        TextView textOverviewTitle = (TextView)view.findViewById(R.id.text_car_wash_member_club_summary_title);

        titleText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE");
        String carWashMemberClubSummaryTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryToolbarTitle");
        if(carWashMemberClubSummaryTitle.isEmpty() == false)
        {
            titleText = carWashMemberClubSummaryTitle;
        }

        String overviewText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW");
        String carWashMemberClubSummaryOverview = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubSummaryOverview");
        if(carWashMemberClubSummaryOverview.isEmpty() == false)
        {
            overviewText = carWashMemberClubSummaryOverview;
        }

        textTitle.setText(titleText);
        textOverviewTitle.setText(overviewText);

        titleText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE");
        String addVehiclePlanButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("addVehiclePlanButtonTitle");
        if(addVehiclePlanButtonTitle.isEmpty() == false)
        {
            titleText = addVehiclePlanButtonTitle;
        }
        buttonAddVehiclePlan.setText(titleText);

        // Started after the views and listeners are ready, because the success callback calls
        // refreshView, which uses listView and startWashingButton.
        getVehiclesPlans();
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubSummaryFragment onDetach...");

        super.onDetach();

        // Cleared so the fragment stops holding its host. Any later refreshView or adapter work
        // then uses the fallback contexts.
        context = null;
    }

    /**
     * Rebuilds the row list from jsonVehiclesPlans, updates the selection, rebinds the list while
     * keeping the scroll position, and sets the start button's state. It is called from the
     * success callback and from every tap on an uncancelled row.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View");

        vehiclesPlans.clear();

        int totalActivePlans = 0;
        if(jsonVehiclesPlans != null)
        {
            for (int index = 0; index < jsonVehiclesPlans.length(); index++)
            {
                // Each field is read with optString, so a missing field becomes an empty string
                // and a JSON null becomes the text "null".
                JSONObject jsonVehiclePlan = jsonVehiclesPlans.optJSONObject(index);

                String vehiclePlanId = jsonVehiclePlan.optString("vehiclePlanId");

                String vehicleId = jsonVehiclePlan.optString("vehicleId");
                String make = jsonVehiclePlan.optString("make");
                String model = jsonVehiclePlan.optString("model");
                String color = jsonVehiclePlan.optString("color");
                String licensePlateNumber = jsonVehiclePlan.optString("licensePlateNumber");
                String licensePlateStateCode = jsonVehiclePlan.optString("licensePlateStateCode");

                String planId = jsonVehiclePlan.optString("planId");
                String planName = jsonVehiclePlan.optString("planName");
                String discountPlanString = jsonVehiclePlan.optString("discountPlan");

                String planCancelledString = jsonVehiclePlan.optString("cancelled");
                String cancelledDateTimeUTC = jsonVehiclePlan.optString("cancelledDateTimeUTC");
                String nextBillingDateTimeUTC = jsonVehiclePlan.optString("nextBillingDateTimeUTC");
                String nextMemberWashDateTime = jsonVehiclePlan.optString("nextMemberWashDateTime");

                vehiclesPlans.add(new VehiclePlan(vehiclePlanId, vehicleId, make, model, color, licensePlateNumber, licensePlateStateCode, planId, planName, discountPlanString, planCancelledString,
                        cancelledDateTimeUTC, nextBillingDateTimeUTC, nextMemberWashDateTime));

                // This count looks only at the cancelled flag. The add button handler, by
                // contrast, also requires an absent cancellation timestamp.
                if (planCancelledString.equals("N") == true)
                {
                    totalActivePlans++;
                }
            }
        }

        // A single active plan is selected automatically
        if(totalActivePlans == 1)
        {
            // With exactly one uncancelled plan, the loop matches only that row, so the three ids
            // come from it. With zero, or two or more, the previous selection is left unchanged.
            for(VehiclePlan vehiclePlan : vehiclesPlans)
            {
                if(vehiclePlan.getCancelled().equals("N") == true)
                {
                    selectedVehicleId = vehiclePlan.getVehicleId();
                    selectedPlanId = vehiclePlan.getPlanId();
                    selectedVehiclePlanId = vehiclePlan.getVehiclePlanId();
                }
            }
        }

        // The scroll position is captured before the adapter is replaced. index is the first
        // visible row and top is its offset from the padding; for example, a row scrolled 40 px
        // above the padding gives top -40, which setSelectionFromTop restores below.
        int index = listView.getFirstVisiblePosition();
        View firstView = listView.getChildAt(0);
        int top = (firstView == null)? 0 : (firstView.getTop() - listView.getPaddingTop());

        // Prefers the attached context, then the activity, then the AppManager instance, so the
        // adapter can still be built after onDetach.
        Context localContext = context;
        if(localContext == null)
        {
            if (getActivity() == null)
            {
                localContext = AppManager.getInstance();
            }
            else
            {
                localContext = getActivity();
            }
        }

        // A new adapter is created on every refresh over the same vehiclesPlans list, and getView
        // reads the selection fields when each row is drawn.
        VehiclePlanArrayAdapter vehiclePlanArrayAdapter = new VehiclePlanArrayAdapter(localContext, R.layout.list_row_vehicle_plan, vehiclesPlans);

        listView.setAdapter(vehiclePlanArrayAdapter);

        vehiclePlanArrayAdapter.notifyDataSetChanged();
        listView.setExpanded(true);

        listView.setSelectionFromTop(index, top);

        // When the response has no plans, the list is hidden and "No Plans" is shown. The
        // non-empty case relies on the success callback having already made the list visible.
        if(vehiclesPlans.isEmpty() == true)
        {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans");
        }

        // The button starts disabled with the disabled drawable. Below API 21 the one-argument
        // getDrawable overload is used, because the theme-taking overload does not exist there.
        boolean enabled = false;
        Drawable background = null;
        if(Build.VERSION.SDK_INT < 21)
        {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        String carWashMembershipMemberActivationMethod = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("memberActivationMethod");

        // The attendant, lpr and rfid methods enable the button even with no plans. The code,
        // qrcodeautomatic and nayax methods need at least one plan, and any other method leaves
        // the button disabled. For example, code with an empty list stays disabled, while rfid
        // with an empty list is enabled.
        if(carWashMembershipMemberActivationMethod.equals("attendant") == true  ||
           carWashMembershipMemberActivationMethod.equals("lpr") == true ||
           carWashMembershipMemberActivationMethod.equals("rfid") == true ||
           (carWashMembershipMemberActivationMethod.equals("code") == true && vehiclesPlans.isEmpty() == false) ||
            (carWashMembershipMemberActivationMethod.equals("qrcodeautomatic") == true && vehiclesPlans.isEmpty() == false) ||
            (carWashMembershipMemberActivationMethod.equals("nayax") == true && vehiclesPlans.isEmpty() == false))
        {
            enabled = true;

            if(Build.VERSION.SDK_INT < 21)
            {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else
            {
                background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // A custom gradient replaces the enabled drawable only when both corner colors are
            // present, are not "null", and contain "rgb". Otherwise the enabled drawable resource
            // is kept.
            String topLeftRgbColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String bottomRightRgbColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // Check for both an absent or empty value
            boolean validTopLeftRgbColor = (topLeftRgbColor != null && !"null".equals(topLeftRgbColor) && topLeftRgbColor.isEmpty() == false) && (topLeftRgbColor.indexOf("rgb") >= 0);
            boolean validBottomRightRgbColor = (bottomRightRgbColor != null && !"null".equals(bottomRightRgbColor) && bottomRightRgbColor.isEmpty() == false) && (bottomRightRgbColor.indexOf("rgb") >= 0);
            if(validTopLeftRgbColor == true && validBottomRightRgbColor == true)
            {
                // The two colors are parsed by AppManager.getColorWithRGB and laid out top to
                // bottom in a rectangle whose 8 dp corners are converted to pixels.
                int[] colors = {AppManager.getInstance().getColorWithRGB(topLeftRgbColor), AppManager.getInstance().getColorWithRGB(bottomRightRgbColor)};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradient.setShape(GradientDrawable.RECTANGLE);

                background = gradient;
            }
        }

        startWashingButton.setEnabled(enabled);
        startWashingButton.setBackground(background);
    }

    /**
     * Fetches the plans for the stored email and app id. It is called once from onViewCreated, and
     * again each time the user taps the error message.
     */
    private void getVehiclesPlans()
    {
        Log.i("INFO", "Get Vehicles Plans...");

        // Until the response arrives, the start button is disabled and "Loading..." replaces the
        // list. If the request fails, a message is shown that can be tapped to request again.
        boolean enabled = false;
        Drawable background = null;
        if(Build.VERSION.SDK_INT < 21)
        {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else
        {
            background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        startWashingButton.setEnabled(enabled);
        startWashingButton.setBackground(background);

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // An empty stored email is still sent, as an empty email parameter.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Uri.encode escapes characters such as @ and + in the email so the query string stays
        // well formed.
        String url = "https://www.carwash-backend.example/ws/mobile/getvehiclesplans.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> successfulResponseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.i("INFO", "Web Service Response (Get Vehicles Plans) = [" + response.toString() + "]");

                // The array is stored before refreshView runs, because refreshView reads this
                // field rather than taking a parameter. The list is made visible here because
                // refreshView only ever hides it.
                jsonVehiclesPlans = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshView();
            }
        };

        Response.ErrorListener errorResponseListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Vehicles Plans)... Error Message [" + error.getMessage() + "]");

                // The loading text is replaced and the message becomes a retry control. The
                // listener is removed before retrying, so another tap during the new request
                // cannot queue a second one, and a further failure installs it again.
                infoMessage.setText("Unable to load plans. Tap to try again.");
                infoMessage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        infoMessage.setOnClickListener(null);
                        getVehiclesPlans();
                    }
                });
            }
        };

        // Request a JSON array response from the provided URL
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, successfulResponseListener, errorResponseListener);

        // Caching is turned off so every visit and every retry asks the server for the current
        // plan state.
        jsonArrayRequest.setShouldCache(false);

        // Add the request to the RequestQueue
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Holds one response row as strings from optString, unchanged after construction. cancelled is
     * compared with "Y" and "N", and the timestamp fields may be empty or the text "null".
     */
    public class VehiclePlan
    {
        private String vehiclePlanId;
        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String planId;
        private String planName;
        private String discountPlan;
        private String cancelled;
        private String cancelledDateTimeUTC;
        private String nextBillingDateTimeUTC;
        private String nextMemberWashDateTime;

        public VehiclePlan(String vehiclePlanId, String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String planId, String planName,
                           String discountPlan, String cancelled, String cancelledDateTimeUTC, String nextBillingDateTimeUTC, String nextMemberWashDateTime)
        {
            this.vehiclePlanId = vehiclePlanId;
            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.planId = planId;
            this.planName = planName;
            this.discountPlan = discountPlan;
            this.cancelled = cancelled;
            this.cancelledDateTimeUTC = cancelledDateTimeUTC;
            this.nextBillingDateTimeUTC = nextBillingDateTimeUTC;
            this.nextMemberWashDateTime = nextMemberWashDateTime;
        }

        public String getVehiclePlanId()
        {
            return vehiclePlanId;
        }

        public String getVehicleId()
        {
            return vehicleId;
        }

        public String getMake()
        {
            return make;
        }

        public String getModel()
        {
            return model;
        }

        public String getColor()
        {
            return color;
        }

        public String getLicensePlateNumber()
        {
            return licensePlateNumber;
        }

        public String getLicensePlateStateCode()
        {
            return licensePlateStateCode;
        }

        public String getPlanId()
        {
            return planId;
        }

        public String getPlanName()
        {
            return planName;
        }

        public String getDiscountPlan()
        {
            return discountPlan;
        }

        public String getCancelled()
        {
            return cancelled;
        }

        public String getCancelledDateTimeUTC()
        {
            return cancelledDateTimeUTC;
        }

        public String getNextBillingDateTimeUTC()
        {
            return nextBillingDateTimeUTC;
        }

        public String getNextMemberWashDateTime()
        {
            return nextMemberWashDateTime;
        }
    }

    /**
     * Inflates a fresh row for every position without reusing convertView. It binds each row's
     * text, background, markers and tap handlers from the VehiclePlan and the fragment's selected
     * ids.
     */
    public class VehiclePlanArrayAdapter extends ArrayAdapter<VehiclePlan>
    {
        private final Context context;
        private final int resourceId;
        private final List<VehiclePlan> values;

        public VehiclePlanArrayAdapter(Context context, int resourceId, List<VehiclePlan> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentViewGroup)
        {
            // Uses the same fallback order as refreshView when the stored context is null.
            Context localContext = context;
            if(localContext == null)
            {
                if (getActivity() == null)
                {
                    localContext = AppManager.getInstance();
                }
                else
                {
                    localContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater)localContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parentViewGroup, false);

            VehiclePlan selectedVehiclePlan = values.get(position);

            String vehiclePlanId = selectedVehiclePlan.getVehiclePlanId();

            String vehicleId = selectedVehiclePlan.getVehicleId();
            String make = selectedVehiclePlan.getMake();
            String model = selectedVehiclePlan.getModel();
            String color = selectedVehiclePlan.getColor();
            String licensePlateNumber = selectedVehiclePlan.getLicensePlateNumber();
            String licensePlateStateCode = selectedVehiclePlan.getLicensePlateStateCode();

            String planId = selectedVehiclePlan.getPlanId();
            String planName = selectedVehiclePlan.getPlanName();
            String discountPlanString = selectedVehiclePlan.getDiscountPlan();

            String planCancelledString = selectedVehiclePlan.getCancelled();
            String cancelledDateTimeUTC = selectedVehiclePlan.getCancelledDateTimeUTC();
            String nextBillingDateTimeUTC = selectedVehiclePlan.getNextBillingDateTimeUTC();
            String nextMemberWashDateTime = selectedVehiclePlan.getNextMemberWashDateTime();

            TextView textVehiclePlanTitle = (TextView)rowView.findViewById(R.id.text_vehicle_plan_title);

            String titleText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE");
            textVehiclePlanTitle.setText(titleText);

            Drawable background = null;
            if(Build.VERSION.SDK_INT < 21)
            {
                background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan);
            }
            else
            {
                background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan, null);
            }
            // For the background, a cancelled value of "Y" takes precedence over a matching
            // selected id. Rows that are neither cancelled nor selected keep the plain background.
            if(planCancelledString.equals("Y") == true)
            {
                if(Build.VERSION.SDK_INT < 21)
                {
                    background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled);
                }
                else
                {
                    background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_cancelled, null);
                }
            }
            else if(selectedVehiclePlanId != null && selectedVehiclePlanId.equals(vehiclePlanId) == true)
            {
                if(Build.VERSION.SDK_INT < 21)
                {
                    background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected);
                }
                else
                {
                    background = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_plan_selected, null);
                }
            }

            rowView.setBackground(background);

            ImageView imageSelectedCheckmark = (ImageView)rowView.findViewById(R.id.image_selected_checkmark);

            // The checkmark needs both a matching id and cancelled exactly "N", while the
            // cancelled X appears only for "Y". A value that is neither shows neither marker.
            if(selectedVehiclePlanId != null && selectedVehiclePlanId.equals(vehiclePlanId) == true && planCancelledString.equals("N") == true)
            {
                imageSelectedCheckmark.setVisibility(View.VISIBLE);
            }
            else
            {
                imageSelectedCheckmark.setVisibility(View.GONE);
            }

            ImageView imageCancelledX = (ImageView)rowView.findViewById(R.id.image_cancelled_x);

            if(planCancelledString.equals("Y") == true)
            {
                imageCancelledX.setVisibility(View.VISIBLE);
            }
            else
            {
                imageCancelledX.setVisibility(View.GONE);
            }

            TextView textVehicleDescription = (TextView)rowView.findViewById(R.id.text_vehicle_description);
            // Empty parts leave extra spaces; for example, a make and model with no color end with
            // a trailing space.
            String vehicleDescription = make + " " + model + " " + color;
            textVehicleDescription.setText(vehicleDescription);

            String licensePlateDescription = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE");

            TextView textLicensePlateNumber = (TextView)rowView.findViewById(R.id.text_license_plate_number);

            textLicensePlateNumber.setVisibility(View.VISIBLE);
            // A missing plate hides this line. Otherwise the line reads the localized label, " #
            // ", the plate, and the state code in parentheses when present, for example "label #
            // ABC123 (TX)".
            if(licensePlateNumber.isEmpty() == true)
            {
                textLicensePlateNumber.setVisibility(View.GONE);
            }

            String licensePlateText = licensePlateNumber;
            if(licensePlateStateCode.isEmpty() == false)
            {
                licensePlateText += " (" + licensePlateStateCode + ")";
            }
            licensePlateDescription += " # " + licensePlateText;
            textLicensePlateNumber.setText(licensePlateDescription);

            TextView textMembershipPlan = (TextView)rowView.findViewById(R.id.text_membership_plan);

            textMembershipPlan.setText(planName);

            String nextBillingDescription = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE");

            TextView textMemberPlanNextBillingDate = (TextView)rowView.findViewById(R.id.text_member_plan_next_billing_date);

            // planCancelled is true when the cancellation timestamp is absent or "null". The next
            // billing date is shown only for rows whose cancelled value is "N", that have a
            // billing timestamp, and that have this flag set.
            boolean planCancelled = false;
            if(cancelledDateTimeUTC == null || "null".equals(cancelledDateTimeUTC))
            {
                planCancelled = true;
            }

            if(planCancelledString.equals("N") == true && nextBillingDateTimeUTC != null && "null".equals(nextBillingDateTimeUTC) == false && planCancelled == true)
            {
                // Timestamps are parsed as epoch milliseconds and formatted in the device's
                // default locale and time zone; for example, 0 shows as 1 January 1970 in a UTC
                // zone.
                Date date = new Date(Long.valueOf(nextBillingDateTimeUTC));
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");

                textMemberPlanNextBillingDate.setText(nextBillingDescription + " - " + dateFormat.format(date));
                textMemberPlanNextBillingDate.setVisibility(View.VISIBLE);
            }
            else
            {
                textMemberPlanNextBillingDate.setVisibility(View.GONE);
            }

            String cancellationDescription = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE");

            TextView textMemberPlanCancellationDate = (TextView)rowView.findViewById(R.id.text_member_plan_cancellation_date);

            // A real cancellation timestamp shows the cancellation date and hides the change plan
            // link below. The cancelled flag itself is not consulted for either.
            if(cancelledDateTimeUTC != null && "null".equals(cancelledDateTimeUTC) == false)
            {
                Date date = new Date(Long.valueOf(cancelledDateTimeUTC));
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");

                textMemberPlanCancellationDate.setText(cancellationDescription + " - " + dateFormat.format(date));
                textMemberPlanCancellationDate.setVisibility(View.VISIBLE);
            }
            else
            {
                textMemberPlanCancellationDate.setVisibility(View.GONE);
            }

            TextView textMemberPlanNextAvailableWashDate = (TextView)rowView.findViewById(R.id.text_member_plan_next_available_wash_date);

            // Shown only when styles.displayNextMemberWashDateTime is "Y". The server string is
            // used as is, with "Anytime" when it is empty.
            String displayNextMemberWashDateTime = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayNextMemberWashDateTime");

            if(displayNextMemberWashDateTime.isEmpty() == false && displayNextMemberWashDateTime.equals("Y") == true)
            {
                String text = "Next Available Wash - ";
                text += nextMemberWashDateTime.isEmpty() == true ? "Anytime" : nextMemberWashDateTime;

                textMemberPlanNextAvailableWashDate.setText(text);
                textMemberPlanNextAvailableWashDate.setVisibility(View.VISIBLE);
            }
            else
            {
                textMemberPlanNextAvailableWashDate.setVisibility(View.GONE);
            }

            String changePlanText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN");

            TextView textMembershipChangePlan = (TextView)rowView.findViewById(R.id.text_membership_change_plan);

            // Passes the row's captured values to the update-plan screen. Unlike the other
            // navigations in this file, it passes true as the third displayFragment argument.
            textMembershipChangePlan.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed CHANGE PLAN");

                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    Map<String, String> dataMapToPass = new HashMap<String, String>();

                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_PLAN_ID", vehiclePlanId);

                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID", vehicleId);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_MAKE", make);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_MODEL", model);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_COLOR", color);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_LICENSE_PLATE_NUMBER", licensePlateNumber);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID", planId);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME", planName);
                    dataMapToPass.put("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS", discountPlanString);

                    TabsActivity activity = (TabsActivity)getActivity();
                    activity.displayFragment("CarWashMemberClubUpdatePlan", "", true, dataMapToPass);
                }
            });

            if(cancelledDateTimeUTC != null && "null".equals(cancelledDateTimeUTC) == false)
            {
                textMembershipChangePlan.setVisibility(View.GONE);
            }
            else
            {
                textMembershipChangePlan.setVisibility(View.VISIBLE);
            }
            textMembershipChangePlan.setText(changePlanText);

            // Tapping an uncancelled row selects it and calls refreshView, which rebuilds the
            // adapter so every row redraws with the new selection. Taps on other rows are only
            // logged.
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Selected Vehicle ID [" + vehicleId + "], Plan ID [" + planId + "]");

                    if(planCancelledString.equals("N") == true)
                    {
                        selectedVehicleId = vehicleId;
                        selectedPlanId = planId;
                        selectedVehiclePlanId = vehiclePlanId;
                        refreshView();
                    }
                }
            });

            return rowView;
        }
    }
}
