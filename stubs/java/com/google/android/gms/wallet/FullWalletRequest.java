// Stand-in for Google Play services' wallet (not served by the registry): asks for the full wallet of a masked one.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    Cart cart;
    String googleTransactionId;

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    @Override
    public String toString() {
        return "FullWalletRequest[" + googleTransactionId + ", " + cart + "]";
    }

    public final class Builder {
        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public Builder setGoogleTransactionId(String value) {
            googleTransactionId = value;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
