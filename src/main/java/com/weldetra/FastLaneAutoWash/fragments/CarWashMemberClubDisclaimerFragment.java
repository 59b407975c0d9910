/*
 * Shows the wash club disclaimer and makes the user turn on an acknowledge switch before CONTINUE
 * becomes usable. The disclaimer text comes from the app content "styles" object and is used only
 * when it is non-empty. onViewCreated reads a parameters map from the fragment arguments and wires
 * the back button, the switch and CONTINUE. Every switch change goes through refreshView, which
 * enables CONTINUE and gives it the enabled or disabled drawable. CONTINUE passes the same map on
 * to the plan selection screen.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubDisclaimerFragment extends Fragment {

	/**
	 * Set by both onAttach overloads and cleared in onDetach, so it is only non-null while the
	 * fragment is attached.
	 */
	Context context;
	
	// Views...
	Button continueButton;
	Switch switchAcknowledge;
	TextView disclaimerText;

	/**
	 * Both attach overloads funnel into onAttachToContext, so context is set whichever one the
	 * platform calls; the Activity form covers platforms that only deliver that callback.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Context)...");

		onAttachToContext(context);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStart...");

        super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onStop...");

		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onCreateView...");

		View view = inflater.inflate(R.layout.fragment_car_wash_member_club_disclaimer, container, false);

		return view;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onViewCreated...");

		// Extract Parameters Map...
		final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

		// Title Bar...
		ImageView imageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_disclaimer_back_button);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed BACK");

				v.playSoundEffect(SoundEffectConstants.CLICK);

				// The back target is whatever screen id the caller put in the map.
				// CarWashMemberClubFragment puts "CarWashMemberClub" there, so BACK returns to the
				// club overview.
				String previousFragmentId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PREVIOUS_FRAGMENT_ID");

				((TabsActivity) getActivity()).displayFragment(previousFragmentId, "", false, null);
			}
		});

		disclaimerText = (TextView) view.findViewById(R.id.text_wash_club_disclaimer);

		String disclaimerTextValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerText");

		// An empty value keeps the text defined in the layout.
		if (!disclaimerTextValue.isEmpty()) {
			disclaimerText.setText(disclaimerTextValue);
		}

		switchAcknowledge = (Switch) view.findViewById(R.id.switch_acknowledge);
		// The switch is reset before its listener is attached, so this call does not trigger
		// refreshView while continueButton is still unassigned.
		switchAcknowledge.setChecked(false);

		switchAcknowledge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("INFO", "Switch Enabled [" + isChecked + "]");

				// Each toggle re-derives the button state from the switch, so checking enables
				// CONTINUE and unchecking disables it again.
				refreshView();
			}
		});

		continueButton = (Button) view.findViewById(R.id.button_wash_club_disclaimer_continue);

		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO", "Pressed CONTINUE!");

				v.playSoundEffect(SoundEffectConstants.CLICK);

				((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
			}
		});

        // Populate View with initial state...
        this.refreshView();
    }

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubDisclaimerFragment onDetach...");

		super.onDetach();

		context = null;
	}

	/**
	 * Reads only the switch, so it can be called at any time after both views are found. That is
	 * why the initial call sits at the end of onViewCreated.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View");

		boolean acknowledged = switchAcknowledge.isChecked();

		// Starts with the disabled drawable and replaces it only when acknowledged, so exactly one
		// of the two backgrounds is applied.
		Drawable background = null;

		// Below API 21 only the single-argument getDrawable exists; from 21 the overload takes a
		// theme, passed here as null.
		if (Build.VERSION.SDK_INT < 21) {
			background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
		} else {
			background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		}

		if (acknowledged) {
			if (Build.VERSION.SDK_INT < 21) {
				background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
			} else {
				background = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
			}
		}

		// The enabled flag and the background are both set from the same boolean, so the look
		// always matches whether clicks are accepted.
		continueButton.setEnabled(acknowledged);

		continueButton.setBackground(background);
	}
}
