package com.weldetra.FastLaneAutoWash.utilities;

import org.json.JSONObject;

// The hosted payment page's result, as the response consumer answers it: the result code and message, the order, the amount and the processor's references.
public class RealexConsumerResponse {

    private final String result;
    private final String message;
    private final String orderId;
    private final String amount;
    private final String pasRef;
    private final String authCode;

    public RealexConsumerResponse(JSONObject response) {
        this.result = response.optString("RESULT");
        this.message = response.optString("MESSAGE");
        this.orderId = response.optString("ORDER_ID");
        this.amount = response.optString("AMOUNT");
        this.pasRef = response.optString("PASREF");
        this.authCode = response.optString("AUTHCODE");
    }

    @Override
    public String toString() {
        return "Result [" + result + "], Message [" + message + "], Order ID [" + orderId + "], Amount [" + amount + "], PASREF [" + pasRef + "], Auth Code [" + authCode + "]";
    }
}
