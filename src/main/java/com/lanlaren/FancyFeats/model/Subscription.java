/*
 * Subscription option whose id and name come from IDNameObject's JSON constructor.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class Subscription extends IDNameObject {

    public Subscription(JSONObject json) {
        super(json);
    }
}
