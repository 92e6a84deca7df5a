/*
 * Builds a class category and, by recursion, every level of its child categories, so one
 * constructor call parses a whole tree.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RealtimeWorkoutCategory extends IDNameObject {

    /**
     * Filled from "child_categories", which only the category tree gives; null otherwise.
     */
    public List<RealtimeWorkoutCategory> childCategories;
    /**
     * The constructor does not set this list; DataManagerTest expects it to be non-null after
     * DataManager loads stored categories.
     */
    public List<RealTimeWorkout> children;

    public RealtimeWorkoutCategory(JSONObject json) {
        super(json);
        JSONArray childrenJson = json.optJSONArray("child_categories");
        if (childrenJson != null) {
            childCategories = new ArrayList<RealtimeWorkoutCategory>();
            for (int i = 0; i < childrenJson.length(); i++) {
                childCategories.add(new RealtimeWorkoutCategory(childrenJson.optJSONObject(i)));
            }
        }
    }
}
