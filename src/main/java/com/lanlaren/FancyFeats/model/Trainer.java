/*
 * Trainer whose id and name come from IDNameObject's JSON constructor.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class Trainer extends IDNameObject {

    public Trainer(JSONObject json) {
        super(json);
    }
}
