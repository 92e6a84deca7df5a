package com.lanlaren.FancyFeats.model;

import java.io.Serializable;

public class WorkoutSetRecord implements Serializable {

    public double weight;
    public int reps;

    public WorkoutSetRecord(double weight, int reps) {
        this.weight = weight;
        this.reps = reps;
    }

    /**
     * Returns a new record that takes, set by set, the heavier set, or the one with more reps at
     * equal weight; sets that only one record has are kept. A null record gives a copy of the
     * other. Neither record is changed.
     */
    public static WorkoutRecord getPersonalBestWorkoutRecord(WorkoutRecord first, WorkoutRecord second) {
        // At least one record must be non-null; the other one is then copied.
        if (first == null) {
            return second.deepCopy();
        }
        if (second == null) {
            return first.deepCopy();
        }
        WorkoutRecord best = new WorkoutRecord();
        // Runs to the longer record: 60x5, 50x10 against 60x8, 40x12, 30x10 gives 60x8, 50x10,
        // 30x10.
        for (int i = 0; i < Math.max(first.sets.size(), second.sets.size()); i++) {
            WorkoutSetRecord set;
            if (i >= first.sets.size()) {
                set = second.sets.get(i);
            } else if (i >= second.sets.size()) {
                set = first.sets.get(i);
            } else {
                WorkoutSetRecord a = first.sets.get(i);
                WorkoutSetRecord b = second.sets.get(i);
                // A tie in both weight and reps keeps the first record's set.
                set = b.weight > a.weight || (b.weight == a.weight && b.reps > a.reps) ? b : a;
            }
            best.sets.add(new WorkoutSetRecord(set.weight, set.reps));
        }
        return best;
    }
}
