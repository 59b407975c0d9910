/*
 * Loads the signed-in user's vehicles from a web service, shows them as selectable rows, and hands
 * the chosen vehicle back to the screen that opened this one. onViewCreated reads the parameters
 * map from the arguments, wires the buttons and styles the Done button, then calls
 * getUserVehicles. The Volley response listener stores the JSON array and calls refreshView, which
 * rebuilds the Vehicle list and a new VehicleArrayAdapter. The fragment and the adapter rows share
 * selectedVehicleId: tapping a row sets it and calls refreshView again. Done writes the id and a
 * text description into the same parameters map and asks TabsActivity to show the earlier
 * fragment.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.ExpandableHeightListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashVehiclesFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach; the response listener treats null as a sign that the
     * fragment is gone.
     */
    Context context;

    TextView infoMessage;
    ExpandableHeightListView listView;
    FrameLayout frameLayout;

    /**
     * Last array received from the web service. The response listener sets it before calling
     * refreshView, which rebuilds the vehicle list from it.
     */
    JSONArray jsonVehicles;

    /**
     * The same list instance is cleared and refilled by refreshView and is handed to each new
     * adapter.
     */
    ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();

    /**
     * When true, vehicles whose allocated plan count is above zero cannot be selected.
     */
    boolean washClubVehicles = false;

    /**
     * An empty string means no vehicle is selected; Done then sends an empty id and an empty
     * description.
     */
    String selectedVehicleId = "";

    /**
     * Both onAttach overloads store the context, so the field is set whichever one the platform
     * calls.
     */
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashVehiclesFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashVehiclesFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashVehiclesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashVehiclesFragment onCreateView...");

        View v = inflater.inflate(R.layout.fragment_car_wash_vehicles, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashVehiclesFragment onViewCreated...");

        // This map is captured by the Done listener, which adds the vehicle entries and passes it
        // on to the previous fragment.
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        listView = (ExpandableHeightListView) v.findViewById(R.id.listview_vehicles);

        infoMessage = (TextView) v.findViewById(R.id.text_car_wash_vehicles_info_message);

        // Only the exact value "Y" turns on the plan check; any other string leaves it off.
        washClubVehicles = ((String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_WASH_CLUB_VEHICLES")).equals("Y");

        TextView addVehicleText = (TextView)v.findViewById(R.id.top_toolbar_car_wash_vehicles_add_vehicle);

        // The toolbar text and the add button below both lead to addVehicleButtonPressed.
        addVehicleText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed ADD VEHICLE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                addVehicleButtonPressed();
            }
        });

        Button addVehicleButton = (Button)v.findViewById(R.id.button_add_vehicle);

        addVehicleButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE"));

        addVehicleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed ADD VEHICLE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                addVehicleButtonPressed();
            }
        });

        Button doneButton = (Button)v.findViewById(R.id.button_car_wash_vehicles_done);

        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                Log.i("INFO", "Pressed DONE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Defaults to "N" and takes the styles value only when it is non-empty; only an
                // exact "Y" adds the plate number to the description.
                String includeLicensePlateNumberInSelectVehicleAndColorTextFields = "N";

                if (!AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput").isEmpty()) {

                    includeLicensePlateNumberInSelectVehicleAndColorTextFields = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput");
                }

                String vehicleDescription = "";

                // Finds the row matching the selection. For make "Honda", model "Civic", color
                // "Blue" and plate "ABC123" with the flag set to "Y", this gives "Honda Civic Blue
                // (ABC123)". If nothing matches, the description stays empty.
                for (Vehicle vehicle : vehicles) {

                    if (vehicle.getVehicleId().equals(selectedVehicleId)) {

                        vehicleDescription = includeLicensePlateNumberInSelectVehicleAndColorTextFields.equals("Y") ? (vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor() + " (" + vehicle.getLicensePlateNumber() + ")") : (vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor());
                    }
                }

                // Id of the fragment to return to, supplied by whoever opened this screen.
                String preVehiclesFragmentId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_VEHICLES_FRAGMENT_ID");

                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID", selectedVehicleId);
                parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_DESCRIPTION", vehicleDescription);

                ((TabsActivity)getActivity()).displayFragment(preVehiclesFragmentId, "", false, parametersMap);
            }
        });

        Drawable drawable;

        // The getDrawable overload that takes a theme exists only from API 21, so older devices
        // use the one-argument form.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);

        } else {

            drawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
        }

        String backgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String backgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        // A color counts as valid only if it is non-null, not the literal text "null", non-empty
        // and contains "rgb". If either color fails these checks, the default drawable is kept.
        boolean validBackgroundColorTopLeft = ((backgroundColorTopLeft != null) && !"null".equals(backgroundColorTopLeft) && !backgroundColorTopLeft.isEmpty() && (backgroundColorTopLeft.indexOf("rgb") >= 0));
        boolean validBackgroundColorBottomRight = ((backgroundColorBottomRight != null) && !"null".equals(backgroundColorBottomRight) && !backgroundColorBottomRight.isEmpty() && (backgroundColorBottomRight.indexOf("rgb") >= 0));

        // Styled gradient replaces the default button background when both colors are configured
        if (validBackgroundColorTopLeft && validBackgroundColorBottomRight) {

            int colorTopLeft = AppManager.getInstance().getColorWithRGB(backgroundColorTopLeft);
            int colorBottomRight = AppManager.getInstance().getColorWithRGB(backgroundColorBottomRight);

            int[] colors = {colorTopLeft, colorBottomRight};

            // Draws a vertical gradient from the top-left color to the bottom-right color, with 8
            // dp corners converted to pixels.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gd.setShape(GradientDrawable.RECTANGLE);

            drawable = gd;
        }

        doneButton.setBackground(drawable);

        TextView titleText = (TextView)v.findViewById(R.id.top_toolbar_car_wash_vehicles_title);

        TextView overviewText = (TextView)v.findViewById(R.id.text_car_wash_vehicles_overview);

        titleText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE"));

        overviewText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW"));

        doneButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE"));

        // Runs last because it changes listView and infoMessage, which are bound above.
        getUserVehicles();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashVehiclesFragment onDetach...");

        super.onDetach();

        // Clearing the context makes any response that arrives later return early.
        context = null;
    }

    private void refreshView() {

        Log.i("INFO", "Refresh View");

        // Rebuilds from jsonVehicles on every call; optString gives an empty string for a missing
        // key.
        vehicles.clear();

        for (int i=0; i<jsonVehicles.length(); i++){

            JSONObject jsonObject = jsonVehicles.optJSONObject(i);

            String vehicleId = jsonObject.optString("vehicleId");
            String vehicleMake = jsonObject.optString("make");
            String vehicleModel = jsonObject.optString("model");
            String vehicleColor = jsonObject.optString("color");
            String licensePlateNumber = jsonObject.optString("licensePlateNumber");
            String licensePlateStateCode = jsonObject.optString("licensePlateStateCode");
            String allocatedPlanCount = jsonObject.optString("allocatedPlanCount");

            vehicles.add(new Vehicle(vehicleId, vehicleMake, vehicleModel, vehicleColor, licensePlateNumber, licensePlateStateCode, allocatedPlanCount));
        }

        // A single vehicle without an assigned plan is preselected
        if (vehicles.size() == 1) {

            for (Vehicle vehicle : vehicles) {

                if (Integer.valueOf(vehicle.getAllocatedPlanCount()).intValue() == 0) {

                    selectedVehicleId = vehicle.getVehicleId();
                }
            }
        }

        // Saves the scroll position before the adapter is replaced and restores it afterwards, so
        // a row tap does not jump the list. For example, first position 3 with a child top of 40
        // and padding 10 restores to position 3 at an offset of 30.
        int position = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int top = (view == null ? 0 : (view.getTop() - listView.getPaddingTop()));

        VehicleArrayAdapter vehicleArrayAdapter = new VehicleArrayAdapter(context, R.layout.list_row_vehicle, vehicles);
        listView.setAdapter(vehicleArrayAdapter);
        vehicleArrayAdapter.notifyDataSetChanged();

        listView.setExpanded(true);

        listView.setSelectionFromTop(position, top);

        // The response listener has already shown the list, so an empty result hides it again and
        // shows the message instead.
        if (vehicles.isEmpty()) {

            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Vehicles");
        }
    }

    private void addVehicleButtonPressed() {

        Log.i("INFO", "Add Vehicle Button Pressed");

        // Passes the arguments map on to the add-vehicle screen unchanged.
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        ((TabsActivity)getActivity()).displayFragment("CarWashAddVehicle", "", false, parametersMap);
    }

    private void getUserVehicles() {

        Log.i("INFO", "Get User Vehicles");

        // The loading text stays until a response arrives; the error listener only logs, so on
        // failure it remains.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // The email comes from shared preferences and defaults to an empty string. It is
        // URL-encoded so characters such as @ and + survive in the query; if encoding throws, the
        // raw address is used.
        String customerEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String encodedEmailAddress = customerEmailAddress;

        try {

            encodedEmailAddress = URLEncoder.encode(customerEmailAddress, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            Log.i("INFO", "Unable to encode email address");
        }

        String url = "https://www.appbackend.example/ws/mobile/getuservehicles.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + encodedEmailAddress;

        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>() {

            public void onResponse(JSONArray response) {

                Log.i("INFO", "Web Service Response (Get User Vehicles) = [" + response.toString() + "]");

                // The fragment was detached before the response arrived, so there is no context
                // for the adapter.
                if (context == null) {

                    return;
                }

                // Shown before refreshView runs, which hides the list again if the array is empty.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                jsonVehicles = response;

                refreshView();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get User Vehicles)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener);
        // Caching is off so each visit fetches fresh data. The retry policy has an initial timeout
        // of 0 ms and a maximum retry count of -1, so the first failure goes straight to
        // errorListener without a retry.
        jsonArrayRequest.setShouldCache(false);
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    };

    /**
     * Holds the fields exactly as strings from the JSON; the plan count is parsed to an integer
     * only where it is compared.
     */
    public class Vehicle {

        private String vehicleId;
        private String make;
        private String model;
        private String color;
        private String licensePlateNumber;
        private String licensePlateStateCode;
        private String allocatedPlanCount;

        public Vehicle(String vehicleId, String make, String model, String color, String licensePlateNumber, String licensePlateStateCode, String allocatedPlanCount) {

            this.vehicleId = vehicleId;
            this.make = make;
            this.model = model;
            this.color = color;
            this.licensePlateNumber = licensePlateNumber;
            this.licensePlateStateCode = licensePlateStateCode;
            this.allocatedPlanCount = allocatedPlanCount;
        }

        public String getVehicleId() {

            return vehicleId;
        }

        public String getMake() {

            return make;
        }

        public String getModel() {

            return model;
        }

        public String getColor() {

            return color;
        }

        public String getLicensePlateNumber() {

            return licensePlateNumber;
        }

        public String getLicensePlateStateCode() {

            return licensePlateStateCode;
        }

        public String getAllocatedPlanCount() {

            return allocatedPlanCount;
        }
    }

    /**
     * Inflates a new row on every getView call without reusing convertView, and reads the
     * fragment's selectedVehicleId and washClubVehicles to style each row and control its taps.
     */
    public class VehicleArrayAdapter extends ArrayAdapter<Vehicle> {

        private final Context context;
        private final int resourceId;
        private final List<Vehicle> values;

        public VehicleArrayAdapter(Context context, int resourceId, List<Vehicle> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Uses the adapter's context and falls back to the fragment's activity if that context
            // is null.
            LayoutInflater theInflater = (LayoutInflater)(context == null ? CarWashVehiclesFragment.this.getActivity() : context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = theInflater.inflate(resourceId, parent, false);

            final Vehicle vehicle = values.get(position);

            String vehicleId = vehicle.getVehicleId();

            TextView textVehicleTitle = (TextView) rowView.findViewById(R.id.text_vehicle_title);

            textVehicleTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE"));

            Drawable drawable;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                drawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle);

            } else {

                drawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle, null);
            }

            // The selected row gets the selected background here and a visible checkmark below;
            // all other rows get the plain background with the checkmark hidden.
            if (vehicleId.equals(selectedVehicleId)) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    drawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_selected);

                } else {

                    drawable = getContext().getResources().getDrawable(R.drawable.background_view_vehicle_selected, null);
                }
            }

            rowView.setBackground(drawable);

            TextView textDescription = (TextView) rowView.findViewById(R.id.text_vehicle_description);

            textDescription.setText(vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor());

            TextView textLicensePlateNumber = (TextView) rowView.findViewById(R.id.text_license_plate_number);

            // The plate line is hidden when there is no plate number. A state code is added in
            // parentheses when present, so "ABC123" with "CA" shows "Plate # ABC123 (CA)".
            int lpnVisibility = (vehicle.getLicensePlateNumber().isEmpty() ? View.GONE : View.VISIBLE);

            String licensePlateNumber = (vehicle.getLicensePlateStateCode().isEmpty() ? vehicle.getLicensePlateNumber() : (vehicle.getLicensePlateNumber() + " (" + vehicle.getLicensePlateStateCode() + ")"));

            textLicensePlateNumber.setText("Plate # " + licensePlateNumber);

            textLicensePlateNumber.setVisibility(lpnVisibility);

            ImageView imageSelected = (ImageView) rowView.findViewById(R.id.image_selected_checkmark);

            imageSelected.setVisibility(vehicleId.equals(selectedVehicleId) ? View.VISIBLE : View.GONE);

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Vehicle ID [" + vehicle.getVehicleId() + "]");

                    // In wash-club mode, a vehicle with a plan count above zero opens a dialog and
                    // leaves the selection unchanged. Otherwise the tap becomes the selection, and
                    // refreshView builds a new adapter so the backgrounds and checkmarks update.
                    if (washClubVehicles && (Integer.valueOf(vehicle.getAllocatedPlanCount()).intValue() > 0)) {

                        String vehicleDescription = vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getColor();

                        // The dialog is built with the adapter's stored context; OK only dismisses
                        // it.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage("This vehicle (" + vehicleDescription + ") is already assigned to an active monthly plan. Please select or add a different vehicle.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.show();

                    } else {

                        selectedVehicleId = vehicle.getVehicleId();

                        refreshView();
                    }
                }
            });

            return rowView;
        }
    }
}
