/*
 * Drives the billing step of a wash-membership signup: it shows the chosen plan, the vehicle, the
 * payment card and the referral and coupon codes, and submits the subscription to the backend.
 * State lives in this fragment's fields and in the AppManager singleton (app content, the Stripe
 * customer record, a stored card). refreshView redraws the whole screen and recomputes whether
 * registering is allowed after every user action or web-service reply. When the plan carries sales
 * tax, a billing ZIP must be sent to the backend and a tax rate and amount received before the
 * register button is enabled. Registering may first record a coupon, then tokenizes a new card
 * with Stripe or reuses the customer's saved source, posts the subscription, and on success fires
 * order, vehicle-plan and referral requests, tags the device for push and opens the summary
 * screen.
 */
package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.onesignal.OneSignal;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose arguments Bundle must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP;
 * that map is read again on every redraw and by each request builder, and is passed on when
 * navigating to the plan or vehicle screens.
 */
public class CarWashMemberClubAddBillingStripeFragment extends Fragment {

    /**
     * Host captured in onAttach and cleared in onDetach; every AlertDialog builder and the Stripe
     * client take it, so those paths rely on the fragment being attached.
     */
    Context context = null;
    /**
     * Assigned in the main branch of onViewCreated and rewritten by refreshView on every redraw.
     */
    TextView vehicleDescription, planMonthlyPrice;
    /**
     * Chevron icons beside each row; tinted white at setup and wired to the same handlers as their
     * text rows, so tapping either the text or the icon starts the same flow.
     */
    ImageView selectVehicleButton, selectPaymentMethodButton, enterReferralCodeButton, enterCouponCodeButton;
    /**
     * Rows showing the card summary and the two codes; refreshView colours them yellow while unset
     * and white once a value exists.
     */
    TextView cardName, referralCode, couponCode;
    /**
     * A new receiver is created in every onStart and unregistered in onStop, so at most one
     * instance is registered while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;
    /**
     * Panel holding the Stripe card widget; it starts hidden, is flipped by
     * toggleStripeCardInputContainer, and is hidden again by the Done label.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Label under the card widget whose text and colour switch between cancel and save-card as the
     * widget's card becomes available.
     */
    TextView stripeCardInputCompleteButton;
    CardInputWidget stripeCardInputWidget;
    Button registerButton;
    FrameLayout frameLayout;
    /**
     * Referral code accepted by the validation service; stays null until a successful reply, and
     * when non-null it is shown in its row and reported by processReferralCode after payment
     * succeeds.
     */
    String referralCodeValue = null;
    /**
     * Coupon code accepted by the validation service, typed by the user or auto-applied from
     * content; null means no coupon, which also drives the reminder in registerButtonPressed and
     * the empty couponcode sent with the order details.
     */
    String couponCodeValue = null;
    /**
     * Set from the process-coupon reply; once true, later register presses skip the coupon call
     * and go straight to processSubscription, so a retry after a failed payment does not send the
     * coupon again.
     */
    boolean couponCodeSuccessfullyProcessed = false;
    /**
     * True while the content-supplied coupon is being validated, so a server rejection of that
     * automatic code is not shown to the user; a parsed reply of either outcome resets it.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * Identifier generated on each register press and sent with the coupon, subscription,
     * order-details and vehicle-plan requests, tying one attempt's calls to a common value; empty
     * until the first press.
     */
    String sTransactionId = "";
    /**
     * Keeps the missing-coupon reminder to at most one appearance per fragment instance.
     */
    boolean couponReminderDisplayed = false;
    /**
     * Set once processBillingZipCode receives a tax result; while false and a ZIP is saved, each
     * taxable redraw requests the calculation again and keeps registering disabled.
     */
    boolean salesTaxCalculationComplete = false;
    /**
     * Rate returned by the ZIP service and forwarded unchanged to the subscription, coupon, order
     * and vehicle-plan requests; stays empty when no tax was calculated.
     */
    String sSalesTaxRate = "";
    /**
     * Tax amount from the ZIP service, parsed as a double in refreshView to decide whether the
     * price line mentions tax; empty means no tax line.
     */
    String sSalesTaxAmount = "";
    /**
     * Raised when the user taps the card widget's Done label; the next taxable redraw then asks
     * for the billing ZIP again and clears the flag, so a newly chosen card is paired with a
     * freshly entered ZIP.
     */
    boolean defaultSourceUpdated = false;

    /**
     * Receiver bound to one fragment instance; it ignores every action except the
     * customer-received broadcast, on which it redraws the screen so refreshView can pick up
     * whatever customer record AppManager then holds.
     */
    public class CarWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {

        private CarWashMemberClubAddBillingStripeFragment fragment = null;

        public CarWashMemberClubAddBillingStripeFragmentReceiver(CarWashMemberClubAddBillingStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Called when an Intent is received
            Log.i("", "CarWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {

                fragment.refreshView();
            }
        }
    }

