/*
 * An immutable record of six strings that identifies one chosen option value by its category,
 * item, option and value ids and carries its display title and price, with getters only.
 */
package com.weldetra.FastLaneAutoWash.utilities;

// One chosen option value of a menu item, as AppManager serializes it.
public class MenuItemOptionValue {

    private final String categoryId;
    private final String itemId;
    private final String optionId;
    private final String valueId;
    private final String title;
    private final String price;

    /**
     * Values are stored as given, with no parsing, so price stays a string.
     */
    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId = categoryId;
        this.itemId = itemId;
        this.optionId = optionId;
        this.valueId = valueId;
        this.title = title;
        this.price = price;
    }

    public String getCategoryId() { return categoryId; }
    public String getItemId() { return itemId; }
    public String getOptionId() { return optionId; }
    public String getValueId() { return valueId; }
    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
