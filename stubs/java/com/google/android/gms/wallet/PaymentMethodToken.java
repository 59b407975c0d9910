// Stand-in for Google Play services' wallet (not served by the registry): the payment processor's token (JSON text).
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
