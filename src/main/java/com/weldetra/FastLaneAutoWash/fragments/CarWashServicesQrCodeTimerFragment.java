/*
 * Shows the screen for a chosen wash program before the QR code is scanned. onViewCreated reads
 * the order reference, program ID, program name and transaction ID from the
 * "BUNDLE_PARAMETERS_MAP" argument and saves them in shared preferences under the QR code timer
 * keys. It then shows the configured logo and the program name and animates the views in. The scan
 * button passes the same map to the activity so the scan screen reads the same keys. The context
 * captured at attach time is used for Picasso and the animations and is cleared on detach.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class CarWashServicesQrCodeTimerFragment extends Fragment {

    /**
     * Set by either onAttach overload and set to null in onDetach, so it is only usable between
     * attach and detach, which is when onViewCreated runs.
     */
    Context context;
    FrameLayout frameLayout;


    /**
     * Both overloads store the host in the same field, so the context is set whichever one the
     * platform calls; if both run for one attach, the same host is simply stored twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The fragment must be created with arguments holding a serialized HashMap under this key,
        // or these lines throw. A missing entry is cast to a null String and is stored and shown
        // as null.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID");
        final String programId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        final String programName = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
        final String transactionId = (String)parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID");

        // Store current order reference ID, program ID, program name and transaction ID
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // commit() writes synchronously before returning, so the four values are on disk before
        // the screen finishes setting up; the scan screen's resetStoredParameters later overwrites
        // these same keys with empty strings.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
        editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
        editor.commit();

        JSONObject appContent = AppManager.getInstance().appContent.optJSONObject("carwashservices");

        // optString yields an empty string when the logo URL is absent, which the next call
        // handles.
        String carWashLogoImageUrl = appContent.optString("carWashLogoImageUrl");

        ImageView appLogoView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        // An empty URL is turned into null because Picasso rejects an empty path with an
        // exception, while a null path just leaves the image view without a loaded image.
        Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(appLogoView);

        TextView textViewProgramName = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        textViewProgramName.setText(programName);

        Button scanQrCodeButton = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            // The scan screen receives this same parameters map, and its close button and failure
            // path hand it back here, so returning to this screen repopulates the same program and
            // stores the values again.
            public void onClick(View v) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
            }
        });

        // Animate view elements as they appear
        Animation slideInFromTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // A single animation instance is started on three text views below, so they slide in from
        // the left together, sharing one start time and progress.
        Animation slideInFromLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInFromBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView textViewThankYou = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView textViewInstructions = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);


        // Start animation
        appLogoView.startAnimation(slideInFromTopFadeIn);
        textViewThankYou.startAnimation(slideInFromLeftFadeIn);
        textViewProgramName.startAnimation(slideInFromLeftFadeIn);
        textViewInstructions.startAnimation(slideInFromLeftFadeIn);
        scanQrCodeButton.startAnimation(slideInFromBottomFadeIn);
    }


    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
        super.onStart();
    }



    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding on to the host after
        // it leaves.
        context = null;
    }
}
