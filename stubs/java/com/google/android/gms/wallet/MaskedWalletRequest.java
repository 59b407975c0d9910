// Stand-in for Google Play services' wallet (not served by the registry): asks the buyer to choose a payment method.
package com.google.android.gms.wallet;

/**
 * Stores the builder's values with no getters or toString, whereas the Play services
 * MaskedWalletRequest has getters for them.
 */
public final class MaskedWalletRequest {
    PaymentMethodTokenizationParameters tokenizationParameters;
    String merchantName, estimatedTotalPrice, currencyCode;
    boolean shippingAddressRequired, phoneNumberRequired;

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters value) {
            tokenizationParameters = value;
            return this;
        }

        public Builder setMerchantName(String value) {
            merchantName = value;
            return this;
        }

        public Builder setShippingAddressRequired(boolean value) {
            shippingAddressRequired = value;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean value) {
            phoneNumberRequired = value;
            return this;
        }

        public Builder setEstimatedTotalPrice(String value) {
            estimatedTotalPrice = value;
            return this;
        }

        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