    /**
     * Newer attach callback; both overloads funnel into onAttachToContext, so whichever form the
     * platform delivers, the context field ends up pointing at the host.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older callback form delivered by platforms that predate the Context overload; it stores the
     * same reference.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onCreateView...");

        // Inflated without attaching to the container, since the framework adds the returned view
        // itself; all wiring happens later in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_add_billing_stripe, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onViewCreated...");

        // Unchecked cast of the navigation map; a missing arguments Bundle or map entry would
        // throw here, so every caller opening this screen must supply it.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String planName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");
        String sVehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_billing_back_button);
        // Back returns to the plan list with the same map, so the selections made so far travel
        // with it.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed BACK");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Check Content for Skip Vehicle Information Value
        boolean skipWashClubVehicleInformationView = false;
        // optJSONObject returns null for a missing key, so the app content must contain a styles
        // object; optString gives an empty string when the flag is absent, which leaves the
        // default false.
        String _skipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");

        if (!_skipWashClubVehicleInformationView.isEmpty() && _skipWashClubVehicleInformationView.equals("Y")) {

            skipWashClubVehicleInformationView = true;
        }

        // && binds tighter than ||, so the screen is built when a non-empty vehicle id was passed
        // or when content skips vehicle entry; otherwise control hands off to the vehicle picker.
        // Example: id "" with the flag "N" goes to the else branch.
        if (sVehicleId != null && !sVehicleId.isEmpty() || skipWashClubVehicleInformationView) {

            vehicleDescription = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_description);
            vehicleDescription.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            // Tints the icon white; the other three chevrons get the same tint.
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            TextView planNameTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_name);
            planNameTextView.setText(planName);

            // Text is filled later by refreshView, which composes the price, the per-month label
            // and the optional tax.
            planMonthlyPrice = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_amount);

            // Get Payment Information Containers
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            referralCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            couponCode.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            // Check for Existing Coupon Code Auto Apply Value in Content
            String _couponCodeAutoApplyMember = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplyMember");

            // A non-empty auto-apply code from content is validated in the background; only a
            // successful reply stores it in couponCodeValue and redraws.
            if (!_couponCodeAutoApplyMember.isEmpty()) {

                Log.i("INFO", "Member Wash Coupon Code Auto Apply Validation Check for [" + _couponCodeAutoApplyMember + "]");

                validateCouponCode(_couponCodeAutoApplyMember);
                // Raising the flag after queuing the request still works because the Volley reply
                // is delivered later on the main thread, after this method returns; the flag hides
                // the error alert for a rejected automatic code.
                checkingCouponCodeAutoApply = true;
            }

            cardName = (TextView) view.findViewById(R.id.text_car_wash_membership_payment_method);
            // Tapping the card summary shows or hides the card entry panel rather than opening a
            // picker.
            cardName.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    toggleStripeCardInputContainer();
                }
            });

            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            // Initially Hide Stripe Card Input Widget Container
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // Starts hidden; the card row or its chevron toggles it.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);

            // Get Reference to Stripe Card Input Widget
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every field event re-evaluates the Done label, because whether the widget's
            // getCard() returns a card can change as any field is edited.
            stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {

                @Override
                public void onFocusChange(String s) {

                    Log.i("INFO", "Stripe Focus Change on Field [" + s + "]");

                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCardComplete() {

                    Log.i("INFO", "Stripe Card Number Complete");

                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onExpirationComplete() {

                    Log.i("INFO", "Stripe Expiration Date Complete");

                    updateStripeCardInputCompleteButton();
                }

                @Override
                public void onCvcComplete() {

                    Log.i("INFO", "Stripe CVC Complete");

                    updateStripeCardInputCompleteButton();
                }
            });

            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            // Done closes the card panel, stores the entered card and marks the card as changed
            // before redrawing.
            stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // The keyboard is dismissed only when an activity and a focused view exist,
                    // since hideSoftInputFromWindow needs the focused window's token.
                    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {

                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }

                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // The widget card is copied into AppManager only if no card is stored there
                    // yet; an already stored card is left in place, while refreshView and
                    // processSubscription both prefer the widget's card whenever it is non-null.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {

                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    // Forces the next taxable redraw to reopen the ZIP dialog for the newly chosen
                    // card, even when a ZIP was saved earlier.
                    defaultSourceUpdated = true;

                    refreshView();
                }
            });

            // Sets the initial label before any card is typed, when getCard() gives null and the
            // cancel text applies.
            updateStripeCardInputCompleteButton();

            // Initialize Register Button
            registerButton = (Button) view.findViewById(R.id.button_car_wash_member_club_register);
            registerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed REGISTER");

                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    registerButtonPressed();
                }
            });

            // Initialize localization/internationalization strings
            TextView topText = (TextView) view.findViewById(R.id.top_toolbar_car_wash_member_club_add_billing_title);
            TextView paymentOverview = (TextView) view.findViewById(R.id.text_car_wash_member_club_payment_overview);
            TextView paymentCardText = (TextView) view.findViewById(R.id.text_car_wash_membership_card_title);
            TextView vehicleText = (TextView) view.findViewById(R.id.text_car_wash_membership_vehicle_title);
            TextView planText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_title);
            TextView totalText = (TextView) view.findViewById(R.id.text_car_wash_membership_plan_total_title);
            TextView referralText = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponText = (TextView) view.findViewById(R.id.text_coupon_code_title);

            String _paymentOverview = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW");
            // A non-empty styles override replaces the localized overview text.
            String paymentOverviewStyled = (String) AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubAddBillingOverview");

            if (!paymentOverviewStyled.isEmpty()) {

                _paymentOverview = paymentOverviewStyled;
            }

            topText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE"));
            paymentOverview.setText(_paymentOverview);
            paymentCardText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD"));
            vehicleText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE"));
            planText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN"));
            totalText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL"));
            referralText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE"));
            couponText.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE"));

            // Hide Referral Code Row if Hide Referral Code Row Style is Present and Enabled
            if (AppManager.getInstance().appContent.optJSONObject("styles").optString("hideWashClubReferralCodeInput").equals("Y")) {

                // Only the exact value "Y" hides the referral row; any other or missing value
                // keeps it visible.
                RelativeLayout referralCodeRowLayout = (RelativeLayout) view.findViewById(R.id.referral_code_row);
                referralCodeRowLayout.setVisibility(View.GONE);
            }

            // Display refresh from source data
            refreshView();
        }

        else {

            // Reached when no vehicle id was passed and vehicle entry is not skipped, so
            // selectVehicleButtonPressed navigates to the vehicle screen here; none of the view
            // fields above are assigned on this path.
            selectVehicleButtonPressed();
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStart...");

        super.onStart();

        // Register Receiver
        IntentFilter intentFilter = new IntentFilter();
        // Only the customer-received action is delivered to this receiver.
        intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        broadcastReceiver = new CarWashMemberClubAddBillingStripeFragmentReceiver(this);
        // Paired with unregisterReceiver in onStop, so redraws from the broadcast arrive only
        // while the fragment is started.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        // Cause Stripe Customer Refresh from Web Service
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onStop...");

        super.onStop();

        // Unregister Receiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubAddBillingStripeFragment onDetach...");

        super.onDetach();
        // After this, dialogs built from the context field have no host, so dialog-building paths
        // belong to the attached lifetime.
        this.context = null;
    }

    /**
     * Recomputes the whole screen from the navigation map, the Stripe widget, AppManager's stored
     * card and customer, and this fragment's code and tax fields. It decides the card label, price
     * line, vehicle label, code rows and the register button's enabled state and background, and
     * it may open the ZIP dialog or start a tax request as side effects. It runs after setup, on
     * the customer broadcast, on card panel changes and after every code, tax or payment reply, so
     * it has to tolerate repeated calls.
     */
    private void refreshView() {

        Log.i("", "Refresh View...");

        // Re-read on each redraw so any change made to the shared map since the last redraw is
        // reflected.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String vehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        String vehicleDesc = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_DESCRIPTION");
        String monthlyPrice = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        String applySalesTax = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_APPLY_SALES_TAX");
        String subscriptionPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        // Register stays disabled unless a card source is found below; the later vehicle and tax
        // checks can switch it back off.
        boolean enabled = false;
        String paymentMethodAndCard = "Please select a card";
        Drawable registerButtonDrawable;
        // Yellow marks an unset value; white is used once a value exists.
        int paymentMethodTextColor = Color.rgb(255, 255, 0);

        // Fallback solid button colour, used when the two gradient colours are not both usable.
        String _actionButtonBackgroundColor = (String) AppManager.getInstance().appContent.optJSONObject("styles")
                .optString("carWashMembershipActionButtonColor");

        // getDrawable(int, Theme) exists only from Lollipop, so older devices use the one-argument
        // form; the same split repeats for each drawable lookup below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {

            registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        String labelPerMonth = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PER_MONTH");
        final String sPriceDisplay;
        String _currencySymbol = AppManager.getInstance().getCurrencySymbol();

        // Example: currency "$", monthly price "29.00", tax amount "2.10" gives "$29 <per-month
        // label> (+ $2.10 Sales Tax)"; a tax amount of "" or "0.00" omits the bracket. replace
        // strips every ".00", so "29.50" is kept as is; a non-numeric tax amount would make
        // Double.valueOf throw.
        if (!sSalesTaxAmount.isEmpty() && Double.valueOf(sSalesTaxAmount) > 0) {

            sPriceDisplay = _currencySymbol + monthlyPrice.replace(".00", "") + " " + labelPerMonth + " (+ " + _currencySymbol + sSalesTaxAmount + " Sales Tax)";
        }
        else {

            sPriceDisplay = _currencySymbol + monthlyPrice.replace(".00", "") + " " + labelPerMonth;
        }

        planMonthlyPrice.setText(sPriceDisplay);

        // Card source order: a complete widget card or the stored AppManager card takes the else
        // branch; the Stripe customer's saved sources are consulted only when both are null.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            if (AppManager.getInstance().stripeCustomer != null) {

                // optString gives "" when the customer has no default source, which then matches
                // no id in the loop.
                String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null &&
                        AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    String sCardBrand = null;
                    String sLastFour = null;

                    // Brand and last4 are overwritten on every pass and the loop breaks on the
                    // default source, so the row shows the default card or, if none matches, the
                    // last entry. Example: sources [visa 4242 id A, amex 0005 id B] with default A
                    // stops at the first; with default C the amex entry is shown.
                    for (int i = 0; i < sources.length(); ++i) {

                        JSONObject source = sources.optJSONObject(i);
                        sCardBrand = source.optString("brand");
                        sLastFour = source.optString("last4");

                        if (source.optString("id") != null && source.optString("id").equals(sDefaultSource)) {

                            break;
                        }
                    }

                    // optString never yields null, so with at least one source both values are
                    // non-null and registering is enabled; an empty data array leaves both null
                    // and the button disabled.
                    if (sCardBrand != null && sLastFour != null) {

                        paymentMethodAndCard = sCardBrand + " (**** " + sLastFour + ")";

                        enabled = true;
                    }

                    if (enabled) {

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                            registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        }
                        else {

                            registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }

                        String sButtonColorTopLeft =
                                AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

                        String sButtonColorBottomRight =
                                AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                        boolean topLeftColorValid = false;
                        boolean bottomRightColorValid = false;

                        // A colour counts as usable only if it is non-empty, is not the text
                        // "null" that optString produces for a JSON null, and contains "rgb".
                        if (sButtonColorTopLeft != null && !"null".equals(sButtonColorTopLeft) && !sButtonColorTopLeft.isEmpty() &&
                                sButtonColorTopLeft.indexOf("rgb") >= 0) {

                            topLeftColorValid = true;
                        }

                        if (sButtonColorBottomRight != null && !"null".equals(sButtonColorBottomRight) && !sButtonColorBottomRight.isEmpty() &&
                                sButtonColorBottomRight.indexOf("rgb") >= 0) {

                            bottomRightColorValid = true;
                        }

                        // With both colours usable the button gets a vertical two-stop gradient
                        // with 8dp corners; otherwise a usable action-button colour gives a solid
                        // fill; otherwise the enabled drawable resource is kept.
                        if (topLeftColorValid && bottomRightColorValid) {

                            int topLeftColor = AppManager.getInstance().getColorWithRGB(sButtonColorTopLeft);
                            int bottomRightColor = AppManager.getInstance().getColorWithRGB(sButtonColorBottomRight);
                            int[] colors = {topLeftColor, bottomRightColor};
                            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            registerButtonDrawable = gradientDrawable;
                        }
                        else if (!_actionButtonBackgroundColor.isEmpty() && _actionButtonBackgroundColor.indexOf("rgb") >= 0) {

                            int backgroundColor = AppManager.getInstance().getColorWithRGB(_actionButtonBackgroundColor);

                            GradientDrawable gradientDrawable = new GradientDrawable();
                            // Assigning before configuring is fine here because the same object is
                            // mutated afterwards.
                            registerButtonDrawable = gradientDrawable;
                            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                            gradientDrawable.setColor(backgroundColor);
                        }

                        // The card row turns white only when a saved source actually enabled
                        // registering.
                        paymentMethodTextColor = Color.rgb(255, 255, 255);
                    }
                }
            }
        }

        else {

            // The widget's card wins over the stored card whenever it is present; this branch
            // enables registering without consulting any customer record.
            if (stripeCardInputWidget.getCard() != null) {

                paymentMethodAndCard = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            }
            else {

                paymentMethodAndCard = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }

            enabled = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {

                registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }

            // Same styling rules as the saved-source branch above.
            String sButtonColorTopLeft =
                    AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");

            String sButtonColorBottomRight =
                    AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

            boolean topLeftColorValid = false;
            boolean bottomRightColorValid = false;

            if (sButtonColorTopLeft != null && !"null".equals(sButtonColorTopLeft) && !sButtonColorTopLeft.isEmpty() &&
                    sButtonColorTopLeft.indexOf("rgb") >= 0) {

                topLeftColorValid = true;
            }

            if (sButtonColorBottomRight != null && !"null".equals(sButtonColorBottomRight) && !sButtonColorBottomRight.isEmpty() &&
                    sButtonColorBottomRight.indexOf("rgb") >= 0) {

                bottomRightColorValid = true;
            }

            if (topLeftColorValid && bottomRightColorValid) {

                int topLeftColor = AppManager.getInstance().getColorWithRGB(sButtonColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(sButtonColorBottomRight);
                int[] colors = {topLeftColor, bottomRightColor};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                registerButtonDrawable = gradientDrawable;
            }
            else if (!_actionButtonBackgroundColor.isEmpty() && _actionButtonBackgroundColor.indexOf("rgb") >= 0) {

                int backgroundColor = AppManager.getInstance().getColorWithRGB(_actionButtonBackgroundColor);

                GradientDrawable gradientDrawable = new GradientDrawable();
                registerButtonDrawable = gradientDrawable;
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(backgroundColor);
            }
            paymentMethodTextColor = Color.rgb(255, 255, 255);
        }

        cardName.setText(paymentMethodAndCard);
        cardName.setTextColor(paymentMethodTextColor);

        // Check Content for Skip Vehicle Information Value
        boolean skipWashClubVehicleInformationView = false;
        // Re-read here because the skip flag drives both the vehicle label and the visibility of
        // its chevron.
        String _skipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");

        if (!_skipWashClubVehicleInformationView.isEmpty() && _skipWashClubVehicleInformationView.equals("Y")) {

            skipWashClubVehicleInformationView = true;
        }

        // Display Selected Vehicle
        if (skipWashClubVehicleInformationView) {

            // paymentMethodTextColor is reused as the vehicle row colour now that the card row has
            // already been painted.
            paymentMethodTextColor = Color.rgb(255, 255, 255);
            // With vehicle entry skipped a fixed label is shown and no vehicle id is required.
            vehicleDesc = "My Member Vehicle";
        }
        else if (vehicleDesc == null) {

            paymentMethodTextColor = Color.rgb(255, 255, 0);
            vehicleDesc = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE");
        }
        else {

            paymentMethodTextColor = Color.rgb(255, 255, 255);
        }

        vehicleDescription.setText(vehicleDesc);
        vehicleDescription.setTextColor(paymentMethodTextColor);

        int buttonVisibility = View.VISIBLE;

        if (skipWashClubVehicleInformationView) {

            buttonVisibility = View.GONE;
        }

        // The text row stays clickable when the chevron is hidden, but selectVehicleButtonPressed
        // does nothing in skip mode.
        selectVehicleButton.setVisibility(buttonVisibility);

        // Both code rows start with the same enter-to-save prompt and switch to the validated code
        // once one is stored.
        String sSelectPaymentMethod = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE");
        String referralCodeDisplay = sSelectPaymentMethod;
        String couponCodeDisplay = sSelectPaymentMethod;

        int referralCodeColor = Color.rgb(255, 255, 0);
        int couponCodeColor = Color.rgb(255, 255, 0);

        if (couponCodeValue != null) {

            couponCodeDisplay = couponCodeValue;
            couponCodeColor = Color.rgb(255, 255, 255);
        }

        if (referralCodeValue != null) {

            referralCodeDisplay = referralCodeValue;
            referralCodeColor = Color.rgb(255, 255, 255);
        }

        couponCode.setText(couponCodeDisplay);
        couponCode.setTextColor(couponCodeColor);

        referralCode.setText(referralCodeDisplay);
        referralCode.setTextColor(referralCodeColor);

        // Validate Selected Vehicle
        if (vehicleId == null || vehicleId.isEmpty()) {

            // A missing vehicle id disables registering unless content skips vehicle entry,
            // overriding whatever the card checks decided above.
            if (!skipWashClubVehicleInformationView) {

                enabled = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else {

                    registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
            }
        }

        // Check if a Payment Method is Available
        boolean paymentMethodAvailable = !(stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null && AppManager.getInstance().stripeCustomer == null);

        // If Sales Tax Applies, Verify ZIP Code Entry
        if (applySalesTax.equals("Y") && paymentMethodAvailable) {

            // Reached when the plan is taxed and a widget card, stored card or customer record
            // exists; the map must hold the apply-sales-tax key because equals is called on its
            // value. The saved ZIP defaults to "".
            String sSavedBillingZipCode = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0).getString("com.weldetra.FastLaneAutoWash.KEY_BILLING_ZIP_CODE", "");

            // An empty saved ZIP or a just-confirmed card opens the ZIP dialog; clearing
            // defaultSourceUpdated first keeps later redraws from reopening it for the same
            // change.
            if (sSavedBillingZipCode.isEmpty() || defaultSourceUpdated) {

                defaultSourceUpdated = false;
                enabled = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else {

                    registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                // The order amount is empty on this path; only the plan id accompanies the ZIP.
                displayZipCodeEntryDialog(subscriptionPlanId, "");
            }

            else if (!salesTaxCalculationComplete) {

                // A saved ZIP without a tax result keeps registering off and requests the
                // calculation; the reply sets salesTaxCalculationComplete and redraws, and that
                // redraw skips this block.
                enabled = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else {

                    registerButtonDrawable = (Drawable) AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }

                processBillingZipCode(sSavedBillingZipCode, subscriptionPlanId, "");
            }
        }

        // Text, enabled state and background are applied last so the combined outcome of the card,
        // vehicle and tax checks wins; this also restores the register label after a failed
        // payment.
        registerButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER"));
        registerButton.setEnabled(enabled);
        registerButton.setBackground(registerButtonDrawable);
    }

    /**
     * Starts payment: an optional one-time coupon reminder, then the button is locked, a new
     * transaction id is created, and either the coupon is recorded first or the subscription is
     * sent directly.
     */
    private void registerButtonPressed() {

        Log.i("INFO", "Register Button Pressed");

        String _washClubCouponReminderEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderEnabled");

        if (_washClubCouponReminderEnabled.equals("Y")) {

            // The reminder appears only when content enables it with "Y", no coupon is stored, it
            // has not appeared before, and a non-empty message is configured.
            if (!couponReminderDisplayed && couponCodeValue == null) {

                String _washClubCouponReminderMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCouponReminderMessage");

                if (!_washClubCouponReminderMessage.isEmpty()) {

                    Log.i("INFO", "Coupon Reminder Message [" + _washClubCouponReminderMessage + "]");

                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Missing Coupon Code");
                    alertDialog.setMessage(_washClubCouponReminderMessage);
                    // "No" means continue without a coupon: it re-enters this method, which now
                    // passes the reminder because couponReminderDisplayed was set before the user
                    // could tap.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            registerButtonPressed();
                        }
                    });
                    // "Yes" only closes the dialog, leaving the button enabled so the user can add
                    // a coupon and press register again.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    couponReminderDisplayed = true;

                    return;
                }
            }
        }

        // Locking the button before any request stops a second press from starting a parallel
        // payment, and refreshView re-enables it after a failure. The transaction id below is a
        // new lowercase UUID on every press, so each retry gets its own.
        registerButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PROCESSING"));
        registerButton.setEnabled(false);

        // Generate New Transaction ID (GUID)
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // The coupon is recorded at most once per fragment; processCouponCode calls
        // processSubscription after every reply or error, so the subscription is sent either way.
        if (couponCodeValue != null && !couponCodeSuccessfullyProcessed) {

            processCouponCode(couponCodeValue, "N");
        }

        else {

            processSubscription();
        }
    }

    /**
     * Collects a billing ZIP: on Done a trimmed five-character entry is sent to
     * processBillingZipCode and the dialog closes, while any other length keeps it open and stacks
     * an error alert on top. If the dialog is dismissed some other way, no ZIP is saved and the
     * next taxable redraw opens it again.
     */
    private void displayZipCodeEntryDialog(final String sStripeSubscriptionPlanId, final String sOrderAmount) {

        Log.i("INFO", "Display ZIP Code Entry Dialog");

        // getView() must be non-null here, so the dialog can only be opened while the fragment has
        // a view.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_billing_zip_code, null);
        alertDialog.setView(dialogView);

        Button doneButton = (Button) dialogView.findViewById(R.id.button_zip_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String sBillingZipCode = ((EditText) dialogView.findViewById(R.id.input_zip_code)).getText().toString().trim();

                Log.i("INFO", "Pressed Done... ZIP Code [" + sBillingZipCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Only the length is checked here; for example "  12345 " trims to five characters
                // and is accepted.
                if (!sBillingZipCode.isEmpty() && sBillingZipCode.length() == 5) {

                    processBillingZipCode(sBillingZipCode, sStripeSubscriptionPlanId, sOrderAmount);
                    alertDialog.dismiss();
                }
                else {

                    displayZipCodeAlert();
                }
            }
        });

        // Display dialog
        alertDialog.show();
    }

    private void displayZipCodeAlert() {

        Log.i("INFO", "Display ZIP Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid 5 digit ZIP code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Chooses the payment source and hands it to subscribeCustomer: with no widget or stored card
     * it uses the Stripe customer's saved source id, otherwise it first turns the card into a
     * Stripe token. When neither a card nor a customer record is available, no request is made.
     */
    private void processSubscription() {

        Log.i("INFO", "Process Subscription");

        // Get Subscription Plan ID
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // Plan id from the navigation map, sent as planid with whichever source is chosen.
        final String sPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {

            if (AppManager.getInstance().stripeCustomer != null) {

                String sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // When no default source is set, the loop leaves the id of the last entry, e.g.
                // ids [A, B] yield B; an empty array keeps the empty string.
                if (sDefaultSource.isEmpty()
                        && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null
                        && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    // If default_source not set, parse sources and assign for default
                    JSONArray sources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    for (int i = 0; i < sources.length(); ++i) {

                        JSONObject source = sources.optJSONObject(i);
                        sDefaultSource = source.optString("id");
                    }
                }

                // The chosen id travels in the same source field that carries a token on the card
                // path.
                subscribeCustomer(sDefaultSource, sPlanId);
            }
        }

        else {

            // Generate Stripe Token
            try {

                // createToken calls back asynchronously with a token or an error; the widget card
                // is preferred over the stored one, and the publishable key comes from AppManager.
                new Stripe(context, AppManager.getInstance().getStripePublishableKey()).createToken(
                        stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard,
                        new TokenCallback() {

                            @Override
                            public void onSuccess(Token token) {

                                String tokenId = token.getId();

                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");

                                subscribeCustomer(tokenId, sPlanId);
                            }

                            @Override
                            public void onError(Exception error) {

                                // A tokenization failure shows the SDK's message and redraws,
                                // which re-enables the register button.
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                                refreshView();
                            }
                        }
                );
            }

            catch (Exception e) {

                // Catches anything thrown while starting tokenization; the same redraw restores
                // the button.
                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");

                refreshView();
            }
        }
    }

    /**
     * Opens the vehicle picker unless content skips vehicle entry, in which case the tap does
     * nothing.
     */
    private void selectVehicleButtonPressed() {

        Log.i("INFO", "Select Vehicle Pressed");

        HashMap<String, Object> parametersMap;

        // Check Content for Skip Vehicle Information Value
        boolean skipWashClubVehicleInformationView = false;
        String mSkipWashClubVehicleInformationView = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipWashClubVehicleInformationView");

        if (!mSkipWashClubVehicleInformationView.isEmpty() && mSkipWashClubVehicleInformationView.equals("Y")) {

            skipWashClubVehicleInformationView = true;
        }

        if (!skipWashClubVehicleInformationView) {

            // The navigation map is updated in place with this screen's id and a wash-club marker
            // before being handed to the vehicles screen.
            parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashMemberClubAddBillingStripe");
            parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_WASH_CLUB_VEHICLES", "Y");

            ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
        }
    }

    /**
     * Referral entry dialog; Done closes it first, then shows a missing-code alert for blank input
     * or sends the trimmed code for server validation, which alone decides whether
     * referralCodeValue is set.
     */
    private void enterReferralCodeButtonPressed() {

        Log.i("INFO", "Enter Referral Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        TextView referralCodeTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        referralCodeTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE"));

        TextView referralCodeMessage = (TextView) dialogView.findViewById(R.id.referral_code_message);
        referralCodeMessage.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY"));

        final EditText referralCodeInput = (EditText) dialogView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE"));

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String sReferralCode = referralCodeInput.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + sReferralCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                // Blank or whitespace-only input never reaches the server.
                if (sReferralCode.isEmpty()) {

                    displayMissingReferralCodeAlert();
                }
                else {

                    validateReferralCode(sReferralCode);
                }
            }
        });

        // Display dialog
        alertDialog.show();
    }

    /**
     * Alert for pressing Done with an empty referral field; it stores nothing.
     */
    private void displayMissingReferralCodeAlert() {

        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the server's rejection text or a generic network message; referralCodeValue keeps any
     * earlier value.
     */
    private void displayReferralCodeErrorAlert(final String sMessage) {

        Log.i("INFO", "Display Referral Code Error Alert [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_ERROR"));
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Coupon entry dialog mirroring the referral flow; a non-blank trimmed code is validated by
     * the server, and only a successful reply replaces couponCodeValue.
     */
    private void enterCouponCodeButtonPressed() {

        Log.i("INFO", "Enter Coupon Code Pressed");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        TextView couponCodeTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        couponCodeTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE"));

        TextView couponCodeMessage = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        couponCodeMessage.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY"));

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed Cancel");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String sCouponCode = ((EditText) dialogView.findViewById(R.id.input_coupon_code)).getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + sCouponCode + "]");

                view.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();

                // Blank input only alerts; any previously validated coupon stays in place.
                if (sCouponCode.isEmpty()) {

                    displayMissingCouponCodeAlert();
                }
                else {

                    validateCouponCode(sCouponCode);
                }
            }
        });

        // Display dialog
        alertDialog.show();
    }

    private void displayMissingCouponCodeAlert() {

        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Unlike the referral alert, the title here is a fixed English word rather than a localized
     * string.
     */
    private void displayCouponCodeErrorAlert(final String sMessage) {

        Log.i("INFO", "Display Coupon Code Error Alert [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Flips the card panel between gone and visible, then redraws; any state other than GONE,
     * including INVISIBLE, counts as shown and is hidden.
     */
    private void toggleStripeCardInputContainer() {

        int currentVisibility = stripeCardInputWidgetContainer.getVisibility();
        int newVisibility;

        // Toggle visibility
        if (currentVisibility == View.GONE) {

            newVisibility = View.VISIBLE;
        }
        else {

            newVisibility = View.GONE;
        }

        stripeCardInputWidgetContainer.setVisibility(newVisibility);

        refreshView();
    }

    /**
     * Grey cancel label while getCard() returns null, red save-card label once it returns a card.
     */
    private void updateStripeCardInputCompleteButton() {

        String completeText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CANCEL");
        int color = Color.rgb(150, 150, 150);

        if (stripeCardInputWidget.getCard() != null) {

            completeText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_SAVE_CARD");
            color = Color.rgb(170, 0, 0);
        }

        stripeCardInputCompleteButton.setText(completeText);
        stripeCardInputCompleteButton.setTextColor(color);
    }

    /**
     * Shared error alert for tokenization, subscription and parse failures; callers redraw
     * afterwards to restore the register button.
     */
    private void displayChargeProcessingError(String sMessage) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs after the backend returns a subscription id. It fires three follow-up requests without
     * waiting for them, marks the device as subscribed for push tagging, and shows a confirmation
     * whose OK moves to the summary screen; the register button keeps the success text and stays
     * disabled.
     */
    private void processSuccessfulPayment(String sStripeSubscriptionId) {

        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + sStripeSubscriptionId + "]");

        // The order reference below is a fresh UUID with its first hyphen removed, cut to ten
        // characters and uppercased, e.g. 1b4e28ba-2fa1-... becomes 1B4E28BA2F, so it is ten hex
        // digits.
        registerButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PAYMENT_SUCCESSFUL"));

        // Generate New Order Reference ID
        String sOrderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Get Subscription Plan ID
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        // Save Subscription Order Details
        saveSubscriptionOrderDetails(sOrderId, sPlanId, sStripeSubscriptionId);

        // Save Vehicle Wash Plan
        saveVehiclePlan(sStripeSubscriptionId);

        // Process Referral Code
        String _referralCodeValue = referralCodeValue;

        // The referral is reported only after payment succeeds and only when a code was validated.
        if (_referralCodeValue != null) {

            processReferralCode(_referralCodeValue);
        }

        try {

            JSONObject oneSignalTagsJSON = new JSONObject();
            oneSignalTagsJSON.put("activeSubscription", "Y");
            // Tags the push profile as having an active subscription; a JSONException from
            // building the tag object is only logged.
            OneSignal.sendTags(oneSignalTagsJSON);
        }

        catch (JSONException e) {

            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        SharedPreferences.Editor prefsEditor = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0).edit();
        // The same flag is persisted locally; commit writes synchronously on the calling thread.
        prefsEditor.putString("com.weldetra.FastLaneAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        prefsEditor.commit();

        String sPlanName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");
        String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

        String sAlertMessageLabelEnglish =
                "Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " +
                        sPlanName + ". Your order ID is " + sOrderId + ".";

        String sAlertMessageLabelItalian =
                "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo e il tuo piano " + sPlanName +
                        " e ora attivo, l'ID del tuo ordine e " + sOrderId + ". Riceverai il ticket del servizio direttamente " +
                        "nella tua casella email.";

        String sLanguageCodeValue;

        // Only the language code "it" selects the Italian message; any other value, including
        // empty, gives English.
        sLanguageCodeValue = sLanguageCode.equals("it") ? sAlertMessageLabelItalian : sAlertMessageLabelEnglish;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage(sLanguageCodeValue);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // Display Summary
                displayNextView();
            }
        });
        alertDialog.show();
    }

    /**
     * Generic alert used by the ZIP tax flow for server and network failures.
     */
    private void displayError(String sTitle, String sMessage) {

        Log.i("INFO", "Display Error... Title [" + sTitle + "], Message [" + sMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Opens the summary screen without a parameters map.
     */
    public void displayNextView() {

        Log.i("INFO", "Display Next View...");

        // Display Summary Fragment
        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
    }

    // Encode a value for use as a URL query parameter
    private static String encodeParameter(String value) {

        // A null value stays null, so the concatenated query receives the literal text null, e.g.
        // &email=null.
        if (value == null) {

            return null;
        }

        try {

            return URLEncoder.encode(value, "UTF-8");
        }

        catch (UnsupportedEncodingException e) {

            // UTF-8 is a charset every Java platform must support, so this fallback to the raw
            // value is not expected to run.
            return value;
        }
    }

    /**
     * Asks the backend via a GET query whether the referral code is valid for this app and the
     * saved email; an error-free reply stores the code and redraws, while an error flag, a
     * malformed reply or a network failure shows an alert and leaves any earlier code.
     */
    private void validateReferralCode(final String sReferralCode) {

        Log.i("INFO", "Validate Referral Code [" + sReferralCode + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        // Email saved in shared preferences; "" is sent when none was stored.
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/validatereferralcode.php";

        String sParameters = "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + encodeParameter(sEmailAddress) +
                "&referralcode=" + encodeParameter(sReferralCode);

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");

                try {

                    // getBoolean throws if the error key is missing or not boolean, which lands in
                    // the catch below with the generic message.
                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        String sErrorMessage = response.getString("errorMessage");

                        displayReferralCodeErrorAlert(sErrorMessage);
                    }

                    else {

                        // Referral Code Validated Successfully - Set Value and Refresh View
                        referralCodeValue = sReferralCode;

                        refreshView();
                    }
                }

                catch (JSONException e) {

                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" +
                        error.getMessage() + "]");

                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null body makes this a GET request; caching is switched off next so each validation
        // reaches the server.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL + sParameters, null, resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + sParameters + "]");
    }

    /**
     * Validates a coupon via GET with a fixed total of 0.00 and source MEMBER; success stores the
     * code and redraws. Error replies alert the user except during the content auto-apply check.
     */
    private void validateCouponCode(final String sCouponCode) {

        Log.i("INFO", "Validate Coupon Code [" + sCouponCode + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/validatecouponcode.php";

        String sParameters = "?appid=" + AppManager.getInstance().getAppId() +
                "&email=" + encodeParameter(sEmailAddress) +
                "&couponcode=" + encodeParameter(sCouponCode) +
                "&total=0.00" +
                "&source=MEMBER";

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");

                try {

                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        // A rejected auto-applied code is dropped silently, leaving the coupon row
                        // at its prompt.
                        if (!checkingCouponCodeAutoApply) {

                            String sErrorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(sErrorMessage);
                        }
                    } else {

                        // Coupon Code Validated Successfully - Set Value and Refresh View
                        couponCodeValue = sCouponCode;

                        refreshView();
                    }

                    // Reset after either parsed outcome so later manual entries show their errors.
                    checkingCouponCodeAutoApply = false;
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" +
                        error.getMessage() + "]");

                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL + sParameters, null, resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + sParameters + "]");
    }

    /**
     * Posts the subscription as a JSON body with the card token or saved source id, plan,
     * location, transaction id and tax rate. An error-free reply with a stripeSubscriptionId moves
     * to processSuccessfulPayment; every other outcome shows a payment error and redraws,
     * restoring the register button.
     */
    private void subscribeCustomer(String sToken, String sPlanId) {

        Log.i("INFO", "Subscribe Customer... Token ID [" + sToken + "], Subscription Plan ID [" + sPlanId + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // Gather Customer Subscription Parameters
        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/stripesubscribecustomer.php";

        Map<String, String> postParametersMap = new HashMap<String, String>();

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("source", sToken);
        postParametersMap.put("planid", sPlanId);
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("transactionid", sTransactionId);
        // Empty when no tax was calculated.
        postParametersMap.put("salestaxrate", sSalesTaxRate);

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {

                    boolean bError = response.getBoolean("error");

                    // Server-side refusals show the server's own message rather than the generic
                    // text.
                    if (bError) {

                        String sErrorMessage = response.getString("errorMessage");

                        displayChargeProcessingError(sErrorMessage);

                        refreshView();
                    }

                    else {

                        String sStripeSubscriptionId = response.getString("stripeSubscriptionId");

                        // getString throws if the id is missing, which routes to the generic error
                        // path below instead of success.
                        processSuccessfulPayment(sStripeSubscriptionId);
                    }
                }

                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network response is absent when no connection could be made
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" +
                        error.getMessage() + "], Network Response Status Code [" +
                        (error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "") +
                        "], Raw Data [" +
                        (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");

                refreshView();
            }
        };

        // Passing a JSON body makes this a POST; the retry policy set next allows no retries, so a
        // failed or timed-out attempt goes to the error listener instead of being resent.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, new JSONObject(postParametersMap), resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Ensure Web Service is Not Invoked multiple times
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Records the coupon against this transaction before payment via a GET query including plan,
     * transaction id and tax rate. The outcome only sets couponCodeSuccessfullyProcessed; the
     * subscription is sent next whether the reply succeeded, failed or could not be parsed, so a
     * coupon problem does not block payment.
     */
    private void processCouponCode(String sCouponCode, String sAlreadyProcessed) {

        Log.i("INFO", "Process Coupon Code [" + sCouponCode + "], Already Processed [" + sAlreadyProcessed + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sLocationId = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/processcouponcode.php";

        // processed carries the caller's flag; the register flow passes "N".
        String sParameters = "?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + sLocationId +
                "&email=" + encodeParameter(sEmailAddress) +
                "&couponcode=" + encodeParameter(sCouponCode) +
                "&processed=" + sAlreadyProcessed +
                "&source=MEMBER" +
                "&planid=" + sPlanId +
                "&transactionid=" + sTransactionId +
                "&salestaxrate=" + sSalesTaxRate;

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");

                try {

                    boolean bError = response.getBoolean("error");

                    // Only an error-free reply marks the coupon as recorded; an error reply leaves
                    // the flag false, so the next register press sends it again.
                    couponCodeSuccessfullyProcessed = !bError;

                    Log.i("INFO", "Process Coupon Code Complete... Error [" + bError + "]");
                }

                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Coupon Code)... Message [" + e.getMessage() + "]");

                    refreshView();
                }

                processSubscription();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" +
                        error.getMessage() + "]");

                // Network failure still proceeds to payment, with the coupon left unrecorded for a
                // later attempt.
                processSubscription();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL + sParameters, null, resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Ensure Web Service is Not Invoked multiple times
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + sParameters + "]");
    }

    /**
     * Reports a validated referral after a successful payment; the reply and any error are only
     * logged and do not change the screen.
     */
    private void processReferralCode(String sReferralCode) {

        Log.i("INFO", "Process Referral Code [" + sReferralCode + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sLocationId = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/processreferralcode.php";

        String sParameters = "?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + sLocationId +
                "&email=" + encodeParameter(sEmailAddress) +
                "&referralcode=" + encodeParameter(sReferralCode);

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" +
                        error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL + sParameters, null, resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Ensure Web Service is Not Invoked multiple times
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + sParameters + "]");
    }

    /**
     * Posts the order record with the local order id, Stripe subscription id, coupon (empty when
     * none), the discount entry from the navigation map, tax values and saved billing ZIP. A reply
     * asks the activity to reload app content with a membership-purchased source tag; failures are
     * only logged.
     */
    private void saveSubscriptionOrderDetails(String sOrderId, String sSubscriptionPlanId, String sStripeSubscriptionId) {

        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + sOrderId + "], Subscription Plan ID [" + sSubscriptionPlanId + "]");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        // Saved by processBillingZipCode; "" when the plan had no tax step.
        String sBillingZipCode = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_BILLING_ZIP_CODE", "");

        // An empty string rather than null is sent when no coupon was validated.
        String sCouponCodeToSave = couponCodeValue != null ? couponCodeValue : "";

        // Gather Subscription Order Parameters
        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/savesubscriptiondetails.php";

        Map<String, String> postParametersMap = new HashMap<String, String>();

        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sDiscount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS");

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("orderid", sOrderId);
        postParametersMap.put("planid", sSubscriptionPlanId);
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("discount", sDiscount);
        postParametersMap.put("stripesubscriptionid", sStripeSubscriptionId);
        postParametersMap.put("couponcode", sCouponCodeToSave);
        postParametersMap.put("transactionid", sTransactionId);
        postParametersMap.put("salestaxrate", sSalesTaxRate);
        postParametersMap.put("salestaxamount", sSalesTaxAmount);
        postParametersMap.put("billingzipcode", sBillingZipCode);

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");

                ((BaseActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" +
                        error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, new JSONObject(postParametersMap), resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Ensure Web Service is Not Invoked multiple times
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Links the new subscription to the vehicle by posting plan, name, discount, vehicle id,
     * transaction and tax values with newversion set to Y; the reply is only logged.
     */
    private void saveVehiclePlan(String sStripeSubscriptionId) {

        Log.i("INFO", "Save Vehicle Plan");

        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // Get Parameters
        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/savevehicleplan.php";

        Map<String, String> postParametersMap = new HashMap<String, String>();

        // Setup Parameters
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sSubscriptionPlanId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        String sPlanName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");

        String sDiscount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS");

        String sVehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");

        // A missing vehicle id, as when vehicle entry is skipped, is sent as an empty string.
        if (sVehicleId == null) {

            sVehicleId = "";
        }

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("planid", sSubscriptionPlanId);
        postParametersMap.put("planname", sPlanName);
        postParametersMap.put("discount", sDiscount);
        postParametersMap.put("vehicleid", sVehicleId);
        postParametersMap.put("stripesubscriptionid", sStripeSubscriptionId);
        postParametersMap.put("newversion", "Y");
        postParametersMap.put("transactionid", sTransactionId);
        postParametersMap.put("salestaxrate", sSalesTaxRate);
        postParametersMap.put("salestaxamount", sSalesTaxAmount);

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Save Vehicle Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Save Vehicle Plan)... Error Message [" +
                        error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, new JSONObject(postParametersMap), resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Ensure Web Service is Not Invoked multiple times
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Posts the ZIP with plan id and amount; on an error-free reply it saves the ZIP, stores the
     * returned tax rate and amount in the fields and marks the calculation complete before
     * redrawing. On any failure the ZIP is not saved and the flag stays false.
     */
    private void processBillingZipCode(final String sBillingZipCode, String sStripeSubscriptionPlanId, String sOrderAmount) {

        Log.i("INFO", "Process Billing ZIP Code... ZIP Code [" + sBillingZipCode + "], Plan ID [" + sStripeSubscriptionPlanId +
                "], Order Amount [" + sOrderAmount + "]");

        final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", 0);
        String sLocationId = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sEmailAddress = prefs.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Get Parameters
        String sWebServiceURL = "https://ws.backend-service.example/ws/mobile/processbillingzipcode.php";

        Map<String, String> postParametersMap = new HashMap<String, String>();

        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("email", sEmailAddress);
        postParametersMap.put("zipcode", sBillingZipCode);
        postParametersMap.put("planid", sStripeSubscriptionPlanId);
        postParametersMap.put("amount", sOrderAmount);

        Response.Listener<JSONObject> resultsListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Billing ZIP Code) = [" + response.toString() + "]");

                try {

                    boolean bError = response.getBoolean("error");

                    if (bError) {

                        String sErrorMessage = response.getString("errorMessage");

                        // A server refusal leaves the ZIP unsaved, so the next taxable redraw asks
                        // again or retries.
                        displayError("Error", sErrorMessage);
                    }

                    else {

                        // All three keys are read before anything is stored, so a reply missing
                        // any of them throws into the catch and nothing from a partial reply is
                        // kept.
                        String sSalesTaxAmount = response.getString("salesTaxAmount");
                        String sSalesTaxPlanId = response.getString("stripeSubscriptionPlanIdSalesTax");
                        String sSalesTaxRate = response.getString("salesTaxRate");

                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("com.weldetra.FastLaneAutoWash.KEY_BILLING_ZIP_CODE", sBillingZipCode);
                        prefsEditor.commit();

                        Log.i("INFO", "ZIP Code Received... Sales Tax Amount [" + sSalesTaxAmount + "], Sales Tax Rate [" +
                                sSalesTaxRate + "], Sales Tax Plan ID [" + sSalesTaxPlanId + "]");

                        // Qualified names are needed because the locals above shadow these fields.
                        CarWashMemberClubAddBillingStripeFragment.this.sSalesTaxRate = sSalesTaxRate;
                        CarWashMemberClubAddBillingStripeFragment.this.sSalesTaxAmount = sSalesTaxAmount;
                        salesTaxCalculationComplete = true;

                        // With salesTaxCalculationComplete now true and defaultSourceUpdated
                        // already cleared, this redraw shows the tax line and lets the card result
                        // enable registering.
                        refreshView();
                    }
                }

                catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Billing ZIP Code)... Message [" + e.getMessage() + "]");

                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Billing ZIP Code)... Error Message [" +
                        error.getMessage() + "]");

                // Network failure shows a load error; the tax flag stays false, so a later redraw
                // with a saved ZIP repeats the request.
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sWebServiceURL, new JSONObject(postParametersMap), resultsListener, errorListener);

        // Ensure we get an updated response from the web service
        jsonObjectRequest.setShouldCache(false);

        // Ensure Web Service is Not Invoked multiple times
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add to Request Queue
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + sWebServiceURL + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

}
