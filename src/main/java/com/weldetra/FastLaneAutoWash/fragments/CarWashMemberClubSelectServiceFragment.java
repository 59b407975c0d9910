/*
 * Keeps the programs from AppManager's app content whose planIds list contains the plan id from
 * the incoming map, and shows their names. The program list and the name list are built in one
 * pass, so a row position indexes both. A tap copies the incoming map, adds the program's fields
 * under the keys paired in PROGRAM_KEYS, and picks the next screen by the program's activation
 * method.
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

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Member service selection, opened by check-in: the member programs of the content
 * (carwashmembership.programs) that belong to the selected plan. A tap opens the Nayax screen for
 * a Nayax program, the extras screen for any other, with the program's values added to the map.
 */
public class CarWashMemberClubSelectServiceFragment extends Fragment {

    // Program field of the content -> map key it is handed on under (only when the program has it).
    private static final String[][] PROGRAM_KEYS = {
            {"programId", "KEY_SELECTED_PROGRAM_ID"},
            {"programName", "KEY_SELECTED_PROGRAM_NAME"},
            {"price", "KEY_SELECTED_PROGRAM_PRICE"},
            {"serviceId", "KEY_SELECTED_SERVICE_ID"},
            {"activationMethod", "KEY_ACTIVATION_METHOD"},
            {"posType", "KEY_POS_TYPE"},
            {"barcodeType", "KEY_BARCODE_TYPE"},
            {"barcodePercentWidth", "KEY_BARCODE_PERCENT_WIDTH"},
            {"timeCharge", "KEY_TIME_CHARGE"},
            {"preAuthorizationAmount", "KEY_PRE_AUTHORIZATION_AMOUNT"},
            {"nayaxMachineId", "KEY_NAYAX_MACHINE_ID"},
    };

    /**
     * Set by either onAttach overload and cleared in onDetach; the adapter is built with it in
     * onViewCreated.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Context)...");
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_select_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onViewCreated...");

        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Each planIds entry is read with optString, so a numeric 12 in the content matches the
        // text "12".
        String selectedPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        // The programs of the selected plan...
        final ArrayList<JSONObject> programs = new ArrayList<>();
        ArrayList<String> programNames = new ArrayList<>();
        JSONArray allPrograms = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optJSONArray("programs");
        // The null checks let content without a programs array, or a program without planIds, give
        // an empty list instead of failing.
        for (int i = 0; allPrograms != null && i < allPrograms.length(); i++) {
            JSONObject program = allPrograms.optJSONObject(i);
            JSONArray planIds = program.optJSONArray("planIds");
            for (int j = 0; planIds != null && j < planIds.length(); j++) {
                // break stops at the first matching id, so a program that lists the plan twice is
                // added once.
                if (planIds.optString(j).equals(selectedPlanId)) {
                    programs.add(program);
                    programNames.add(program.optString("programName"));
                    break;
                }
            }
        }
        Log.i("INFO", "Member Programs for Plan [" + selectedPlanId + "]: " + programNames);

        ListView listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_programs);
        // An ArrayAdapter given only a layout id needs that layout to be a TextView, which shows
        // each name.
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.list_row_car_wash_member_club_program, programNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                JSONObject program = programs.get(position);
                Log.i("INFO", "Selected Program [" + program.optString("programId") + "]");

                // Copying keeps the added keys out of this screen's own map, so choosing another
                // row starts from the same values.
                HashMap<String, Serializable> map = new HashMap<>(parametersMap);
                for (String[] programKey : PROGRAM_KEYS) {
                    // Only fields the program has are copied, so an absent field leaves any value
                    // already in the map. Each is stored as text, so a numeric price of 12.5
                    // becomes "12.5".
                    if (program.has(programKey[0])) {
                        map.put("com.weldetra.FastLaneAutoWash." + programKey[1], program.optString(programKey[0]));
                    }
                }

                // Any method other than exactly nayax, including an empty one, goes to the extras
                // screen.
                if (program.optString("activationMethod").equals("nayax")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, map);
                } else {
                    // A member wash is not a discount club purchase.
                    map.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "N");
                    // Putting an empty reference overwrites any reference carried in from earlier
                    // screens.
                    map.put("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectExtras", "", false, map);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubSelectServiceFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the activity.
        context = null;
    }
}
