/*
 * Goal whose id and name come from IDNameObject's JSON constructor.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class Goal extends IDNameObject {

    public Goal(JSONObject json) {
        super(json);
    }
}
