/*
 * Holds one cart line for checkout: a title, an image URL, a quantity, free-text comments and the
 * chosen option values. All of these are set once in the constructor and read back through
 * getters.
 */
package com.weldetra.FastLaneAutoWash.utilities;

import java.util.ArrayList;

// An item in the shopping cart that the hosted payment page checks out.
public class ShoppingCartItem {

    private final String title;
    private final String imageUrl;
    private final int itemQuantity;
    private final String comments;
    private final ArrayList<ShoppingCartItemOptionValue> optionValues;

    public ShoppingCartItem(String title, String imageUrl, int itemQuantity, String comments, ArrayList<ShoppingCartItemOptionValue> optionValues) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.itemQuantity = itemQuantity;
        this.comments = comments;
        // The list is kept as given, not copied, so later changes the caller makes to it show
        // through getOptionValues.
        this.optionValues = optionValues;
    }

    public String getTitle() { return title; }
    public String getImageUrl() { return imageUrl; }
    public int getItemQuantity() { return itemQuantity; }
    public String getComments() { return comments; }
    public ArrayList<ShoppingCartItemOptionValue> getOptionValues() { return optionValues; }
}
