/*
 * Collects the feed's quotes from the JSON "quotes" array in the order given. A missing array
 * leaves an empty list, and the whole feed is serializable so it can be stored.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeFeed implements Serializable {

    /**
     * DataManager.shownQuoteIndex points into this list.
     */
    public List<String> quotes = new ArrayList<String>();

    public HomeFeed(JSONObject json) {
        JSONArray quotesJson = json.optJSONArray("quotes");
        for (int i = 0; quotesJson != null && i < quotesJson.length(); i++) {
            quotes.add(quotesJson.optString(i));
        }
    }
}
