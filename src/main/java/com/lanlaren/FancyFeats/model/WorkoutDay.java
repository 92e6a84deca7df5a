/*
 * Parses a day's exercises in JSON order, or none when there is no "exercises" array. That order
 * gives the positional ids: e2, second in DataManagerTest's plan, gets position 1.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDay extends IDNameObject {

    public List<WorkoutExercise> exercises = new ArrayList<WorkoutExercise>();

    public WorkoutDay(JSONObject json) {
        super(json);
        JSONArray exercisesJson = json.optJSONArray("exercises");
        for (int i = 0; exercisesJson != null && i < exercisesJson.length(); i++) {
            exercises.add(new WorkoutExercise(exercisesJson.optJSONObject(i)));
        }
    }
}
