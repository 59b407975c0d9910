package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import java.util.HashMap;

/**
 * Entry screen of the automatic QR flow, opened after a paid single wash and when the user leaves
 * the scanner. It saves the unredeemed purchase (read back by CarWashServicesFragment after a
 * check-in, cleared by the scanner on success), shows the program name and opens the scanner with
 * the same parameter map.
 */
public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");

        // Store the purchase, so it can be redeemed after a check-in
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID"));
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID"));
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_POS_TYPE", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE"));
        editor.commit();

        ((TextView) view.findViewById(R.id.text_car_wash_services_program_name)).setText(programName);

        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
            }
        });
    }
}
