package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.CarWashExtraItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;
import com.stripe.android.view.CardInputWidget.CardInputListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API connection callbacks so the wallet client built in onViewCreated
 * reports to this fragment; those callbacks only log. All screen inputs arrive as one serializable
 * map under the argument key BUNDLE_PARAMETERS_MAP, and each method re-reads the values it needs
 * from the arguments instead of caching them in fields, so the map is the single source for
 * program, price, vehicle and activation settings.
 */
public class CarWashServicesPaymentStripeFragment extends Fragment implements ConnectionCallbacks, OnConnectionFailedListener {

    /**
     * Host context stored on attach and set to null in onDetach; the alert helpers that can run
     * from late network callbacks check it and return early when it is null.
     */
    Context context;

    FrameLayout frameLayout;
    /**
     * Views looked up once in onViewCreated; refreshView rewrites their text, colors and
     * visibility from the current amounts and selections, so any new row that depends on the
     * amounts should be updated there as well.
     */
    TextView programName, paymentAmount, stripeCardInputCompleteButton, referralCode, couponCode, vehicleDescription, cardTitle, cardName;
    /**
     * Shown only when the arguments mark a vehicle as required; refreshView sets its visibility on
     * every pass.
     */
    RelativeLayout vehicleRow;
    /**
     * Stripe card entry widget; its getCard result is checked before the stored AppManager card
     * wherever a payment source is chosen.
     */
    CardInputWidget stripeCardInputWidget;
    RelativeLayout stripeCardInputWidgetContainer;
    /**
     * Image buttons that share click handlers with the text views beside them, so either tap
     * target opens the same dialog or screen.
     */
    ImageView selectVehicleButton, selectPaymentMethodButton, enterReferralCodeButton, enterCouponCodeButton;

    /**
     * Built in onViewCreated only when the screen neither hands off to another fragment nor
     * redirects to vehicle selection; in those two cases it stays null, which is why onStart and
     * onStop repeat the same tests before connecting or disconnecting it.
     */
    GoogleApiClient googleApiClient;
    /**
     * True only after the isReadyToPay check succeeds and the styles do not switch the wallet off;
     * refreshView then shows the wallet container and hides the regular Pay button and card row.
     */
    boolean androidPayEnabled;

    FrameLayout androidPayButtonContainer;

    /**
     * A Pay tap changes its label to a processing text and disables it; every failure path calls
     * refreshView, which applies the label and enabled state again so the user can retry.
     */
    Button payButton;

    /**
     * Each code stays null until the server accepts it; a non-null value replaces the row's prompt
     * with the code and, after a successful payment, triggers the matching report call.
     */
    String referralCodeValue = null;
    String couponCodeValue = null;

    /**
     * All amounts are currency units held as doubles. refreshView recomputes every one of them
     * except couponCodeAmountOffDollars, which only a successful coupon validation sets, so a
     * coupon survives refreshes while balance, price, tax and card charge follow the latest
     * inputs.
     */
    double accountBalanceDollars = 0.00, accountBalanceDollarsUpdated, creditCardChargeAmountDollars, programPriceDollars, couponCodeAmountOffDollars = 0.00, salesTaxDollars = 0.00;

    /**
     * Created and registered in onStart and unregistered in onStop; when onStart skips
     * registration it is never created, so onStop must skip unregistering under the same
     * conditions.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Starts false, so when the out-of-service check is requested the Pay button stays disabled
     * until the status reply reports the wash as open.
     */
    boolean carWashOpen = false;
    /**
     * Marks the automatic coupon validation started in onViewCreated so that a rejection from the
     * server shows no alert for a code the user never typed.
     */
    boolean checkingCouponCodeAutoApply = false;
    /**
     * Set to a fresh lowercase UUID in processSuccessfulPayment and sent by processCouponCode, so
     * the coupon report must run after that assignment; it is an empty string before any
     * successful payment.
     */
    String sTransactionId = "";

