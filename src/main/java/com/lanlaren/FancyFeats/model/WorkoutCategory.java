/*
 * Parses a plan category and its phases, and hands the category's id, goal ids and gym flag down
 * to every phase so each phase holds them itself.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WorkoutCategory extends IDNameObject {

    public List<WorkoutPhase> phases = new ArrayList<WorkoutPhase>();

    /**
     * A super category comes without "phases" and keeps an empty list.
     */
    public WorkoutCategory(JSONObject json) {
        super(json);
        // One goal list instance is shared by all of this category's phases.
        List<String> goalIds = new ArrayList<String>();
        JSONArray goalIdsJson = json.optJSONArray("goal_ids");
        for (int i = 0; goalIdsJson != null && i < goalIdsJson.length(); i++) {
            goalIds.add(goalIdsJson.optString(i));
        }
        boolean requiresGymEquipment = json.optBoolean("requires_gym_equipment");
        JSONArray phasesJson = json.optJSONArray("phases");
        for (int i = 0; phasesJson != null && i < phasesJson.length(); i++) {
            // super(json) has already set id, so each phase gets this category's id.
            phases.add(new WorkoutPhase(id, goalIds, requiresGymEquipment, phasesJson.optJSONObject(i)));
        }
    }
}
