// Stand-in for Google Play services' wallet (not served by the registry): the card networks a ready-to-pay check names.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class IsReadyToPayRequest {
    final List<Integer> allowedCardNetworks = new ArrayList<>();

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public final class Builder {
        public Builder addAllowedCardNetwork(int network) {
            allowedCardNetworks.add(network);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
