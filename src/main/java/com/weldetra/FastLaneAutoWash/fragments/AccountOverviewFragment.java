/*
 * Shows the account welcome screen with a header image, a title and description, and Join Now and
 * Sign In buttons. onViewCreated reads the "BUNDLE_PARAMETERS_MAP" and "INCLUDE_BACK_BUTTON"
 * arguments and app-wide styles from AppManager. Each button asks the host TabsActivity to swap in
 * another fragment through displayFragment, and the two forward buttons pass the same parameters
 * map on. The context is stored when the fragment attaches and cleared on detach, so anything that
 * uses it must run in between.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.Constants;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class AccountOverviewFragment extends Fragment {

	/**
	 * Host context, set by either onAttach overload and reset to null in onDetach; Picasso and the
	 * button-font setup read it.
	 */
	Context context;

	FrameLayout frameLayout;

	/**
	 * The platform may call this overload, the Activity one, or both, so each routes to
	 * onAttachToContext; running both just stores the same host twice.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i("INFO", "Inside AccountOverviewFragment onAttach(Context)...");
		onAttachToContext(context);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside AccountOverviewFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside AccountOverviewFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside AccountOverviewFragment onCreateView...");
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_account_overview, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside AccountOverviewFragment onViewCreated...");

		FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.fragment_account_overview_container);
		frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

		TextView topToolbarLabel = (TextView) view.findViewById(R.id.top_toolbar_account_overview_title);
		topToolbarLabel.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_WELCOME"));

		final ImageView headerImageView = (ImageView) view.findViewById(R.id.img_five_stars);
		// optString gives an empty string for a missing key, which the check below treats as "no
		// header image".
		String headerImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountOverviewHeaderImageUrl");
		// The URL needs only to be non-empty and contain "http" somewhere; otherwise the ImageView
		// keeps whatever drawable the layout gives it.
		if (!headerImageUrl.isEmpty() && headerImageUrl.indexOf("http") >= 0) {
			Picasso.with(context).load(headerImageUrl).placeholder(R.drawable.account_overview_image_loading).into(headerImageView,
				new Callback() {
					@Override
					public void onSuccess() {
						// After a successful load the ImageView's drawable is the bitmap Picasso
						// delivered, so its true pixel size can be read here.
						Bitmap bitmap = ((BitmapDrawable) headerImageView.getDrawable()).getBitmap();
						Log.i("INFO", "Header Image Load Callback Success... Raw Width [" + bitmap.getWidth() + "], Raw Height ["+bitmap.getHeight()+"]... Layout Params Width ["+headerImageView.getLayoutParams().width+"], Layout Params Height ["+headerImageView.getLayoutParams().height+"]");
						// Shrink to 70% of the layout width while keeping the bitmap's aspect ratio
						double bitmapAspectRatio = ((double)bitmap.getHeight())/bitmap.getWidth();
						// Height is computed first because it reads the original width. For
						// example, a layout width of 400 and a 300x150 bitmap give a ratio of 0.5,
						// a height of 400*0.7*0.5 = 140 and then a width of 280.
						headerImageView.getLayoutParams().height = (int) (headerImageView.getLayoutParams().width * 0.7 * bitmapAspectRatio);
						headerImageView.getLayoutParams().width = (int) (headerImageView.getLayoutParams().width * 0.7);
						// Changing LayoutParams fields in place does nothing visible until a new
						// layout pass is requested.
						headerImageView.requestLayout();
					}
					@Override
					public void onError() {
						Log.i("INFO", "Header Image Load Callback Error");
					}
				}
			);
		}

		// The map is shown here and also handed unchanged to the sign-up and sign-in screens, so
		// its keys serve all three.
		HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		TextView title = (TextView) view.findViewById(R.id.text_account_overview_title);
		title.setText((CharSequence) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE"));
		TextView description = (TextView) view.findViewById(R.id.text_account_overview_description);
		description.setText((CharSequence) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION"));

	// TOP LEFT BUTTON Pressed Effects
		ImageView backButton = (ImageView) view.findViewById(R.id.img_account_overview_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("INFO", "Pressed BACK");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
			}
		});
		// A missing INCLUDE_BACK_BUTTON argument reads as false, which hides the button and
		// removes its space.
		backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE));

		Button joinNowButton = (Button) view.findViewById(R.id.button_account_overview_join_now);

// BUTTON BACKGROUND COLORS and GRADIENT CHECKS Start HERE
		String topLeftColorRGBA = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
		// Both corner colors come from the same "styles" object as the header image URL.
		String bottomRightColorRGBA = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");


// Only use the gradient when both values are rgb/rgba colors
		boolean isTopLeftColor = true;
		boolean isBottomRightColor = true;
		// The text "null" is rejected as well as an empty string, because optString returns that
		// literal for a JSON null. Any value without "rgb" in it leaves the layout's own button
		// background in place.
		if (topLeftColorRGBA == null || "null".equals(topLeftColorRGBA) || topLeftColorRGBA.isEmpty() || topLeftColorRGBA.indexOf("rgb") < 0) {
			isTopLeftColor = false;
		}
		if (bottomRightColorRGBA == null || "null".equals(bottomRightColorRGBA) || bottomRightColorRGBA.isEmpty() || bottomRightColorRGBA.indexOf("rgb") < 0) {
			isBottomRightColor = false;
		}

		if (isTopLeftColor && isBottomRightColor) {

			int[] colors = {
				AppManager.getInstance().getColorWithRGB(topLeftColorRGBA),
				AppManager.getInstance().getColorWithRGB(bottomRightColorRGBA)
			};
			// Despite the key names, the two colors run top to bottom, with 8dp corners converted
			// to pixels.
			GradientDrawable buttonBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			buttonBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
			buttonBackground.setShape(GradientDrawable.RECTANGLE);	
			joinNowButton.setBackground(buttonBackground);

		} 
// BUTTON BACKGROUND COLORS and GRADIENT CHECKS END HERE


		joinNowButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_JOIN_NOW"));
		// The sign-up toolbar title is taken from the parameters map, and the whole map is
		// forwarded.
		joinNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("INFO", "Pressed JOIN NOW!");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("AccountSignUp",
				(String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE"), true, parametersMap);
			}
		});

		Button signInButton = (Button) view.findViewById(R.id.button_account_overview_sign_in);
		signInButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SIGN_IN"));
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.i("INFO", "Pressed SIGN IN!");
				view.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("AccountSignIn", "Sign In", true, parametersMap);
			}
		});

		// The fonts are applied after the text is set, using the context captured at attach time.
		AppManager.getInstance().configureActionButtonFont(context, (Button) joinNowButton);
		AppManager.getInstance().configureActionButtonFont(context, (Button) signInButton);

	}

	@Override
	public void onDetach() {
		Log.i("INFO", "Inside AccountOverviewFragment onDetach...");
		super.onDetach();
		// Clearing the context lets later code, such as a dialog helper, see that the fragment is
		// no longer attached.
		context = null;
	}

}
