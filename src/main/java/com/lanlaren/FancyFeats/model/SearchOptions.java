package com.lanlaren.FancyFeats.model;

/**
 * Both ids share one prefix and differ only at the end: exercise "e2" at index 1 gives
 * "-7-p1-w1-d1-e2" versus "-7-p1-w1-d1-1".
 */
public class SearchOptions {

    /**
     * "-category-phase-week-day-exercise", by ids; the exercise's index is not used.
     */
    public static String getStaticWorkoutRecordId(WorkoutPhase phase, WorkoutWeek week, WorkoutDay day, WorkoutExercise exercise) {
        return "-" + phase.categoryId + "-" + phase.id + "-" + week.id + "-" + day.id + "-" + exercise.id;
    }

    /**
     * "-category-phase-week-day-index", ending with the exercise's position in its day.
     */
    public static String getStaticPositionalWorkoutRecordId(WorkoutPhase phase, WorkoutWeek week, WorkoutDay day, WorkoutExercise exercise) {
        return "-" + phase.categoryId + "-" + phase.id + "-" + week.id + "-" + day.id + "-" + exercise.index;
    }
}
