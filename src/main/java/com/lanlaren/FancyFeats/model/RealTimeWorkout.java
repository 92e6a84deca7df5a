/*
 * Class entry whose id and name come from IDNameObject's JSON constructor.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class RealTimeWorkout extends IDNameObject {

    public RealTimeWorkout(JSONObject json) {
        super(json);
    }
}
