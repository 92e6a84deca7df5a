/*
 * Keeps the app's cached server content and the user's progress and settings in one process-wide
 * object: getSharedInstance builds it once, setup reads every field back through StorageUtils, and
 * setters, toggles and save methods write the changed field under its key straight away. The
 * update methods call WebService on a new thread, then use runOnUiThread to parse the JSON, swap
 * in the result, store it and, when the activity implements DataManagerDelegate, call updated.
 * Workout progress is held three ways: records by static workout id, positional ids derived from
 * the category tree, and personal bests per workout and per exercise.
 */
package com.lanlaren.FancyFeats.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.lanlaren.FancyFeats.model.CachedWorkoutDay;
import com.lanlaren.FancyFeats.model.EducationPost;
import com.lanlaren.FancyFeats.model.Equipment;
import com.lanlaren.FancyFeats.model.Goal;
import com.lanlaren.FancyFeats.model.HelpVideo;
import com.lanlaren.FancyFeats.model.HomeFeed;
import com.lanlaren.FancyFeats.model.IDNameObject;
import com.lanlaren.FancyFeats.model.JournalEntry;
import com.lanlaren.FancyFeats.model.MOTD;
import com.lanlaren.FancyFeats.model.Photo;
import com.lanlaren.FancyFeats.model.RealTimeWorkout;
import com.lanlaren.FancyFeats.model.RealtimeWorkoutCategory;
import com.lanlaren.FancyFeats.model.SearchOptions;
import com.lanlaren.FancyFeats.model.SkillTree;
import com.lanlaren.FancyFeats.model.Subscription;
import com.lanlaren.FancyFeats.model.Trainer;
import com.lanlaren.FancyFeats.model.Tutorial;
import com.lanlaren.FancyFeats.model.WeeklyGoal;
import com.lanlaren.FancyFeats.model.WorkoutCategory;
import com.lanlaren.FancyFeats.model.WorkoutDay;
import com.lanlaren.FancyFeats.model.WorkoutExercise;
import com.lanlaren.FancyFeats.model.WorkoutPhase;
import com.lanlaren.FancyFeats.model.WorkoutRecord;
import com.lanlaren.FancyFeats.model.WorkoutSetRecord;
import com.lanlaren.FancyFeats.model.WorkoutWeek;
import com.lanlaren.FancyFeats.model.fooddiary.FoodDiaryEntry;
import com.lanlaren.FancyFeats.model.fooddiary.Recipe;
import com.lanlaren.FancyFeats.model.fooddiary.ShoppingList;
import com.lanlaren.FancyFeats.model.forum.ForumCategory;
import com.lanlaren.FancyFeats.model.forum.ForumStory;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager {

    /**
     * A single static formatter built by UserInterfaceUtils with a two-digit day, full month name
     * and four-digit year pattern, shared by every caller.
     */
    public static SimpleDateFormat WEEK_FORMATTER = UserInterfaceUtils.getSimpleDateFormat("dd MMMM yyyy");
    public static boolean USE_LOCAL_CACHE_CONTROL = false;
    private static DataManager sharedInstance;
    /**
     * resetWorkouts sets this to null, and nothing else in this class assigns or reads it.
     */
    public static Date lastUpdated = null;
    public static Date lastUpdatedProfile = null;
    public static boolean loading = false;

    /**
     * Each *_KEY string names the StorageUtils slot that its paired field is read from in setup
     * and written to by its save path. These are instance fields, not constants. Renaming one
     * means setup no longer finds data already stored under the old name, so the field falls back
     * to its default.
     */
    public String COMPLETED_WORKOUTS_KEY = "completedWorkouts";
    /**
     * Ids of finished workouts. resetPlan removes the ones that start with "-<category>-".
     */
    public List<String> completedWorkouts = new ArrayList<String>();

    public String COMPLETED_REALTIME_WORKOUTS_KEY = "completedRealtimeWorkouts";
    /**
     * Ids of finished real-time workouts. completeRealtimeWorkout keeps one copy of an id and
     * moves it to the end, while toggleRealtimeWorkout adds or removes it.
     */
    public List<String> completedRealtimeWorkouts = new ArrayList<String>();

    public String COMPLETED_REALTIME_WORKOUT_CLIPS_KEY = "completedRealtimeWorkoutClips";
    /**
     * Entries are "<workoutId>-<clipIndex>" strings, built the same way by every clip method
     * below.
     */
    public List<String> completedRealtimeWorkoutClips = new ArrayList<String>();

    public String COMPLETED_DIARY_ENTRIES_KEY = "completedDiaryEntries";
    public List<String> completedDiaryEntries = new ArrayList<String>();

    public String HELP_VIDEOS_KEY = "helpVideos";
    public List<HelpVideo> helpVideos = new ArrayList<HelpVideo>();

    public String GOALS_KEY = "goals";
    public List<Goal> goals = new ArrayList<Goal>();

    public String GOAL_AIMS_KEY = "goalAims";
    public List<WeeklyGoal> goalAims = new ArrayList<WeeklyGoal>();

    public String CATEGORIES_KEY = "categories";
    public List<WorkoutCategory> categories = new ArrayList<WorkoutCategory>();

    public String SUPER_CATEGORIES_KEY = "superCategories";
    public List<WorkoutCategory> superCategories = new ArrayList<WorkoutCategory>();

    public String CHOSEN_CATEGORY_KEY = "chosenCategory";
    /**
     * The single chosen category, stored on its own and possibly null. setup uses it to seed
     * chosenCategories when no list was stored, and the positional conversion walks it as well as
     * categories.
     */
    public WorkoutCategory chosenCategory;

    public String CHOSEN_CATEGORIES_KEY = "chosenCategories";
    /**
     * One entry per category id, kept that way by addChosenCategory, which removes any earlier
     * entry with the same id before appending.
     */
    public List<WorkoutCategory> chosenCategories = new ArrayList<WorkoutCategory>();

    private String REALTIME_CATEGORIES_KEY = "realTimeCategories";
    /**
     * setup replaces null childCategories and children with empty lists on the stored copies of
     * these categories.
     */
    public List<RealtimeWorkoutCategory> realTimeCategories = new ArrayList<RealtimeWorkoutCategory>();

    private String REALTIME_CATEGORIES_TREE_KEY = "realTimeCategoriesTree";
    public List<RealtimeWorkoutCategory> realTimeCategoriesTree = new ArrayList<RealtimeWorkoutCategory>();

    public String PHASES_KEY = "phases";
    public List<WorkoutPhase> phases = new ArrayList<WorkoutPhase>();

    public String EQUIPMENT_KEY = "equipment";
    /**
     * Has no initializer, but setup assigns it a stored list or a new empty one, so
     * getEquipmentByIds can iterate it once the instance exists.
     */
    public List<Equipment> equipment;

    public String POPULAR_RECIPES_KEY = "popularRecipes";

    /**
     * Loaded in setup; no method in this class refreshes or stores it afterwards.
     */
    public List<Recipe> popularRecipes = new ArrayList<Recipe>();

    public String FAVOURITE_RECIPES_KEY = "favouriteRecipes";
    public List<Recipe> favouriteRecipes = new ArrayList<Recipe>();

    public String FAVOURITE_TUTORIALS_KEY = "favouriteTutorials";
    public List<RealTimeWorkout> favouriteTutorials = new ArrayList<RealTimeWorkout>();

    public String WATCH_LATER_TUTORIALS_KEY = "watchLaterTutorials";
    public List<RealTimeWorkout> watchLaterTutorials = new ArrayList<RealTimeWorkout>();

    public String CUSTOM_RECIPES_KEY = "customRecipes";

    /**
     * Written back by storeCustomRecipes, which callers invoke after changing the list.
     */
    public List<Recipe> customRecipes = new ArrayList<Recipe>();

    public String SHOPPING_LISTS_KEY = "shoppingLists";
    public List<ShoppingList> shoppingLists = new ArrayList<ShoppingList>();

    public String PHOTOS_KEY = "photos";
    /**
     * addPhoto and deletePhoto store the list immediately; storePhotos is for changes made to
     * photos already in the list.
     */
    public List<Photo> photos = new ArrayList<Photo>();

    public String PROFILE_PHOTOS_KEY = "profilePhotos";
    /**
     * Keyed by user id. setup only checks that the stored object is a HashMap, not the types of
     * its keys or values.
     */
    public Map<String, Photo> profilePhotos = new HashMap<String, Photo>();

    public String MEAL_CATEGORIES_KEY = "mealCategories";
    public List<IDNameObject> mealCategories = new ArrayList<IDNameObject>();

    public String FOOD_DIARIES_KEY = "foodDiaries";
    public List<FoodDiaryEntry> foodDiaries = new ArrayList<FoodDiaryEntry>();

    public String WORKOUT_RECORDS_KEY = "workoutRecords";
    /**
     * Keyed by the static workout record id. addWorkoutRecord feeds the two personal-best maps
     * from the same record, and resetPlan removes keys by category prefix.
     */
    public Map<String, WorkoutRecord> workoutRecords = new HashMap<String, WorkoutRecord>();

    public String COMPLETED_WORKOUT_POSITIONS_KEY = "completedWorkoutPositions4";
    /**
     * Positional workout ids. addWorkoutRecord adds its posKey here, and
     * convertWorkoutRecordsToPositionalRecords adds the positional id of every exercise whose
     * static id has an entry in workoutRecords.
     */
    public List<String> completedWorkoutPositions = new ArrayList<String>();

    public String PERSONAL_BEST_RECORDS_KEY = "personalBestRecords";
    /**
     * Best record per static workout id, merged through
     * WorkoutSetRecord.getPersonalBestWorkoutRecord.
     */
    public Map<String, WorkoutRecord> personalBestRecords = new HashMap<String, WorkoutRecord>();

    public String PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY = "personalBestForExerciseRecords";
    /**
     * Best record per exercise id, which is the part after the last dash of a workout id (see
     * getExerciseIdFromWorkoutId). The same exercise in different workouts therefore shares one
     * entry.
     */
    public Map<String, WorkoutRecord> personalBestForExerciseRecords = new HashMap<String, WorkoutRecord>();

    private String FORUM_CATEGORIES_KEY = "forumCategories";
    public List<ForumCategory> forumCategories = new ArrayList<ForumCategory>();

    private String EDUCATION_POSTS_KEY = "educationPosts";
    private List<EducationPost> educationPosts = new ArrayList<EducationPost>();

    private String JOURNAL_ENTRIES_KEY = "journalEntries";
    /**
     * Has no initializer; setup assigns it a stored list or a new empty one.
     */
    public List<JournalEntry> journalEntries;

    public String TRAINERS_KEY = "trainers";
    public List<Trainer> trainers = new ArrayList<Trainer>();

    public String READ_FORUM_STORIES = "readForumStories";
    /**
     * Ids of read forum stories, oldest first. addReadForumStory moves a re-read id to the end and
     * trims from the front once the list passes 1000.
     */
    public List<String> readForumStories = new ArrayList<String>();

    public String BASIC_SUBSCRIPTION_KEY = "basicSubscription";
    public boolean basicSubscription = false;

    public String FIREBASE_TOKEN_KEY = "firebaseToken";
    public String firebaseToken;

    public String EXPIRY_DATE_KEY = "expiryDate";
    public Date expiryDate;

    public String SUBSCRIPTIONS_KEY = "subscriptions";
    /**
     * Replaced only by updateSubscriptions, and only when at least one product parsed.
     */
    public List<Subscription> subscriptions = new ArrayList<Subscription>();

    public String BLOG_POST_CATEGORIES_KEY = "blogPostCategories";
    public List<IDNameObject> blogPostCategories = new ArrayList<IDNameObject>();

    private String COMPLETED_RECIPES_KEY = "completedRecipes";
    private List<String> completedRecipes = new ArrayList<String>();

    private String HOME_FEED_KEY = "homeFeed";
    /**
     * Stays null until a home feed has been stored once, because setup reads it with a null
     * default.
     */
    public HomeFeed homeFeed;
    private String SHOWN_QUOTE_INDEX_KEY = "shownQuoteIndex";
    private String SHOWN_QUOTE_DATE_KEY = "shownQuoteDate";
    public String MOTD_KEY = "motd";
    public MOTD motd;
    /**
     * Saved together by saveShownQuote. When nothing of the right type is stored, setup defaults
     * the index to 0 and the date to null.
     */
    public int shownQuoteIndex;
    public String shownQuoteDate;


    public String CACHED_WEEKS_KEY = "cachedWeeks";
    /**
     * Keyed by strings chosen by callers. setCachedWeek writes the whole map on every put.
     */
    public Map<String, WorkoutWeek> cachedWeeks = new HashMap<String, WorkoutWeek>();

    public String CACHED_DAYS_KEY = "cachedDays";
    public Map<String, CachedWorkoutDay> cachedDays = new HashMap<String, CachedWorkoutDay>();

    public String SKILLS_TREE = "skillsTree";
    /**
     * Stays null until a tree has been stored. updateSkillsTree treats a null old tree as nothing
     * to reuse images from.
     */
    public SkillTree skillsTree;

    private String LATEST_CLASSES_KEY = "latestClasses";
    private String POPULAR_CLASSES_KEY = "popularClasses";

    /**
     * Refreshed by updateLatestPopularWorkouts, which keeps the old list whenever the new one
     * comes back blank.
     */
    public List<RealTimeWorkout> latestClasses = new ArrayList<RealTimeWorkout>();
    public List<RealTimeWorkout> popularClasses = new ArrayList<RealTimeWorkout>();
    private String FREE_TRIAL_EXPIRY_DATE_KEY = "freeTrialExpiryDate";
    private Date freeTrialExpiryDate;

    /**
     * This class never loads or stores this field, so it keeps the value 1 unless a caller assigns
     * it.
     */
    public int macrosTracking = 1;

    /**
     * These defaults hold until setup finds a String stored under the field's own name. saveUnits
     * writes all six back.
     */
    public String weightUnitsForExercise = UserInterfaceUtils.WEIGHT_UNITS_KG;
    public String weightUnitsForProfile = UserInterfaceUtils.WEIGHT_UNITS_KG;
    public String heightUnitsForProfile = UserInterfaceUtils.HEIGHT_UNITS_CM;
    public String weightUnitsForRecords = UserInterfaceUtils.WEIGHT_UNITS_KG;
    public String heightUnitsForRecords = UserInterfaceUtils.HEIGHT_UNITS_CM;
    public String weightUnitsForRecipes = UserInterfaceUtils.WEIGHT_UNITS_GRAMS;
    /**
     * These hold -1 until setup finds a stored value of the matching type: Integer for calories
     * and Double for the other three. saveMacros writes all four.
     */
    public int overriddenCalories = -1;
    public double overriddenFat = -1;
    public double overriddenProtein = -1;
    public double overriddenCarbs = -1;

    /**
     * These hold their defaults until setup loads stored Booleans. saveBeepers writes the two
     * sound flags and saveHideMacros writes hideMacros.
     */
    public boolean countdown321Sound = true;
    public boolean countdownBeeperSound = true;
    public boolean hideMacros = false;

    /**
     * Replaces the list and stores it at once. updateWorkouts uses this for the equipment it
     * parses.
     */
    public void setEquipment(Context context, List<Equipment> equipment) {
        this.equipment = equipment;
        saveEquipment(context);
    }

    public void saveEquipment(Context context) {
        // Callers of setEquipment must pass a Serializable List, such as ArrayList, or this cast
        // throws ClassCastException.
        StorageUtils.storeObject(context, (Serializable) equipment, EQUIPMENT_KEY);
    }

    public void saveBeepers(Context context) {
        // The literal keys must match the ones setup reads. The booleans are autoboxed to Boolean,
        // which is the class setup asks for.
        StorageUtils.storeObject(context, countdown321Sound, "countdown321Sound");
        StorageUtils.storeObject(context, countdownBeeperSound, "countdownBeeperSound");
    }

    public void saveHideMacros(Context context) {
        StorageUtils.storeObject(context, hideMacros, "hideMacros");
    }

    public void saveMacros(Context context) {
        // The literal keys must equal the strings setup reads. Calories is boxed as Integer and
        // the others as Double, matching the classes setup checks with isInstance.
        StorageUtils.storeObject(context, overriddenCalories, "overriddenCalories");
        StorageUtils.storeObject(context, overriddenCarbs, "overriddenCarbs");
        StorageUtils.storeObject(context, overriddenFat, "overriddenFat");
        StorageUtils.storeObject(context, overriddenProtein, "overriddenProtein");
    }

    /**
     * Builds a fresh list in favouriteRecipes order, so callers can change the result without
     * touching favouriteRecipes.
     */
    public List<String> getFavouriteRecipeIds() {
        List<String> ids = new ArrayList<String>();
        for (Recipe recipe : favouriteRecipes) {
            ids.add(recipe.getId());
        }
        return ids;
    }

    public Date getFreeTrialExpiryDate() {
        return freeTrialExpiryDate;
    }

    public void setFreeTrialExpiryDate(Context context, Date freeTrialExpiryDate) {
        this.freeTrialExpiryDate = freeTrialExpiryDate;
        // Stores the date under its key, so setup restores it on the next start.
        StorageUtils.storeObject(context, freeTrialExpiryDate, FREE_TRIAL_EXPIRY_DATE_KEY);
    }

    /**
     * For each requested id in turn, scans the whole equipment list and adds every item with an
     * equal id. Results therefore follow the order of equipmentIds, a repeated id yields its item
     * twice, and unknown or null ids are skipped. For example, ids ["b","a","b"] against items a
     * and b return [b, a, b]. A null argument gives an empty list.
     */
    public List<Equipment> getEquipmentByIds(List<String> equipmentIds) {
        List<Equipment> eq = new ArrayList<Equipment>();
        if (equipmentIds != null) {
            for (String equipmentId : equipmentIds) {
                for (Equipment anEquipment : this.equipment) {
                    if (equipmentId != null && equipmentId.equals(anEquipment.id)) {
                        eq.add(anEquipment);
                    }
                }
            }
        }
        return eq;
    }

    /**
     * Only clears the static lastUpdated. The context is not used and no stored data changes.
     */
    public void resetWorkouts(Context context) {
        lastUpdated = null;
    }

    /**
     * Private, so getSharedInstance is the only way to create an instance. All loading happens in
     * setup.
     */
    @SuppressWarnings("unchecked")
    private DataManager(Context context) {
        setup(context);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. Only the context
     * from that first call is used by setup; later contexts are ignored. The instance is held in a
     * static field, so it lasts for the life of the process.
     */
    public static DataManager getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new DataManager(context);
        }
        return sharedInstance;
    }

    /**
     * Runs once per instance. Most values are read through getFromStorage or getListFromStorage
     * with a default, so a missing entry or one of the wrong type leaves a usable value instead of
     * null; the direct casts are the exceptions. The two conversions come last because they read
     * categories, chosenCategory, workoutRecords, completedWorkoutPositions and both personal-best
     * maps, which must already be loaded.
     */
    @SuppressWarnings("unchecked")
    private void setup(Context context) {

        completedWorkouts = getListFromStorage(context, String.class, COMPLETED_WORKOUTS_KEY, new ArrayList<String>());
        completedRealtimeWorkouts = getListFromStorage(context, String.class, COMPLETED_REALTIME_WORKOUTS_KEY, new ArrayList<String>());
        completedRealtimeWorkoutClips = getListFromStorage(context, String.class, COMPLETED_REALTIME_WORKOUT_CLIPS_KEY, new ArrayList<String>());
        completedDiaryEntries = getListFromStorage(context, String.class, COMPLETED_DIARY_ENTRIES_KEY, new ArrayList<String>());

        goals = getListFromStorage(context, Goal.class, GOALS_KEY, new ArrayList<Goal>());
        goalAims = getListFromStorage(context, WeeklyGoal.class, GOAL_AIMS_KEY, new ArrayList<WeeklyGoal>());
        categories = getListFromStorage(context, WorkoutCategory.class, CATEGORIES_KEY, new ArrayList<WorkoutCategory>());
        superCategories = getListFromStorage(context, WorkoutCategory.class, SUPER_CATEGORIES_KEY, new ArrayList<WorkoutCategory>());

        phases = getListFromStorage(context, WorkoutPhase.class, PHASES_KEY, new ArrayList<WorkoutPhase>());

        popularRecipes = getListFromStorage(context, Recipe.class, POPULAR_RECIPES_KEY, new ArrayList<Recipe>());
        favouriteRecipes = getListFromStorage(context, Recipe.class, FAVOURITE_RECIPES_KEY, new ArrayList<Recipe>());
        favouriteTutorials = getListFromStorage(context, RealTimeWorkout.class, FAVOURITE_TUTORIALS_KEY, new ArrayList<RealTimeWorkout>());
        watchLaterTutorials = getListFromStorage(context, RealTimeWorkout.class, WATCH_LATER_TUTORIALS_KEY, new ArrayList<RealTimeWorkout>());
        customRecipes = getListFromStorage(context, Recipe.class, CUSTOM_RECIPES_KEY, new ArrayList<Recipe>());
        shoppingLists = getListFromStorage(context, ShoppingList.class, SHOPPING_LISTS_KEY, new ArrayList<ShoppingList>());
        photos = getListFromStorage(context, Photo.class, PHOTOS_KEY, new ArrayList<Photo>());
        // A raw HashMap.class check accepts any stored HashMap, whatever its entry types are.
        profilePhotos = getFromStorage(context, HashMap.class, PROFILE_PHOTOS_KEY, new HashMap());
        mealCategories = getListFromStorage(context, IDNameObject.class, MEAL_CATEGORIES_KEY, new ArrayList<IDNameObject>());
        subscriptions = getListFromStorage(context, Subscription.class, SUBSCRIPTIONS_KEY, new ArrayList<Subscription>());

        helpVideos = getListFromStorage(context, HelpVideo.class, HELP_VIDEOS_KEY, new ArrayList<HelpVideo>());

        motd = getFromStorage(context, MOTD.class, MOTD_KEY, null);

        foodDiaries = getListFromStorage(context, FoodDiaryEntry.class, FOOD_DIARIES_KEY, new ArrayList<FoodDiaryEntry>());
        journalEntries = getListFromStorage(context, JournalEntry.class, JOURNAL_ENTRIES_KEY, new ArrayList<JournalEntry>());
        workoutRecords = getFromStorage(context, HashMap.class, WORKOUT_RECORDS_KEY, new HashMap());
        completedWorkoutPositions = getListFromStorage(context, String.class, COMPLETED_WORKOUT_POSITIONS_KEY, new ArrayList<String>());
        personalBestRecords = getFromStorage(context, HashMap.class, PERSONAL_BEST_RECORDS_KEY, new HashMap());
        personalBestForExerciseRecords = getFromStorage(context, HashMap.class, PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY, new HashMap());
        completedRecipes = getListFromStorage(context, String.class, COMPLETED_RECIPES_KEY, new ArrayList<String>());
        cachedWeeks = getFromStorage(context, HashMap.class, CACHED_WEEKS_KEY, new HashMap());
        cachedDays = getFromStorage(context, HashMap.class, CACHED_DAYS_KEY, new HashMap());

        realTimeCategories = getListFromStorage(context, RealtimeWorkoutCategory.class, REALTIME_CATEGORIES_KEY, new ArrayList<RealtimeWorkoutCategory>());
        // After this loop, code that walks stored categories meets empty lists rather than null
        // childCategories or children.
        for (RealtimeWorkoutCategory realtimeCategory : realTimeCategories) {
            if (realtimeCategory.childCategories == null) {
                realtimeCategory.childCategories = new ArrayList<>();
            }
            if (realtimeCategory.children == null) {
                realtimeCategory.children = new ArrayList<>();
            }
        }

        realTimeCategoriesTree = getListFromStorage(context, RealtimeWorkoutCategory.class, REALTIME_CATEGORIES_TREE_KEY, new ArrayList<RealtimeWorkoutCategory>());
        equipment = getListFromStorage(context, Equipment.class, EQUIPMENT_KEY, new ArrayList<Equipment>());
        educationPosts = getListFromStorage(context, EducationPost.class, EDUCATION_POSTS_KEY, new ArrayList<EducationPost>());
        popularClasses = getListFromStorage(context, RealTimeWorkout.class, POPULAR_CLASSES_KEY, new ArrayList<RealTimeWorkout>());
        latestClasses = getListFromStorage(context, RealTimeWorkout.class, LATEST_CLASSES_KEY, new ArrayList<RealTimeWorkout>());
        blogPostCategories = getListFromStorage(context, IDNameObject.class, BLOG_POST_CATEGORIES_KEY, new ArrayList<IDNameObject>());
        readForumStories = getListFromStorage(context, String.class, READ_FORUM_STORIES, new ArrayList<String>());
        forumCategories = getListFromStorage(context, ForumCategory.class, FORUM_CATEGORIES_KEY, new ArrayList<ForumCategory>());
        trainers = getListFromStorage(context, Trainer.class, TRAINERS_KEY, new ArrayList<Trainer>());

        // These are read with direct casts rather than getFromStorage, so a null from
        // retrieveObject leaves them null.
        expiryDate = (Date) StorageUtils.retrieveObject(context, EXPIRY_DATE_KEY);
        firebaseToken = (String) StorageUtils.retrieveObject(context, FIREBASE_TOKEN_KEY);

        chosenCategory = (WorkoutCategory) StorageUtils.retrieveObject(context, CHOSEN_CATEGORY_KEY);
        // With a null default, no stored list gives null, and the else branch below seeds the list
        // from the single chosenCategory stored before there was a list.
        List<WorkoutCategory> chosenCategoriesTemp = getListFromStorage(context, WorkoutCategory.class, CHOSEN_CATEGORIES_KEY, null);

        if (chosenCategoriesTemp != null) {
            chosenCategories = chosenCategoriesTemp;
        } else {
            chosenCategories = new ArrayList<WorkoutCategory>();
            if (chosenCategory != null) {
                chosenCategories.add(chosenCategory);
            }
        }

        homeFeed = getFromStorage(context, HomeFeed.class, HOME_FEED_KEY, null);
        shownQuoteDate = getFromStorage(context, String.class, SHOWN_QUOTE_DATE_KEY, null);
        // The Integer is unboxed into an int field. The default 0 means a missing entry still
        // unboxes without failing.
        shownQuoteIndex = getFromStorage(context, Integer.class, SHOWN_QUOTE_INDEX_KEY, 0);

        skillsTree = getFromStorage(context, SkillTree.class, SKILLS_TREE, null);

        // Each default is the field's current value. Field initializers run before the constructor
        // body calls setup, so that value is already set and a missing entry keeps it.
        weightUnitsForExercise = getFromStorage(context, String.class, "weightUnitsForExercise", weightUnitsForExercise);
        weightUnitsForProfile = getFromStorage(context, String.class, "weightUnitsForProfile", weightUnitsForProfile);
        heightUnitsForProfile = getFromStorage(context, String.class, "heightUnitsForProfile", heightUnitsForProfile);

        heightUnitsForRecords = getFromStorage(context, String.class, "heightUnitsForRecords", heightUnitsForRecords);
        weightUnitsForRecords = getFromStorage(context, String.class, "weightUnitsForRecords", weightUnitsForRecords);
        weightUnitsForRecipes = getFromStorage(context, String.class, "weightUnitsForRecipes", weightUnitsForRecipes);

        // Boolean.class matches the autoboxed values that saveBeepers and saveHideMacros store.
        countdown321Sound = getFromStorage(context, Boolean.class, "countdown321Sound", countdown321Sound);
        countdownBeeperSound = getFromStorage(context, Boolean.class, "countdownBeeperSound", countdownBeeperSound);
        hideMacros = getFromStorage(context, Boolean.class, "hideMacros", hideMacros);
        overriddenCalories = getFromStorage(context, Integer.class, "overriddenCalories", overriddenCalories);
        overriddenCarbs = getFromStorage(context, Double.class, "overriddenCarbs", overriddenCarbs);
        overriddenFat = getFromStorage(context, Double.class, "overriddenFat", overriddenFat);
        overriddenProtein = getFromStorage(context, Double.class, "overriddenProtein", overriddenProtein);

        basicSubscription = getFromStorage(context, Boolean.class, BASIC_SUBSCRIPTION_KEY, basicSubscription);
        freeTrialExpiryDate = (Date) StorageUtils.retrieveObject(context, FREE_TRIAL_EXPIRY_DATE_KEY);

        // The positional ids must exist before any screen checks completion by position, and the
        // per-exercise bests are derived from the per-workout bests loaded above.
        convertWorkoutRecordsToPositionalRecords(context);
        convertPersonalBestToExercisePersonalBests(context);
    }
    public void setBasicSubscription(Context context, boolean basicSubscription) {
        // Stores the boxed Boolean under the key that setup reads back.
        this.basicSubscription = basicSubscription;
        StorageUtils.storeObject(context, basicSubscription, BASIC_SUBSCRIPTION_KEY);
    }

    /**
     * A remove followed by an add moves a re-read id to the end without growing the list. A new id
     * grows it by one, and above 1000 the oldest id at index 0 is dropped. For example, 1000
     * stored ids plus a new one make 1001, which is trimmed back to 1000.
     */
    public void addReadForumStory(Context context, String storyId) {
        readForumStories.remove(storyId);
        readForumStories.add(storyId);
        if (readForumStories.size() > 1000) {
            readForumStories.remove(0);
        }
        StorageUtils.storeObject(context, (Serializable) readForumStories, READ_FORUM_STORIES);
    }

    /**
     * Matches on story.id with List.contains, which uses String equality.
     */
    public boolean isRead(ForumStory story) {
        return readForumStories.contains(story.id);
    }

    /**
     * Removes any category with the same id first, so the list keeps one entry per id and the new
     * object goes at the end. Storage is written twice: once inside removeChosenCategory and once
     * here.
     */
    public void addChosenCategory(Context context, WorkoutCategory chosenCategory) {
        removeChosenCategory(context, chosenCategory);
        chosenCategories.add(chosenCategory);
        saveChosenCategories(context);
    }

    /**
     * Matches by id, not by object identity. Matches are collected first and removed afterwards,
     * because removing inside the for-each loop would throw ConcurrentModificationException. An
     * entry whose id is null is never removed.
     */
    public void removeChosenCategory(Context context, WorkoutCategory chosenCategory) {
        List<WorkoutCategory> remove = new ArrayList<WorkoutCategory>();
        for (WorkoutCategory category : chosenCategories) {
            if (category.id != null && category.id.equals(chosenCategory.id)) {
                remove.add(category);
            }
        }
        chosenCategories.removeAll(remove);
        saveChosenCategories(context);
    }

    /**
     * A null categoryId returns false, because equals(null) is false for every non-null id.
     */
    public boolean hasChosenCategory(String categoryId) {
        for (WorkoutCategory category : chosenCategories) {
            if (category.id != null && category.id.equals(categoryId)) {
                return true;
            }
        }
        return false;
    }

    public void saveChosenCategories(Context context) {
        StorageUtils.storeObject(context, (Serializable) chosenCategories, CHOSEN_CATEGORIES_KEY);
    }

    /**
     * The WebService call runs on a new thread. Parsing, the field change, storage and the
     * delegate callback run on the UI thread through runOnUiThread, so the field is only changed
     * there. The list is replaced only when code is 1 and at least one product parsed; otherwise
     * the old list stays and the delegate is not called.
     */
    public void updateSubscriptions(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getSubscriptions(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            List<Subscription> subs = new ArrayList<Subscription>();
                            int code = object.optInt("code");
                            if (code == 1) {
                                JSONArray subItems = object.optJSONArray("subscription_products");
                                for (int i = 0; i < subItems.length(); i++) {
                                    try {
                                        JSONObject subscriptionObject = subItems.getJSONObject(i);
                                        subs.add(new Subscription(subscriptionObject));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!subs.isEmpty()) {
                                subscriptions = subs;
                                StorageUtils.storeObject(activity, (Serializable) subscriptions, SUBSCRIPTIONS_KEY);
                                // Only an activity that implements DataManagerDelegate is told;
                                // other callers see the new list the next time they read the
                                // field.
                                if (activity instanceof DataManagerDelegate) {
                                    ((DataManagerDelegate) activity).updated(DataManager.this);
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches off the UI thread and rebuilds the tree on it. When the new skillTreeImage equals
     * the old one, the already cached bitmap is carried over, together with each subtree's
     * cachedImage matched by tutorial id. The delegate is called whenever any response arrives,
     * even when code is not 1 and the tree is unchanged.
     */
    public void updateSkillsTree(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getSkillTree(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            int code = object.optInt("code");
                            if (code == 1) {
                                SkillTree oldTree = skillsTree;

                                skillsTree = new SkillTree(object);
                                if (oldTree != null && oldTree.skillTreeImage != null && oldTree.skillTreeImage.equals(skillsTree.skillTreeImage)) {
                                    skillsTree.cachedImage.bitmap = oldTree.cachedImage.bitmap;
                                    for (final Tutorial tutorial : skillsTree.skills) {
                                        if (tutorial.subtree != null) {
                                            // Finds the old tutorial with the same id. A new
                                            // tutorial with no match, or with a match whose
                                            // subtree or image is null, keeps its own cachedImage.
                                            Tutorial rec = oldTree.skills.stream().filter(t -> t.id.equals(tutorial.id)).findFirst().orElse(null);
                                            if (rec != null && rec.subtree != null && rec.subtree.cachedImage != null) {
                                                tutorial.subtree.cachedImage = rec.subtree.cachedImage;
                                            }
                                        }
                                    }
                                }
                                // Stores the tree only after the images have been carried over, so
                                // the stored copy includes them.
                                saveSkillTree(activity);
                            }
                            if (activity instanceof DataManagerDelegate) {
                                ((DataManagerDelegate) activity).updated(DataManager.this);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * motd is replaced through setMOTD only when responseCode is 1 and a motd_data key is present.
     * The delegate is called after every attempt, including when the request returned null.
     */
    public void updateMOTD(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getMOTD(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            int code = object.optInt("responseCode");
                            if (code == 1) {
                                if (object.has("motd_data") ) {
                                    JSONObject motdObject = object.optJSONObject("motd_data");
                                    MOTD motd = new MOTD(motdObject);
                                    setMOTD(activity, motd);
                                }
                            }
                        }
                        if (activity instanceof DataManagerDelegate) {
                            ((DataManagerDelegate) activity).updated(DataManager.this);
                        }
                    }
                });
            }
        }).start();
    }

    public void setMOTD(Context context, MOTD motd) {
        this.motd = motd;
        StorageUtils.storeObject(context, motd, MOTD_KEY);
    }

    public void saveSkillTree(Context context) {
        StorageUtils.storeObject(context, skillsTree, SKILLS_TREE);
    }

    /**
     * When responseCode is 1, helpVideos is replaced even if nothing parsed, unlike the list
     * refreshes that keep old data when the new list is empty. The delegate is called whenever a
     * response arrives.
     */
    public void updateHelpVideos(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {

                final JSONObject object = WebService.getInstance().getHelpVideos(activity, "63012");
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (object != null) {

                            int code = object.optInt("responseCode");
                            if (code == 1) {

                                List<HelpVideo> newVideos = new ArrayList<HelpVideo>();

                                JSONArray scheduleItems = object.optJSONArray("how_to_items");
                                for (int i = 0; i < scheduleItems.length(); i++) {
                                    try {
                                        JSONObject scheduleItem = scheduleItems.getJSONObject(i);
                                        HelpVideo helpVideo = new HelpVideo(scheduleItem);
                                        newVideos.add(helpVideo);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                helpVideos = newVideos;

                                saveHelpVideos(activity);

                            }

                            if (activity instanceof DataManagerDelegate) {
                                ((DataManagerDelegate) activity).updated(DataManager.this);

                            }

                        }

                    }
                });
            }
        }).start();
    }

    public void saveHelpVideos(Context context) {
        StorageUtils.storeObject(context, (Serializable) helpVideos, HELP_VIDEOS_KEY);
    }

    /**
     * Starts two independent threads: one for the flat list and one for the tree, both parsed from
     * a realtime_workout_categories array. Each replaces its own field only when something parsed,
     * and each calls the delegate, so a delegate can get updated twice, in either order.
     */
    public void updateRealtimeCategories(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getRealtimeWorkoutCategories(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            List<RealtimeWorkoutCategory> cats = new ArrayList<RealtimeWorkoutCategory>();
                            int code = object.optInt("responseCode");
                            if (code == 1) {
                                JSONArray planItems = object.optJSONArray("realtime_workout_categories");
                                for (int i = 0; i < planItems.length(); i++) {
                                    try {
                                        JSONObject planItem = planItems.getJSONObject(i);
                                        cats.add(new RealtimeWorkoutCategory(planItem));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!cats.isEmpty()) {
                                realTimeCategories = cats;
                                StorageUtils.storeObject(activity, (Serializable) realTimeCategories, REALTIME_CATEGORIES_KEY);
                            }
                            if (activity instanceof DataManagerDelegate) {
                                ((DataManagerDelegate) activity).updated(DataManager.this);

                            }
                        }
                    }
                });
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getRealtimeWorkoutCategoriesTree(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            List<RealtimeWorkoutCategory> cats = new ArrayList<RealtimeWorkoutCategory>();
                            int code = object.optInt("responseCode");
                            if (code == 1) {
                                JSONArray planItems = object.optJSONArray("realtime_workout_categories");
                                for (int i = 0; i < planItems.length(); i++) {
                                    try {
                                        JSONObject planItem = planItems.getJSONObject(i);
                                        cats.add(new RealtimeWorkoutCategory(planItem));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!cats.isEmpty()) {
                                realTimeCategoriesTree = cats;
                                StorageUtils.storeObject(activity, (Serializable) realTimeCategoriesTree, REALTIME_CATEGORIES_TREE_KEY);
                            }
                            if (activity instanceof DataManagerDelegate) {
                                ((DataManagerDelegate) activity).updated(DataManager.this);

                            }
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * The local trainers list shadows the field, hence the DataManager.this.trainers assignment.
     * When responseCode is 1, the field is replaced, stored and the delegate called, even if no
     * trainer parsed.
     */
    public void updateTrainers(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getTrainerDetails(activity, null);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            List<Trainer> trainers = new ArrayList<Trainer>();
                            int code = object.optInt("responseCode");
                            if (code == 1) {
                                JSONArray trainerItems = object.optJSONArray("trainers");
                                for (int i = 0; i < trainerItems.length(); i++) {
                                    try {
                                        JSONObject trainerItem = trainerItems.getJSONObject(i);
                                        trainers.add(new Trainer(trainerItem));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                DataManager.this.trainers = trainers;
                                StorageUtils.storeObject(activity, (Serializable) trainers, TRAINERS_KEY);
                                if (activity instanceof DataManagerDelegate) {
                                    ((DataManagerDelegate) activity).updated(DataManager.this);
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the per-exercise bests only while that map is empty, by folding every per-workout
     * best into the entry for its exercise id. The first fold for an exercise passes null as the
     * earlier best. For example, keys "p-9" and "q-9" both land under "9" and are merged into one
     * record. The map is stored on every call, changed or not.
     */
    private void convertPersonalBestToExercisePersonalBests(Context context) {
        if (personalBestForExerciseRecords.isEmpty()) {
            for (String key : personalBestRecords.keySet()) {
                String newKey = getExerciseIdFromWorkoutId(key);
                WorkoutRecord old = personalBestRecords.get(key);
                if (old != null) {
                    personalBestForExerciseRecords.put(newKey, WorkoutSetRecord.getPersonalBestWorkoutRecord(personalBestForExerciseRecords.get(newKey), old));
                }
            }
        }

        StorageUtils.storeObject(context, (Serializable) personalBestForExerciseRecords, PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY);
    }

    /**
     * Returns the text after the last dash. For example, "abc-12-7" gives "7" and "a-" gives the
     * empty string. An id with no dash, or one that isNotBlank rejects, is returned unchanged.
     */
    public static String getExerciseIdFromWorkoutId(String id) {
        if (UserInterfaceUtils.isNotBlank(id)) {
            int index = id.lastIndexOf("-");
            if (index >= 0) {
                id = id.substring(index + 1);
            }
        }
        return id;
    }

    /**
     * Runs the per-category pass over every loaded category and then over chosenCategory, which
     * may be the same as one in categories; the contains check below stops such repeats from
     * adding an id twice. The positions list is stored afterwards whether or not it grew.
     */
    private void convertWorkoutRecordsToPositionalRecords(Context context) {
        for (WorkoutCategory category : categories) {
            convertWorkoutRecordsToPositionalRecords(category);
        }
        convertWorkoutRecordsToPositionalRecords(chosenCategory);

        StorageUtils.storeObject(context, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
    }

    /**
     * Walks phases, weeks, days and exercises, skipping null days. Each exercise's index is
     * rewritten with its zero-based place in its day (the third exercise gets 2) before the
     * positional id is built. When workoutRecords has an entry under the static id, the positional
     * id is appended if it is not already listed.
     */
    private void convertWorkoutRecordsToPositionalRecords(WorkoutCategory category) {
        if (category != null) {
            for (WorkoutPhase phase : category.phases) {
                for (WorkoutWeek week : phase.weeks) {
                    for (WorkoutDay day : week.days) {
                        if (day != null) {
                            int index = 0;
                            for (WorkoutExercise exercise : day.exercises) {
                                String staticRecordId = SearchOptions.getStaticWorkoutRecordId(phase, week, day, exercise);
                                exercise.index = index;
                                String workoutRecordId = SearchOptions.getStaticPositionalWorkoutRecordId(phase, week, day, exercise);

                                if (workoutRecords.containsKey(staticRecordId)) {
                                    if (!completedWorkoutPositions.contains(workoutRecordId)) {
                                        completedWorkoutPositions.remove(workoutRecordId);
                                        completedWorkoutPositions.add(workoutRecordId);
                                    }
                                }

                                index++;

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The literal keys equal the field names, which are the same strings setup reads.
     */
    public void saveUnits(Context context) {
        StorageUtils.storeObject(context, weightUnitsForExercise, "weightUnitsForExercise");
        StorageUtils.storeObject(context, weightUnitsForProfile, "weightUnitsForProfile");
        StorageUtils.storeObject(context, heightUnitsForProfile, "heightUnitsForProfile");
        StorageUtils.storeObject(context, heightUnitsForRecords, "heightUnitsForRecords");
        StorageUtils.storeObject(context, weightUnitsForRecords, "weightUnitsForRecords");
        StorageUtils.storeObject(context, weightUnitsForRecipes, "weightUnitsForRecipes");
    }

    /**
     * Writes the whole map on each call, and a repeated key replaces the earlier day.
     */
    public void setCachedDay(Context context, String key, CachedWorkoutDay day) {
        cachedDays.put(key, day);
        StorageUtils.storeObject(context, (Serializable) cachedDays, CACHED_DAYS_KEY);
    }

    /**
     * Returns the live map. Changes made through it stay only in memory until the next
     * setCachedDay stores the map.
     */
    public Map<String, CachedWorkoutDay> getCachedDays() {
        return cachedDays;
    }

    public void setCachedWeek(Context context, String key, WorkoutWeek week) {
        cachedWeeks.put(key, week);
        StorageUtils.storeObject(context, (Serializable) cachedWeeks, CACHED_WEEKS_KEY);
    }

    /**
     * Returns the live map. Changes made through it stay only in memory until the next
     * setCachedWeek stores the map.
     */
    public Map<String, WorkoutWeek> getCachedWeeks() {
        return cachedWeeks;
    }

    /**
     * Clears one plan category's progress by the prefix "-<category>-" across completed workouts,
     * positions and record keys. The dashes on both sides stop category "1" from matching "-12-…",
     * because "-12-".startsWith("-1-") is false. Matches are collected before removal, so nothing
     * changes during iteration. Personal bests are left as they are, and the three collections are
     * stored at the end.
     */
    public void resetPlan(Context context, String category) {
        String code = "-" + category + "-";
        List<String> remove = new ArrayList<String>();
        List<String> removeRecords = new ArrayList<String>();
        List<String> removePos = new ArrayList<String>();
        for (String completedWorkout : completedWorkouts) {
            if (completedWorkout.startsWith(code)) {
                remove.add(completedWorkout);
            }
        }
        for (String completedWorkoutPosition : completedWorkoutPositions) {
            if (completedWorkoutPosition.startsWith(code)) {
                removePos.add(completedWorkoutPosition);
            }
        }
        for (String id : workoutRecords.keySet()) {
            if (id.startsWith(code)) {
                removeRecords.add(id);
            }
        }
        completedWorkouts.removeAll(remove);
        completedWorkoutPositions.removeAll(removePos);
        for (String record : removeRecords) {
            workoutRecords.remove(record);
        }
        StorageUtils.storeObject(context, (Serializable) workoutRecords, WORKOUT_RECORDS_KEY);
        StorageUtils.storeObject(context, (Serializable) completedWorkouts, COMPLETED_WORKOUTS_KEY);
        StorageUtils.storeObject(context, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);

    }

    public void saveShownQuote(Context context) {
        // Stores the index as an Integer and the date as a String, the classes setup checks when
        // reading them back.
        StorageUtils.storeObject(context, shownQuoteIndex, SHOWN_QUOTE_INDEX_KEY);
        StorageUtils.storeObject(context, shownQuoteDate, SHOWN_QUOTE_DATE_KEY);
    }

    /**
     * Sets and stores only the single chosenCategory; chosenCategories is left unchanged.
     */
    public void setChosenCategory(Context context, WorkoutCategory category) {
        this.chosenCategory = category;
        StorageUtils.storeObject(context, chosenCategory, CHOSEN_CATEGORY_KEY);
    }

    /**
     * Returns the first list whose date string equals date. A new list is appended and stored only
     * when none matches, so repeated calls for one date return the same object.
     */
    public ShoppingList getOrCreateShoppingList(Context context, String date) {
        for (ShoppingList shoppingList : shoppingLists) {
            if (shoppingList.getDate().equals(date)) {
                return shoppingList;
            }
        }
        ShoppingList shoppingList = new ShoppingList(date);
        shoppingLists.add(shoppingList);
        saveShoppingLists(context);
        return shoppingList;
    }

    public void saveShoppingLists(Context context) {
        StorageUtils.storeObject(context, (Serializable) shoppingLists, SHOPPING_LISTS_KEY);
    }

    /**
     * Returns the list loaded in setup; no method in this class changes or refreshes it.
     */
    public List<EducationPost> getEducationPosts() {
        return educationPosts;
    }

    /**
     * Returns the stored value only if it is non-null and an instance of cls; otherwise it returns
     * defaultValue. Primitives must be requested by their wrapper class, such as Integer.class for
     * an autoboxed int. Asking with int.class would always give the default, because isInstance is
     * false for primitive classes.
     */
    public <T> T getFromStorage(Context context, Class<T> cls, String key, T defaultValue) {
        Serializable entry = StorageUtils.retrieveObject(context, key);
        if (entry != null && cls.isInstance(entry)) {
            return (T) entry;
        }
        return defaultValue;
    }

    /**
     * Accepts any stored List that is empty or whose first element is an instance of cls; later
     * elements are not checked. For example, a stored [Recipe, Recipe] read with Recipe.class is
     * returned, the same list read with String.class gives defaultValue, and an empty list is
     * returned for any cls. A null first element fails isInstance, so that list gives the default.
     */
    public <T> List<T> getListFromStorage(Context context, Class<T> cls, String key, List<T> defaultValue) {
        Serializable list = StorageUtils.retrieveObject(context, key);
        if (list != null && list instanceof List) {
            if (((List<?>)list).isEmpty() || cls.isInstance(((List<?>) list).get(0))) {
                return (List<T>) list;
            }
        }
        return defaultValue;
    }

    public void setExpiry(Context context, Date expiryDate) {
        // Stores the date under EXPIRY_DATE_KEY, which setup reads back with a direct cast.
        this.expiryDate = expiryDate;
        StorageUtils.storeObject(context, expiryDate, EXPIRY_DATE_KEY);
    }

    public Map<String, WorkoutRecord> getWorkoutRecords() {
        return workoutRecords;
    }

    public Map<String, WorkoutRecord> getPersonalBestRecords() {
        return personalBestRecords;
    }

    public Date getExpiry() {
        return expiryDate;
    }

    /**
     * Removing before adding keeps one copy of workoutId and moves it to the end, so completing a
     * workout twice does not duplicate it.
     */
    public void completeRealtimeWorkout(Context context, String workoutId) {
        completedRealtimeWorkouts.remove(workoutId);
        completedRealtimeWorkouts.add(workoutId);

        StorageUtils.storeObject(context, (Serializable) completedRealtimeWorkouts, COMPLETED_REALTIME_WORKOUTS_KEY);

    }

    /**
     * List.remove(Object) drops only the first equal entry, which is enough because the add paths
     * keep one copy of each id.
     */
    public void removeRealtimeWorkout(Context context, String workoutId) {
        completedRealtimeWorkouts.remove(workoutId);
        StorageUtils.storeObject(context, (Serializable) completedRealtimeWorkouts, COMPLETED_REALTIME_WORKOUTS_KEY);

    }

    /**
     * The clip id is the workout id, a dash and the index, so "1" with clip 12 ("1-12") and "11"
     * with clip 2 ("11-2") keep separate entries.
     */
    public boolean hasCompletedRealtimeWorkoutClip(String workoutId, int clipIndex) {
        String id = workoutId + "-" + clipIndex;
        return completedRealtimeWorkoutClips.contains(id);
    }
    /**
     * Flips membership of the "<workoutId>-<clipIndex>" entry and stores the list. For example,
     * two calls with ("5", 0) add and then remove "5-0".
     */
    public void toggleRealtimeWorkoutClip(Context context, String workoutId, int clipIndex) {
        String id = workoutId + "-" + clipIndex;
        if (completedRealtimeWorkoutClips.contains(id)) {
            completedRealtimeWorkoutClips.remove(id);
        }
        else {
            completedRealtimeWorkoutClips.add(id);
        }
        StorageUtils.storeObject(context, (Serializable) completedRealtimeWorkoutClips, COMPLETED_REALTIME_WORKOUT_CLIPS_KEY);
    }


    /**
     * Removing before adding keeps a single "<workoutId>-<clipIndex>" entry and moves it to the
     * end.
     */
    public void completeRealtimeWorkoutClip(Context context, String workoutId, int clipIndex) {
        String id = workoutId + "-" + clipIndex;
        completedRealtimeWorkoutClips.remove(id);
        completedRealtimeWorkoutClips.add(id);

        StorageUtils.storeObject(context, (Serializable) completedRealtimeWorkoutClips, COMPLETED_REALTIME_WORKOUT_CLIPS_KEY);

    }
    /**
     * Uses the same id format as the other clip methods, so it removes what they added.
     */
    public void removeRealtimeWorkoutClip(Context context, String workoutId, int clipIndex) {
        String id = workoutId + "-" + clipIndex;
        completedRealtimeWorkoutClips.remove(id);
        StorageUtils.storeObject(context, (Serializable) completedRealtimeWorkoutClips, COMPLETED_REALTIME_WORKOUT_CLIPS_KEY);

    }

    /**
     * Follows the same remove-then-add rule, keeping one copy of each id.
     */
    public void completeDiaryEntry(Context context, String workoutId) {
        completedDiaryEntries.remove(workoutId);
        completedDiaryEntries.add(workoutId);

        StorageUtils.storeObject(context, (Serializable) completedDiaryEntries, COMPLETED_DIARY_ENTRIES_KEY);

    }


    /**
     * Flips membership of workoutId and then stores the list. Because add only runs when the id is
     * absent, no duplicate can arise here.
     */
    public void toggleRealtimeWorkout(Context context, String workoutId) {
        if (completedRealtimeWorkouts.contains(workoutId)) {
            completedRealtimeWorkouts.remove(workoutId);
        }
        else {
            completedRealtimeWorkouts.add(workoutId);
        }

        StorageUtils.storeObject(context, (Serializable) completedRealtimeWorkouts, COMPLETED_REALTIME_WORKOUTS_KEY);

    }


    public void setFirebaseToken(Context context, String token) {
        // Stores the token under FIREBASE_TOKEN_KEY, which setup reads back with a direct String
        // cast.
        this.firebaseToken = token;
        StorageUtils.storeObject(context, token, FIREBASE_TOKEN_KEY);
    }

    /**
     * Both requests run one after the other on the worker thread and are parsed there by
     * getWorkoutsFromJson, which always returns a list and never null. The calls differ only in
     * their last two boolean arguments. On the UI thread, each old list is kept when its new one
     * is blank; both lists are then stored and the delegate is always called.
     */
    public void updateLatestPopularWorkouts(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final List<RealTimeWorkout> latest = getWorkoutsFromJson(WebService.getInstance().getRealTimeWorkouts(activity, 1, null, null, null, true, false));
                final List<RealTimeWorkout> popular = getWorkoutsFromJson(WebService.getInstance().getRealTimeWorkouts(activity, 1, null, null, null, false, true));
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (UserInterfaceUtils.isNotBlank(latest)) {
                            latestClasses = latest;
                        }
                        if (UserInterfaceUtils.isNotBlank(popular)) {
                            popularClasses = popular;
                        }
                        storeClasses(activity);
                        if (activity instanceof DataManagerDelegate) {
                            ((DataManagerDelegate) activity).updated(DataManager.this);

                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Writes both lists, including any that were kept unchanged.
     */
    public void storeClasses(Context context) {
        StorageUtils.storeObject(context, (Serializable) popularClasses, POPULAR_CLASSES_KEY);
        StorageUtils.storeObject(context, (Serializable) latestClasses, LATEST_CLASSES_KEY);
    }

    /**
     * Returns an empty list for a null response or a responseCode other than 1. Items that throw
     * during parsing are logged and left out, so the result can be shorter than the array.
     */
    public List<RealTimeWorkout> getWorkoutsFromJson(JSONObject json) {
        List<RealTimeWorkout> newRealtimeWorkouts = new ArrayList<RealTimeWorkout>();
        if (json != null) {
            int code = json.optInt("responseCode");
            if (code == 1) {
                JSONArray scheduleItems = json.optJSONArray("realtime_workouts");
                for (int i = 0; i < scheduleItems.length(); i++) {
                    try {
                        JSONObject scheduleItem = scheduleItems.getJSONObject(i);
                        RealTimeWorkout workout = new RealTimeWorkout(scheduleItem);
                        newRealtimeWorkouts.add(workout);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return newRealtimeWorkouts;
    }

    /**
     * homeFeed is replaced, stored and the delegate called only when responseCode is 1. Any other
     * response leaves everything as it was.
     */
    public void updateHomeFeed(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getHomeFeed(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            int code = object.optInt("responseCode");
                            if (code == 1) {
                                homeFeed = new HomeFeed(object);
                                StorageUtils.storeObject(activity, homeFeed, HOME_FEED_KEY);
                                if (activity instanceof DataManagerDelegate) {
                                    ((DataManagerDelegate) activity).updated(DataManager.this);

                                }
                            }
                        }
                    }
                });

            }
        }).start();
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    /**
     * Replaces any earlier photo for userId and stores the whole map.
     */
    public void setProfilePhoto(Context context, String userId, Photo photo) {
        profilePhotos.put(userId, photo);
        storeProfilePhotos(context);
    }

    /**
     * Returns null when no photo is held for userId or the photo has no image. Otherwise it
     * returns that image's bitmap field.
     */
    public Bitmap getProfilePhoto(String userId) {
        Photo photo = profilePhotos.get(userId);
        if (photo != null && photo.getImage() != null) {
            return photo.getImage().bitmap;
        }
        return null;
    }

    public void storeProfilePhotos(Context context) {
        StorageUtils.storeObject(context, (Serializable) profilePhotos, PROFILE_PHOTOS_KEY);
    }

    public void storeCustomRecipes(Context context) {
        StorageUtils.storeObject(context, (Serializable) customRecipes, CUSTOM_RECIPES_KEY);
    }

    /**
     * Reads super_categories as an object and builds one WorkoutCategory from the value under each
     * key. The list is replaced and stored only when at least one category was built. The delegate
     * is called whenever a response arrives.
     */
    public void updateSuperCategories(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getSuperCategories(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            List<WorkoutCategory> cats = new ArrayList<WorkoutCategory>();
                            int code = object.optInt("responseCode");
                            if (code == 1) {

                                JSONObject catJSON = object.optJSONObject("super_categories");

                                if (catJSON != null) {
                                    Iterator<String> itr = catJSON.keys();

                                    while (itr.hasNext()) {

                                        String key = itr.next();
                                        JSONObject planItem = catJSON.optJSONObject(key);
                                        cats.add(new WorkoutCategory(planItem));
                                    }
                                }
                            }
                            if (!cats.isEmpty()) {
                                superCategories = cats;
                                saveSuperCategories(activity);
                            }
                            if (activity instanceof DataManagerDelegate) {
                                ((DataManagerDelegate) activity).updated(DataManager.this);

                            }
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Parses one response into categories, a flat list of phases, equipment and goals. With
     * responseCode 1, equipment and goals are always replaced, while phases and categories are
     * replaced only when non-empty. A null response changes nothing and the delegate is not
     * called.
     */
    public void updateWorkouts(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {

                final JSONObject object = WebService.getInstance().getExercises(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (object != null) {

                            List<WorkoutCategory> cats = new ArrayList<WorkoutCategory>();
                            List<WorkoutPhase> phases = new ArrayList<WorkoutPhase>();

                            int code = object.optInt("responseCode");
                            if (code == 1) {

                                JSONArray planItems = object.optJSONArray("categories");
                                for (int i = 0; i < planItems.length(); i++) {
                                    try {
                                        JSONObject planItem = planItems.getJSONObject(i);

                                        // The category is added before its phases are parsed. If a
                                        // phase throws, the category stays in cats and that
                                        // category's remaining phases are skipped by the catch.
                                        cats.add(new WorkoutCategory(planItem));

                                        String id = planItem.optString("id");
                                        JSONArray goalIds = planItem.optJSONArray("goal_ids");

                                        List<String> goalIdStrings = new ArrayList<String>();

                                        if (goalIds != null) {
                                            for (int gi = 0; gi < goalIds.length(); gi++) {
                                                goalIdStrings.add(goalIds.optString(gi));
                                            }
                                        }

                                        boolean requiresGymEquipment = planItem.optBoolean("requires_gym_equipment");
                                        JSONArray phasesObject = planItem.optJSONArray("phases");
                                        for (int pi = 0; pi < phasesObject.length(); pi++) {
                                            JSONObject phaseItem = phasesObject.getJSONObject(pi);
                                            // Each phase carries its category's id, goal ids and
                                            // gym flag, and the phases of every category go into
                                            // one list.
                                            phases.add(new WorkoutPhase(id, goalIdStrings, requiresGymEquipment, phaseItem));

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                List<Equipment> equipment = new ArrayList<Equipment>();
                                JSONArray equipmentObject = object.optJSONArray("all_equipment");
                                for (int pi = 0; pi < equipmentObject.length(); pi++) {
                                    try {
                                        JSONObject equipmentItem = equipmentObject.getJSONObject(pi);
                                        equipment.add(new Equipment(equipmentItem));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The constructor is private and only reached from
                                // getSharedInstance, so this call returns this same object and
                                // stores the equipment on it.
                                DataManager.getSharedInstance(activity).setEquipment(activity, equipment);

                                List<Goal> goalItems = new ArrayList<Goal>();
                                JSONArray goalsObject = object.optJSONArray("all_goals");
                                for (int pi = 0; pi < goalsObject.length(); pi++) {
                                    try {
                                        JSONObject goalItem = goalsObject.getJSONObject(pi);
                                        Goal goal = new Goal(goalItem);
                                        goalItems.add(goal);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // goals is replaced even when all_goals yields no goal.
                                goals = goalItems;
                                saveGoals(activity);

                            }

                            if (!phases.isEmpty()) {
                                DataManager.this.phases = phases;
                                savePhases(activity);
                            }

                            if (!cats.isEmpty()) {
                                categories = cats;
                                saveCategories(activity);
                                // Runs again after the categories change, so positional ids also
                                // cover exercises found in the new tree.
                                convertWorkoutRecordsToPositionalRecords(activity);
                            }

                            if (activity instanceof DataManagerDelegate) {
                                ((DataManagerDelegate) activity).updated(DataManager.this);

                            }
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * The list is replaced and stored only when at least one category parsed; an empty or failed
     * response keeps the old list.
     */
    public void updateBlogPostCategories(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final JSONObject object = WebService.getInstance().getBlogPostCategories(activity);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (object != null) {
                            List<IDNameObject> cats = new ArrayList<IDNameObject>();
                            int code = object.optInt("responseCode");
                            if (code == 1) {
                                JSONArray planItems = object.optJSONArray("blog_categories");
                                for (int i = 0; i < planItems.length(); i++) {
                                    try {
                                        JSONObject planItem = planItems.getJSONObject(i);
                                        cats.add(new IDNameObject(planItem));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!cats.isEmpty()) {
                                blogPostCategories = cats;
                                StorageUtils.storeObject(activity, (Serializable) blogPostCategories, BLOG_POST_CATEGORIES_KEY);
                            }
                        }
                    }
                });
            }
        }).start();
    }


    public void saveGoals(Context context) {
        StorageUtils.storeObject(context, (Serializable) goals, GOALS_KEY);
    }

    public void savePhases(Context context) {
        StorageUtils.storeObject(context, (Serializable) phases, PHASES_KEY);
    }

    public void saveCategories(Context context) {
        StorageUtils.storeObject(context, (Serializable) categories, CATEGORIES_KEY);
    }

    public void saveSuperCategories(Context context) {
        StorageUtils.storeObject(context, (Serializable) superCategories, SUPER_CATEGORIES_KEY);
    }

    /**
     * Removing before adding keeps one copy of recipeId and moves it to the end.
     */
    public void completeRecipe(Context context, String recipeId) {
        completedRecipes.remove(recipeId);
        completedRecipes.add(recipeId);
        StorageUtils.storeObject(context, (Serializable) completedRecipes, COMPLETED_RECIPES_KEY);
    }


    /**
     * Returns the first diary whose date string equals date. A new one is appended and stored only
     * when none matches, so one date always maps to one entry.
     */
    public FoodDiaryEntry getOrCreateFoodDiary(Context context, String date) {
        for (FoodDiaryEntry foodDiary : foodDiaries) {
            if (foodDiary.getDate().equals(date)) {
                return foodDiary;
            }
        }
        FoodDiaryEntry foodDiary = new FoodDiaryEntry(date);
        foodDiaries.add(foodDiary);
        saveFoodDiaries(context);
        return foodDiary;
    }

    public void saveFoodDiaries(Context context) {
        StorageUtils.storeObject(context, (Serializable) foodDiaries, FOOD_DIARIES_KEY);
    }

    public void saveJournalEntries(Context context) {
        StorageUtils.storeObject(context, (Serializable) journalEntries, JOURNAL_ENTRIES_KEY);

    }

    /**
     * Appends without checking for duplicates and then stores the list.
     */
    public void addPhoto(Context context, Photo photo) {
        photos.add(photo);
        StorageUtils.storeObject(context, (Serializable) photos, PHOTOS_KEY);
    }

    public void storePhotos(Context context) {
        StorageUtils.storeObject(context, (Serializable) photos, PHOTOS_KEY);
    }

    /**
     * Removes the first element equal to photo by Photo.equals, then stores the list. The list is
     * stored even when nothing was removed.
     */
    public void deletePhoto(Context context, Photo photo) {
        photos.remove(photo);
        StorageUtils.storeObject(context, (Serializable) photos, PHOTOS_KEY);
    }

    /**
     * Matches by id ignoring case, so "AB1" and "ab1" count as one favourite. Removal drops the
     * held object found by that match, while an add stores the argument itself.
     */
    public void toggleFavouriteRecipe(Context context, Recipe recipe) {
        int index = -1;
        for (int i = 0; i < favouriteRecipes.size(); i++) {
            if (favouriteRecipes.get(i).getId().equalsIgnoreCase(recipe.getId())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            favouriteRecipes.add(recipe);
        } else {
            favouriteRecipes.remove(index);
        }
        StorageUtils.storeObject(context, (Serializable) favouriteRecipes, FAVOURITE_RECIPES_KEY);
    }

    /**
     * Uses the same case-insensitive id match as toggleFavouriteRecipe, so the two always agree.
     */
    public boolean isFavouriteRecipe(Recipe recipe) {
        for (int i = 0; i < favouriteRecipes.size(); i++) {
            if (favouriteRecipes.get(i).getId().equalsIgnoreCase(recipe.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches tutorials by id ignoring case. Removal drops the held entry and an add stores the
     * argument itself.
     */
    public void toggleFavouriteTutorial(Context context, RealTimeWorkout workout) {
        int index = -1;
        for (int i = 0; i < favouriteTutorials.size(); i++) {
            if (favouriteTutorials.get(i).getId().equalsIgnoreCase(workout.getId())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            favouriteTutorials.add(workout);
        } else {
            favouriteTutorials.remove(index);
        }
        StorageUtils.storeObject(context, (Serializable) favouriteTutorials, FAVOURITE_TUTORIALS_KEY);
    }

    public boolean isFavouriteTutorial(RealTimeWorkout workout) {
        for (int i = 0; i < favouriteTutorials.size(); i++) {
            if (favouriteTutorials.get(i).getId().equalsIgnoreCase(workout.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same case-insensitive id toggle as favourite tutorials, but works on the
     * watch-later list and its key.
     */
    public void toggleWatchLaterTutorial(Context context, RealTimeWorkout workout) {
        int index = -1;
        for (int i = 0; i < watchLaterTutorials.size(); i++) {
            if (watchLaterTutorials.get(i).getId().equalsIgnoreCase(workout.getId())) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            watchLaterTutorials.add(workout);
        } else {
            watchLaterTutorials.remove(index);
        }
        StorageUtils.storeObject(context, (Serializable) watchLaterTutorials, WATCH_LATER_TUTORIALS_KEY);
    }

    public boolean isWatchLaterTutorial(RealTimeWorkout workout) {
        for (int i = 0; i < watchLaterTutorials.size(); i++) {
            if (watchLaterTutorials.get(i).getId().equalsIgnoreCase(workout.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores record under key and marks posKey complete once, moving it to the end. It then
     * updates two personal bests: one under key and one under the exercise id after key's last
     * dash. With no earlier best, record.deepCopy() is stored; otherwise the result of
     * getPersonalBestWorkoutRecord for the earlier best and record is stored. For example, key
     * "w-4" also updates entry "4", shared with every workout ending in "-4".
     */
    public void addWorkoutRecord(Context context, WorkoutRecord record, String key, String posKey) {
        String exerciseKey = getExerciseIdFromWorkoutId(key);
        workoutRecords.put(key, record);
        completedWorkoutPositions.remove(posKey);
        completedWorkoutPositions.add(posKey);
        WorkoutRecord prevBest = personalBestRecords.get(key);
        if (prevBest != null) {
            personalBestRecords.put(key, WorkoutSetRecord.getPersonalBestWorkoutRecord(prevBest, record));
        } else {
            personalBestRecords.put(key, record.deepCopy());
        }

        prevBest = personalBestForExerciseRecords.get(exerciseKey);
        if (prevBest != null) {
            personalBestForExerciseRecords.put(exerciseKey, WorkoutSetRecord.getPersonalBestWorkoutRecord(prevBest, record));
        } else {
            personalBestForExerciseRecords.put(exerciseKey, record.deepCopy());
        }
        saveWorkoutRecords(context);
    }

    public WorkoutRecord getWorkoutRecord(String key) {
        return workoutRecords.get(key);
    }

    /**
     * Writes all four progress collections, because addWorkoutRecord changes every one of them in
     * a single call.
     */
    public void saveWorkoutRecords(Context context) {
        StorageUtils.storeObject(context, (Serializable) workoutRecords, WORKOUT_RECORDS_KEY);
        StorageUtils.storeObject(context, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
        StorageUtils.storeObject(context, (Serializable) personalBestRecords, PERSONAL_BEST_RECORDS_KEY);
        StorageUtils.storeObject(context, (Serializable) personalBestForExerciseRecords, PERSONAL_BEST_FOR_EXERCISE_RECORDS_KEY);
    }

    /**
     * Use this after changing completedWorkoutPositions on its own; saveWorkoutRecords also writes
     * it along with the record maps.
     */
    public void saveCompletedWorkoutPositions(Context context) {
        StorageUtils.storeObject(context, (Serializable) completedWorkoutPositions, COMPLETED_WORKOUT_POSITIONS_KEY);
    }
}
