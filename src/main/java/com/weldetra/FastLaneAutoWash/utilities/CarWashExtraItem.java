/*
 * Holds the ten string fields of one wash extra as an immutable value, read through plain getters.
 * Equality and hashing both go through a single array of all fields in a fixed order, so they
 * always agree and an item can serve as a key in hash-based collections.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import java.util.Arrays;

// An extra a customer can add to a wash. Two items with the same values are equal, so that a
// selection can be found and removed by value.
public class CarWashExtraItem {

    /**
     * All fields are final and set only by the constructor, so an item's hash cannot change while
     * it sits in a set or map.
     */
    private final String extraId;
    private final String extraName;
    private final String extraDescription;
    private final String price;
    private final String textColor;
    private final String gradientTopColor;
    private final String gradientBottomColor;
    private final String downgrade;
    private final String applySalesTax;
    private final String salesTaxAmount;

    /**
     * Arguments are stored as given; any may be null, because Arrays.equals treats two null
     * entries as equal.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String applySalesTax, String salesTaxAmount) {
        this.extraId = extraId;
        this.extraName = extraName;
        this.extraDescription = extraDescription;
        this.price = price;
        this.textColor = textColor;
        this.gradientTopColor = gradientTopColor;
        this.gradientBottomColor = gradientBottomColor;
        this.downgrade = downgrade;
        this.applySalesTax = applySalesTax;
        this.salesTaxAmount = salesTaxAmount;
    }

    public String getExtraId() { return extraId; }
    public String getExtraName() { return extraName; }
    public String getExtraDescription() { return extraDescription; }
    public String getPrice() { return price; }
    public String getTextColor() { return textColor; }
    public String getGradientTopColor() { return gradientTopColor; }
    public String getGradientBottomColor() { return gradientBottomColor; }
    public String getDowngrade() { return downgrade; }
    public String getApplySalesTax() { return applySalesTax; }
    public String getSalesTaxAmount() { return salesTaxAmount; }

    /**
     * equals and hashCode both rely on this array; a field left out of it would not affect
     * equality.
     */
    private String[] values() {
        return new String[]{extraId, extraName, extraDescription, price, textColor, gradientTopColor, gradientBottomColor, downgrade, applySalesTax, salesTaxAmount};
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false; a subclass instance with
        // the same values also compares equal.
        return other instanceof CarWashExtraItem && Arrays.equals(values(), ((CarWashExtraItem) other).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
