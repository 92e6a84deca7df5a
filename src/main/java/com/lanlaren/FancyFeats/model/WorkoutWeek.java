/*
 * Parses a week's days in JSON order; a missing "days" array leaves the list empty. DataManager
 * caches whole weeks by key across restarts.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WorkoutWeek extends IDNameObject {

    public List<WorkoutDay> days = new ArrayList<WorkoutDay>();

    public WorkoutWeek(JSONObject json) {
        super(json);
        JSONArray daysJson = json.optJSONArray("days");
        for (int i = 0; daysJson != null && i < daysJson.length(); i++) {
            days.add(new WorkoutDay(daysJson.optJSONObject(i)));
        }
    }
}
