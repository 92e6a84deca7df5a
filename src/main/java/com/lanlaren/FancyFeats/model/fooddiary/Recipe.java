/*
 * Recipe with an id and name, created empty and filled by hand.
 */
package com.lanlaren.FancyFeats.model.fooddiary;

import com.lanlaren.FancyFeats.model.IDNameObject;

public class Recipe extends IDNameObject {
}
