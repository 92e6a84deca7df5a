/*
 * Forum story whose id DataManager uses to track read stories.
 */
package com.lanlaren.FancyFeats.model.forum;

import java.io.Serializable;

public class ForumStory implements Serializable {

    public String id;
}
