// Stand-in for Google Play services' wallet (not served by the registry): what a WalletFragment starts with.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * Stores its values with no getters, whereas the Play services class has getters for them.
 */
public final class WalletFragmentInitParams {
    MaskedWalletRequest maskedWalletRequest;
    int maskedWalletRequestCode;
    String accountName;

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        public Builder setMaskedWalletRequest(MaskedWalletRequest value) {
            maskedWalletRequest = value;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int value) {
            maskedWalletRequestCode = value;
            return this;
        }

        public Builder setAccountName(String value) {
            accountName = value;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
