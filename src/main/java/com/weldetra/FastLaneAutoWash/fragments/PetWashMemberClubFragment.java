/*
 * Shows the pet wash membership invitation screen, or sends the user somewhere else. Users who are
 * not logged in go to the account overview flow, carrying enough arguments to come back here
 * afterwards. Members whose content says they have purchased go straight to the summary screen.
 * Everyone else sees the invitation with the Continue button disabled while fresh app content is
 * requested. A broadcast tagged with this screen's source then re-checks the purchase flag and
 * either shows the summary or enables the button. The receiver is registered in onStart and
 * unregistered in onStop, so the re-check only runs while the fragment is started.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class PetWashMemberClubFragment extends Fragment {

    //
    // ---------------------------------
    // Member Variables

    Context context;

    /**
     * Assigned in onViewCreated only after the login check passes; checkPurchasedStatus enables it
     * once refreshed content arrives.
     */
    Button continueButton;

    /**
     * A new receiver is created on every onStart and must be the same instance passed to
     * unregisterReceiver in onStop.
     */
    BroadcastReceiver broadcastReceiver;

    FrameLayout frameLayout;

    //
    // ---------------------------------
    // Broadcast Receiver Methods

    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {
        /**
         * Back-reference that lets onReceive reach the fragment's private purchase re-check.
         */
        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]" );

            // Filters by action, then by source, so only the refresh this fragment requested
            // triggers a re-check; other app-content broadcasts are ignored.
            if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();
                String source = bundle.getString("com.weldetra.FastLaneAutoWash.SOURCE");
                if (source.equals("com.weldetra.FastLaneAutoWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH")) {
                    fragment.checkPurchasedStatus();
                }
            }

        }
    }

    //
    // ---------------------------------
    // Fragment Methods

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");

        // Both attach overloads funnel into one helper, so the context field is set whichever
        // overload the platform invokes.
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);
        // Registering against the host activity ties delivery to the started period; every
        // registration here is paired with the unregister in onStop.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        // Unregisters the exact instance created in onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        View rootView = null;

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        // The login flag defaults to false, so a missing preference sends the user through the
        // account flow.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        final boolean loggedIn = sharedPreferences.getBoolean("com.weldetra.FastLaneAutoWash.KEY_USER_LOGGED_IN", false);
        // These argument values describe the screen to return to after login and are forwarded
        // unchanged.
        final String previousFragmentId = getArguments().getString("FRAGMENT_ID");
        final String previousFragmentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (loggedIn == false) {

            HashMap hashMapArguments = new HashMap();
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", previousFragmentId);
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", previousFragmentMenuItemTitle);
            // The boolean is stored as the string "Y" or "N" because the map carries it alongside
            // string values.
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true) ? "Y" : "N");
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");
            ((TabsActivity) getActivity()).displayFragment( "AccountOverview", "Welcome", includeBackButton, hashMapArguments);

            // Returning here skips wiring the rest of the view, so the button and styling are
            // never set up for a logged-out user.
            return;
        }

        continueButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_continue);

        // optString yields an empty string when "purchased" is absent, which falls into the
        // not-purchased branch.
        final String purchasedStatus = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Pet Wash Membership Purchased [" + purchasedStatus + "]");
        if (purchasedStatus.equals("Y"))
        {
            // Go to the Summary Screen

            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
            // The summary replaces this screen, so nothing below needs to be set up.
            return;
        }
        else
        {
            // The Continue button starts off disabled to give time to get update information.
            continueButton.setEnabled(false);

            // Request refreshed app content
            BaseActivity activity = (BaseActivity) getActivity();
            // The activity fetches content tagged with this source; when it arrives, the broadcast
            // handled by the receiver calls checkPurchasedStatus.
            activity.getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

        }

        // Image
        String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        // Picasso rejects an empty path but accepts null, skipping the request; converting an
        // empty URL to null avoids the failure when no logo is configured.
        Picasso.with(context).load(logoImageUrl.isEmpty() ? null : logoImageUrl).into(appLogoImageView);

        // Invitation Text

        String invitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
        // This is the same view id the styling block later looks up as the body text.
        TextView textViewInvitation = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);
        textViewInvitation.setText(invitationText);

        // purchasedStatus is the value captured when the view was built, not the one refreshed
        // later.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Log.i("INFO", "Pressed CONTINUE...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                if (purchasedStatus.equals("Y"))
                {
                    // Go to the Summary Screen

                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                }
                else
                {
                    HashMap hashMapArguments = new HashMap();
                    // Tells the select plan screen which fragment it came from so it can navigate
                    // back.
                    hashMapArguments.put("com.weldetra.FastLaneAutoWash.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, hashMapArguments);
                }

            }
        });

        // Styling
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

        // Title and body are looked up here for colouring; the body shares the invitation text
        // view.
        TextView titleTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_title);
        TextView bodyTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_overview);

        // Text
        int textWithRGB = 0;
        // Only values containing "rgb" are converted, so a value like "rgb(12,34,56)" recolours
        // the text, while an empty string or a hex code such as "#0C2238" leaves the layout
        // colours unchanged.
        if (carWashMembershipTextColor.isEmpty() == false &&
                carWashMembershipTextColor.indexOf("rgb") >= 0)
        {
            textWithRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            titleTextView.setTextColor(textWithRGB);
            bodyTextView.setTextColor(textWithRGB);
        }

        // Button

        if (carWashMembershipButtonColor.isEmpty() == false &&
                carWashMembershipButtonColor.indexOf("rgb") >= 0)
        {
            int buttonWithRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable drawable = new GradientDrawable();
            // The 8 dp radius is converted to pixels so the corners look the same on every screen
            // density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(buttonWithRGB);

            // The new drawable replaces the layout's button background entirely and keeps only the
            // colour and rounded corners set here.
            continueButton.setBackground(drawable);

        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");

        super.onDetach();
        // Dropping the context after detach keeps the fragment from holding the old host.
        context = null;
    }

    /**
     * Runs from the receiver after the refresh and reads the updated appContent rather than the
     * value captured in onViewCreated.
     */
    private void checkPurchasedStatus()
    {
        // After the content refresh, show the summary if the membership is purchased,
        // otherwise allow the user to continue.

        final String purchasedStatus = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchasedStatus + "]");
        // "Y" moves to the summary; any other value, including an empty one, makes the Continue
        // button usable.
        if (purchasedStatus.equals("Y"))
        {

            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
        }
        else
        {
            // The Continue button leads to the Select Plan screen.
            continueButton.setEnabled(true);
        }
    }
}
