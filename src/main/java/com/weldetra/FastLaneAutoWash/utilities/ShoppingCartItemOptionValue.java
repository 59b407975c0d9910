package com.weldetra.FastLaneAutoWash.utilities;

// An option chosen for an item in the shopping cart.
public class ShoppingCartItemOptionValue {

    private final String title;

    public ShoppingCartItemOptionValue(String title) {
        this.title = title;
    }

    public String getTitle() { return title; }
}
