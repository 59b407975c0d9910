/*
 * Collects billing details for a membership plan and subscribes the signed-in user through Stripe
 * and the app's web services. Plan name, price and id come from the "BUNDLE_PARAMETERS_MAP"
 * argument. The payment method is a card typed into the Stripe widget, a card kept on AppManager,
 * or the default source of the Stripe customer that the host activity fetches and announces by
 * broadcast. Register either tokenizes the card or reuses the source id, then posts the
 * subscription. On success it saves the order and pet plan, redeems any validated coupon or
 * referral code, tags the user and moves to the summary screen.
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
import com.stripe.android.model.Card;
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

public class PetWashMemberClubAddBillingStripeFragment extends Fragment {
    /**
     * Host context, stored by both onAttach overloads and cleared in onDetach; every AlertDialog,
     * the Stripe client and the keyboard lookup use it, so they need the fragment to be attached.
     */
    Context context;

    /**
     * With android.app.Fragment, super.onAttach(Context) calls the Activity overload when the host
     * is an activity, so both overloads can run; each stores the same host, so the second
     * assignment changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is set, shared by the old and new attach callbacks.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_pet_wash_member_club_add_billing_stripe, container, false);
    }

    /**
     * View references filled in onViewCreated; refreshView and the click handlers read them, so
     * refreshView must not run before onViewCreated has assigned them.
     */
    TextView referralCode;
    ImageView enterReferralCodeButton;
    TextView couponCode;
    ImageView enterCouponCodeButton;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    Button registerButton;
    FrameLayout frameLayout;

    /**
     * Created in onStart and unregistered in onStop, so updates about the Stripe customer reach
     * this screen only while it is started.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onViewCreated...");

        // The caller must supply this serialized map; the plan keys read below drive the header,
        // the subscription request and the later order records, and the same map is handed back
        // when the user goes back.
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String planName = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");
        final String monthlyPrice = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_MONTHLY_PRICE");
        final String sPlanId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        ImageView backButton = view.findViewById(R.id.img_pet_wash_member_club_add_billing_back_button);
        // Back returns to plan selection and passes the unchanged parameter map, so the earlier
        // screen can restore the chosen plan.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        // Plan Name
        TextView planNameTextView = view.findViewById(R.id.text_pet_wash_membership_plan_name);
        planNameTextView.setText(planName);

        // Plan Price
        TextView monthlyPriceTextView = view.findViewById(R.id.text_pet_wash_membership_plan_amount);
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        // Only the literal ".00" is removed, so a price of "19.00" shows as "19" after the
        // currency symbol, while "19.50" stays as is; the text ends with " Per Month".
        monthlyPriceTextView.setText(currencySymbol + monthlyPrice.replace(".00", "") + " Per Month");

        // Referral Code
        referralCode = view.findViewById(R.id.text_referral_code_value);
        // The value text and the arrow icon beside it open the same referral dialog, so either one
        // is a touch target.
        referralCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        enterReferralCodeButton = view.findViewById(R.id.img_enter_referral_code);
        // The arrow icons are tinted white so they match the white text of entered values.
        enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterReferralCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterReferralCodeButtonPressed();
            }
        });

        // Coupon Code
        couponCode = view.findViewById(R.id.text_coupon_code_value);
        couponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        enterCouponCodeButton = view.findViewById(R.id.img_enter_coupon_code);
        enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
        enterCouponCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
                enterCouponCodeButtonPressed();
            }
        });

        // Credit/Debit Card
        cardName = view.findViewById(R.id.text_pet_wash_membership_payment_method);
        // Tapping the card name or its arrow shows or hides the Stripe card entry panel instead of
        // opening a separate screen.
        cardName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        selectPaymentMethodButton = view.findViewById(R.id.img_select_payment_method);
        selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
        selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                toggleStripeCardInputContainer();
            }
        });

        stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
        // The card entry panel starts hidden and is only shown through
        // toggleStripeCardInputContainer.
        stripeCardInputWidgetContainer.setVisibility(View.GONE);

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
        // Each field event re-evaluates the panel's done button, so its label switches between
        // "Cancel" and "Save Card" as soon as the widget has or loses a complete card.
        stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
            @Override
            public void onFocusChange(String focusField) {
                Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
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
        stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed DONE for Payment Method");

                // Hide keyboard when done entering credit card information
                InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The current focus can be null once the panel has no focused field, and the
                // activity can be gone, so the keyboard is hidden only when both are present.
                if ((getActivity() != null) && (getActivity().getCurrentFocus() != null)) {
                    keyboard.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // Hide the container
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                // The typed card is copied to AppManager only when no card is kept there yet; a
                // later card stays in the widget, and refreshView and Register still read the
                // widget first, so the newest card wins while this view exists.
                if ((stripeCardInputWidget.getCard() != null) && (AppManager.getInstance().creditDebitCard == null)) {
                    AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                }

                // Updates the card label and enables Register now that a card may be available.
                refreshView();
            }
        });

        // Sets the done button's starting label before the user types anything.
        updateStripeCardInputCompleteButton();

        registerButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed REGISTER");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The button is disabled while a request is in progress so a second tap cannot
                // start another subscription; refreshView later puts back the "Register" text and
                // the enabled state after an error.
                registerButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PROCESSING"));
                registerButton.setEnabled(false);

                // Without a card in the widget or on AppManager, the customer's saved Stripe
                // source is used; when stripeCustomer has not arrived yet, nothing is sent.
                if ((stripeCardInputWidget.getCard() == null) && (AppManager.getInstance().creditDebitCard == null)) {
                    if (AppManager.getInstance().stripeCustomer != null) {
                        String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                        // When default_source is empty, the loop overwrites the value on each
                        // pass, so it ends with the id of the last entry in sources.data; with an
                        // empty list it stays empty.
                        if (defaultSource.isEmpty() && (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
                            JSONArray sourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                            for (int i = 0; i < sourcesArray.length(); i++) {
                                JSONObject source = sourcesArray.optJSONObject(i);
                                defaultSource = source.optString("id");
                            }
                        }
                        // The saved source id goes to the server in the same "source" field that a
                        // new card token uses.
                        subscribeCustomer(defaultSource, sPlanId);
                    }
                } else {
                    try {
                        // The client is built with the publishable key from AppManager; the card
                        // details go to Stripe here, and only the resulting token id is sent to
                        // the app's server.
                        Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());

                        // A card in the widget takes precedence over the one kept on AppManager,
                        // the same order refreshView uses for the label.
                        Card card = stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;

                        // Token creation is asynchronous; success continues in subscribeCustomer,
                        // while failure shows Stripe's message and refreshView makes Register
                        // usable again.
                        stripe.createToken(card, new TokenCallback() {
                            @Override
                            public void onSuccess(Token token) {
                                // Send token to the server
                                String tokenId = token.getId();
                                Log.i("INFO", "Got Stripe Token (REGISTER Button)... Token ID [" + tokenId + "]");
                                subscribeCustomer(tokenId, sPlanId);
                            }

                            public void onError(Exception error) {
                                displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                refreshView();
                            }
                        });
                    } catch (Exception exception) {
                        // Any exception thrown while starting tokenization gets the same recovery
                        // as a token error: a generic alert, then a refresh that re-enables the
                        // button.
                        displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                        refreshView();
                    }
                }
            }
        });

        // Draws the starting state: the card label, the coupon and referral prompts, and Register
        // enabled only when a payment method is known.
        refreshView();
    }

    /**
     * The receiver is registered before stripeGetCustomer is called, so a broadcast sent as soon
     * as the customer arrives is not missed.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStart...");
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");

        // A new receiver is made on each start, and onStop unregisters that same instance.
        broadcastReceiver = new PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment.this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onStop...");
        super.onStop();

        // Matches the registration in onStart; this keeps the receiver from calling refreshView
        // after the screen has stopped.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubAddBillingStripeFragment onDetach...");
        super.onDetach();
        // Dropped here so the fragment does not keep the host after it is detached.
        context = null;
    }

    /**
     * Null until the server accepts a code; validation success sets them, and payment success, the
     * order record and the labels read them. A rejected code leaves the earlier value in place.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;

    /**
     * Rebuilds the card label, coupon and referral labels and Register's text, enabled state and
     * background from current state. Card sources are checked in this order: the widget card, the
     * AppManager card, then the Stripe customer's saved sources. The button is enabled only when
     * one of them yields a card.
     */
    private void refreshView() {
        Log.i("", "Refresh View...");

        boolean isEnabled = false;

        // Theme colour from the app content styles; it is used only when it is non-empty and
        // contains "rgb", and otherwise the bundled enabled drawable stays.
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // getDrawable with a theme argument exists only from Lollipop on, so older devices use the
        // one-argument form; this starts as the disabled look.
        Drawable processPaymentButtonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

        int cardTextColor = Color.rgb(255, 255, 0);

        String sCardName = "Please select a card";
        // A widget card or an AppManager card enables Register and shows that card in white.
        if ((stripeCardInputWidget.getCard() != null) || (AppManager.getInstance().creditDebitCard != null)) {
            // Shows brand and last four digits, for example a card with brand "Visa" and last4
            // "4242" becomes "Visa (**** 4242)".
            sCardName = stripeCardInputWidget.getCard() != null ? stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")" : AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";

            processPaymentButtonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Override the Button Drawable if there is a Car Wash Membership Action Button Color
            if ((!carWashMembershipActionButtonColor.isEmpty()) && (carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {
                // The configured colour replaces the drawable with a rectangle of 8 dp corner
                // radius filled with that colour.
                int carWashMembershipActionButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable buttonDrawable = new GradientDrawable();
                buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                buttonDrawable.setColor(carWashMembershipActionButtonColorValue);
                processPaymentButtonDrawable = buttonDrawable;
            }

            cardTextColor = Color.rgb(255, 255, 255);
            isEnabled = true;
        } else if (AppManager.getInstance().stripeCustomer != null) {
            // Without a local card, the saved sources on the fetched Stripe customer are used to
            // build the label.
            String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
            if ((AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null) && (AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)) {
                JSONArray sourcesArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                String brand = null;
                String last4 = null;
                // Each pass keeps the current entry's brand and last4 and stops at the entry whose
                // id equals default_source. Given sources A and B with default_source B, the label
                // shows B. With no match, the last entry's values remain.
                for (int i = 0; i < sourcesArray.length(); i++) {
                    JSONObject source = sourcesArray.optJSONObject(i);
                    brand = source.optString("brand");
                    last4 = source.optString("last4");
                    if ((source.optString("id") != null) && (source.optString("id").equals(defaultSource))) {
                        break;
                    }
                }
                // optString returns "" rather than null, so these stay null only when sources.data
                // is empty; then the label keeps its prompt and Register stays disabled.
                if ((brand != null) && (last4 != null)) {
                    sCardName = brand + " (**** " + last4 + ")";

                    processPaymentButtonDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

                    // Override the Button Drawable if there is a Car Wash Membership Action Button Color
                    if ((!carWashMembershipActionButtonColor.isEmpty()) && (carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {
                        int carWashMembershipActionButtonColorValue = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                        GradientDrawable buttonDrawable = new GradientDrawable();
                        buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        buttonDrawable.setShape(GradientDrawable.RECTANGLE);
                        buttonDrawable.setColor(carWashMembershipActionButtonColorValue);
                        processPaymentButtonDrawable = buttonDrawable;
                    }

                    cardTextColor = Color.rgb(255, 255, 255);
                    isEnabled = true;
                }
            }
        }
        cardName.setText(sCardName);
        cardName.setTextColor(cardTextColor);

        // Yellow "Enter to save" marks a code not yet entered; a validated code is shown in white.
        String couponText = couponCodeValue == null ? "Enter to save" : couponCodeValue;
        int couponTextColor = couponCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        couponCode.setText(couponText);
        couponCode.setTextColor(couponTextColor);

        String referralText = referralCodeValue == null ? "Enter to save" : referralCodeValue;
        int referralTextColor = referralCodeValue == null ? Color.rgb(255, 255, 0) : Color.rgb(255, 255, 255);
        referralCode.setText(referralText);
        referralCode.setTextColor(referralTextColor);

        // Writing "Register" here also undoes the processing text set by the click handler
        // whenever an error path calls refreshView.
        registerButton.setText("Register");
        registerButton.setEnabled(isEnabled);
        registerButton.setBackground(processPaymentButtonDrawable);
    }

    /**
     * Calls refreshView on the fragment passed in whenever the fetched Stripe customer is
     * announced, so the saved card label and Register state follow the latest customer data.
     */
    public class PetWashMemberClubAddBillingStripeFragmentReceiver extends BroadcastReceiver {
        private PetWashMemberClubAddBillingStripeFragment fragment = null;

        public PetWashMemberClubAddBillingStripeFragmentReceiver(PetWashMemberClubAddBillingStripeFragment specifiedFragment) {
            this.fragment = specifiedFragment;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i("", "PetWashMemberClubAddBillingStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Checks the action again even though the filter only lists this one action.
            if (intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                fragment.refreshView();
            }
        }
    }

    /**
     * Shows a dialog for the referral code; Done closes it, then empty input gets an alert and
     * other input is checked by the server.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Built on the stored context, so the fragment must be attached when this runs.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog provides the container once the view
        // is set.
        final View dialogView = inflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);

        Button cancelButton = dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText referralCodeEditText = dialogView.findViewById(R.id.input_referral_code);
                String referralCodeText = referralCodeEditText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Referral Code [" + referralCodeText + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog is dismissed first so the follow-up alert or the server result
                // appears on its own.
                alertDialog.dismiss();

                // Input is trimmed first, so a code of only spaces counts as empty and is not
                // sent.
                if (referralCodeText.isEmpty()) {
                    displayMissingReferralCodeAlert();
                } else {
                    validateReferralCode(referralCodeText);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Alert shown when Done is pressed with no referral code; it only dismisses itself.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a referral code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows either the server's errorMessage or the generic network message from
     * validateReferralCode.
     */
    private void displayReferralCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Referral Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same flow as the referral dialog but with the coupon layout; a non-empty trimmed code goes
     * to validateCouponCode.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);

        Button cancelButton = dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText couponCodeEditText = dialogView.findViewById(R.id.input_coupon_code);
                String couponCodeText = couponCodeEditText.getText().toString().trim();

                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCodeText + "]");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                alertDialog.dismiss();

                // A blank code gets an alert instead of a server call.
                if (couponCodeText.isEmpty()) {
                    displayMissingCouponCodeAlert();
                } else {
                    validateCouponCode(couponCodeText);
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Alert shown when Done is pressed with no coupon code.
     */
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows the coupon validation error from the server or the generic network message.
     */
    private void displayCouponCodeErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Any visibility other than GONE, including INVISIBLE, is treated as shown and becomes GONE;
     * the refresh after it updates the card label.
     */
    private void toggleStripeCardInputContainer() {
        int containerVisibility = stripeCardInputWidgetContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(containerVisibility);

        refreshView();
    }

    /**
     * getCard returns null until the widget holds usable card details, so the panel button reads
     * "Cancel" in grey until then and "Save Card" in dark red after.
     */
    private void updateStripeCardInputCompleteButton() {
        String buttonTitle = stripeCardInputWidget.getCard() != null ? "Save Card" : "Cancel";
        int buttonColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);

        stripeCardInputCompleteButton.setText(buttonTitle);
        stripeCardInputCompleteButton.setTextColor(buttonColor);
    }

    /**
     * Shared alert for tokenization, subscription and parsing failures; callers follow it with
     * refreshView to re-enable Register.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Made fresh in processSuccessfulPayment and sent by the order, coupon and subscription
     * requests that read it afterwards; it holds "" until the first success.
     */
    String sTransactionId = "";

    /**
     * Runs after the server returns a subscription id. It sets a new transaction id, then queues
     * the order record, pet plan and any coupon or referral redemption. It also tags the user as
     * subscribed and shows a confirmation whose OK opens the summary screen.
     */
    private void processSuccessfulPayment(final String stripeSubscriptionId) {
        Log.i("INFO", "Process Successful Payment... Stripe Subscription ID [" + stripeSubscriptionId + "]");

        // Set before the follow-up requests below are built, so all of them carry this same
        // lower-case UUID.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        registerButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PAYMENT_SUCCESSFUL"));

        // Removing the first hyphen of a UUID leaves its first ten characters as hex digits. For
        // example "3f2a9c1e-7b4d-..." becomes "3f2a9c1e7b4d-...", is cut to "3f2a9c1e7b", then
        // shown as "3F2A9C1E7B".
        String orderId = UUID.randomUUID().toString();
        orderId = orderId.replaceFirst("-", "");
        orderId = orderId.substring(0, 10);
        orderId = orderId.toUpperCase();

        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // The order id made above is stored with the plan and subscription id, and the
        // confirmation dialog shows it to the user.
        saveSubscriptionOrderDetails(orderId, parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID"), stripeSubscriptionId);

        // Save Pet Plan
        savePetPlan(stripeSubscriptionId);

        // Only codes the server accepted earlier are redeemed; "N" is sent as the processed flag.
        if (couponCodeValue != null) {
            processCouponCode(couponCodeValue, "N");
        }
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        // Building the tag object can only fail with JSONException, which is logged without
        // stopping the success flow.
        try {
            JSONObject jsonTag = new JSONObject();
            jsonTag.put("activeSubscription", "Y");
            OneSignal.sendTags(jsonTag);
        } catch (JSONException e) {
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }

        // Also keep the active subscription tag as a preference
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The same flag is kept locally; commit writes it synchronously, so it is stored before
        // the confirmation appears.
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.weldetra.FastLaneAutoWash.KEY_ONESIGNAL_TAG_ACTIVE_SUBSCRIPTION", "Y");
        sharedPreferencesEditor.commit();

        String planName = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");

        // Moving on is tied to OK, so the user sees the order id before the summary fragment
        // replaces this screen.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Registration Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and you are now subscribed to " + planName + ". Your order ID is " + orderId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        displayNextView();
                    }
                });
        alertDialog.show();
    }

    /**
     * Opens the summary with no parameter map, since the plan details are not needed there.
     */
    public void displayNextView() {
        Log.i("INFO", "Display Next View...");

        ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
    }

    // URL-encodes a query parameter value
    private static String encodeQueryValue(String value) {
        // Null input returns null; no exception is thrown.
        if (value == null) {
            return null;
        }
        try {
            // Form-encodes the value, so "a b&c" becomes "a+b%26c"; UTF-8 is always supported, so
            // the fallback to the raw value does not normally run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Asks the server whether the referral code is valid for the stored email. The code is kept
     * only on success, and every failure ends in an error alert.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // The email and code are encoded because they come from user input and preferences; the
        // app id is added as is.
        String url = "https://www.vendorapi.example/ws/mobile/validatereferralcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + encodeQueryValue(sUserEmailAddress) + "&referralcode=" + encodeQueryValue(referralCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when "error" is missing or not a boolean, which sends the
                    // response to the generic error alert in the catch block.
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    } else {
                        // Kept only after the server accepts it; refreshView then shows it in
                        // place of the prompt.
                        referralCodeValue = referralCode;

                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayReferralCodeErrorAlert(errorMessage);
                }
            }
        };

        // Network failures and non-success HTTP replies both get the same generic message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayReferralCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

        // Caching is off so each check reaches the server and no earlier answer is reused.
        webServiceRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Checks the coupon code the same way the referral code is checked, and stores it only when
     * the server accepts it.
     */
    private void validateCouponCode(final String couponCode) {
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // The coupon check is sent with a zero total and source MEMBER, so it is not checked
        // against an order amount.
        String url = "https://www.vendorapi.example/ws/mobile/validatecouponcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + encodeQueryValue(sUserEmailAddress) + "&couponcode=" + encodeQueryValue(couponCode) + "&total=0.00&source=MEMBER";

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayCouponCodeErrorAlert(errorMessage);
                    } else {
                        couponCodeValue = couponCode;

                        refreshView();
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                    displayCouponCodeErrorAlert(errorMessage);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                String errorMessage = "An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.";
                displayCouponCodeErrorAlert(errorMessage);
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

        webServiceRequest.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts the Stripe token or saved source id with the plan to the subscription service. A JSON
     * reply with "stripeSubscriptionId" leads to processSuccessfulPayment. Any error or parse
     * failure shows an alert and re-enables Register through refreshView.
     */
    private void subscribeCustomer(String tokenId, String subscriptionPlanId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + tokenId + "], Subscription Plan ID [" + subscriptionPlanId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        String url = "https://www.vendorapi.example/ws/mobile/" + "stripesubscribecustomer.php";

        // The request body carries app id, email, source, plan, location and transaction id; the
        // email and location come from shared preferences, with "" when they are unset.
        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sUserEmailAddress);
        postParametersMap.put("source", tokenId);
        postParametersMap.put("planid", subscriptionPlanId);
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("transactionid", sTransactionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                        refreshView();
                    } else {
                        // getString throws when the id is missing, so a reply with error false but
                        // no subscription id ends in the generic payment error.
                        String stripeSubscriptionId = response.getString("stripeSubscriptionId");
                        processSuccessfulPayment(stripeSubscriptionId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");
                    String errorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                    displayChargeProcessingError(errorMessage);
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a network response, for example on a timeout, the status code is logged
                // as 0 and the raw data as "".
                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                String rawData = (error.networkResponse != null && error.networkResponse.data != null) ? new String(error.networkResponse.data) : "";
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                String errorMessage = "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.";
                displayChargeProcessingError(errorMessage);
                refreshView();
            }
        };

        // Passing a non-null body makes Volley send this as a POST with a JSON body; the
        // validation requests pass null and are sent as GET.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener);

        webServiceRequest.setShouldCache(false);

        // A retry count below one means Volley does not resend the request after a failure, so a
        // payment is submitted at most once per tap.
        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Redeems a validated coupon for the plan and transaction; the reply is only logged, so a
     * failure here does not affect the completed subscription.
     */
    private void processCouponCode(String couponCode, String alreadyProcessed) {
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + alreadyProcessed + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String selectedSubscriptionPlanId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");

        // The processed flag, plan id and the transaction id set in processSuccessfulPayment go
        // into the query string along with the encoded email and code.
        String url = "https://www.vendorapi.example/ws/mobile/" + "processcouponcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + encodeQueryValue(sUserEmailAddress) + "&couponcode=" + encodeQueryValue(couponCode) + "&processed=" + alreadyProcessed + "&source=MEMBER&planid=" + selectedSubscriptionPlanId + "&transactionid=" + sTransactionId;

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response is not checked, so the app carries on whether or not redemption
                // succeeded.
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

        webServiceRequest.setShouldCache(false);

        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Reports the validated referral code with location and email; both the reply and any error
     * are only logged.
     */
    private void processReferralCode(String referralCode) {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.vendorapi.example/ws/mobile/" + "processreferralcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + sLocationId + "&email=" + encodeQueryValue(sUserEmailAddress) + "&referralcode=" + encodeQueryValue(referralCode);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, null, responseListener, errorListener);

        webServiceRequest.setShouldCache(false);

        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Posts the order record. Discount is always "N", and couponcode is "" when no coupon was
     * validated. A reply makes the host activity reload the app content.
     */
    private void saveSubscriptionOrderDetails(String orderId, String planId, String stripeSubscriptionId) {
        Log.i("INFO", "Save Subscription Order Details... Order Reference ID [" + orderId + "], Subscription Plan ID [" + planId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // A null coupon is sent as "" so the key is present in the body.
        String couponCodeValueToUse = this.couponCodeValue != null ? this.couponCodeValue : "";

        String url = "https://www.vendorapi.example/ws/mobile/" + "savesubscriptiondetails.php";

        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sUserEmailAddress);
        postParametersMap.put("orderid", orderId);
        postParametersMap.put("planid", planId);
        postParametersMap.put("locationid", sLocationId);
        postParametersMap.put("discount", "N");
        postParametersMap.put("stripesubscriptionid", stripeSubscriptionId);
        postParametersMap.put("couponcode", couponCodeValueToUse);
        postParametersMap.put("transactionid", sTransactionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // After the order is stored, the host activity reloads app content with a source
                // naming the purchase, so the new membership can show on other screens.
                Log.i("INFO", "Web Service Response (Save Subscription Order Details) = [" + response.toString() + "]");
                ((BaseActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_PET_WASH_MEMBERSHIP_PURCHASED");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Subscription Order Details)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener);

        webServiceRequest.setShouldCache(false);

        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * Posts the plan with the subscription id and the discount value passed in the argument map;
     * the reply is only logged and does not affect the confirmation flow.
     */
    private void savePetPlan(String stripeSubscriptionId) {
        Log.i("INFO", "Save Pet Plan");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserEmailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        String url = "https://www.vendorapi.example/ws/mobile/" + "savepetplan.php";

        Map<String, String> postParametersMap = new HashMap<String, String>();

        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String planId = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_ID");
        String planName = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PLAN_NAME");
        // Read from the same argument map as the plan; it is whatever value the plan selection
        // screen stored under this key.
        String discount = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNTED_PLANS");

        // The pet id is sent as "".
        postParametersMap.put("petid", "");
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sUserEmailAddress);
        postParametersMap.put("planid", planId);
        postParametersMap.put("planname", planName);
        postParametersMap.put("discount", discount);
        postParametersMap.put("stripesubscriptionid", stripeSubscriptionId);

        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Pet Plan) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Pet Plan)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener);

        webServiceRequest.setShouldCache(false);

        webServiceRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(webServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }
}
