/*
 * Sends blocking HTTP GET requests to paths under server_url and returns each response body parsed
 * as JSON. Each public method only names a path and its query pairs. get builds the address, reads
 * the body in full and disconnects, and each call blocks its thread until then.
 */
package com.lanlaren.FancyFeats.utils;

import android.content.Context;

import com.lanlaren.FancyFeats.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests the app's web service, whose address is the server_url string resource. Each call
 * returns the response parsed as a JSONObject, or null when the request or the parsing fails.
 */
public class WebService {

    private static WebService instance;

    /**
     * Created on the first call; the class has no other fields, so every instance behaves alike.
     */
    public static WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
        }
        return instance;
    }

    public JSONObject getSubscriptions(Context context) {
        return get(context, "subscriptions");
    }

    public JSONObject getSkillTree(Context context) {
        return get(context, "skill_tree");
    }

    public JSONObject getMOTD(Context context) {
        return get(context, "motd");
    }

    public JSONObject getHelpVideos(Context context, String section) {
        // A null section leaves the parameter out entirely.
        return get(context, "help_videos", "section", section);
    }

    public JSONObject getRealtimeWorkoutCategories(Context context) {
        return get(context, "realtime_workout_categories");
    }

    public JSONObject getRealtimeWorkoutCategoriesTree(Context context) {
        return get(context, "realtime_workout_categories_tree");
    }

    public JSONObject getTrainerDetails(Context context, String trainerId) {
        return get(context, "trainers", "trainer_id", trainerId);
    }

    public JSONObject getRealTimeWorkouts(Context context, int page, String categoryId, String trainerId, String search, boolean latest, boolean popular) {
        // page is always sent and the two flags go as 1 or 0. For page 2 with only latest set and
        // nothing else, the query is ?page=2&latest=1&popular=0.
        return get(context, "realtime_workouts", "page", String.valueOf(page), "category_id", categoryId,
                "trainer_id", trainerId, "search", search, "latest", latest ? "1" : "0", "popular", popular ? "1" : "0");
    }

    public JSONObject getHomeFeed(Context context) {
        return get(context, "home_feed");
    }

    public JSONObject getSuperCategories(Context context) {
        return get(context, "super_categories");
    }

    public JSONObject getExercises(Context context) {
        return get(context, "exercises");
    }

    public JSONObject getBlogPostCategories(Context context) {
        return get(context, "blog_categories");
    }

    /**
     * Requests path with the given name and value pairs as its query; pairs whose value is null
     * are left out.
     */
    private JSONObject get(Context context, String path, String... parameters) {
        try {
            // The path is appended with no separator, so server_url must end with its own slash.
            StringBuilder url = new StringBuilder(context.getString(R.string.server_url)).append(path);
            // The first pair kept gets '?' and later ones get '&', even after pairs that were
            // skipped.
            char separator = '?';
            for (int i = 0; i + 1 < parameters.length; i += 2) {
                if (parameters[i + 1] != null) {
                    // Values are URL-encoded, so "push up" becomes push+up; names are appended as
                    // given.
                    url.append(separator).append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
                    separator = '&';
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // getInputStream sends the request and throws on an error status, which ends up in the
            // catch.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
                // A top-level array or a malformed body throws JSONException, which gives null.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                // Runs after the stream closes, even when reading or parsing fails.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Every failure becomes null after its stack trace is printed.
            e.printStackTrace();
            return null;
        }
    }
}
