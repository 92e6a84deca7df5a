/*
 * Serializable food diary for one date string, fixed at construction; DataManager looks diaries up
 * by it.
 */
package com.lanlaren.FancyFeats.model.fooddiary;

import java.io.Serializable;

public class FoodDiaryEntry implements Serializable {

    private final String date;

    public FoodDiaryEntry(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
