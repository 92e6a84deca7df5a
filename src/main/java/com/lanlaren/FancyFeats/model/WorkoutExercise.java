package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class WorkoutExercise extends IDNameObject {

    /**
     * Position of the exercise within its day; set by DataManager before positional ids are built.
     */
    public int index;

    /**
     * Parsing leaves index at 0; only id and name come from JSON.
     */
    public WorkoutExercise(JSONObject json) {
        super(json);
    }
}
