/*
 * Reads the parameters map from its arguments and copies the program, plan, vehicle and discount
 * club order reference into timer keys in shared preferences. It shows the club logo from
 * AppManager's app content and the program name. The scan button passes the map on unchanged. The
 * context field is set in onAttach, used by Picasso in onViewCreated and cleared in onDetach.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import java.util.HashMap;

/**
 * Member QR timer screen, opened by the extras screen, check-in's resume and the timer scanner's
 * close. It saves the timer selection for check-in's resume (the timer scanner clears it) and its
 * SCAN button opens the timer scanner with the same map.
 */
public class CarWashMemberClubQrCodeTimerFragment extends Fragment {

    /**
     * Set in both onAttach overloads so it is filled whichever one the platform calls.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Context)...");
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");

        // The caller must pass a non-null parameters map, since the next line reads from it.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");

        // Each timer key takes the matching selection key from the map. A key missing from the map
        // stores null, which SharedPreferences treats as removing that entry.
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID"));
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", programName);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID"));
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID"));
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID"));
        // commit writes synchronously, so the saved selection is in place before the user can
        // leave the screen.
        editor.commit();

        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        // Picasso rejects an empty path but accepts null, so an empty url is passed as null and
        // the view just gets no image.
        Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into((ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo));

        ((TextView) view.findViewById(R.id.text_car_wash_member_club_program_name)).setText(programName);

        // The map captured here is the one from the arguments, so the scan screen receives every
        // key this screen received.
        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the activity. Picasso
        // only uses it from onViewCreated, while attached.
        context = null;
    }
}
