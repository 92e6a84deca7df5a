/*
 * Base of the JSON models: reads a string id and name, with empty strings, never null, for missing
 * keys.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

import java.io.Serializable;

public class IDNameObject implements Serializable {

    public String id;
    public String name;

    public IDNameObject() {
    }

    public IDNameObject(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
    }

    public String getId() {
        return id;
    }
}
