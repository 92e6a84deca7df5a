/*
 * Tests that DataManager's state survives an app restart. Each test changes data through
 * DataManager's methods or plants files with StorageUtils. It then calls restart, which drops the
 * singleton so a new instance loads from the app's files, and asserts what was loaded. Helpers
 * build a one-phase plan with exercises e1 and e2, and workout records from weight and reps pairs.
 */
package com.lanlaren.FancyFeats.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanlaren.FancyFeats.model.CachedImage;
import com.lanlaren.FancyFeats.model.CachedWorkoutDay;
import com.lanlaren.FancyFeats.model.Equipment;
import com.lanlaren.FancyFeats.model.JournalEntry;
import com.lanlaren.FancyFeats.model.MOTD;
import com.lanlaren.FancyFeats.model.Photo;
import com.lanlaren.FancyFeats.model.RealTimeWorkout;
import com.lanlaren.FancyFeats.model.RealtimeWorkoutCategory;
import com.lanlaren.FancyFeats.model.SkillTree;
import com.lanlaren.FancyFeats.model.WorkoutCategory;
import com.lanlaren.FancyFeats.model.WorkoutRecord;
import com.lanlaren.FancyFeats.model.WorkoutSetRecord;
import com.lanlaren.FancyFeats.model.WorkoutWeek;
import com.lanlaren.FancyFeats.model.fooddiary.Recipe;
import com.lanlaren.FancyFeats.model.forum.ForumStory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric supplies the application context and the private files that StorageUtils reads and
 * writes.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Context context;
    /**
     * The instance the tests act on; each restart replaces it.
     */
    private DataManager data;

    /**
     * Drops the shared instance, so the next one loads everything from the app's files again, as
     * after a restart of the app.
     */
    public static DataManager restart() throws Exception {
        // Reaches the private static sharedInstance by reflection, so renaming that field in
        // DataManager breaks every test here.
        Field sharedInstance = DataManager.class.getDeclaredField("sharedInstance");
        sharedInstance.setAccessible(true);
        sharedInstance.set(null, null);
        // Nothing is cached now, so this call builds an instance that reads every stored key.
        return DataManager.getSharedInstance(RuntimeEnvironment.getApplication());
    }

    private static WorkoutCategory category(String id) throws Exception {
        // Builds phase p1, week w1, day d1 and exercises e1 then e2. For category 7, record ids
        // look like -7-p1-w1-d1-e2 and positional ids like -7-p1-w1-d1-1. org.json's lenient
        // parser accepts the single quotes.
        return new WorkoutCategory(new JSONObject("{'id': '" + id + "', 'phases': [{'id': 'p1', 'weeks': [{'id': 'w1', 'days': "
                + "[{'id': 'd1', 'exercises': [{'id': 'e1'}, {'id': 'e2'}]}]}]}]}"));
    }

    /**
     * A record with one set for each weight and reps pair.
     */
    private static WorkoutRecord record(double... weightsAndReps) {
        WorkoutRecord record = new WorkoutRecord();
        for (int i = 0; i < weightsAndReps.length; i += 2) {
            // Reads the values in pairs, casting reps from double, so record(60, 5) is one set of
            // weight 60 and 5 reps. An odd count throws.
            record.sets.add(new WorkoutSetRecord(weightsAndReps[i], (int) weightsAndReps[i + 1]));
        }
        return record;
    }

    private static void assertSets(WorkoutRecord record, double... weightsAndReps) {
        // Checks the set count first, then each pair, comparing weights exactly.
        assertEquals(weightsAndReps.length / 2, record.sets.size());
        for (int i = 0; i < weightsAndReps.length; i += 2) {
            assertEquals(weightsAndReps[i], record.sets.get(i / 2).weight, 0);
            assertEquals((int) weightsAndReps[i + 1], record.sets.get(i / 2).reps);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = restart();
    }

    @Test
    public void startRebuildsPositionsFillsChildListsAndMigratesBestsOnce() throws Exception {
        // Plan 7 is the only stored category, and the load needs it to map record ids to exercise
        // positions.
        StorageUtils.storeObject(context, new ArrayList<>(Collections.singletonList(category("7"))), "categories");
        // A record for e2 with no stored positions; the load is expected to derive -7-p1-w1-d1-1,
        // because e2 is the day's second exercise.
        StorageUtils.storeObject(context, new HashMap<>(Collections.singletonMap("-7-p1-w1-d1-e2", record(60, 5))), "workoutRecords");
        Map<String, WorkoutRecord> bests = new HashMap<>();
        // Bests for e2 under plans 7 and 8 are 60x5 and 70x3, and the expected per-exercise best
        // is the heavier 70x3.
        bests.put("-7-p1-w1-d1-e2", record(60, 5));
        bests.put("-8-p1-w1-d1-e2", record(70, 3));
        StorageUtils.storeObject(context, (Serializable) bests, "personalBestRecords");
        // Built without child_categories, so both child lists start null.
        StorageUtils.storeObject(context, new ArrayList<>(Collections.singletonList(new RealtimeWorkoutCategory(new JSONObject("{'id': '1'}")))), "realTimeCategories");

        data = restart();
        assertEquals(Collections.singletonList("-7-p1-w1-d1-1"), data.completedWorkoutPositions);
        assertSets(data.personalBestForExerciseRecords.get("e2"), 70, 3);
        // Loading must give stored categories non-null child lists.
        assertNotNull(data.realTimeCategories.get(0).childCategories);
        assertNotNull(data.realTimeCategories.get(0).children);

        // A heavier 90x1 best added after the first load is not merged into e2's best, so that
        // migration runs only once.
        bests.put("-9-p1-w1-d1-e2", record(90, 1));
        StorageUtils.storeObject(context, (Serializable) bests, "personalBestRecords");
        data = restart();
        assertSets(data.personalBestForExerciseRecords.get("e2"), 70, 3);
        // A third load still lists the position only once.
        assertEquals(Collections.singletonList("-7-p1-w1-d1-1"), restart().completedWorkoutPositions);
    }

    @Test
    public void startSeedsChosenPlansFromTheSingleStoredPlan() throws Exception {
        // Only the single chosen plan is set; loading must seed the chosen list with it.
        data.setChosenCategory(context, category("7"));
        assertEquals("7", restart().chosenCategories.get(0).id);
    }

    @Test
    public void workoutRecordsAndBestsSurviveRestart() throws Exception {
        // The record is edited after it is added, yet the best read back is 50x5, so DataManager
        // kept its own copy.
        WorkoutRecord first = record(50, 5);
        data.addWorkoutRecord(context, first, "-7-p1-w1-d1-e1", "-7-p1-w1-d1-0");
        first.sets.get(0).weight = 500;
        // Same id twice: 55x2 replaces 40x8 as the workout record and wins the best because it is
        // heavier.
        data.addWorkoutRecord(context, record(40, 8), "-9-p1-w1-d1-e1", "-9-p1-w1-d1-0");
        data.addWorkoutRecord(context, record(55, 2), "-9-p1-w1-d1-e1", "-9-p1-w1-d1-0");

        data = restart();
        assertSets(data.getWorkoutRecord("-9-p1-w1-d1-e1"), 55, 2);
        assertSets(data.getPersonalBestRecords().get("-7-p1-w1-d1-e1"), 50, 5);
        assertSets(data.getPersonalBestRecords().get("-9-p1-w1-d1-e1"), 55, 2);
        // Across plans 7 and 9, e1's best is 55x2, which is heavier than 50x5.
        assertSets(data.personalBestForExerciseRecords.get("e1"), 55, 2);
        // Each position appears once, even though plan 9's position was recorded twice.
        assertEquals(Arrays.asList("-7-p1-w1-d1-0", "-9-p1-w1-d1-0"), data.completedWorkoutPositions);
        // The test expects 45, the last part after a dash, from -12-3-45.
        assertEquals("45", DataManager.getExerciseIdFromWorkoutId("-12-3-45"));
    }

    @Test
    public void resetPlanClearsOnlyItsCategory() throws Exception {
        data.addWorkoutRecord(context, record(50, 5), "-7-p1-w1-d1-e1", "-7-p1-w1-d1-0");
        // Plan 77 starts with the text 7, so this checks that resetting 7 matches whole ids, not
        // prefixes.
        data.addWorkoutRecord(context, record(40, 8), "-77-p1-w1-d1-e1", "-77-p1-w1-d1-0");
        data.completedWorkouts.addAll(Arrays.asList("-7-p1", "-77-p1"));

        data.resetPlan(context, "7");
        data = restart();
        assertEquals(Collections.singleton("-77-p1-w1-d1-e1"), data.getWorkoutRecords().keySet());
        assertEquals(Collections.singletonList("-77-p1-w1-d1-0"), data.completedWorkoutPositions);
        assertEquals(Collections.singletonList("-77-p1"), data.completedWorkouts);
        // Both personal bests stay; a reset clears only records, positions and completed workouts.
        assertEquals(2, data.getPersonalBestRecords().size());
    }

    @Test
    public void personalBestIsMergedSetBySetWithoutChangingEitherRecord() {
        // Older has sets 60x5 and 50x10; newer has 60x8, 40x12 and 30x10.
        WorkoutRecord older = record(60, 5, 50, 10);
        WorkoutRecord newer = record(60, 8, 40, 12, 30, 10);

        // Set one ties at 60, so 8 reps win. Set two: 50 beats 40. Set three exists only in newer.
        // The result is 60x8, 50x10, 30x10.
        assertSets(WorkoutSetRecord.getPersonalBestWorkoutRecord(older, newer), 60, 8, 50, 10, 30, 10);
        // Swapping the arguments gives the same result here.
        assertSets(WorkoutSetRecord.getPersonalBestWorkoutRecord(newer, older), 60, 8, 50, 10, 30, 10);
        // Neither input changed.
        assertSets(older, 60, 5, 50, 10);
        assertSets(newer, 60, 8, 40, 12, 30, 10);

        WorkoutRecord copy = WorkoutSetRecord.getPersonalBestWorkoutRecord(null, older);
        // With a null first record the other is deep-copied: new set objects with the same values.
        assertNotSame(older.sets.get(0), copy.sets.get(0));
        assertSets(copy, 60, 5, 50, 10);
    }

    @Test
    public void chosenPlansSurviveRestartWithoutDuplicates() throws Exception {
        data.addChosenCategory(context, category("7"));
        data.addChosenCategory(context, category("8"));
        data.addChosenCategory(context, category("9"));
        // Adding 7 again is ignored, leaving 7, 8, 9.
        data.addChosenCategory(context, category("7"));
        // Removal matches by id, since this is a new object, so 7 and 9 remain.
        data.removeChosenCategory(context, category("8"));
        // Setting 9 is expected to move it to the front, storing 9 then 7, so 7 sits at index 1.
        data.setChosenCategory(context, category("9"));

        data = restart();
        assertEquals(2, data.chosenCategories.size());
        assertEquals("7", data.chosenCategories.get(1).id);
        assertTrue(data.hasChosenCategory("9"));
        assertFalse(data.hasChosenCategory("8"));
        assertEquals("9", data.chosenCategory.id);
    }

    @Test
    public void classProgressSurvivesRestart() throws Exception {
        data.completeRealtimeWorkout(context, "w1");
        data.toggleRealtimeWorkout(context, "w2");
        // Toggling w1 off after toggling w2 on leaves w2; w3 is completed and then removed.
        data.toggleRealtimeWorkout(context, "w1");
        data.completeRealtimeWorkout(context, "w3");
        data.removeRealtimeWorkout(context, "w3");
        data.completeRealtimeWorkoutClip(context, "w1", 2);
        data.toggleRealtimeWorkoutClip(context, "w1", 3);
        // Clip 4 is toggled on and off and clip 3 is removed, so only clip 2 of w1 remains.
        data.toggleRealtimeWorkoutClip(context, "w1", 4);
        data.toggleRealtimeWorkoutClip(context, "w1", 4);
        data.removeRealtimeWorkoutClip(context, "w1", 3);
        // Class 1 clip 12 set beside a check for class 11 clip 2 tests that the stored key
        // separates class id from clip number, since both run together as 112.
        data.completeRealtimeWorkoutClip(context, "1", 12);

        data = restart();
        assertEquals(Collections.singletonList("w2"), data.completedRealtimeWorkouts);
        assertTrue(data.hasCompletedRealtimeWorkoutClip("w1", 2));
        assertFalse(data.hasCompletedRealtimeWorkoutClip("w1", 3));
        assertFalse(data.hasCompletedRealtimeWorkoutClip("w1", 4));
        assertTrue(data.hasCompletedRealtimeWorkoutClip("1", 12));
        assertFalse(data.hasCompletedRealtimeWorkoutClip("11", 2));
    }

    @Test
    public void favouritesAndWatchLaterSurviveRestart() throws Exception {
        Recipe recipe = new Recipe();
        recipe.id = "r1";
        Recipe sameRecipe = new Recipe();
        // This id differs only in case, and isFavouriteRecipe is expected to match it.
        sameRecipe.id = "R1";
        RealTimeWorkout tutorial = new RealTimeWorkout(new JSONObject("{'id': 't1'}"));
        RealTimeWorkout other = new RealTimeWorkout(new JSONObject("{'id': 't2'}"));
        data.toggleFavouriteRecipe(context, recipe);
        data.toggleFavouriteTutorial(context, tutorial);
        data.toggleFavouriteTutorial(context, other);
        // Toggling t2 twice leaves it out of favourites, while watch later is a separate list.
        data.toggleFavouriteTutorial(context, other);
        data.toggleWatchLaterTutorial(context, other);

        data = restart();
        assertEquals(Collections.singletonList("r1"), data.getFavouriteRecipeIds());
        assertTrue(data.isFavouriteRecipe(sameRecipe));
        assertTrue(data.isFavouriteTutorial(tutorial));
        assertFalse(data.isFavouriteTutorial(other));
        assertTrue(data.isWatchLaterTutorial(other));
        assertFalse(data.isWatchLaterTutorial(tutorial));

        // Toggling by the differently cased id removes r1, and toggling t2 again clears watch
        // later.
        data.toggleFavouriteRecipe(context, sameRecipe);
        data.toggleWatchLaterTutorial(context, other);
        data = restart();
        assertTrue(data.getFavouriteRecipeIds().isEmpty());
        assertFalse(data.isWatchLaterTutorial(other));
    }

    @Test
    public void foodDiaryShoppingListsAndRecipesSurviveRestart() throws Exception {
        // Asking twice for one date returns the same object, not a new one.
        assertSame(data.getOrCreateFoodDiary(context, "2026-12-01"), data.getOrCreateFoodDiary(context, "2026-12-01"));
        assertSame(data.getOrCreateShoppingList(context, "2026-12-01"), data.getOrCreateShoppingList(context, "2026-12-01"));
        data.getOrCreateShoppingList(context, "2026-12-08");
        data.saveFoodDiaries(context);
        data.saveShoppingLists(context);
        data.completeRecipe(context, "r1");
        // Completing r1 twice stores it once; the file is read directly to check the stored key.
        data.completeRecipe(context, "r1");
        data.completeDiaryEntry(context, "e1");
        Recipe recipe = new Recipe();
        recipe.id = "own";
        data.customRecipes.add(recipe);
        data.storeCustomRecipes(context);

        data = restart();
        // One diary and two shopping lists, one for each distinct date.
        assertEquals(1, data.foodDiaries.size());
        assertEquals("2026-12-01", data.getOrCreateFoodDiary(context, "2026-12-01").getDate());
        assertEquals(2, data.shoppingLists.size());
        assertEquals(Collections.singletonList("r1"), StorageUtils.retrieveObject(context, "completedRecipes"));
        assertEquals(Collections.singletonList("e1"), data.completedDiaryEntries);
        assertEquals("own", data.customRecipes.get(0).getId());
    }

    @Test
    public void photosAndProfilePhotoBitmapSurviveRestart() throws Exception {
        // A 2x2 bitmap with one red pixel, so the PNG round trip can be checked by colour.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        Photo photo = new Photo();
        photo.image = new CachedImage();
        photo.image.bitmap = bitmap;
        Photo deleted = new Photo();
        data.addPhoto(context, photo);
        data.addPhoto(context, deleted);
        // Only photo is left, since deleted has no image.
        data.deletePhoto(context, deleted);
        data.setProfilePhoto(context, "u1", photo);
        // u2's photo has no image, so its profile bitmap loads as null, like the unset u3.
        data.setProfilePhoto(context, "u2", deleted);
        // Added to the list directly and then saved explicitly, which makes two photos.
        data.photos.add(new Photo());
        data.storePhotos(context);

        data = restart();
        assertEquals(2, data.photos.size());
        assertEquals(Color.RED, data.photos.get(0).getImage().bitmap.getPixel(1, 1));
        assertEquals(Color.RED, data.getProfilePhoto("u1").getPixel(1, 1));
        assertNull(data.getProfilePhoto("u2"));
        assertNull(data.getProfilePhoto("u3"));
    }

    @Test
    public void readForumStoriesAreCappedAt1000WithoutDuplicates() throws Exception {
        ForumStory story = new ForumStory();
        story.id = "s0";
        // Adds 1001 ids, s0 to s1000, and the cap drops the oldest, s0.
        for (int i = 0; i <= 1000; i++) {
            data.addReadForumStory(context, "s" + i);
        }
        // Reading s1 again moves it to the end instead of duplicating it, so s2 comes first and s1
        // last.
        data.addReadForumStory(context, "s1");

        data = restart();
        assertEquals(1000, data.readForumStories.size());
        assertFalse(data.isRead(story));
        assertEquals("s2", data.readForumStories.get(0));
        assertEquals("s1", data.readForumStories.get(999));
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        data.weightUnitsForExercise = "lb";
        data.heightUnitsForProfile = "in";
        data.saveUnits(context);
        data.countdown321Sound = false;
        data.saveBeepers(context);
        data.hideMacros = true;
        data.saveHideMacros(context);
        data.overriddenCalories = 2100;
        data.overriddenFat = 60.5;
        data.saveMacros(context);

        data = restart();
        assertEquals("lb", data.weightUnitsForExercise);
        assertEquals("in", data.heightUnitsForProfile);
        // Recipe weight units were not set, so their default of grams survives.
        assertEquals(UserInterfaceUtils.WEIGHT_UNITS_GRAMS, data.weightUnitsForRecipes);
        assertFalse(data.countdown321Sound);
        // Only the 321 countdown was turned off; the beeper keeps its default.
        assertTrue(data.countdownBeeperSound);
        assertTrue(data.hideMacros);
        assertEquals(2100, data.overriddenCalories);
        assertEquals(60.5, data.overriddenFat, 0);
        // Carbs were never overridden and read back as -1.
        assertEquals(-1, data.overriddenCarbs, 0);
    }

    @Test
    public void accountStateSurvivesRestart() throws Exception {
        // Fixed instants; Date equality compares milliseconds, so the exact value must survive.
        Date expiry = new Date(1800000000000L);
        Date trialExpiry = new Date(1790000000000L);
        data.setBasicSubscription(context, true);
        data.setExpiry(context, expiry);
        data.setFreeTrialExpiryDate(context, trialExpiry);
        data.setFirebaseToken(context, "token-1");

        data = restart();
        assertTrue(data.basicSubscription);
        assertEquals(expiry, data.getExpiry());
        assertEquals(trialExpiry, data.getFreeTrialExpiryDate());
        assertEquals("token-1", data.getFirebaseToken());
    }

    @Test
    public void equipmentByIdsKeepsOrderAndRepeats() throws Exception {
        List<Equipment> equipment = new ArrayList<>();
        equipment.add(new Equipment(new JSONObject("{'id': 'q1', 'name': 'Dumbbells'}")));
        equipment.add(new Equipment(new JSONObject("{'id': 'q2', 'name': 'Bar'}")));
        data.setEquipment(context, equipment);

        // Null and the unknown q3 are skipped, while request order and the repeated q2 are kept.
        List<Equipment> found = restart().getEquipmentByIds(Arrays.asList("q2", null, "q3", "q1", "q2"));
        assertEquals(3, found.size());
        assertEquals("Bar", found.get(0).name);
        assertEquals("Dumbbells", found.get(1).name);
        assertEquals("q2", found.get(2).id);
    }

    @Test
    public void cachesAndOddsSurviveRestart() throws Exception {
        // A fieldless day object; after the restart, only its key is checked.
        data.setCachedDay(context, "day", new CachedWorkoutDay());
        data.setCachedWeek(context, "week", new WorkoutWeek(new JSONObject("{'id': 'w1', 'days': [{'id': 'd1'}]}")));
        data.setMOTD(context, new MOTD(new JSONObject("{'message': 'Hello'}")));
        data.shownQuoteIndex = 2;
        data.shownQuoteDate = "2026-12-12";
        // saveShownQuote saves the index and the date together.
        data.saveShownQuote(context);
        data.journalEntries.add(new JournalEntry());
        data.saveJournalEntries(context);
        data.skillsTree = new SkillTree(new JSONObject("{'skill_tree_image': 'tree.png', 'skills': [{'id': 's1'}]}"));
        data.saveSkillTree(context);

        data = restart();
        assertTrue(data.getCachedDays().containsKey("day"));
        assertEquals("d1", data.getCachedWeeks().get("week").days.get(0).id);
        assertEquals("Hello", data.motd.message);
        assertEquals(2, data.shownQuoteIndex);
        assertEquals("2026-12-12", data.shownQuoteDate);
        assertEquals(1, data.journalEntries.size());
        assertEquals("s1", data.skillsTree.skills.get(0).id);
    }

    @Test
    public void storedValuesOfTheWrongTypeOrUnreadableFallBackToDefaults() throws Exception {
        // A string where an integer index is expected loads as 0.
        StorageUtils.storeObject(context, "two", "shownQuoteIndex");
        // A list of Integer instead of strings loads as empty.
        StorageUtils.storeObject(context, new ArrayList<>(Collections.singletonList(3)), "completedWorkouts");
        // This is not a map, so the records load empty.
        StorageUtils.storeObject(context, "records", "workoutRecords");
        // Raw bytes, not a serialized object, so retrieveObject returns null and hideMacros stays
        // false.
        try (FileOutputStream out = context.openFileOutput("hideMacros", Context.MODE_PRIVATE)) {
            out.write("not serialized".getBytes());
        }

        data = restart();
        assertEquals(0, data.shownQuoteIndex);
        assertTrue(data.completedWorkouts.isEmpty());
        assertTrue(data.getWorkoutRecords().isEmpty());
        assertFalse(data.hideMacros);
    }
}
