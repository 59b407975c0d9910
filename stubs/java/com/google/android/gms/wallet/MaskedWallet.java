// Stand-in for Google Play services' wallet (not served by the registry): the payment method the buyer chose.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {
    private final String googleTransactionId;

    public MaskedWallet(String googleTransactionId) {
        this.googleTransactionId = googleTransactionId;
    }

    public String getGoogleTransactionId() {
        return googleTransactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(googleTransactionId);
    }
}
