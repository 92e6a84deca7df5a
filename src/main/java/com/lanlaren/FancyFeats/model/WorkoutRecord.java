/*
 * Holds a logged exercise's sets; deepCopy builds fresh set objects, so edits to the copy's
 * weights or reps never reach the original.
 */
package com.lanlaren.FancyFeats.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkoutRecord implements Serializable {

    public List<WorkoutSetRecord> sets = new ArrayList<WorkoutSetRecord>();

    public WorkoutRecord deepCopy() {
        WorkoutRecord copy = new WorkoutRecord();
        for (WorkoutSetRecord set : sets) {
            copy.sets.add(new WorkoutSetRecord(set.weight, set.reps));
        }
        return copy;
    }
}
