/*
 * Equipment item whose id and name come from IDNameObject's JSON constructor.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class Equipment extends IDNameObject {

    public Equipment(JSONObject json) {
        super(json);
    }
}
