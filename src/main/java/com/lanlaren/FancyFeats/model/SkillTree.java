/*
 * Parses a skill tree's image path, left null when absent, and its skills in order. Each skill is
 * a Tutorial that may nest its own SkillTree, so trees recurse, and cachedImage starts without a
 * bitmap.
 */
package com.lanlaren.FancyFeats.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SkillTree implements Serializable {

    public String skillTreeImage;
    public CachedImage cachedImage = new CachedImage();
    public List<Tutorial> skills = new ArrayList<Tutorial>();

    public SkillTree(JSONObject json) {
        skillTreeImage = json.optString("skill_tree_image", null);
        JSONArray skillsJson = json.optJSONArray("skills");
        for (int i = 0; skillsJson != null && i < skillsJson.length(); i++) {
            skills.add(new Tutorial(skillsJson.optJSONObject(i)));
        }
    }
}
