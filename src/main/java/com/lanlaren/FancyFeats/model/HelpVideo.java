/*
 * Help video whose id and name come from IDNameObject's JSON constructor.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class HelpVideo extends IDNameObject {

    public HelpVideo(JSONObject json) {
        super(json);
    }
}
