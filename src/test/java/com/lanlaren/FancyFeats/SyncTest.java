/*
 * Checks end to end that MainActivity's syncs fetch the sample content from StandInServer and
 * store it. setUp starts the server and resets DataManager. Most tests launch and then restart
 * DataManager, so their assertions read the app's files rather than memory. The skill tree test
 * instead watches the live instance across several launches.
 */
package com.lanlaren.FancyFeats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.lanlaren.FancyFeats.model.IDNameObject;
import com.lanlaren.FancyFeats.model.RealtimeWorkoutCategory;
import com.lanlaren.FancyFeats.utils.DataManager;
import com.lanlaren.FancyFeats.utils.DataManagerTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import server.StandInServer;

/**
 * The sync jobs as MainActivity starts them, against the web service's stand-in serving the
 * sample content.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Kept so a test can serve an edited copy of the sample.
     */
    private String content;
    private StandInServer server;
    private DataManager data;

    /**
     * Returns ids in list order, so assertions check the ordering too.
     */
    private static List<String> ids(List<? extends IDNameObject> items) {
        return items.stream().map(item -> item.id).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws Exception {
        content = new String(Files.readAllBytes(Paths.get("stubs/sample-content.json")), StandardCharsets.UTF_8);
        // The server binds server_url's port, so tearDown must stop it before the next test starts
        // another one.
        server = StartApp.startServer(content);
        data = DataManagerTest.restart();
    }

    @After
    public void tearDown() {
        // Stops the current server, which may be a replacement started inside the test.
        server.stop();
    }

    @Test
    public void plansAreSyncedStoredAndMainActivityIsCalledBack() throws Exception {
        // ShadowLog records the Log.i lines that updated() writes, one per callback.
        StartApp.launch();
        // Every update but the blog categories' calls back, the class categories twice.
        assertEquals(11, ShadowLog.getLogsForTag("MainActivity").size());

        // Restarting first proves the plans reached storage.
        data = DataManagerTest.restart();
        assertEquals(Arrays.asList("7"), ids(data.categories));
        // The phase carries its category's id and goal ids, handed down by WorkoutCategory.
        assertEquals("7", data.phases.get(0).categoryId);
        assertEquals(Arrays.asList("g1"), data.phases.get(0).goalIds);
        // Walks category, phase, week, day and exercise, which shows the whole nested plan was
        // stored.
        assertEquals("Squat", data.categories.get(0).phases.get(0).weeks.get(0).days.get(0).exercises.get(0).name);
        assertEquals(Arrays.asList("q1", "q2"), ids(data.equipment));
        assertEquals(Arrays.asList("g1"), ids(data.goals));
        assertEquals(Arrays.asList("10", "11"), ids(data.superCategories));
    }

    @Test
    public void classesAreSyncedNestedAndOrdered() throws Exception {
        StartApp.launch();

        data = DataManagerTest.restart();
        // The flat list holds all four categories, while the tree puts 2 under 1 and 4 under 3.
        assertEquals(Arrays.asList("1", "2", "3", "4"), ids(data.realTimeCategories));
        List<RealtimeWorkoutCategory> tree = data.realTimeCategoriesTree;
        assertEquals(Arrays.asList("1", "3"), ids(tree));
        assertEquals(Arrays.asList("2"), ids(tree.get(0).childCategories));
        assertEquals(Arrays.asList("4"), ids(tree.get(1).childCategories));
        // Both lists keep the server's order, which differs between latest and popular.
        assertEquals(Arrays.asList("c2", "c1", "c3"), ids(data.latestClasses));
        assertEquals(Arrays.asList("c3", "c1", "c2"), ids(data.popularClasses));
        assertEquals(Arrays.asList("t1", "t2"), ids(data.trainers));
    }

    @Test
    public void homeIsSynced() throws Exception {
        StartApp.launch();

        data = DataManagerTest.restart();
        assertEquals(Arrays.asList("Start where you are.", "Small steps every day."), data.homeFeed.quotes);
        assertEquals("Consistency beats intensity.", data.motd.message);
        assertEquals(Arrays.asList("h1", "h2"), ids(data.helpVideos));
        assertEquals(Arrays.asList("b1", "b2"), ids(data.blogPostCategories));
    }

    @Test
    public void skillTreeKeepsCachedImagesOnlyWhileItsImageIsUnchanged() throws Exception {
        StartApp.launch();
        // No restart here: data is the live instance the launch updated.
        assertEquals("skills/tree-1.png", data.skillsTree.skillTreeImage);
        assertEquals(Arrays.asList("handstand", "muscle-up"), ids(data.skillsTree.skills));
        // One-pixel bitmaps mark the tree's image and the first skill's subtree image, so a later
        // sync can be seen keeping or dropping them.
        Bitmap tree = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap handstand = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        data.skillsTree.cachedImage.bitmap = tree;
        data.skillsTree.skills.get(0).subtree.cachedImage.bitmap = handstand;

        // An unchanged image path must keep the very same Bitmap objects.
        StartApp.launch();
        assertSame(tree, data.skillsTree.cachedImage.bitmap);
        assertSame(handstand, data.skillsTree.skills.get(0).subtree.cachedImage.bitmap);

        server.stop();
        // Only skill_tree_image changes, so any dropped cache can be traced to that path.
        JSONObject changed = new JSONObject(content);
        changed.getJSONObject("skill_tree").put("skill_tree_image", "skills/tree-2.png");
        server = StartApp.startServer(changed.toString());
        StartApp.launch();
        assertEquals("skills/tree-2.png", data.skillsTree.skillTreeImage);
        assertNull(data.skillsTree.cachedImage.bitmap);
        // The subtree's bitmap goes too, although the subtree's own data did not change.
        assertNull(data.skillsTree.skills.get(0).subtree.cachedImage.bitmap);
    }

    @Test
    public void subscriptionsAreSynced() throws Exception {
        StartApp.launch();

        // Read after a restart, so the subscriptions came from storage.
        assertEquals(Arrays.asList("monthly", "yearly"), ids(DataManagerTest.restart().subscriptions));
    }

    @Test
    public void serverDownKeepsTheCachedContent() throws Exception {
        StartApp.launch();
        // With the server gone, every request fails and WebService returns null.
        server.stop();

        // The fresh instance loads the stored groups first, and the failed syncs must leave them
        // in place.
        data = DataManagerTest.restart();
        StartApp.launch();
        assertEquals(Arrays.asList("7"), ids(data.categories));
        assertEquals(Arrays.asList("10", "11"), ids(data.superCategories));
        assertEquals(Arrays.asList("1", "3"), ids(data.realTimeCategoriesTree));
        assertEquals(Arrays.asList("c2", "c1", "c3"), ids(data.latestClasses));
        assertEquals(Arrays.asList("t1", "t2"), ids(data.trainers));
        assertEquals(Arrays.asList("h1", "h2"), ids(data.helpVideos));
        assertEquals("Consistency beats intensity.", data.motd.message);
        assertEquals("skills/tree-1.png", data.skillsTree.skillTreeImage);
        assertEquals(Arrays.asList("monthly", "yearly"), ids(data.subscriptions));
    }
}
