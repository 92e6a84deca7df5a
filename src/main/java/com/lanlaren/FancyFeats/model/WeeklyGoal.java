/*
 * Serializable type with no fields or methods of its own.
 */
package com.lanlaren.FancyFeats.model;

import java.io.Serializable;

public class WeeklyGoal implements Serializable {
}
