/*
 * Parses a phase's weeks in JSON order. It also stores the owning category's id, goal ids and gym
 * flag, which come from WorkoutCategory rather than from the phase's own JSON.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WorkoutPhase extends IDNameObject {

    public String categoryId;
    public List<String> goalIds;
    public boolean requiresGymEquipment;
    public List<WorkoutWeek> weeks = new ArrayList<WorkoutWeek>();

    public WorkoutPhase(String categoryId, List<String> goalIds, boolean requiresGymEquipment, JSONObject json) {
        super(json);
        this.categoryId = categoryId;
        // Kept by reference, so phases of one category share the list.
        this.goalIds = goalIds;
        this.requiresGymEquipment = requiresGymEquipment;
        JSONArray weeksJson = json.optJSONArray("weeks");
        for (int i = 0; weeksJson != null && i < weeksJson.length(); i++) {
            weeks.add(new WorkoutWeek(weeksJson.optJSONObject(i)));
        }
    }
}
