// Stand-in for Google Play services' wallet (not served by the registry): one line of a Cart.
package com.google.android.gms.wallet;

/**
 * Keeps its values only for toString; the Play services LineItem hands them back through getters.
 */
public final class LineItem {
    String currencyCode, quantity, description, totalPrice, unitPrice;

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    @Override
    public String toString() {
        return quantity + " x " + description + " " + unitPrice + " = " + totalPrice + " " + currencyCode;
    }

    public final class Builder {
        public Builder setCurrencyCode(String value) {
            currencyCode = value;
            return this;
        }

        public Builder setQuantity(String value) {
            quantity = value;
            return this;
        }

        public Builder setDescription(String value) {
            description = value;
            return this;
        }

        public Builder setTotalPrice(String value) {
            totalPrice = value;
            return this;
        }

        public Builder setUnitPrice(String value) {
            unitPrice = value;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
