// Stand-in for Google Play services' wallet (not served by the registry): how a payment's token is to be made.
package com.google.android.gms.wallet;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PaymentMethodTokenizationParameters {
    int tokenizationType;
    final Map<String, String> parameters = new LinkedHashMap<>();

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationType(int type) {
            tokenizationType = type;
            return this;
        }

        public Builder addParameter(String name, String value) {
            parameters.put(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }
    }
}
