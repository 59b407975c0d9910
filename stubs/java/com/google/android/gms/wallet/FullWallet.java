// Stand-in for Google Play services' wallet (not served by the registry): a paid wallet with its payment token.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {
    private final PaymentMethodToken paymentMethodToken;

    public FullWallet(PaymentMethodToken paymentMethodToken) {
        this.paymentMethodToken = paymentMethodToken;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(paymentMethodToken.getToken());
    }
}
