package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the membership plans for the user's vehicle and lets the user pick a new one. Continue is
 * enabled only when the picked plan differs from the current plan, whose ID arrives in the
 * arguments as KEY_SELECTED_PLAN_ID. The choice is then passed on to the billing step.
 */
public class CarWashMemberClubUpdatePlanFragment extends Fragment {
    Context context;
    TextView infoMessage;
    ListView listView;
    ArrayList<MembershipPlan> membershipPlans = new ArrayList<>();
    JSONArray jsonCarWashMembershipPlans;
    MembershipPlanArrayAdapter membershipPlanArrayAdapter;
    Button continueButton;

    /**
     * These four values are only ever set together, by a row tap. They stay null until the first
     * tap, and refreshMembershipPlans and getView treat null as "no change from the current plan
     * yet".
     */
    String selectedPlanId = null;
    String selectedPlanName = null;
    String selectedPlanMonthlyPrice = null;
    String selectedPlanApplySalesTax = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call this overload and newer ones call the Context overload, so both store
     * the context through the same helper. Setting it twice to the same object is harmless.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_update_plan, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onViewCreated...");

        // Retrieve parameter values that were passed into this fragment
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments bundle must hold BUNDLE_PARAMETERS_MAP. The license plate value must be
        // non-null, because isEmpty is called on it below and again in the cancel handler; an
        // empty string means the plate is left out.
        final String sVehicleMake = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_MAKE");
        final String sVehicleModel = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_MODEL");
        final String sVehicleColor = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_COLOR");
        final String sLicensePlateNumber = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_LICENSE_PLATE_NUMBER");

        ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_update_plan_back_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Navigate back to the summary screen
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Set the vehicle description (make + model + color) (or make + model + color + license plate number) at the top of the page
        TextView textView = (TextView) view.findViewById(R.id.text_car_wash_member_club_vehicle_description);
        String sVehicleDescription = "";
        // For example, make "Honda", model "Civic", color "Blue" and plate "ABC123" gives "Honda
        // Civic Blue (ABC123)". With an empty plate it gives "Honda Civic Blue" with no
        // parentheses.
        if (sLicensePlateNumber.isEmpty()) {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
        } else {
            sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
        }
        textView.setText(sVehicleDescription);

