/*
 * Lists the wash programs from the shared app content, one row per program with its name and,
 * unless hidden, its price. On a tap it copies the incoming parameter map, adds that program's
 * fields and hands the copy to TabsActivity. The attach callbacks keep the context the list
 * adapter needs, onViewCreated reads the arguments and builds the list, and onDetach drops the
 * context. The same programs array both builds the rows and resolves a tap, so a row's position
 * and its array index always line up.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/*
 The wash programs of the checked-in location (appContent carwashservices.programs). A tap opens the extras screen with the
 program's parameters, which the extras, payment and wash code screens read from the map.
 */

public class CarWashServicesSelectServiceFragment extends Fragment {

    /*
     Program field in the content, and the map key it is passed on under. A field the program leaves empty is not put, so the
     reader's own default applies.
     */

    private static final String[][] PROGRAM_PARAMETERS = {
        {"serviceId", "KEY_SELECTED_SERVICE_ID"},
        {"programId", "KEY_SELECTED_PROGRAM_ID"},
        {"programName", "KEY_SELECTED_PROGRAM_NAME"},
        {"price", "KEY_SELECTED_PROGRAM_PRICE"},
        {"perMinute", "KEY_SELECTED_PROGRAM_PER_MINUTE"},
        {"applyDiscount", "KEY_APPLY_DISCOUNT"},
        {"discountPrice", "KEY_DISCOUNT_PRICE"},
        {"applySalesTax", "KEY_APPLY_SALES_TAX"},
        {"salesTaxAmount", "KEY_SALES_TAX_AMOUNT"},
        {"hidePrice", "KEY_HIDE_PRICE"},
        {"timeCharge", "KEY_TIME_CHARGE"},
        {"preAuthorizationAmount", "KEY_PRE_AUTHORIZATION_AMOUNT"},
        {"activationMethod", "KEY_ACTIVATION_METHOD"},
        {"vehicleRequired", "KEY_VEHICLE_REQUIRED"},
        {"checkOutOfService", "KEY_CHECK_OUT_OF_SERVICE"},
        {"posType", "KEY_POS_TYPE"},
        {"barcodeType", "KEY_BARCODE_TYPE"},
        {"barcodePercentWidth", "KEY_BARCODE_PERCENT_WIDTH"},
    };

    /**
     * Set by whichever onAttach overload runs and cleared in onDetach; onViewCreated builds the
     * adapter from it while the fragment is attached.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Context)...");
        this.context = context;
    }

    /**
     * Either overload may be the one that sets the context; both store the host they are given.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onViewCreated...");

        // A map under BUNDLE_PARAMETERS_MAP in the arguments is a precondition here; taps only
        // copy it and never change it.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView locationName = (TextView) view.findViewById(R.id.text_car_wash_services_select_service_location_name);
        locationName.setText(parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_LOCATION_NAME"));

        // optJSONArray gives null when programs is absent or not an array.
        final JSONArray programs = AppManager.getInstance().appContent.optJSONObject("carwashservices").optJSONArray("programs");
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();

        ArrayList<String> rows = new ArrayList<>();
        // The null test in the loop condition turns a missing programs array into an empty list.
        for (int i = 0; programs != null && i < programs.length(); i++) {
            JSONObject program = programs.optJSONObject(i);
            // Example: price 9.99, perMinute Y and symbol $ give three spaces then $9.99 per
            // minute; hidePrice Y gives an empty suffix, so only the name shows. The flags match
            // only the exact string Y.
            String price = program.optString("hidePrice").equals("Y") ? "" : "   " + currencySymbol + program.optString("price") + (program.optString("perMinute").equals("Y") ? " per minute" : "");
            rows.add(program.optString("programName") + price);
        }

        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_programs);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // position indexes the same programs array the rows came from, in the same order.
                JSONObject program = programs.optJSONObject(position);

                Log.i("INFO", "Selected Program [" + program.optString("programId") + "]");

                // Each tap starts from the received values, so a later tap cannot inherit keys put
                // for an earlier program.
                HashMap<String, String> parameters = new HashMap<>(parametersMap);
                // Each content field goes under the prefixed map key. An empty or absent field,
                // for which optString returns an empty string, is skipped, so any value the
                // received map already had for that key stays.
                for (String[] parameter : PROGRAM_PARAMETERS) {
                    String value = program.optString(parameter[0]);
                    if (!value.isEmpty()) {
                        parameters.put("com.weldetra.FastLaneAutoWash." + parameter[1], value);
                    }
                }

                ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectExtras", "", false, parameters);
            }
        });
    }

    /**
     * Clearing the context drops the reference to the host once the fragment has left it.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesSelectServiceFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
