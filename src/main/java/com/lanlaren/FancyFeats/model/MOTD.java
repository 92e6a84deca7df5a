/*
 * Message of the day from JSON "message"; a missing key gives an empty string.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

import java.io.Serializable;

public class MOTD implements Serializable {

    public String message;

    public MOTD(JSONObject json) {
        message = json.optString("message");
    }
}
