/*
 * Serializable forum category type with no fields or methods.
 */
package com.lanlaren.FancyFeats.model.forum;

import java.io.Serializable;

public class ForumCategory implements Serializable {
}
