// Stand-in for the Realex hosted payment page library (rxp-hpp-android 1.x, not served by the
// registry): holds the payment request and makes the payment page fragment. Only the members the
// app calls. The payment page itself is HPPManagerFragment.
package com.realexpayments.hpp;

import android.app.Fragment;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class HPPManager {

    /*
     Billing: decides, from the request the request producer signed, whether the card entered on the
     payment page is paid. It answers unpaid; only a test may assign a policy of its own (and restore it).
     */
    public static volatile Predicate<JSONObject> policy = request -> false;

    public static final String DECLINED = "Your card was declined.";

    String hppURL = "";
    String hppRequestProducerURL = "";
    String hppResponseConsumerURL = "";

    // The fields posted to the request producer, in the library's names.
    final Map<String, String> requestFields = new LinkedHashMap<>();

    public void setHppURL(String hppURL) {
        this.hppURL = hppURL;
    }

    public void setHppRequestProducerURL(String hppRequestProducerURL) {
        this.hppRequestProducerURL = hppRequestProducerURL;
    }

    public void setHppResponseConsumerURL(String hppResponseConsumerURL) {
        this.hppResponseConsumerURL = hppResponseConsumerURL;
    }

    public void setMerchantId(String merchantId) {
        requestFields.put("MERCHANT_ID", merchantId);
    }

    public void setAccount(String account) {
        requestFields.put("ACCOUNT", account);
    }

    public void setAmount(String amount) {
        requestFields.put("AMOUNT", amount);
    }

    public void setCurrency(String currency) {
        requestFields.put("CURRENCY", currency);
    }

    public void setSupplementaryData(String name, String value) {
        requestFields.put(name, value);
    }

    public Fragment newInstance() {
        HPPManagerFragment fragment = new HPPManagerFragment();
        fragment.manager = this;
        return fragment;
    }
}
