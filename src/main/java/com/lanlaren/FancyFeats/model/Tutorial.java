package com.lanlaren.FancyFeats.model;

import org.json.JSONObject;

public class Tutorial extends IDNameObject {

    /**
     * The skill's own tree, or null when the skill has none.
     */
    public SkillTree subtree;

    /**
     * A "subtree" key gives the skill a nested SkillTree, read the same way as its parent.
     */
    public Tutorial(JSONObject json) {
        super(json);
        JSONObject subtreeJson = json.optJSONObject("subtree");
        if (subtreeJson != null) {
            subtree = new SkillTree(subtreeJson);
        }
    }
}
