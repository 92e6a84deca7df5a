/*
 * Serializable shopping list for one date string, fixed at construction and only read after that.
 */
package com.lanlaren.FancyFeats.model.fooddiary;

import java.io.Serializable;

public class ShoppingList implements Serializable {

    private final String date;

    public ShoppingList(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
