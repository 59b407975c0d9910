package com.weldetra.FastLaneAutoWash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weldetra.FastLaneAutoWash.R;
import com.weldetra.FastLaneAutoWash.activities.BaseActivity;
import com.weldetra.FastLaneAutoWash.activities.TabsActivity;
import com.weldetra.FastLaneAutoWash.utilities.AppManager;
import com.weldetra.FastLaneAutoWash.utilities.RealexConsumerResponse;
import com.weldetra.FastLaneAutoWash.utilities.ShoppingCartItem;
import com.weldetra.FastLaneAutoWash.utilities.ShoppingCartItemOptionValue;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the Realex hosted payment page (HPP) into this fragment, using the backend's request producer
 * and response consumer, and saves the order to the backend after a successful payment.
 */
public class CheckoutRealexHostedPaymentPageFragment extends Fragment {
    /*
     * Context references.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Lifecycle method (version 1)
     */
    @Override
    public void onAttach(Context context) {
        // On platforms that call onAttach(Context), super.onAttach(context) may also invoke
        // onAttach(Activity), so the context can be stored twice. It is the same object, so that
        // has no further effect.
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Context)...");

        // Implement as per Android version
        onAttachToContext(context);
    }

    /**
     * Lifecycle method (version 2)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Activity)...");

        // Implement as per Android version
        onAttachToContext(activity);
    }

    /**
     * Common setup method (for all Android versions)
     */
    private void onAttachToContext(Context context) {
        // Save context reference
        this.context = context;
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreate...");
    }

    /**
     * Lifecycle method
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checkout_realex_hosted_payment_page, container, false);
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onViewCreated...");

        // Load the hosted payment page
        refreshView();
    }

    /**
     * Lifecycle method
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onDetach...");

        // The alert methods build their dialogs from the context field, so they depend on the
        // fragment still being attached when a response arrives.
        super.onDetach();

        // Clear context references
        this.context = null;
    }

    /**
     * Invoked when the Realex HPP call is successful, with the response returned from the server.
     */
    public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + realexConsumerResponse.toString() + "]");
        // The order is saved to the backend only after the HPP reports a successful payment.
        processSuccessfulPayment();
    }

    /**
     * Invoked when the Realex HPP call fails
     */
    public void hppManagerFailedWithError(HPPError error) {
        // After the error alert, refreshView loads a fresh payment page so the user can try again.
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");

        // Show error message.
        displayChargeProcessingError("Your payment failed with the following error: " +
                error.getLocalizedMessage() +
                ". Please address the error and try again.");

        // Reset user interface
        refreshView();
    }

    /**
     * Invoked when the Realex HPP call is cancelled by the user
     */
    public void hppManagerCancelled() {
        // Cancelling is handled like a failure: an alert is shown and a new payment page is
        // loaded.
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");

        // Show error message.
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");

        // Reset user interface
        refreshView();
    }

    /**
     * Refresh the view, loading a new hosted payment page for the current user
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Retrieve properties from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is used when the email address or location has not been stored.
        String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        // optString returns "" when currencyCode is absent, but a missing "app" object makes
        // optJSONObject return null and this line throw.
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        // Retrieve required parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // This string must parse as a decimal number, because it is converted to cents below.
        String chargeAmountDollars = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");

        Log.i("INFO", "Ready to Load Realex HPP for Charge Amount Dollars [" + chargeAmountDollars + "], Currency Code [" + currencyCode + "]");

        // Configure HPP manager with the Realex and backend URLs
        HPPManager hPPManager = new HPPManager();
        hPPManager.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        hPPManager.setHppRequestProducerURL("https://www.appbackend.example/ws/mobile/realexrequestproducer.php");
        hPPManager.setHppResponseConsumerURL("https://www.appbackend.example/ws/mobile/realexresponseconsumer.php");

        // Amount is passed in the currency's minor unit (cents).
        int chargeAmountCents = (int) Math.round(Double.valueOf(chargeAmountDollars) * 100);

        // Populate HPP Manager
        hPPManager.setMerchantId("YOUR_MERCHANT_ID");
        hPPManager.setAccount("internet");
        // The amount is sent in cents. Rounding matters because a value such as 19.99 * 100
        // evaluates to 1998.9999..., which would truncate to 1998; Math.round gives 1999. A
        // missing amount makes Double.valueOf throw NullPointerException, and a non-numeric one
        // throws NumberFormatException.
        hPPManager.setAmount(String.valueOf(chargeAmountCents));
        hPPManager.setCurrency(currencyCode);
        // These values travel with the payment request so it can be tied to the app, the location
        // and the user.
        hPPManager.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        hPPManager.setSupplementaryData("locationId", locationId);
        hPPManager.setSupplementaryData("emailAddress", emailAddress);

        // Create the HPP fragment
        Fragment hppFragment = hPPManager.newInstance();

        // Get a fragment manager instance
        FragmentManager fragmentManager = getFragmentManager();

        // Begin the fragment transaction process
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Every call adds a new HPP fragment to the container, including the calls made after a
        // failure or cancellation. Each call therefore loads a new payment page.
        ft.add(R.id.fragment_container_hpp, hppFragment);
        // commit() only schedules the transaction, so the HPP fragment is attached later, not
        // before this method returns.
        ft.commit();
    }

    /**
     * Process a successful payment
     */
    private void processSuccessfulPayment() {
        // Order of steps matters here. The description and saveOrderDetails both read AppManager's
        // shoppingCartItems, and saveOrderDetails builds its orderitems JSON before returning. So
        // the cart is cleared only at the very end. The order reference is the first 10 hex digits
        // of a random UUID, upper-cased (for example 3F9A0C21B7); it is random and is not checked
        // for uniqueness.
        Log.i("INFO", "Process Successful Payment...");

        // Retrieve currency symbol (result not used)
        AppManager.getInstance().getCurrencySymbol();

        // Construct unique order reference ID to display to user.
        String orderReferenceId = UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();

        // Construct order description
        ArrayList<String> shoppingCartItemsList = new ArrayList<>();
        for(ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            ArrayList<String> shoppingCartItemOptionsList = new ArrayList<>();
            for(ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                shoppingCartItemOptionsList.add(shoppingCartItemOptionValue.getTitle());
            }
            // An item with no options gets no parentheses. For example, quantity 2 with options
            // Wax and Shine gives "2 x Deluxe Wash (Wax, Shine)", and with no options just "2 x
            // Deluxe Wash".
            String formattedItemOptions = shoppingCartItemOptionsList.isEmpty() ? "" : " (" + TextUtils.join(", ", shoppingCartItemOptionsList) + ")";
            String formattedItemString = shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + formattedItemOptions;
            shoppingCartItemsList.add(formattedItemString);
        }
        // The "&" to "and" replacement applies only to this summary string. The item titles sent
        // in orderitems keep their original text.
        String orderDescription = TextUtils.join(", ", shoppingCartItemsList).replace("&", "and");

        // Retrieve required parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // These keys must be present in the arguments map. A null balance makes Double.valueOf
        // throw, and a null referral code makes isEmpty() throw.
        String accountBalanceDollars = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_BALANCE_DOLLARS");
        String accountBalanceDollarsUpdated = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED");
        String referralCodeValue = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_REFERRAL_CODE_VALUE");

        // Save order details to server (pass info in from shopping cart context).
        // NOTE: parameters passed in are orderId, itemCount, orderDescription
        saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        // Update account balance, if it changed
        double userEnteredAccountBalanceDollars = Double.valueOf(accountBalanceDollars);
        double updatedAccountBalanceDollars = Double.valueOf(accountBalanceDollarsUpdated);
        // Both values are parsed from strings passed in by the caller, so equal strings always
        // compare equal here. Any difference triggers an update.
        if (userEnteredAccountBalanceDollars != updatedAccountBalanceDollars) {
            ((BaseActivity) getActivity()).updateAccountBalance(String.format(Locale.US, "%.2f", updatedAccountBalanceDollars));
        }

        // Process purchase of referred customer.
        if (!referralCodeValue.isEmpty()) {
            // The result only goes to the log, so a failed referral call does not stop the rest of
            // the successful-payment handling.
            processReferralCodePurchase(referralCodeValue);
        }

        // Refresh loyalty card balance
        ((BaseActivity) getActivity()).getAppContent("com.weldetra.FastLaneAutoWash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // Clear items from shopping cart.
        AppManager.getInstance().shoppingCartItems.clear();
    }

    /**
     * Display an alert message that the payment is complete.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        // Construct an alert dialog
        AlertDialog messageAlertDialog = new AlertDialog.Builder(context).create();
        messageAlertDialog.setTitle("Order Complete!");

        // Construct message with the order reference ID
        String message = "Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".";
        messageAlertDialog.setMessage(message);

        // Configure OK button
        messageAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Direct the user to the menu screen after dismissing the status alert.
                ((TabsActivity) getActivity()).displayFragment("Menu", "Menu", false, null);
            }
        });

        // Display alert
        messageAlertDialog.show();
    }

    /**
     * Display an alert message with the given message
     */
    private void displayChargeProcessingError(String message) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        // Construct an alert dialog
        AlertDialog messageAlertDialog = new AlertDialog.Builder(context).create();
        messageAlertDialog.setTitle("Error");

        // Configure message
        messageAlertDialog.setMessage(message);

        // Configure the OK button
        messageAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Allow the user to edit their payment information by dismissing the message dialog.
                dialog.dismiss();
            }
        });

        // Display alert
        messageAlertDialog.show();
    }

    /**
     * Process purchase of a referred customer
     */
    private void processReferralCodePurchase(String referralCodeValue) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCodeValue + "]");

        // Build URL
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        // Each value is passed through Uri.encode so characters such as "&", "=" or spaces cannot
        // split or add query parameters. For example, "a b&c" becomes "a%20b%26c".
        String url = "https://www.appbackend.example/ws/mobile/processreferralcodepurchase.php?appid=" + Uri.encode(AppManager.getInstance().getAppId()) + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(emailAddress) + "&referralcode=" + Uri.encode(referralCodeValue);

        // Set response listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Configure HTTP request.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        url,
                        null,
                        responseListener,
                        errorListener);
        // With a null body this request is a GET, so every parameter travels in the query string
        // built above.
        jsonObjectRequest.setShouldCache(false);

        // Invoke URL
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Save order details to the server
     */
    private void saveOrderDetails(final String orderId, int itemCount, String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        // Retrieve properties from shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.weldetra.FastLaneAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.weldetra.FastLaneAutoWash.KEY_LOCATION_ID", "");

        // Retrieve required parameters
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String chargeAmountDollars = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        String orderAmountDollars = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS");

        // Set URL and parameters for server call
        String url = "https://www.appbackend.example/ws/mobile/saveorderdetails.php";
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", emailAddress);
        postParams.put("orderid", orderId);
        postParams.put("chargeamount", chargeAmountDollars);
        postParams.put("orderamount", orderAmountDollars);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", orderDescription);
        postParams.put("locationid", locationId);
        // No coupon code is sent from this screen; the field is always empty.
        postParams.put("couponcode", "");

        // Get requested pickup time, or empty string if it is not available.
        String requestedPickupTimeUTC = parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_REQUESTED_PICKUP_TIME_UTC") != null ?
                parametersMap.get("com.weldetra.FastLaneAutoWash.KEY_REQUESTED_PICKUP_TIME_UTC") : "";
        // If the caller did not supply a pickup time, the server receives an empty string for it.
        postParams.put("pickuptimeutc", requestedPickupTimeUTC);

        // Assemble order items JSON array
        JSONArray orderItemsJsonArray = new JSONArray();
        final List<ShoppingCartItem> shoppingCartItems = AppManager.getInstance().shoppingCartItems;
        for(ShoppingCartItem shoppingCartItem : shoppingCartItems) {

            // Prepare map containing order item fields
            Map<String, String> orderItemMap = new HashMap<String, String>();
            orderItemMap.put("itemimageurl", shoppingCartItem.getImageUrl());
            orderItemMap.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            orderItemMap.put("itemtitle", shoppingCartItem.getTitle());
            orderItemMap.put("itemcomments", shoppingCartItem.getComments());

            List<String> shoppingCartItemOptionTitlesList = new ArrayList<>();
            for (ShoppingCartItemOptionValue shoppingCartItemOptionValue : shoppingCartItem.getOptionValues()) {
                shoppingCartItemOptionTitlesList.add(shoppingCartItemOptionValue.getTitle());
            }
            // Here, unlike the order description, an item without options gets an empty string and
            // no parentheses.
            orderItemMap.put("itemoptions", TextUtils.join(", ", shoppingCartItemOptionTitlesList));

            orderItemsJsonArray.put(new JSONObject(orderItemMap));
        }
        // The items are sent as one JSON string inside the post body, not as a nested JSON array.
        postParams.put("orderitems", orderItemsJsonArray.toString());

        // Set response listeners
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                if (context == null) {
                    return;
                }
                try {
                    // If "error" or "errorMessage" is missing, a JSONException is thrown and
                    // handled below with the same support message used for network failures.
                    boolean isErrorResponse = response.getBoolean("error");
                    if (isErrorResponse) {
                        String errorMessage = response.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    } else {
                        // The completion alert is shown only after the server confirms the save.
                        // Until then the user sees no confirmation.
                        displayOrderCompleteAlert(orderId);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");

                    // Alert user.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@appbackend.example to resolve this issue and mention order reference ID " + orderId + ".");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // By the time this runs, the card has already been charged. The message therefore
                // carries the order reference ID so the payment can be matched to the order.
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                if (context == null) {
                    return;
                }

                // Alert user.
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@appbackend.example to resolve this issue and mention order reference ID " + orderId + ".");
            }
        };

        // Configure HTTP request.
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        url,
                        new JSONObject(postParams),
                        responseListener,
                        errorListener);
        // With a non-null body, Volley's JsonObjectRequest sends a POST with the parameters as a
        // JSON body. Disabling the cache stops a stored response from being served instead of a
        // fresh call.
        jsonObjectRequest.setShouldCache(false);

        // Invoke URL
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");

    }

}