        // Assign infoMessage and listView before the request below is sent, because
        // getCarWashMemberPlans writes to both right away.
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_info_message);

        // Initialize the list view where the list of membership program will go
        listView = (ListView) view.findViewById(R.id.listview_membership_plans);

        // Retrieve the list of car wash membership plans from the back-end and display them
        getCarWashMemberPlans();

        // continueButton is assigned after the plans request has been queued. Volley delivers the
        // response on the main thread only after onViewCreated has returned, so
        // refreshMembershipPlans always finds this field set.
        continueButton = (Button) view.findViewById(R.id.button_update_plan_continue);
        continueButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE"));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONTINUE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Retrieve the parameters hash map so we'll add the updated plan information to it and then pass it along to the next fragment
                HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Store the updated plan into the hash map so we can retrieve it to display in the next step
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_UPDATED_PLAN_ID", selectedPlanId);
                // The button stays disabled until a tapped plan differs from the current one, so
                // the selected values are non-null whenever this click can run.
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_UPDATED_PLAN_NAME", selectedPlanName);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_UPDATED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_UPDATED_PLAN_APPLY_SALES_TAX", selectedPlanApplySalesTax);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubUpdateBillingStripe", "", true, parametersMap);
            }
        });

        // Get the value from the settings property for enabling/disabling the Cancel Membership button
        String sEnableCancelMembership = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableCancelMembership");
        // A missing setting reads as an empty string and is treated as "N". Only the exact value
        // "Y" shows the Cancel button; any other value keeps it GONE.
        if (sEnableCancelMembership == null || sEnableCancelMembership.isEmpty()) {
            sEnableCancelMembership = "N";
        }

        int enableCancelMembership = View.GONE;
        if (sEnableCancelMembership.equals("Y")) {
            enableCancelMembership = View.VISIBLE;
        }

        String sButtonText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN");

        Button button = (Button) view.findViewById(R.id.button_cancel_plan);
        button.setVisibility(enableCancelMembership);
        button.setText(sButtonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CANCEL PLAN!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                String sCancelMembershipMethod = AppManager.getInstance().appContent.optJSONObject("styles").optString("cancelMembershipMethod");
                Log.i("INFO", "Cancel Membership Method [" + sCancelMembershipMethod + "]");

                // Only the exact value "email" sends a cancellation email. Any other value,
                // including a missing one, opens the in-app CancelPlan screen with the unchanged
                // parameters map instead.
                if (!sCancelMembershipMethod.isEmpty() && sCancelMembershipMethod.equals("email")) {
                    // Retrieve the email address to send the pre-populated email to
                    String sCancellationEmailAddress = AppManager.getInstance().appContent.optJSONObject("contact").optString("emailAddress");

                    // Retrieve the user's email address and phone number and use in the pre-populated email text
                    SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String sUserEmailAddress = sharedPref.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
                    String sUserPhoneNumber = sharedPref.getString("com.weldetra.FastLaneAutoWash.KEY_USER_PHONE_NUMBER", "");
                    // With no stored first name, "App User" is used in both the subject and the
                    // sign-off.
                    String sUserFirstName = sharedPref.getString("com.weldetra.FastLaneAutoWash.KEY_USER_FIRST_NAME", "App User");

                    // Construct the vehicle description (make + model + color) (or make + model + color + license plate number)
                    String sVehicleDescription = "";
                    if (sLicensePlateNumber.isEmpty()) {
                        sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor;
                    } else {
                        sVehicleDescription = sVehicleMake + " " + sVehicleModel + " " + sVehicleColor + " (" + sLicensePlateNumber + ")";
                    }

                    // Retrieve the plan name that was passed in from the previous fragment
                    String sPlanName = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");

                    // Open the email app installed in the device
                    String sEmailSubject = "Cancellation Request from " + sUserFirstName;
                    String sEmailBody = "Please cancel my wash club membership which has the following information:<br /><br />" +
                            "<strong>Plan Name</strong>: " + sPlanName + "<br /><br />" +
                            "<strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br />" +
                            "<strong>Email</strong>: " + sUserEmailAddress + "<br /><br />" +
                            "<strong>Phone Number</strong>: " + sUserPhoneNumber + "<br /><br />" +
                            "Thank you,<br />" + sUserFirstName;
                    // When no phone number is stored, the body is rebuilt without the Phone Number
                    // line rather than showing an empty label.
                    if (sUserPhoneNumber.isEmpty()) {
                        sEmailBody = "Please cancel my wash club membership which has the following information:<br /><br />" +
                                "<strong>Plan Name</strong>: " + sPlanName + "<br /><br />" +
                                "<strong>Vehicle</strong>: " + sVehicleDescription + "<br /><br />" +
                                "<strong>Email</strong>: " + sUserEmailAddress + "<br /><br />" +
                                "Thank you,<br />" + sUserFirstName;
                    }

                    // Invoke the email intent
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/email");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                            sCancellationEmailAddress
                    });
                    intent.putExtra(Intent.EXTRA_SUBJECT, sEmailSubject);
                    // The body is built as HTML markup and converted to styled text here, so the
                    // line breaks and bold labels appear in the mail app.
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sEmailBody));

                    // The chooser lets the user pick any app that handles ACTION_SEND for this
                    // type.
                    startActivity(Intent.createChooser(intent, "Send Email"));
                } else {
                    // Retrieve the parameters hash map so we can pass it along to the next fragment
                    HashMap<String, String> bundleParametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubCancelPlan", "", true, bundleParametersMap);
                }
            }
        });

        TextView textTitle = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_update_plan_title);
        String sToolbarTitle = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN");
        String sFixedToolbarTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubUpdatePlanToolbarTitle");
        // A non-empty toolbar title in the styles settings overrides the localized title.
        if (!sFixedToolbarTitle.isEmpty()) {
            sToolbarTitle = sFixedToolbarTitle;
        }
        textTitle.setText(sToolbarTitle);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdatePlanFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     * Rebuilds membershipPlans from the latest JSON response and swaps in a new adapter. It runs
     * only from the request's success callback, so jsonCarWashMembershipPlans is already set.
     */
    private void loadMembershipPlans() {
        Log.i("INFO", "Load Membership Plans...");

        // Clear the list of plans first before we override it
        membershipPlans.clear();

        // For plan in the JSON array
        String sPlanId;
        String sPlanName;
        String sPlanMonthlyPrice;
        String sPlanDescription;
        String sGradientTopColor;
        String sGradientBottomColor;
        String sTextColor;
        String sApplySalesTax;
        // Keys missing from a plan object become empty strings through optString, so every field
        // of MembershipPlan is non-null.
        for (int i=0; i < jsonCarWashMembershipPlans.length(); i++) {
            // Retrieve the data elements for the plan
            JSONObject jsonCarWashMembershipPlanObject = jsonCarWashMembershipPlans.optJSONObject(i);
            sPlanId = jsonCarWashMembershipPlanObject.optString("planId");
            sPlanName = jsonCarWashMembershipPlanObject.optString("planName");
            sPlanMonthlyPrice = jsonCarWashMembershipPlanObject.optString("planMonthlyPrice");
            sPlanDescription = jsonCarWashMembershipPlanObject.optString("planDescription");

            sGradientTopColor = jsonCarWashMembershipPlanObject.optString("gradientTopColor");
            sGradientBottomColor = jsonCarWashMembershipPlanObject.optString("gradientBottomColor");
            sTextColor = jsonCarWashMembershipPlanObject.optString("textColor");
            sApplySalesTax = jsonCarWashMembershipPlanObject.optString("applySalesTax");

            membershipPlans.add(new MembershipPlan(sPlanId, sPlanName, sPlanMonthlyPrice, sPlanDescription, sGradientTopColor, sGradientBottomColor, sTextColor, sApplySalesTax));
        }

        // Retrieve the current scroll position so we can go back to it after the adapter is replaced
        int scrollPos = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // Store the first child's offset inside the list padding so the new adapter can restore
        // the same pixel position. For example, a child top of 40 with top padding 16 gives an
        // offset of 24. An empty list has no child and uses 0.
        int top = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();

        // Initialize the array adapter
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter(context, R.layout.list_row_car_wash_membership_plan_gradient, membershipPlans);

        // Set the array adapter to the list view
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Refresh the page to the previous scroll position
        listView.setSelectionFromTop(scrollPos, top);

        // The success callback has already shown the list. An empty response hides it again and
        // shows the message instead.
        if (membershipPlans.isEmpty()) {
            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Plans Available");
        }

        // Invoke this in order to enable/disable the Continue button
        refreshMembershipPlans();
    }

    /**
     * Re-renders the rows, so the selection border follows the latest tap, and then sets the
     * Continue button's enabled state and background.
     */
    private void refreshMembershipPlans() {
        Log.i("INFO", "Refresh Membership Plans...");

        // Re-render the list view
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Retrieve the plan ID that was passed in from the previous fragment which represents the current plan the user purchased
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // This ID may be null. equals on selectedPlanId then returns false, which enables Continue
        // after any tap.
        String sCurrentPlanId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        // In order to enable the Continue button, the selected plan ID must be different from the current plan ID or else there's no change
        boolean enableContinueButton = false;
        if (selectedPlanId != null) {
            if (!selectedPlanId.equals(sCurrentPlanId)) {
                enableContinueButton = true;
            }
        }

        // Enable or disable the Continue button depending on whether there was a change in the selected plan or not
        Drawable continueButtonBackground = null;
        // Before Lollipop, getDrawable takes no theme argument. From Lollipop on, the overload
        // with a theme is used, passing no theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Load the button background that was set in the resource file if it's disabled
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            // Load the button background that was set in the resource file if it's disabled
            continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (enableContinueButton) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Load the button background that was set in the resource file if it's enabled
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                // Load the button background that was set in the resource file if it's enabled
                continueButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Retrieve the button background colors from the settings
            String sTopLeftColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String sBottomRightColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            // Check whether the top-left color value is in the "rgb" format
            boolean topLeftColorExists = false;
            // optString returns the text "null" for a JSON null, so that value is rejected along
            // with an empty one. A color is accepted only if it contains "rgb", the format
            // getColorWithRGB is given.
            if (sTopLeftColor != null && !"null".equals(sTopLeftColor) && !sTopLeftColor.isEmpty()) {
                if (sTopLeftColor.indexOf("rgb") >= 0) {
                    topLeftColorExists = true;
                }
            }

            // Check whether the bottom-right color value is in the "rgb" format
            boolean bottomRightColorExists = false;
            if (sBottomRightColor != null && !"null".equals(sBottomRightColor) && !sBottomRightColor.isEmpty()) {
                if (sBottomRightColor.indexOf("rgb") >= 0) {
                    bottomRightColorExists = true;
                }
            }

            // If the top-left color and bottom-right color does exist, then apply a linear gradient based on those two colors
            if (topLeftColorExists && bottomRightColorExists) {
                int[] colors = {
                        AppManager.getInstance().getColorWithRGB(sTopLeftColor),
                        AppManager.getInstance().getColorWithRGB(sBottomRightColor)
                };

                continueButtonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) continueButtonBackground).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) continueButtonBackground).setShape(GradientDrawable.RECTANGLE);
            }
        }

        continueButton.setEnabled(enableContinueButton);
        continueButton.setBackground(continueButtonBackground);
    }

    /**
     * Shows "Loading..." and requests the plans for the stored location, user email and discount
     * flag. The list view stays hidden until a response arrives.
     */
    private void getCarWashMemberPlans() {
        Log.i("INFO", "Get Car Wash Membership Plans...");

        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Retrieve the location ID and the user's email address from the device's shared preferences
        SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPref.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = sharedPref.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Retrieve the discounted plans flag which was passed in as a parameter to this fragment
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String sDiscountedPlans = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS");

        // Retrieve the list of car wash plans available for this location
        String url = "https://www.carwash-backend.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(sLocationId) + "&email=" + Uri.encode(sEmailAddress) + "&discount=" + Uri.encode(sDiscountedPlans);
        Response.Listener<JSONArray> successListener =  new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Membership Plans) = [" + response.toString() + "]");

                // The fragment may have been detached while the request was in flight
                if (context == null) {
                    return;
                }

                jsonCarWashMembershipPlans = response;

                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                loadMembershipPlans();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

                // On failure the list stays hidden and the loading text is replaced. No retry is
                // made.
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };
        JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener);
        // Caching is off, so every visit to this screen fetches the current plans from the server.
        getRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(getRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    // CLASS: MembershipPlan
    public class MembershipPlan {
        private String planId;
        private String planName;
        private String planMonthlyPrice;
        private String planDescription;
        private String gradientTopColor;
        private String gradientBottomColor;
        private String textColor;
        private String applySalesTax;

        public MembershipPlan(String planId, String planName, String planMonthlyPrice, String planDescription, String gradientTopColor, String gradientBottomColor, String textColor, String applySalesTax) {
            this.planId = planId;
            this.planName = planName;
            this.planMonthlyPrice = planMonthlyPrice;
            this.planDescription = planDescription;

            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            this.textColor = textColor;
            this.applySalesTax = applySalesTax;
        }

        public String getPlanId() {
            return this.planId;
        }
        public String getPlanName() {
            return this.planName;
        }
        public String getPlanMonthlyPrice() {
            return this.planMonthlyPrice;
        }
        public String getPlanDescription() {
            return this.planDescription;
        }
        public String getGradientTopColor() {
            return this.gradientTopColor;
        }
        public String getGradientBottomColor() {
            return this.gradientBottomColor;
        }
        public String getTextColor() {
            return this.textColor;
        }
        public String getApplySalesTax() {
            return this.applySalesTax;
        }
    }

    // CLASS: MembershipPlanArrayAdapter
    public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
        private final Context context;
        private final int resourceId;
        private final List<MembershipPlan> values;

        public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater;

            // onDetach clears the fragment's context, so the adapter falls back to the activity's
            // inflater when its own context is null.
            if (context == null) {
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } else {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // Load the list view item
            View rowView = inflater.inflate(resourceId, parent, false);

            // Retrieve the current membership plan
            MembershipPlan membershipPlan = values.get(position);
            final String sPlanId = membershipPlan.getPlanId();
            final String sPlanName = membershipPlan.getPlanName();
            final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
            String sPlanDescription = membershipPlan.getPlanDescription();

            String sGradientTopColor = membershipPlan.getGradientTopColor();
            String sGradientBottomColor = membershipPlan.getGradientBottomColor();
            String sTextColor = membershipPlan.getTextColor();
            final String sApplySalesTax = membershipPlan.getApplySalesTax();

            Log.i("INFO", "Created Car Wash Member Item Row... Plan ID [" + sPlanId + "], Plan Name [" + sPlanName + "]");

            // Convert the text color value to an integer if it's in the "rgb" format
            int textColor;
            // A text color is used only if it is non-empty, is not the text "null" and contains
            // "rgb". Anything else falls back to white.
            if (sTextColor != null && !"null".equals(sTextColor) && !sTextColor.isEmpty() && sTextColor.indexOf("rgb") >= 0) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColor);
            } else {
                // Default to white
                textColor = Color.rgb(255, 255, 255);
            }

            // Set the plan name
            TextView textView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textView.setText(sPlanName);

            // Set the text color
            textView.setTextColor(textColor);

            // Set the plan month price
            String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();

            textView = (TextView) rowView.findViewById(R.id.text_car_wash_member_price);
            // A whole-number price drops its ".00". For example, "29.00" shows as "$29" while
            // "29.50" stays "$29.50", assuming "$" is the currency symbol.
            textView.setText(sCurrencySymbol + sPlanMonthlyPrice.replace(".00", ""));

            // Set the text color
            textView.setTextColor(textColor);

            // Set the text color for the "per month" caption
            textView = (TextView) rowView.findViewById(R.id.text_car_wash_member_per_month);
            textView.setTextColor(textColor);

            // Set the plan description
            textView = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textView.setText(sPlanDescription);

            // Set the text color
            textView.setTextColor(textColor);

            // Retrieve the plan ID that was passed in from the previous fragment, so we can select the current plan
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // This is the user's current plan. It must be non-null, because equals is called on it
            // until the first tap.
            String sSelectedPlanId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

            // Whether this plan is the one currently marked as selected
            boolean fixedPlanSelected = false;
            // Before any tap, the row matching the current plan is highlighted. After a tap, only
            // the tapped row is highlighted, even if that is the current plan again.
            if (selectedPlanId == null && sSelectedPlanId.equals(sPlanId)) {
                // First time when user is looking at the list of plans - if the plan ID that was passed in matches this plan then
                // it's the current plan so select it
                fixedPlanSelected = true;
            } else if (selectedPlanId != null && sPlanId.equals(selectedPlanId)) {
                // After the user has started selecting different plans, check if this plan ID is the selected one
                fixedPlanSelected = true;
            }

            // Retrieve the single background color for the list row item from the settings
            String sButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Check whether the gradient top color value is in the "rgb" format
            boolean gradientTopColorExists = false;
            if (sGradientTopColor != null && !"null".equals(sGradientTopColor) && !sGradientTopColor.isEmpty()) {
                if (sGradientTopColor.indexOf("rgb") >= 0) {
                    gradientTopColorExists = true;
                }
            }

            // Check whether the gradient bottom color value is in the "rgb" format
            boolean gradientBottomColorExists = false;
            if (sGradientBottomColor != null && !"null".equals(sGradientBottomColor) && !sGradientBottomColor.isEmpty()) {
                if (sGradientBottomColor.indexOf("rgb") >= 0) {
                    gradientBottomColorExists = true;
                }
            }

            Drawable background;

            // Per-plan gradient colors take priority over the single row color from styles. When
            // neither is usable, the bundled background resource is used.
            if (gradientTopColorExists == true && gradientBottomColorExists == true) {
                // Use a gradient from the gradient top and bottom colors
                int[] colors = {
                        AppManager.getInstance().getColorWithRGB(sGradientTopColor),
                        AppManager.getInstance().getColorWithRGB(sGradientBottomColor)
                };

                background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                ((GradientDrawable) background).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable) background).setShape(GradientDrawable.RECTANGLE);

                // If the button background representing the current plan, then add a stroke to the selected button background
                if (fixedPlanSelected) {
                    ((GradientDrawable) background).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));
                }
            } else if (!sButtonBackgroundColor.isEmpty() && sButtonBackgroundColor.indexOf("rgb") >= 0) {
                // A single background color has been selected
                int singleBackgroundColor = AppManager.getInstance().getColorWithRGB(sButtonBackgroundColor);

                background = new GradientDrawable();
                ((GradientDrawable)background).setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                ((GradientDrawable)background).setShape(GradientDrawable.RECTANGLE);
                ((GradientDrawable)background).setColor(singleBackgroundColor);

                // If the button background representing the current plan, then add a stroke to the selected button background
                if (fixedPlanSelected) {
                    ((GradientDrawable) background).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));
                }
            } else {
                // Use the default background from the local folder
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);

                // If the button background representing the current plan, then add a stroke to the selected button background
                if (fixedPlanSelected && background instanceof GradientDrawable) {
                    background = background.mutate();
                    ((GradientDrawable) background).setStroke(AppManager.getInstance().getPixelValueFromDpValue(5), Color.rgb(0, 0, 0));
                }
            }

            // Set the background drawable
            rowView.setBackground(background);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");

                    // Mark this plan as the selected plan so we can then turn on the Continue button
                    selectedPlanId = sPlanId;
                    selectedPlanName = sPlanName;
                    selectedPlanMonthlyPrice = sPlanMonthlyPrice;
                    selectedPlanApplySalesTax = sApplySalesTax;

                    // Refresh the list of membership plans and update the Continue button
                    refreshMembershipPlans();
                }
            });

            return rowView;
        }
    }
}
