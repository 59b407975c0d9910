/*
 * Confirms the chosen wash program and then leads to a QR code scan. When the arguments mark a
 * discount club order with "Y", the program, plan, vehicle, order reference and POS type are saved
 * to shared preferences before the view is built. The screen shows the logo and program name and
 * slides its parts in with animations. The Scan QR Code button opens the scan screen and passes
 * the same argument map on unchanged.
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

public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; the Picasso load and the animation loading use it.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Where the framework's onAttach(Context) also calls this overload, the same host is stored
     * twice, which does no harm.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);
        return viewGroup;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        // The arguments must carry this HashMap; keys that are missing give null for the values
        // read below.
        final HashMap hashMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String selectedProgramId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        String selectedProgramName = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedPlanId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        String selectedVehicleId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        String orderReferenceId = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        String discountClub = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        String posType = (String) hashMap.get("com.weldetra.FastLaneAutoWash.KEY_POS_TYPE");

        // Any value other than "Y" skips the save and clears nothing, so values saved by an
        // earlier discount club order stay in preferences.
        if (discountClub.equals("Y")) {
            // Save the discount club selection in shared preferences

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", selectedProgramId);
            editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", selectedProgramName);
            editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", selectedPlanId);
            editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", selectedVehicleId);
            editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.weldetra.FastLaneAutoWash.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            // commit writes synchronously and returns only after the save, so the values are
            // stored before the scan screen can be opened; its boolean result is ignored.
            editor.commit();
        }

        String url = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        ImageView logoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // An empty URL becomes null, because Picasso rejects an empty path string; with null the
        // logo view gets no fetched image.
        Picasso.with(context).load(url.isEmpty() ? null : url).into(logoImageView);

        TextView programName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        programName.setText(selectedProgramName);

        Button scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, hashMap);
            }
        });

        // Apply Animations:
        Animation topSlideInFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // The left-slide animation instance is started on three views below, so the thank-you
        // text, program name and instructions move in together.
        Animation leftSlideInFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation bottomSlideInFadeInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView thankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        TextView instructions = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        logoImageView.startAnimation(topSlideInFadeInAnim);
        thankYou.startAnimation(leftSlideInFadeInAnim);
        programName.startAnimation(leftSlideInFadeInAnim);
        instructions.startAnimation(leftSlideInFadeInAnim);
        scanQrCodeButton.startAnimation(bottomSlideInFadeInAnim);
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");
        super.onDetach();
        // The context is cleared when the fragment leaves its host activity.
        context = null;
    }
}