    /**
     * Both attach overloads route to onAttachToContext, so the context field is set whichever one
     * the platform version invokes; when both run, they store the same host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place where the context field is assigned, shared by both attach overloads.
     */
    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onCreateView...");
        // Inflates with attachToRoot false because the framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_services_payment_stripe, container, false);
    }

    /**
     * Wires every control and starts the asynchronous work: the wallet readiness check, the
     * background and logo image loads, and an optional automatic coupon validation. The
     * JSONException catch covers the getJSONObject and getString calls on appContent, so a missing
     * styles or carwashservices entry stops setup at that step and the controls after it stay
     * unwired.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onViewCreated...");
        try {
            // Get the passed parameters.
            final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // Every value here is a String. activationMethod, timeCharge, hideCarWashPrice and
            // vehicleRequired are dereferenced with equals below, so the map must contain each of
            // them; vehicleId may be null or empty, which both count as no vehicle selected.
            final String selectedProgramName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
            final String selectedProgramPrice = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_PRICE");
            String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");
            String timeCharge = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_TIME_CHARGE");
            String hideCarWashPrice = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_HIDE_PRICE");
            String vehicleRequired = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_REQUIRED");
            String vehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");

            Log.i("INFO", "Retrieved Payment Parameters for Program [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Activation Method [" + activationMethod + "]");

            // Check the case of a NAYAX machine. If one is found, transfer control to the appropriate fragment for processing.
            if (activationMethod.equals("nayax")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesNayaxStripe", "", false, parametersMap);
                // Returning here skips building googleApiClient and every view setup; onStart and
                // onStop test the same activation method so they never touch the unbuilt client or
                // an unregistered receiver.
                return;
            }

            // Check the vehicle requirement. If a vehicle is required but none is selected, go to the vehicle selection first.
            if (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
                // The vehicle screen replaces this one before any view setup; the return also
                // leaves googleApiClient unbuilt, matching the vehicleIdRequired test that onStart
                // and onStop use.
                selectVehicleButtonPressed();
                return;
            }

            // Create a Google API Client to support Android Pay options.
            googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(1).setTheme(1).build())
                .build();

            // Configure allowable payment methods.
            IsReadyToPayRequest isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                    .addAllowedCardNetwork(4)
                    .addAllowedCardNetwork(5)
                    .addAllowedCardNetwork(1)
                    .addAllowedCardNetwork(2)
                    .addAllowedCardNetwork(3)
                    .addAllowedCardNetwork(6)
                    .build();

            // Check if Android Pay should be presented as an option to the user or not.
            PendingResult<BooleanResult> pendingResult = Wallet.Payments.isReadyToPay(googleApiClient, isReadyToPayRequest);
            // The callback first resets androidPayEnabled to false, so a failed status, a false
            // value or the styles override all leave the regular Pay button in place; only a
            // successful true result without the override creates the wallet button and redraws.
            pendingResult.setResultCallback(new ResultCallback<BooleanResult>() {
                @Override
                public void onResult(BooleanResult booleanResult) {
                    Log.i("INFO", "Android Pay Check Complete...");
                    androidPayEnabled = false;
                    if (booleanResult.getStatus().isSuccess()) {
                        if (booleanResult.getValue()) {
                            String sAndroidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                            // Only the exact string Y switches the wallet off; a missing key
                            // yields an empty string from optString and leaves it available.
                            boolean androidPayDisabled = (sAndroidPayDisabled == null || !"Y".equals(sAndroidPayDisabled)) ? false : true;
                            Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");
                            if (!androidPayDisabled) {
                                androidPayEnabled = true;

                                // The wallet request built here takes its estimated total from
                                // creditCardChargeAmountDollars as last computed by refreshView,
                                // which already ran during onViewCreated.
                                createAndroidPayButton();

                                // Refresh the fragment to hide controls based on Android Pay flag.
                                refreshView();
                            }
                        }
                        else {
                            Log.i("INFO", "Android Pay is NOT Enabled!");
                        }
                    }
                }
            });

            // Use Picasso library to dynamically set the background image.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // A detached ImageView serves only as Picasso's target; in onSuccess its drawable
            // becomes the container background, either as loaded or blurred.
            final ImageView imageView = new ImageView(view.getContext());

            // Get a container object to control the background.
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_payment_container);
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Blur the background image if specified by the app.
                    String sBlurFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // With a non-empty flag other than Y the image is used as loaded. An empty
                    // flag or Y falls to the blur branch, so blurring is what happens when the
                    // styles have no such key.
                    if (!sBlurFlag.isEmpty() && (sBlurFlag.isEmpty() || !sBlurFlag.equals("Y"))) {
                        frameLayout.setBackground(imageView.getDrawable());
                    }
                    else {
                        // Blur a copy of the image scaled down to 25%, then scale it back up.
                        try {
                            Bitmap inputBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy keeps the blur cheap; e.g. a 1080x1920
                            // image becomes 270x480, is blurred, then is scaled by 4 back to
                            // 1080x1920. The int casts truncate, so a 1001-pixel width becomes 250
                            // and comes back as 1000.
                            int scaledBitmapWidth = (int) ((double) inputBitmap.getWidth() * 0.25);
                            int scaledBitmapHeight = (int) ((double) inputBitmap.getHeight() * 0.25);
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, scaledBitmapWidth, scaledBitmapHeight, false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                            int scaledBitmapWidth2 = (int) ((double) blurredBitmap.getWidth() * 4.0);
                            int scaledBitmapHeight2 = (int) ((double) blurredBitmap.getHeight() * 4.0);
                            imageView.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, scaledBitmapWidth2, scaledBitmapHeight2, false));
                            frameLayout.setBackground(imageView.getDrawable());
                        } catch (OutOfMemoryError e) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            // If any of the bitmap allocations runs out of memory, the unblurred
                            // drawable still held by imageView is used, so the screen keeps a
                            // background either way.
                            frameLayout.setBackground(imageView.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // A failed load leaves the container background unchanged; nothing else
                    // depends on the image.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Use Picasso library to dynamically set the logo image.
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").getString("carWashLogoImageUrl");
            ImageView carWashLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            // Picasso rejects an empty path string, so an empty configured URL is passed as null,
            // which loads no logo instead of throwing.
            Picasso.with(context).load(carWashLogoImageUrl.isEmpty() ? null : carWashLogoImageUrl).into(carWashLogoImage);

            // If this is a time-based charge, modify the message on the screen to say that the user will pay after finishing the service.
            if (timeCharge.equals("Y")) {
                TextView paymentBodyText = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);
                String instructions = "Once you finish washing, show your paper ticket to the cashier and push the pay button below!";
                paymentBodyText.setText(instructions);
            }

            // Get the program name, payment amount, and vehicle row views.
            programName = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
            paymentAmount = (TextView) view.findViewById(R.id.text_car_wash_services_payment_amount);
            vehicleRow = (RelativeLayout) view.findViewById(R.id.vehicle_row);

            // Handle displaying the total cost of the order.
            RelativeLayout carWashServicesTotalRow = (RelativeLayout) view.findViewById(R.id.car_wash_services_total_row);
            // Only the exact value Y hides the total row; any other value keeps it visible.
            carWashServicesTotalRow.setVisibility(hideCarWashPrice.equals("Y") ? View.GONE : View.VISIBLE);

            // Get the referral code views.
            referralCode = (TextView) view.findViewById(R.id.text_referral_code_value);
            // The code text and the image beside it both open the referral dialog; the handler
            // plays a click before delegating.
            referralCode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });
            enterReferralCodeButton = (ImageView) view.findViewById(R.id.img_enter_referral_code);
            enterReferralCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterReferralCodeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterReferralCodeButtonPressed();
                }
            });

            // Get the coupon code views.
            couponCode = (TextView) view.findViewById(R.id.text_coupon_code_value);
            // Same pairing as the referral row: the coupon text and its image both open the coupon
            // dialog.
            couponCode.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });
            enterCouponCodeButton = (ImageView) view.findViewById(R.id.img_enter_coupon_code);
            enterCouponCodeButton.setColorFilter(Color.rgb(255, 255, 255));
            enterCouponCodeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    enterCouponCodeButtonPressed();
                }
            });

            // Handle the hiding of the coupon code section if specified.
            String hideCouponUsageOption = AppManager.getInstance().appContent.getJSONObject("styles").optString("hideSingleWashCouponCodeEntry");
            RelativeLayout couponCodeRow = (RelativeLayout) view.findViewById(R.id.coupon_code_row);
            // A Y value hides the whole coupon row; the automatic coupon validation further down
            // still runs regardless of this setting.
            couponCodeRow.setVisibility(hideCouponUsageOption.equals("Y") ? View.GONE : View.VISIBLE);

            // Get the vehicle row views.
            vehicleDescription = (TextView) view.findViewById(R.id.text_vehicle_description);
            // The vehicle description and its image both leave this screen for vehicle selection,
            // which receives the same argument map.
            vehicleDescription.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });
            selectVehicleButton = (ImageView) view.findViewById(R.id.img_select_vehicle);
            selectVehicleButton.setColorFilter(Color.rgb(255, 255, 255));
            selectVehicleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    selectVehicleButtonPressed();
                }
            });

            // Get the payment method row views.
            cardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);
            cardName = (TextView) view.findViewById(R.id.text_car_wash_services_payment_method);
            // Tapping the payment method text or its image toggles the card entry panel rather
            // than opening a separate screen.
            cardName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });
            selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
            selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
            selectPaymentMethodButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    toggleStripeCardInputContainer();
                }
            });

            // Get the Stripe card input views.
            stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
            // The card entry panel starts hidden; the payment method row toggles it and its DONE
            // text closes it.
            stripeCardInputWidgetContainer.setVisibility(View.GONE);
            stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
            // Every field event re-evaluates the DONE label, because the widget's getCard returns
            // a card only once its fields form a valid card, which flips the label from Cancel to
            // Save Card.
            stripeCardInputWidget.setCardInputListener(new CardInputListener() {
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

            // Get the DONE button and associated listener for the Stripe card input.
            stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
            stripeCardInputCompleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed DONE for Payment Method");

                    // Close the keyboard.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getActivity is null after detach and getCurrentFocus is null when no view
                    // holds focus; either case skips hiding the keyboard instead of throwing.
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                    stripeCardInputWidgetContainer.setVisibility(View.GONE);

                    // The widget card is copied into the shared AppManager field only when none is
                    // stored yet, so the first saved card is kept there; refreshView and
                    // executePayment still check the widget first, so a card currently in the
                    // widget takes precedence on this screen.
                    if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                        AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                    }

                    // Redraws so the payment method label shows the brand and last four digits and
                    // the Pay button becomes enabled when a card is now available.
                    refreshView();
                }
            });
            // Sets the initial label and color before any card is typed, when getCard still
            // returns null.
            updateStripeCardInputCompleteButton();

            androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);
            payButton = (Button) view.findViewById(R.id.button_car_wash_services_pay);
            payButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed Pay");
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    // The label and disabled state hold until a path ends: success moves to
                    // another screen, and each failure callback calls refreshView, which applies
                    // the label and enabled state again.
                    payButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PROCESSING"));
                    payButton.setEnabled(false);

                    // Get the currency symbol and the app's default language code.
                    String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                    String languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");

                    // Check the case of a pre-authorization operation required.
                    String sPreAuthAmount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
                    // The pre-authorization amount must be a numeric string; Double.valueOf throws
                    // on null or non-numeric text. Any value above 0 takes the pre-authorization
                    // path on a tap, whatever the balance or coupon.
                    Double dPreAuthAmount = Double.valueOf(sPreAuthAmount);
                    if (dPreAuthAmount > 0) {
                        String message = "You will be pre-authorized up to " + currencySymbol + sPreAuthAmount + " to use this service. Your total amount due will be based on the amount of time you used.";
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Pre-Authorization Notice");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Passing true makes executePayment hand its token to
                                // preAuthorizeCharge instead of executeCharge.
                                executePayment(true);
                            }
                        });
                        alertDialog.show();
                    }
                    else {
                        // If part of the user's stored balance was applied, tell the user how much was taken from the balance and how much is charged to the card.
                        if (creditCardChargeAmountDollars > 0) {
                            // Example with a minimum charge of 0.50: balance 10.50 against a 10.00
                            // price and 0.80 tax leaves 0.30, raised to the 0.50 minimum, so the
                            // new balance is 0.20 and this dialog reports 10.30 taken from the
                            // wallet.
                            if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                                double accountBalanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;

                                // Create a message to let the user know of the split payment.
                                String message = "We were able to apply " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceUsed) + " from your app wallet to this order. The remaining payment amount is " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " and your new wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                // Only the language code it gets a translated message; every other
                                // code keeps the English text built above.
                                if (languageCode.equals("it")) {
                                    message = "Abbiamo potuto prelevare " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceUsed) + " dal saldo del tuo credito prepagato per quest'ordine. L'importo residuo da pagare e di " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + " ed il nuovo saldo del credito prepagato e di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                }

                                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CONGRATULATIONS"));
                                alertDialog.setMessage(message);
                                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        executePayment(false);
                                    }
                                });
                                alertDialog.show();
                            }
                            else {
                                // No balance was applied, so the card is charged at once without
                                // an intermediate dialog.
                                executePayment(false);
                            }
                        } else {
                            // Create a message describing the logic behind the charges to the user's account.
                            boolean updatedAccountBalance = false;
                            // Reached when creditCardChargeAmountDollars is 0, meaning balance and
                            // coupon cover the order; no server charge is made, and the dialog's
                            // OK goes straight to processSuccessfulPayment, which saves the order
                            // and pushes the new balance.
                            if (accountBalanceDollars != accountBalanceDollarsUpdated) {
                                updatedAccountBalance = true;
                            }
                            boolean usedCoupon = false;
                            if (couponCodeAmountOffDollars > 0.00) {
                                usedCoupon = true;
                            }
                            // Unlike the label in refreshView, this keeps the .00 suffix, so a
                            // 12.00 order reads 12.00 here.
                            String priceOfBundle = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars);
                            String message = "";
                            // When neither balance nor coupon was used, for example a program
                            // priced at zero, message stays empty and the dialog shows only its
                            // title and OK button.
                            if (updatedAccountBalance && usedCoupon) {
                                double accountBalanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                                message = "The cost of this " + currencySymbol + priceOfBundle + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon and " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceUsed) + " from your wallet balance, so no additional payment is needed.";
                            } else if (updatedAccountBalance) {
                                message = "Your account balance of " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " was enough to fully cover this " + currencySymbol + priceOfBundle + " order, so no additional payment is needed. Your new app wallet balance is " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                if (languageCode.equals("it")) {
                                    message = "Il tuo credito prepagato di " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollars) + " e abbastanza per coprire l'ordine di " + currencySymbol + priceOfBundle + " non e necessario un pagamento aggiuntivo. Il tuo nuovo saldo del credito prepagato e " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + ".";
                                }
                            } else if (usedCoupon) {
                                message = "The cost of this " + currencySymbol + priceOfBundle + " order is fully covered by your " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " coupon, so no additional payment is needed.";
                            }

                            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CONGRATULATIONS"));
                            alertDialog.setMessage(message);
                            alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    processSuccessfulPayment();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }
            });

            // Change the view (colors) based on the data.
            refreshView();

            // Check if we have a single usage coupon code value to automatically apply.
            String couponCodeAutoApplySingle = AppManager.getInstance().appContent.optJSONObject("coupons").optString("couponCodeAutoApplySingle");
            // refreshView ran just above, so programPriceDollars already holds the discounted
            // price plus extras that validateCouponCode sends as the total; calling it before that
            // refresh would send 0.00.
            if (!couponCodeAutoApplySingle.isEmpty()) {
                Log.i("INFO", "Single Wash Coupon Code Auto Apply Validation Check for [" + couponCodeAutoApplySingle + "]");
                validateCouponCode(couponCodeAutoApplySingle);
                // Set right after the request is queued; the response handler reads it to skip the
                // error alert for this automatic attempt and clears it after handling a parsed
                // reply.
                checkingCouponCodeAutoApply = true;
            }

            // Set on-screen animations.
            Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // The logo slides in from the top, the overview from the left and the bottom container
            // from below, each with a fade.
            Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
            RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.car_wash_services_payment_bottom_container);
            TextView overview = (TextView) view.findViewById(R.id.text_car_wash_services_payment_overview);
            carWashLogoImage.startAnimation(slideInTopFadeIn);
            overview.startAnimation(slideInLeftFadeIn);
            bottomContainer.startAnimation(slideInBottomFadeIn);

            // Set all textual elements based on localized values.
            TextView cardTitle = (TextView) view.findViewById(R.id.text_car_wash_services_card_title);
            // The local cardTitle above shadows the field of the same name but looks up the same
            // view id, so the text set here shows in the view that refreshView hides or shows.
            TextView serviceTitle = (TextView) view.findViewById(R.id.text_car_wash_services_item_title);
            TextView totalTitle = (TextView) view.findViewById(R.id.text_car_wash_services_total_title);
            TextView referralCodeTitle = (TextView) view.findViewById(R.id.text_referral_code_title);
            TextView couponCodeTitle = (TextView) view.findViewById(R.id.text_coupon_code_title);
            TextView vehicleTitle = (TextView) view.findViewById(R.id.text_vehicle_title);
            cardTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD"));
            serviceTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE"));
            totalTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL"));
            referralCodeTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE"));
            couponCodeTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE"));
            vehicleTitle.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE"));
            overview.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW"));

            // Apply any custom fonts to the action buttons of the fragment.
            AppManager.getInstance().configureActionButtonFont(context, payButton);
        } catch (JSONException e) {
            // Only JSON lookups on appContent throw this, so reaching here means setup stopped at
            // the failing lookup and later listeners and texts were not applied.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Re-derives the hand-off and vehicle conditions from the arguments because its setup must be
     * skipped exactly when onViewCreated returned early without building googleApiClient.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStart...");
        super.onStart();

        // Connect to the Google API.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        String checkCarWashOutOfService = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CHECK_OUT_OF_SERVICE");

        // Check the vehicle requirement flag.
        boolean vehicleIdRequired = false;
        if (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
            vehicleIdRequired = true;
        }

        // Skip the Google API and Stripe customer setup for NAYAX machines or when a vehicle must be selected first.
        if (!activationMethod.equals("nayax") && !vehicleIdRequired) {
            googleApiClient.connect();

            // Register a receiver to refresh the view once the Stripe customer details arrive.
            IntentFilter intentFilter = new IntentFilter();
            // A new receiver is created on each start, so the instance unregistered in onStop is
            // always the one registered by the matching onStart. Registering before
            // stripeGetCustomer means a quick reply cannot be broadcast before this fragment
            // listens.
            intentFilter.addAction("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
            broadcastReceiver = new CarWashServicesPaymentStripeFragmentReceiver(this);
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
            ((BaseActivity) getActivity()).stripeGetCustomer();
        }

        // The out-of-service flag is read with equals, so the map must contain it; this check runs
        // on every start, including when the wallet and customer setup was skipped.
        if (checkCarWashOutOfService.equals("Y")) {
            getCarWashOutOfServiceStatus();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onStop...");
        super.onStop();

        // Disconnect from the Google API.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");
        String vehicleRequired = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_REQUIRED");
        String vehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");

        // Check the vehicle requirement flag.
        boolean vehicleIdRequired = false;
        if (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
            vehicleIdRequired = true;
        }

        // Only undo the setup done in onStart.
        if (!activationMethod.equals("nayax") && !vehicleIdRequired) {
            // Unregistering a receiver that was never registered throws an
            // IllegalArgumentException, so the same conditions as in onStart guard both calls.
            googleApiClient.disconnect();
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment onDetach...");
        super.onDetach();

        // Clearing context lets displayError and the other alert helpers return quietly when a
        // network reply arrives after the fragment has left its activity.
        context = null;
    }

    /**
     * Handles the two wallet stages: the masked wallet chosen through the wallet button, then the
     * full wallet requested here. The wallet path always ends in executeCharge with the card
     * portion; it never goes through pre-authorization.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("INFO", "Inside CarWashServicesPaymentStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // The cart price is the card portion from the latest refreshView, formatted with Locale.US
        // so the decimal separator is a dot; e.g. 5.8 becomes 5.80 for both the line item and the
        // cart total.
        String price = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                MaskedWallet maskedWallet =
                        data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");

                // Create a Cart object with a single line item describing the order.
                Cart cart = Cart.newBuilder()
                        .addLineItem(LineItem.newBuilder()
                        .setCurrencyCode(currencyCode)
                        .setQuantity("1")
                        .setDescription(selectedProgramName)
                        .setTotalPrice(price)
                        .setUnitPrice(price)
                        .build())
                        .setCurrencyCode(currencyCode)
                        .setTotalPrice(price)
                        .build();

                // Now create a FullWalletRequest object using the Cart object created above.
                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                        .setCart(cart)
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                // loadFullWallet returns its result to this method under
                // LOAD_FULL_WALLET_REQUEST_CODE; the masked wallet's Google transaction id links
                // the two stages.
                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);
            }
            else if (resultCode == android.app.Activity.RESULT_CANCELED) {
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");
            }
            else if (resultCode == 1) {
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                FullWallet fullWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_FULL_WALLET");
                // The token string is JSON prepared for the Stripe gateway named in the masked
                // wallet request; TokenParser turns it into a Token whose id is charged like any
                // card token.
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();
                Log.i("INFO", "Full Wallet... Got Token JSON [" + tokenJSON + "]");

                // Extract the payment token to perform a charge using this ID.
                try {
                    Token stripeToken = TokenParser.parseToken(tokenJSON);
                    String tokenId = stripeToken.getId();
                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenId + "]");
                    executeCharge(tokenId);
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        }
        else {
            // Any other request code goes to the framework's default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The connection callbacks only log; whether the wallet is offered depends on the isReadyToPay
     * result, not on these events.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }

    /**
     * Recomputes every order amount from the arguments, the stored balance and the coupon amount,
     * then redraws all rows and the Pay button. It writes the amount fields that executeCharge,
     * preAuthorizeCharge, saveOrderDetails and the Pay dialogs read, so those must follow a
     * refresh; it also serves as the reset after any failed payment step.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Get passed parameters.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedProgramPrice = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_PRICE");
        String programDiscountPrice = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_DISCOUNT_PRICE");
        String applyDiscount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_APPLY_DISCOUNT");
        String selectedProgramPerMinute = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_PER_MINUTE");
        String preAuthAmount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String vehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        String vehicleRequired = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_REQUIRED");
        String vehicleDescription = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_DESCRIPTION");
        // vehicleRequired, applyDiscount, selectedProgramPerMinute and checkCarWashOutOfService
        // are compared with equals, and preAuthAmount is parsed, so each must be present;
        // vehicleDescription may be null.
        String checkCarWashOutOfService = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CHECK_OUT_OF_SERVICE");

        // Get the sales tax amount.
        String applySalesTax = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_APPLY_SALES_TAX");
        // Sales tax defaults to 0.00 when the key is absent; when present it must parse as a
        // number.
        String salesTaxAmount = "0.00";
        if (parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SALES_TAX_AMOUNT") != null) {
            salesTaxAmount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SALES_TAX_AMOUNT");
        }

        // Get the currency symbol and the colors to use on this screen.
        String currencySymbol = AppManager.getInstance().getCurrencySymbol();
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        String actionLinkColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionLinkColor");
        // The fallback link color is yellow; a style value replaces it only when it is non-empty,
        // not the text null and contains rgb.
        int actionLinkColorRGB = Color.rgb(255, 255, 0);
        if (actionLinkColor != null && !"null".equals(actionLinkColor) && !actionLinkColor.isEmpty() && actionLinkColor.indexOf("rgb") >= 0) {
            actionLinkColorRGB = AppManager.getInstance().getColorWithRGB(actionLinkColor);
        }

        // Check the case of extra items selected for this car wash program (if any).
        String selectedExtraIds = "";
        // Extras add to both the display name and the price; e.g. a program named Deluxe with Wax
        // at 3.00 and Tire Shine at 2.00 is shown as Deluxe (+ Wax, Tire Shine) and adds 5.00.
        // Each extra price must parse as a number.
        double extrasPriceDollars = 0.00;
        String selectedProgramExtras = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
        if (selectedProgramExtras != null) {
            ArrayList<CarWashExtraItem> selectedExtras_aCarWashExtraItem = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            ArrayList<String> extraNames = new ArrayList<String>();
            for (CarWashExtraItem carWashExtraItem : selectedExtras_aCarWashExtraItem) {
                extraNames.add(carWashExtraItem.getExtraName());
                extrasPriceDollars += Double.valueOf(carWashExtraItem.getPrice());
            }
            selectedExtraIds = TextUtils.join(", ", extraNames);
        }
        if (!selectedExtraIds.isEmpty()) {
            selectedProgramName += " (+ " + selectedExtraIds + ")";
        }

        programName.setText(selectedProgramName);

        String selectedVehicleDescription = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE");
        int selectedVehicleDescriptionRGB = actionLinkColorRGB;
        // A vehicle description in the arguments replaces the localized prompt and turns the text
        // white; null keeps the prompt in the link color.
        if (vehicleDescription != null) {
            selectedVehicleDescription = vehicleDescription;
            selectedVehicleDescriptionRGB = Color.rgb(255, 255, 255);
        }
        this.vehicleDescription.setText(selectedVehicleDescription);
        this.vehicleDescription.setTextColor(selectedVehicleDescriptionRGB);

        int vehicleRowVisibility = View.GONE;
        // The row appears only for Y, even when a vehicle id is present.
        if (vehicleRequired.equals("Y")) {
            vehicleRowVisibility = View.VISIBLE;
        }
        vehicleRow.setVisibility(vehicleRowVisibility);

        // Get the current user account balance.
        String sAccountBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // An empty balanceAmount counts as 0.00; the balance is read from appContent on every
        // refresh rather than kept from an earlier pass.
        accountBalanceDollars = (sAccountBalance.isEmpty() ? 0.00 : Double.valueOf(sAccountBalance));

        // The program price dollars is passed in as a string.
        programPriceDollars = (selectedProgramPrice != null && !selectedProgramPrice.isEmpty()) ? Double.valueOf(selectedProgramPrice) : 0.00;

        // If a discount should be applied, set the program price equal to the discount price. Then always add in the extras (if any).
        programPriceDollars = (applyDiscount.equals("Y") ? Double.valueOf(programDiscountPrice) : programPriceDollars) + extrasPriceDollars;

        // Start with the passed sales tax amount.
        salesTaxDollars = Double.valueOf(salesTaxAmount);

        // Add the sales tax of any selected extras.
        if (selectedProgramExtras != null) {
            // Tax of the extras adds on top of the passed amount; e.g. 0.80 passed plus extras
            // taxed 0.24 and 0.16 gives 1.20. The extras string is deserialized again here rather
            // than reusing the first list.
            ArrayList<CarWashExtraItem> selectedExtras_aCarWashExtraItem = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            for (CarWashExtraItem carWashExtraItem : selectedExtras_aCarWashExtraItem) {
                salesTaxDollars += Double.valueOf(carWashExtraItem.getSalesTaxAmount());
            }
        }

        // At this point programPriceDollars is the base price, or the discount price when
        // applyDiscount is Y, plus extras; e.g. base 12.00, discount 10.00 and 5.00 of extras give
        // 15.00 with the discount and 17.00 without.
        Log.i("INFO", "Sales Tax Dollars [" + salesTaxDollars + "]");

        // Determine the charge to the user's credit card. This may not always be the full program price minus their current account balance.
        creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;

        // Get the minimum allowable charge for this application.
        double minimumChargeAmount = AppManager.getInstance().getMinimumChargeAmount();

        // States: 1. Charge >= Minimum; 2. Positive charge below the minimum; 3. No charge.
        if (creditCardChargeAmountDollars >= minimumChargeAmount) {
            // First case: the remainder meets the minimum and is charged as is; e.g. price 10.00,
            // tax 0.80, balance 5.00, no coupon and a 0.50 minimum give 5.80. The whole balance
            // went into the order, so the new balance is 0.00.
            creditCardChargeAmountDollars = programPriceDollars + salesTaxDollars - accountBalanceDollars - couponCodeAmountOffDollars;
            accountBalanceDollarsUpdated = 0.00;
        }
        else if (creditCardChargeAmountDollars < minimumChargeAmount && creditCardChargeAmountDollars > 0.00) {
            // Second case: a positive remainder below the minimum is raised to the minimum and the
            // balance covers the rest; e.g. balance 10.50 against 10.80 with a 0.50 minimum leaves
            // 0.30, charged as 0.50, so the new balance is 10.50 - 10.30 = 0.20. A negative result
            // is clamped to 0.00.
            creditCardChargeAmountDollars = minimumChargeAmount;
            accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - minimumChargeAmount - couponCodeAmountOffDollars);
            accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0.00) ? 0.00 : accountBalanceDollarsUpdated;
        }
        else {
            // Third case: balance and coupon cover everything, so nothing goes to the card; e.g.
            // balance 20.00 against a 10.80 total leaves a new balance of 9.20.
            creditCardChargeAmountDollars = 0.00;
            if ((programPriceDollars - couponCodeAmountOffDollars) > 0.00) {
                accountBalanceDollarsUpdated = accountBalanceDollars - (programPriceDollars + salesTaxDollars - couponCodeAmountOffDollars);
                accountBalanceDollarsUpdated = (accountBalanceDollarsUpdated < 0.00) ? 0.00 : accountBalanceDollarsUpdated;
            }
            else {
                // When the coupon alone covers the program price, the balance stays untouched even
                // if sales tax remains, since the test above compares price and coupon without
                // tax.
                accountBalanceDollarsUpdated = accountBalanceDollars;
            }
        }

        Log.i("INFO", "Account Balance [" + sAccountBalance + "], Account Balance Updated [" + String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated) + "], Program Price [" + selectedProgramPrice + "], Credit Card Charge Amount [" + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + "], Coupon Amount Off [" + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + "], Sales Tax Amount [" + String.format(Locale.US, "%.2f", salesTaxDollars) + "]");

        // Determine what type of payment is to be used to handle some wording changes below.
        boolean usedAccountBalance = false;
        // These flags choose the label wording; the balance counts as used whenever the updated
        // balance differs from the starting one.
        if (accountBalanceDollars != accountBalanceDollarsUpdated) {
            usedAccountBalance = true;
        }
        boolean usedCouponCode = false;
        if (couponCodeAmountOffDollars > 0.00) {
            usedCouponCode = true;
        }

        // A .00 suffix is dropped for display, e.g. 12.00 shows as 12 while 12.50 stays 12.50;
        // per-minute programs then get a per minute suffix.
        String priceOfBundle = String.format(Locale.US, "%.2f", programPriceDollars + salesTaxDollars).replace(".00", "");
        if (selectedProgramPerMinute.equals("Y")) {
            priceOfBundle += " per minute";
        }

        // Get a localized value for the word "Use".
        String localizedUse = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_USE");

        // Get a localized value for the word "Balance".
        String localizedBalance = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_BALANCE");

        // Get a localized value for the word "Coupon".
        String localizedCoupon = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_COUPON");

        // With a pre-authorization only the total is shown, without the balance or coupon
        // breakdown used below.
        if (Double.valueOf(preAuthAmount) > 0) {
            // Format the payment amount.
            String paymentAmountString = ((accountBalanceDollars + couponCodeAmountOffDollars) > 0 ? "" : "") + currencySymbol + priceOfBundle;
            paymentAmount.setText(paymentAmountString);
        }
        else {
            // Example with the symbol $: a 10.80 order using 10.30 of balance reads $10.80 (Use
            // $10.30 Balance) with the localized words; with both balance and coupon it shows the
            // actual card charge instead.
            if (usedAccountBalance && usedCouponCode) {
                paymentAmount.setText(currencySymbol + priceOfBundle + " (Actual Charge " + currencySymbol + String.format(Locale.US, "%.2f", creditCardChargeAmountDollars) + ")");
            } else if (usedAccountBalance) {
                double accountBalanceUsed = accountBalanceDollars - accountBalanceDollarsUpdated;
                paymentAmount.setText(currencySymbol + priceOfBundle + " (" + localizedUse + " " + currencySymbol + String.format(Locale.US, "%.2f", accountBalanceUsed) + " " + localizedBalance + ")");
            } else if (usedCouponCode) {
                paymentAmount.setText(currencySymbol + priceOfBundle + " (" + localizedUse + " " + currencySymbol + String.format(Locale.US, "%.2f", couponCodeAmountOffDollars) + " " + localizedCoupon + ")");
            } else {
                paymentAmount.setText(currencySymbol + priceOfBundle);
            }
        }

        // If using the sales tax, add a note here. Regardless of whether a coupon or balance was used, some portion of the total may include this amount.
        if (salesTaxDollars > 0.00) {
            // Appended after whichever label was chosen, e.g. $10.80 (Includes $0.80 Tax), so the
            // tax note appears in every pricing case.
            String paymentAmountString = paymentAmount.getText().toString();
            paymentAmount.setText(paymentAmountString + " (Includes " + currencySymbol + String.format(Locale.US, "%.2f", salesTaxDollars) + " Tax)");
        }

        // If a referral code has been entered, show it instead of the prompt.
        String referralCodeText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        int referralCodeRGB = actionLinkColorRGB;
        // Once a referral code is accepted it replaces the prompt and turns white; otherwise the
        // prompt stays in the link color.
        if (referralCodeValue != null) {
            referralCodeText = referralCodeValue;
            referralCodeRGB = Color.rgb(255, 255, 255);
        }
        referralCode.setText(referralCodeText);
        referralCode.setTextColor(referralCodeRGB);

        // If a coupon code has been entered, show it instead of the prompt.
        String couponCodeText = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE");
        int couponCodeRGB = actionLinkColorRGB;
        if (couponCodeValue != null) {
            couponCodeText = couponCodeValue;
            couponCodeRGB = Color.rgb(255, 255, 255);
        }
        couponCode.setText(couponCodeText);
        couponCode.setTextColor(couponCodeRGB);

        // Get current values for the payment button.
        String localizedSelectPaymentMethod = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PLEASE_SELECT_CARD");
        // The button starts with the disabled drawable and the yellow select-card prompt; the
        // branches below may switch to the enabled look, and the vehicle and service checks after
        // them can force it back.
        String localizedPay = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PAY");
        Drawable buttonBackground;
        if (android.os.Build.VERSION.SDK_INT < 21) {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        int selectedPaymentMethodRGB = Color.rgb(255, 255, 0);

        // Check if we have a background drawable defined for action buttons in the app's JSON content.
        String colorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String colorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // A gradient is used only when both corner colors are valid rgb strings; otherwise the
        // membership action color gives a flat rounded fill, and without either the enabled
        // drawable resource stays.
        boolean hasColorTopLeft = (colorTopLeft != null && !"null".equals(colorTopLeft) && !colorTopLeft.isEmpty() && colorTopLeft.indexOf("rgb") >= 0);
        boolean hasColorBottomRight = (colorBottomRight != null && !"null".equals(colorBottomRight) && !colorBottomRight.isEmpty() && colorBottomRight.indexOf("rgb") >= 0);
        boolean enablePaymentButton = false;
        String localizedPayWith = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PAY_WITH");

        // If neither a pre-authorization nor a card charge is needed, the balance and/or coupon cover the order.
        if (!((Double.valueOf(preAuthAmount) > 0) && (Double.valueOf(preAuthAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) && !(creditCardChargeAmountDollars > 0)) {
            // Reached when no card charge remains and any pre-authorization is covered by balance
            // plus coupon; e.g. a 15.00 pre-authorization with balance 10.00 and coupon 5.00 is
            // covered, while 15.01 is not. The label names what pays, and no card is needed to
            // enable the button.
            if (usedAccountBalance && usedCouponCode) {
                localizedPay = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_BUY_USING_BALANCE_COUPON");
            }
            else if (usedAccountBalance) {
                localizedPay = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_BUY_USING_BALANCE");
            } else if (usedCouponCode) {
                localizedPay = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_BUY_USING_COUPON");
            }
            if (android.os.Build.VERSION.SDK_INT < 21) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            if (hasColorTopLeft && hasColorBottomRight) {
                int[] gradientColors = new int[]{AppManager.getInstance().getColorWithRGB(colorTopLeft), AppManager.getInstance().getColorWithRGB(colorBottomRight)};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                buttonBackground = gd;
                // Corner radius is 8 dp converted to pixels, the same in all three styled
                // branches.
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
            } else if ((!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0)) {
                int carWashMembershipActionButtonColorRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable gd = new GradientDrawable();
                buttonBackground = gd;
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(carWashMembershipActionButtonColorRGB);
            }
            enablePaymentButton = true;
        }
        else if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            // No card was entered or stored, so a saved Stripe customer is the only possible
            // source; while stripeCustomer is null the button stays disabled until the receiver
            // triggers another refresh.
            if (AppManager.getInstance().stripeCustomer != null) {
                // Show the default card (or the last one listed) from the customer's account.
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    String stripeBrand = null;
                    String stripeLastFour = null;
                    // Walks the customer's sources, keeping each brand and last four digits and
                    // stopping at the id equal to default_source; with no match the last entry's
                    // values remain, e.g. sources A then B with no default shows B.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        stripeBrand = jsonObject.optString("brand");
                        stripeLastFour = jsonObject.optString("last4");
                        if (jsonObject.optString("id") != null && jsonObject.optString("id").equals(defaultSource)) {
                            break;
                        }
                    }
                    if (stripeBrand != null && stripeLastFour != null) {
                        localizedSelectPaymentMethod = stripeBrand + " (**** " + stripeLastFour + ")";
                        localizedPay = localizedPayWith + localizedSelectPaymentMethod;
                        if (android.os.Build.VERSION.SDK_INT < 21) {
                            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                        }
                        else {
                            buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                        }
                        if (hasColorTopLeft && hasColorBottomRight) {
                            int[] gradientColors = new int[]{AppManager.getInstance().getColorWithRGB(colorTopLeft), AppManager.getInstance().getColorWithRGB(colorBottomRight)};
                            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                            buttonBackground = gd;
                            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gd.setShape(GradientDrawable.RECTANGLE);
                        }
                        else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                            int carWashMembershipActionButtonColorRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                            GradientDrawable gd = new GradientDrawable();
                            gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                            gd.setShape(GradientDrawable.RECTANGLE);
                            gd.setColor(carWashMembershipActionButtonColorRGB);
                            buttonBackground = gd;
                        }
                        selectedPaymentMethodRGB = Color.rgb(255, 255, 255);
                        enablePaymentButton = true;
                    }
                }
            }
        }
        else {
            // The widget card wins over the stored AppManager card, the same order executePayment
            // uses when tokenizing.
            if (stripeCardInputWidget.getCard() != null) {
                localizedSelectPaymentMethod = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            }
            else {
                localizedSelectPaymentMethod = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            localizedPay = localizedPayWith + localizedSelectPaymentMethod;
            if (android.os.Build.VERSION.SDK_INT < 21) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
            if (hasColorTopLeft && hasColorBottomRight) {
                int[] gradientColors = new int[]{AppManager.getInstance().getColorWithRGB(colorTopLeft), AppManager.getInstance().getColorWithRGB(colorBottomRight)};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                buttonBackground = gd;
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
            }
            else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
                int carWashMembershipActionButtonColorRGB = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(carWashMembershipActionButtonColorRGB);
                buttonBackground = gd;
            }
            selectedPaymentMethodRGB = Color.rgb(255, 255, 255);
            enablePaymentButton = true;
        }

        // Don't enable the Pay button if the user hasn't selected a vehicle if one is required.
        if (vehicleRequired.equals("Y") && (vehicleId == null || vehicleId.isEmpty())) {
            // A required but missing vehicle forces the disabled drawable and state, overriding
            // every branch above.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
            enablePaymentButton = false;
        }

        // If we have to check the car wash out of service status, disable the button if the service is down.
        if (checkCarWashOutOfService.equals("Y") && !carWashOpen) {
            // carWashOpen stays false until the status reply says Y, so with this check on the
            // button is disabled from the first draw until that reply arrives.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                buttonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }
            enablePaymentButton = false;
        }

        cardName.setText(localizedSelectPaymentMethod);
        cardName.setTextColor(selectedPaymentMethodRGB);

        // Show either the Android Pay button or the regular payment controls.
        if (androidPayEnabled) {
            // With the wallet available the regular Pay button and the card row are hidden;
            // payment then starts from the wallet fragment and continues in onActivityResult.
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);

            // Hide the credit card selection.
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);

            int visibility = View.GONE;
            // The card row appears only when the card must pay something: a remaining charge or a
            // pre-authorization above balance plus coupon, the same test negated for the
            // covered-order branch above.
            if (((Double.valueOf(preAuthAmount) > 0) && (Double.valueOf(preAuthAmount) > (accountBalanceDollars + couponCodeAmountOffDollars))) || creditCardChargeAmountDollars > 0) {
                visibility = View.VISIBLE;
            }
            cardTitle.setVisibility(visibility);
            cardName.setVisibility(visibility);
            selectPaymentMethodButton.setVisibility(visibility);

            // Text, enabled state and background are applied only in this branch, so while the
            // wallet is shown the hidden button keeps whatever state it had.
            payButton.setText(localizedPay);
            payButton.setEnabled(enablePaymentButton);
            payButton.setBackground(buttonBackground);
        }
    }

    /**
     * Turns the chosen payment source into an id and passes it on: the widget card first, then the
     * stored AppManager card, both tokenized through Stripe, otherwise a source id from the saved
     * customer with no tokenizing. preAuthorize chooses preAuthorizeCharge over executeCharge.
     */
    private void executePayment(boolean preAuthorize) {
        Log.i("INFO", "Execute Payment... Pre-Authorize [" + preAuthorize + "]");

        // Check if we will use a previously-used card.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            if (AppManager.getInstance().stripeCustomer != null) {
                // Use the default source, or the last card on the customer's account if none is set.
                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                // When default_source is empty the loop leaves the last listed source's id; e.g.
                // sources card_a then card_b give card_b.
                if (defaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        defaultSource = jsonObject.optString("id");
                    }
                }
                if (preAuthorize) {
                    preAuthorizeCharge(defaultSource);
                }
                else {
                    executeCharge(defaultSource);
                }
            }
        } else {
            try {
                // createToken sends the card to Stripe with the publishable key and answers
                // through the callback; on error the message is shown and refreshView restores the
                // Pay button.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                Card cardToSave = (stripeCardInputWidget.getCard() != null) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard;
                stripe.createToken(cardToSave, new TokenCallback() {
                    public void onSuccess(Token token) {
                        String tokenId = token.getId();
                        Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + tokenId + "]");
                        if (preAuthorize) {
                            preAuthorizeCharge(tokenId);
                        } else {
                            executeCharge(tokenId);
                        }
                    }

                    public void onError(Exception error) {
                        displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                        refreshView();
                    }
                });
            } catch (Exception e) {
                // Any exception raised while setting up the token request gets the generic message
                // and the same button reset as a token error.
                displayError("Error", "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                refreshView();
            }
        }
    }

    /**
     * Flips the card panel between GONE and VISIBLE; the refresh keeps the row label and Pay
     * button in step with any card already entered.
     */
    private void toggleStripeCardInputContainer() {
        int visibility = (stripeCardInputWidgetContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
        stripeCardInputWidgetContainer.setVisibility(visibility);

        refreshView();
    }

    /**
     * Save Card appears in dark red once the widget holds a valid card and Cancel in gray
     * otherwise; both labels belong to the same DONE text, whose handler closes the panel either
     * way.
     */
    private void updateStripeCardInputCompleteButton() {
        String stripeCardDoneButtonText = AppManager.getLocalizedString(stripeCardInputWidget.getCard() != null ? "com.weldetra.FastLaneAutoWash.STRING_SAVE_CARD" : "com.weldetra.FastLaneAutoWash.STRING_CANCEL");
        int redColor = stripeCardInputWidget.getCard() != null ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(stripeCardDoneButtonText);
        stripeCardInputCompleteButton.setTextColor(redColor);
    }

    /**
     * Builds a custom dialog from dialog_referral_code with localized title, body, hint and
     * buttons. Done trims the input, closes the dialog, then either warns about an empty code or
     * sends it to validateReferralCode; nothing is stored until the server accepts the code.
     */
    private void enterReferralCodeButtonPressed() {
        Log.i("INFO", "Enter Referral Code Pressed");
        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView =  layoutInflater.inflate(R.layout.dialog_referral_code, null);
        alertDialog.setView(dialogView);
        String localizedEnterReferralCode = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE");
        TextView modalTitle = (TextView) dialogView.findViewById(R.id.referral_code_title);
        modalTitle.setText(localizedEnterReferralCode);
        String localizedDescription = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY");
        TextView modalBody = (TextView) dialogView.findViewById(R.id.referral_code_message);
        modalBody.setText(localizedDescription);
        final EditText referralCodeInput = (EditText) dialogView.findViewById(R.id.input_referral_code);
        referralCodeInput.setHint(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE"));
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_referral_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CANCEL"));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button) dialogView.findViewById(R.id.button_referral_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, e.g. three spaces trigger
                // the missing-code alert rather than a server call.
                String referralCode = referralCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Referral Code [" + referralCode + "]");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (referralCode.isEmpty()) {
                    displayMissingReferralCodeAlert();
                }
                else {
                    validateReferralCode(referralCode);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shown for an empty entry without contacting the server; the previously accepted code, if
     * any, is kept.
     */
    private void displayMissingReferralCodeAlert() {
        Log.i("INFO", "Display Missing Referral Code Alert");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_REFERRAL_CODE_ERROR"));
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns silently once the fragment is detached, since the validation reply can arrive after
     * the user leaves this screen.
     */
    private void displayReferralCodeErrorAlert(String message) {
        Log.i("INFO", "Display Referral Code Error Alert [" + message + "]");
        if (context == null) return;
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Marks the arguments so the vehicle screen knows it was opened from this payment screen and
     * not for a wash club, then switches to it with the same map; onViewCreated also calls this
     * before any view is wired.
     */
    private void selectVehicleButtonPressed() {
        Log.i("INFO", "Select Vehicle Pressed");

        // Get the passed parameters and add the vehicle screen parameter indicating we came here from the car wash services payment screen.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_PRE_VEHICLES_FRAGMENT_ID", "CarWashServicesPaymentStripe");
        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_WASH_CLUB_VEHICLES", "N");
        ((TabsActivity) getActivity()).displayFragment("CarWashVehicles", "", false, parametersMap);
    }

    /**
     * Same flow as the referral dialog using dialog_coupon_code; an accepted code sets the coupon
     * amount that refreshView subtracts from the card charge.
     */
    private void enterCouponCodeButtonPressed() {
        Log.i("INFO", "Enter Coupon Code Pressed");
        getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View dialogView =  layoutInflater.inflate(R.layout.dialog_coupon_code, null);
        alertDialog.setView(dialogView);
        String localizedEnterCouponCode = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE");
        TextView modalTitle = (TextView) dialogView.findViewById(R.id.coupon_code_title);
        modalTitle.setText(localizedEnterCouponCode);
        String localizedDescription = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY");
        TextView modalBody = (TextView) dialogView.findViewById(R.id.coupon_code_message);
        modalBody.setText(localizedDescription);
        Button cancelButton = (Button) dialogView.findViewById(R.id.button_coupon_code_cancel);
        cancelButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CANCEL"));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });
        Button doneButton = (Button) dialogView.findViewById(R.id.button_coupon_code_done);
        doneButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_DONE"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is looked up when Done is pressed, which is why dialogView is final
                // here.
                final EditText couponCodeInput = (EditText) dialogView.findViewById(R.id.input_coupon_code);
                String couponCode = couponCodeInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Coupon Code [" + couponCode + "]");
                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                if (couponCode.isEmpty()) {
                    displayMissingCouponCodeAlert();
                }
                else {
                    validateCouponCode(couponCode);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Shown for an empty entry without a server call; any coupon already accepted stays in effect.
     */
    private void displayMissingCouponCodeAlert() {
        Log.i("INFO", "Display Missing Coupon Code Alert");
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a coupon code in order to save it.");
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns silently after detach, because both the manual and automatic coupon checks answer
     * asynchronously.
     */
    private void displayCouponCodeErrorAlert(String message) {
        Log.i("INFO", "Display Coupon Code Error Alert [" + message + "]");
        if (context == null) return;
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the wallet buy button with an estimated total from the current card amount and Stripe
     * as tokenization gateway, then places it in android_pay_button_container. replace keeps a
     * single wallet fragment in that container, and onActivityResult here handles its
     * LOAD_MASKED_WALLET_REQUEST_CODE result.
     */
    private void createAndroidPayButton() {
        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(-1);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(1)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(1)
                .setMode(1)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        // Formatted with Locale.US so the estimate uses a dot decimal, e.g. 5.8 becomes 5.80; it
        // is fixed when the request is built and does not follow later refreshes.
        String androidPayPrice = String.format(Locale.US, "%.2f", creditCardChargeAmountDollars);
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(1)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build())
                .setMerchantName("Sample Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(androidPayPrice)
                .setCurrencyCode(currencyCode)
                .build();

        walletFragment.initialize(WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sample Merchant")
                .build());

        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();
    }
    /**
     * The two request codes tell the wallet stages apart in onActivityResult, so they must differ
     * from each other.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    /**
     * Runs once payment is settled, either after a successful charge reply or directly when
     * balance and coupon cover the order. It creates the transaction id for the coupon report,
     * pushes the new balance to the activity, builds the order reference and extras list, and
     * starts saveOrderDetails, whose reply picks the next screen; referral and coupon reports are
     * sent without waiting for it.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        // Generate a new transaction ID and save it.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // Update the user's account balance if we used up some/all their current balance during the purchase.
        if (accountBalanceDollars != accountBalanceDollarsUpdated && getActivity() != null) {
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated));
        }

        // The success label stays on the button while the order is saved; the next screen or the
        // confirmation alert follows from the save reply.
        payButton.setText(AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_PAYMENT_SUCCESSFUL"));

        // Generate a UUID using the Java utility and extract the first 10 characters from it.
        String UUID = java.util.UUID.randomUUID().toString();
        // The local variable named UUID obscures the class, hence the fully qualified call above.
        // Removing only the first hyphen and keeping 10 characters gives the first 8 hex digits
        // plus 2 more, e.g. 3f2a9c1e-7b4d-... becomes 3F2A9C1E7B.
        String orderReferenceId = UUID.replaceFirst("-", "").substring(0, 10).toUpperCase();

        // Support possible extra items selected for the new car wash program (if any).
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramName = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_NAME");
        String selectedExtraIds = "";
        String selectedProgramExtras = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_EXTRAS");
        // Extras produce two forms: ids sorted case-insensitively and joined with commas, e.g.
        // wax, Tire, foam becomes foam,Tire,wax for extraids; names in their selected order are
        // appended to the description, e.g. Deluxe (+ Wax, Tire Shine).
        if (selectedProgramExtras != null) {
            ArrayList<CarWashExtraItem> selectedExtras_aCarWashExtraItem = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            ArrayList<String> extraIds = new ArrayList<String>();
            ArrayList<String> extraNames = new ArrayList<String>();
            for (CarWashExtraItem carWashExtraItem : selectedExtras_aCarWashExtraItem) {
                extraIds.add(carWashExtraItem.getExtraId());
                extraNames.add(carWashExtraItem.getExtraName());
            }

            Log.i("INFO", "Unsorted Extra IDs [" + TextUtils.join(",", extraIds) + "]");

            // Sort the extra IDs.
            Collections.sort(extraIds, String.CASE_INSENSITIVE_ORDER);
            selectedExtraIds = TextUtils.join(",", extraIds);
            Log.i("INFO", "Sorted Extra IDs [" + selectedExtraIds + "]");
            selectedProgramName += " (+ " + TextUtils.join(", ", extraNames) + ")";
        }

        // In any case, save the new/updated order details.
        saveOrderDetails(orderReferenceId, 1, selectedProgramName, selectedExtraIds);

        // If we applied a referral code this transaction, process it.
        if (referralCodeValue != null) {
            // Reported only after payment succeeds; the report's reply is only logged.
            processReferralCode(referralCodeValue);
        }

        // If we applied a coupon code this transaction, process it.
        if (couponCodeValue != null) {
           // processed is passed as Y, and sTransactionId, assigned at the top of this method,
           // goes with it.
           processCouponCode(couponCodeValue, "Y");
        }
    }

    /**
     * Unlike a full payment, no order is saved, no balance update is pushed and the coupon is not
     * reported here; balance and coupon amounts already went to the server with the
     * pre-authorization request. The server's transaction id travels to the next screen.
     */
    private void processSuccessfulPreAuthorization(String transactionId) {
        Log.i("INFO", "Process Successful Pre Authorization... Transaction ID [" + transactionId + "]");
        payButton.setText("Pre-Authorization Successful");

        // If we applied a referral code this transaction, process it.
        if (referralCodeValue != null) {
            processReferralCode(referralCodeValue);
        }

        displayNextViewPreAuthorization(transactionId);
    }

    /**
     * For attendant and lpr activation the message is the two localized halves with the reference
     * id between them; other methods keep the English text. OK leads to displayNextView with the
     * same reference.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (context == null) return;
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String message = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";

        // Retrieve the passed parameters and get the preferred car wash activation method.
        final HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");

        // Special case handling for attendant and LPR activation.
        boolean attendant = activationMethod.equals("attendant");
        boolean lpr = activationMethod.equals("lpr");
        if (attendant || lpr) {
            String messageLocalizedPart1 = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1");
            String messageLocalizedPart2 = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2");
            message = messageLocalizedPart1 + orderReferenceId + messageLocalizedPart2;
        }

        String localizedCarWashOrderComplete = AppManager.getLocalizedString("com.weldetra.FastLaneAutoWash.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE");
        alertDialog.setTitle(localizedCarWashOrderComplete);
        alertDialog.setMessage(message);
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Display the next screen (varies based on the selected activation method) after clicking the OK button on the alert.
                displayNextView(orderReferenceId);
            }
        });
        alertDialog.show();
    }

    /**
     * Writes the order reference into the arguments and clears the transaction id, the reverse of
     * displayNextViewPreAuthorization, so later screens can tell a paid order from a
     * pre-authorization. The attendant and lpr screens receive no parameters, the others the
     * updated map, and any unmatched method falls to the wash code screen.
     */
    private void displayNextView(String orderReferenceId) {
        Log.i("INFO", "Display Next View...");
        if (getActivity() == null) return;
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID", orderReferenceId);
        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", "");
        String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");

        // Display the next screen (varies based on the selected activation method).
        if (activationMethod.equals("attendant")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, null);
            // Speech is optional per method: an empty style string skips it, and the lpr and
            // qrcodetimer branches speak nothing.
            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseAttendant");
            if (!speakText.isEmpty()) {
                AppManager.getInstance().speakText(speakText);
            }
        } else if (activationMethod.equals("lpr")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashLprInstructions", "", false, null);
        } else if (activationMethod.equals("qrcodeautomatic")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseQrCodeAutomatic");
            if (!speakText.isEmpty()) {
                AppManager.getInstance().speakText(speakText);
            }
        } else if (activationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }else {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
            String speakText = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextSingleWashPurchaseWashCode");
            if (!speakText.isEmpty()) {
                AppManager.getInstance().speakText(speakText);
            }
        }
    }

    /**
     * Stores the server's transaction id and blanks the order reference; only qrcodetimer gets its
     * own screen, every other method goes to the wash code screen.
     */
    private void displayNextViewPreAuthorization(String transactionId) {
        Log.i("INFO", "Display Next View Pre Authorization...");
        if (getActivity() == null) return;
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_TRANSACTION_ID", transactionId);
        parametersMap.put("com.weldetra.FastLaneAutoWash.KEY_ORDER_REFERENCE_ID", "");
        String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");

        // Display the next screen (varies based on the selected activation method).
        if (activationMethod.equals("qrcodetimer")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, parametersMap);
        }else {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, parametersMap);
        }
    }

    /**
     * Shared by all failure paths; it returns silently after detach because it is often called
     * from network callbacks.
     */
    private void displayError(String title, String message) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");
        if (context == null) return;
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(Dialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the card portion in cents with a token or saved source id. A reply whose error flag is
     * true shows the server's message and resets the view; otherwise processSuccessfulPayment
     * runs.
     */
    private void executeCharge(String stripeToken) {
        Log.i("INFO", "Execute Charge... Token ID [" + stripeToken + "]");

        // Get passed/stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Rounding before the int cast avoids losing a cent: 4.35 * 100 is 434.99999999999994 in
        // binary floating point, which a plain cast would truncate to 434, while Math.round gives
        // 435.
        int chargeAmountCents = (int) Math.round(creditCardChargeAmountDollars * 100);

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", email);
        postParams.put("source", stripeToken);
        postParams.put("amount", String.valueOf(chargeAmountCents));
        postParams.put("currencycode", currencyCode);
        postParams.put("locationid", locationId);

        // getBoolean throws when error is missing, which lands in the catch with the generic
        // message and a view reset.
        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                        refreshView();
                    }
                    else {
                        processSuccessfulPayment();
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + ex.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no network response when the request fails before reaching the server.
                if (error.networkResponse != null) {
                    // Decodes the raw body bytes with the platform default charset for logging
                    // only; a request that never reached the server has no networkResponse.
                    Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]");
                }
                else {
                    Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "]");
                }
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        // With a non-null body this JsonObjectRequest constructor sends a POST; caching is off so
        // every charge attempt goes to the server.
        String webServiceURL = "https://www.appvendor.example/ws/mobile/stripechargecustomer.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        // A maximum retry count below zero leaves DefaultRetryPolicy no retry after a failure, so
        // the charge is not resent automatically; the first argument is the initial timeout in
        // milliseconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts the pre-authorization amount string as received, not converted to cents, while balance
     * and coupon go through String.valueOf, e.g. 10.5 rather than 10.50. A successful reply must
     * carry transactionId, which is handed to processSuccessfulPreAuthorization; its absence lands
     * in the catch.
     */
    private void preAuthorizeCharge(String stripeToken) {
        Log.i("INFO", "Pre Authorize Charge... Token ID [" + stripeToken + "]");

        // Get passed/stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Get passed parameters.
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");
        String preAuthorizeAmount = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_PRE_AUTHORIZATION_AMOUNT");
        String activationMethod = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACTIVATION_METHOD");

        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", email);
        postParams.put("source", stripeToken);
        postParams.put("preauthamount", preAuthorizeAmount);
        postParams.put("balance", String.valueOf(accountBalanceDollars));
        postParams.put("couponamount", String.valueOf(couponCodeAmountOffDollars));
        postParams.put("currencycode", currencyCode);
        postParams.put("programid", programId);
        postParams.put("activationmethod", activationMethod);

        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Pre Authorize Charge) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                        refreshView();
                    }
                    else {
                        String transactionId = response.getString("transactionId");
                        processSuccessfulPreAuthorization(transactionId);
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Pre Authorize Charge)... Message [" + ex.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // There is no network response when the request fails before reaching the server.
                if (error.networkResponse != null) {
                    Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]");
                }
                else {
                    Log.i("INFO", "Error in Web Service Response (Pre Authorize Charge)... Error Message [" + error.getMessage() + "]");
                }
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                refreshView();
            }
        };

        String webServiceURL = "https://www.appvendor.example/ws/mobile/stripechargecustomerpreauthorize.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Posts the order record after a charge or a fully covered order. All amounts are formatted
     * with Locale.US to two decimals, e.g. 9.2 becomes 9.20, so a device locale using a comma
     * separator cannot change them. Its reply decides between the confirmation alert and going
     * straight to the next screen.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, String description, String extraIds) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + description + "], Extra IDs [" + extraIds + "]");

        // Get passed/stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String billingZipCode = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_BILLING_ZIP_CODE", "");
        HashMap<String, Serializable> parametersMap = (HashMap<String, Serializable>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SELECTED_PROGRAM_ID");

        // Default to an empty vehicle ID if none was selected.
        String vehicleId = (String) parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_VEHICLE_ID");
        // An absent vehicle is sent as an empty string instead of being left out of the body.
        if (vehicleId == null) {
            vehicleId = "";
        }
        // orderamount is the program price with extras but without tax; tax, coupon and both
        // balances are sent as separate fields, and chargeamount is only the card portion.
        String priceOfBundle = String.format(Locale.US, "%.2f", programPriceDollars);
        String accountBalanceString = String.format(Locale.US, "%.2f", accountBalanceDollars);
        String accountBalanceUpdatedString = String.format(Locale.US, "%.2f", accountBalanceDollarsUpdated);
        String couponCodeAmountOffString = String.format(Locale.US, "%.2f", couponCodeAmountOffDollars);
        String salesTaxAmountOffString = String.format(Locale.US, "%.2f", salesTaxDollars);
        // No accepted coupon is sent as an empty string.
        String couponCodeSubmitValue = (couponCodeValue == null) ? "" : couponCodeValue;

        // Set up post parameters.
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", email);
        postParams.put("orderid", orderReferenceId);
        postParams.put("chargeamount", String.format(Locale.US, "%.2f", creditCardChargeAmountDollars));
        postParams.put("orderamount", priceOfBundle);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", description);
        postParams.put("locationid", locationId);
        postParams.put("programid", programId);
        postParams.put("extraids", extraIds);
        postParams.put("vehicleid", vehicleId);
        postParams.put("balanceamount", accountBalanceString);
        postParams.put("balanceamountupdated", accountBalanceUpdatedString);
        postParams.put("couponamount", couponCodeAmountOffString);
        postParams.put("couponcode", couponCodeSubmitValue);
        postParams.put("salestaxamount", salesTaxAmountOffString);
        postParams.put("billingzipcode", billingZipCode);

        // Items go as a JSON array serialized into a string field, e.g.
        // [{"itemquantity":"1","itemtitle":"Deluxe (+ Wax)"}].
        JSONArray jsonArray = new JSONArray();
        Map<String, String> orderItemsArrayData = new HashMap<String, String>();
        orderItemsArrayData.put("itemquantity", String.valueOf(itemCount));
        orderItemsArrayData.put("itemtitle", description);
        jsonArray.put(new JSONObject(orderItemsArrayData));
        postParams.put("orderitems", jsonArray.toString());

        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayError("Error", errorMessage);
                    }
                    else {
                        // Check if single wash payment confirmation screen should be displayed to the user or not.
                        String skipPaymentConfirmation = AppManager.getInstance().appContent.getJSONObject("styles").optString("skipSingleWashPaymentConfirmation");
                        // With Y the confirmation alert is skipped and the next screen opens
                        // immediately with the same order reference.
                        if (skipPaymentConfirmation.equals("Y")) {
                            displayNextView(orderReferenceId);
                        }
                        else {
                            // Display the order complete alert after successfully saving the updated order details.
                            displayOrderCompleteAlert(orderReferenceId);
                        }
                    }
                } catch (JSONException ex) {
                    // The order reference is included because the payment step has already
                    // completed when this request is made.
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + ex.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@appvendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@appvendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                refreshView();
            }
        };

        String webServiceURL = "https://www.appvendor.example/ws/mobile/saveorderdetails.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Sends a GET, since the body is null, with email and code percent-encoded by Uri.encode, e.g.
     * ABC 12 becomes ABC%2012. Only success sets referralCodeValue; it enters no amount in
     * refreshView and is reported by processReferralCode after payment.
     */
    private void validateReferralCode(final String referralCode) {
        Log.i("INFO", "Validate Referral Code [" + referralCode + "]");
        // Get stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the web service URL.
        String webServiceURL = "https://www.appvendor.example/ws/mobile/validatereferralcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Referral Code) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        String errorMessage = response.getString("errorMessage");
                        displayReferralCodeErrorAlert(errorMessage);
                    }
                    else {
                        // Store the referral code in a class variable and refresh our view.
                        referralCodeValue = referralCode;
                        // The refresh replaces the prompt with the accepted code.
                        refreshView();
                    }
                }
                catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                    displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Referral Code)... Error Message [" + error.getMessage() + "]");
                displayReferralCodeErrorAlert("An unexpected error occurred when validating your referral code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, null, jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * GET whose listeners only log, so a failed report is never shown to the user and the payment
     * flow does not wait for it.
     */
    private void processReferralCode(String referralCode) {
        Log.i("INFO", "Process Referral Code [" + referralCode + "]");
        // Get stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String userEmailAddress = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the web service URL.
        String webServiceURL = "https://www.appvendor.example/ws/mobile/processreferralcodepurchase.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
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

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, null, jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Sends programPriceDollars as total, i.e. discounted price plus extras without tax, formatted
     * to two decimals, with SINGLE as source. The returned amountOff becomes
     * couponCodeAmountOffDollars, e.g. 3.00 off a 10.80 order with no balance leaves a 7.80 card
     * charge after the refresh.
     */
    private void validateCouponCode(final String couponCode) {
        Log.i("INFO", "Validate Coupon Code [" + couponCode + "]");
        // Get stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String priceOfBundle = String.format(Locale.US, "%.2f", programPriceDollars);

        // Build the web service URL.
        String webServiceURL = "https://www.appvendor.example/ws/mobile/validatecouponcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&total=" + priceOfBundle + "&source=SINGLE";

        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Validate Coupon Code) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        // Rejections of the automatic attempt stay silent; a code the user entered
                        // shows the server's message.
                        if (!checkingCouponCodeAutoApply) {
                            String errorMessage = response.getString("errorMessage");
                            displayCouponCodeErrorAlert(errorMessage);
                        }
                    }
                    else {
                        // Store the coupon code in a class variable and also the amount off to be used by the order when processing.
                        // Then we refresh the view.
                        couponCodeValue = couponCode;
                        // amountOff must be a numeric string; a missing key jumps to the catch
                        // before couponCodeValue is used by any refresh, although couponCodeValue
                        // is already set.
                        String couponCodeAmountOff = response.getString("amountOff");
                        couponCodeAmountOffDollars = Double.valueOf(couponCodeAmountOff);
                        refreshView();
                    }
                    // Cleared after any reply that parses; a JSON or network failure leaves the
                    // flag as it was.
                    checkingCouponCodeAutoApply = false;
                }
                catch (JSONException ex) {
                    Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
                    displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Validate Coupon Code)... Error Message [" + error.getMessage() + "]");
                displayCouponCodeErrorAlert("An unexpected error occurred when validating your coupon code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, null, jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Reports the used coupon with processed Y, the SINGLE source, an empty plan id and the
     * transaction id from processSuccessfulPayment; the reply is only logged.
     */
    private void processCouponCode(final String couponCode, final String processed) {
        Log.i("INFO", "Process Coupon Code [" + couponCode + "], Already Processed [" + processed + "]");
        // Get stored parameters.
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String userEmailAddress = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");

        // Build the web service URL.
        String webServiceURL = "https://www.appvendor.example/ws/mobile/processcouponcode.php" + "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress) + "&couponcode=" + Uri.encode(couponCode) + "&processed=" + processed + "&source=SINGLE&planid=&transactionid=" + sTransactionId;

        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Coupon Code) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Coupon Code)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, null, jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "]");
    }

    /**
     * Posts the app and location ids. washOpen Y sets carWashOpen and refreshes, letting
     * refreshView enable the Pay button; any other value shows the out-of-service alert and leaves
     * the button disabled. A reply without washOpen or a network error shows the generic load
     * error.
     */
    private void getCarWashOutOfServiceStatus() {
        Log.i("INFO", "Get Car Wash Out of Service Status");
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = preferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);

        // Handle the out of service status response.
        Response.Listener<JSONObject> jsonResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Out of Service Status) = [" + response.toString() + "]");
                try {
                    String washOpen = response.getString("washOpen");
                    carWashOpen = washOpen.equals("Y");
                    if (carWashOpen) {
                        refreshView();
                    }
                    else {
                        displayError("Oops!", "Sorry! The car wash machine(s) at this site are temporarily out of service. Please contact our support for more information.");
                    }
                }
                catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Get Car Wash Out of Service Status)... Message [" + ex.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Out of Service Status)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when loading this screen. Please try again or contact our support if the problem persists.");
            }
        };

        // Send the request with Volley.
        String webServiceURL = "https://www.appvendor.example/ws/mobile/getcarwashoutofservicestatus.php";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParams), jsonResponse, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /*
         Receiver notified when the Stripe customer details have been loaded.
     */
    public class CarWashServicesPaymentStripeFragmentReceiver extends BroadcastReceiver{
        /**
         * The fragment whose refreshView runs when the customer data arrives; the receiver lives
         * only between the matching onStart and onStop.
         */
        private CarWashServicesPaymentStripeFragment fragment = null;

        public CarWashServicesPaymentStripeFragmentReceiver(CarWashServicesPaymentStripeFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashServicesPaymentStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is checked again although the filter registered in onStart lists only
            // this one, so other actions are ignored.
            if(intent.getAction().equals("com.weldetra.FastLaneAutoWash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")){
                // Refresh the view to allow previously-used stored Stripe payment methods to appear correctly when ready.
                fragment.refreshView();
            }
        }
    }
}
