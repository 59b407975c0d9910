// Stand-in for Google Play services' wallet (not served by the registry): the items and total of a payment.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its values only for toString, unlike the Play services Cart, whose getters return them.
 */
public final class Cart {
    final List<LineItem> lineItems = new ArrayList<>();
    String currencyCode, totalPrice;

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    @Override
    public String toString() {
        return lineItems + " total " + totalPrice + " " + currencyCode;
    }

    public final class Builder {
        public Builder addLineItem(LineItem item) {
            lineItems.add(item);
            return this;
        }

        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public Builder setTotalPrice(String value) {
            totalPrice = value;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}
