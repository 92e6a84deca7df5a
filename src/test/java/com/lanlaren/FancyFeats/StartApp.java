/*
 * Runs the whole app once for inspection. A StandInServer listens on server_url's host and port
 * with a content file chosen by system property, Robolectric creates MainActivity, and each
 * DataManager group is printed. SyncTest reuses startServer and launch, in that order, because
 * without the server every request returns null.
 */
package com.lanlaren.FancyFeats;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlaren.FancyFeats.model.IDNameObject;
import com.lanlaren.FancyFeats.model.RealtimeWorkoutCategory;
import com.lanlaren.FancyFeats.utils.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import server.StandInServer;

/**
 * The app's start as its host runs it: the web service's stand-in on the app's configured address
 * with a content file (-Dcontent, stubs/sample-content.json unless given), then Robolectric
 * creating MainActivity. It prints what DataManager holds once the syncs have landed. Not a test:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Runs as a Robolectric test to get an Android environment; it asserts nothing and only
     * prints.
     */
    @Test
    public void start() throws Exception {
        String content = new String(Files.readAllBytes(Paths.get(System.getProperty("content", "stubs/sample-content.json"))), StandardCharsets.UTF_8);
        StandInServer server = startServer(content);
        // The finally frees the port even when launch or printing throws.
        try {
            launch();
            // This is the same singleton MainActivity filled, so the printed fields are the synced
            // ones.
            DataManager data = DataManager.getSharedInstance(RuntimeEnvironment.getApplication());
            System.out.println("S1 plans: categories " + names(data.categories) + "; phases " + names(data.phases)
                    + "; equipment " + names(data.equipment) + "; goals " + names(data.goals) + "; super categories " + names(data.superCategories));
            System.out.println("S2 classes: categories " + names(data.realTimeCategories) + "; tree " + tree(data.realTimeCategoriesTree)
                    + "; latest " + names(data.latestClasses) + "; popular " + names(data.popularClasses) + "; trainers " + names(data.trainers));
            // homeFeed and motd stay null when nothing was synced or stored, hence the checks.
            System.out.println("S3 home: quotes " + (data.homeFeed == null ? null : data.homeFeed.quotes) + "; MOTD " + (data.motd == null ? null : data.motd.message)
                    + "; help videos " + names(data.helpVideos) + "; blog categories " + names(data.blogPostCategories));
            System.out.println("S4 skill tree: " + (data.skillsTree == null ? null : data.skillsTree.skillTreeImage + " " + names(data.skillsTree.skills)));
            System.out.println("S5 subscriptions: " + names(data.subscriptions));
        } finally {
            server.stop();
        }
    }

    static StandInServer startServer(String content) throws Exception {
        // Only the host and port are used; the path part of server_url is ignored here.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        return new StandInServer(content, new InetSocketAddress(url.getHost(), url.getPort()));
    }

    /**
     * Creates MainActivity, waits for the fetches it started, then runs what they handed to the
     * UI thread.
     */
    static MainActivity launch() throws InterruptedException {
        // Records the threads alive before creation so that new ones can be told apart.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only new threads with Java's default "Thread-" name prefix and leaves other
            // new threads alone.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Waits at most ten seconds per thread; a thread still running after that is left
                // behind.
                thread.join(10000);
            }
        }
        // Runs the tasks the threads posted to the main looper, such as delegate callbacks, which
        // would otherwise stay queued.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String names(List<? extends IDNameObject> items) {
        // Gives names in list order; the list must not be null.
        return items.stream().map(item -> item.name).collect(Collectors.toList()).toString();
    }

    private static String tree(List<RealtimeWorkoutCategory> categories) {
        // Prints children in brackets after their parent, for example [A [B], C [D]] for A over B
        // and C over D. Every node needs a non-null childCategories list.
        return categories.stream().map(category -> category.name + (category.childCategories.isEmpty() ? "" : " " + tree(category.childCategories)))
                .collect(Collectors.toList()).toString();
    }
}
