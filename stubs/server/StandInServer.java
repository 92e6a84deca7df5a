package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's web service, which can't be had here. A small HTTP server that loads a
 * content file (its store) at start and answers the twelve calls of the app's WebService from it,
 * wrapped as DataManager reads them: "code": 1 for subscriptions and the skill tree,
 * "responseCode": 1 elsewhere. It builds the category tree from the flat list, sorts and pages the
 * classes, filters help videos by section and trainers by id, and keys super categories by id.
 */
public class StandInServer {

    private static final int PAGE_SIZE = 10;

    private final JSONObject store;
    private final HttpServer server;

    public StandInServer(String content, InetSocketAddress address) throws IOException, JSONException {
        store = new JSONObject(content);
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath().substring(1), query);
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String call, Map<String, String> query) throws JSONException {
        switch (call) {
            case "subscriptions":
                return new JSONObject().put("code", 1).put("subscription_products", store.getJSONArray("subscription_products"));
            case "skill_tree":
                return new JSONObject(store.getJSONObject("skill_tree").toString()).put("code", 1);
            case "motd":
                return success().put("motd_data", store.getJSONObject("motd"));
            case "help_videos":
                return success().put("how_to_items", matching(store.getJSONArray("help_videos"), "section", query.get("section")));
            case "realtime_workout_categories":
                return success().put("realtime_workout_categories", store.getJSONArray("realtime_workout_categories"));
            case "realtime_workout_categories_tree":
                return success().put("realtime_workout_categories", childCategories(null));
            case "trainers":
                return success().put("trainers", matching(store.getJSONArray("trainers"), "id", query.get("trainer_id")));
            case "realtime_workouts":
                return success().put("realtime_workouts", classes(query));
            case "home_feed":
                return new JSONObject(store.getJSONObject("home_feed").toString()).put("responseCode", 1);
            case "super_categories":
                JSONObject byId = new JSONObject();
                JSONArray superCategories = store.getJSONArray("super_categories");
                for (int i = 0; i < superCategories.length(); i++) {
                    byId.put(superCategories.getJSONObject(i).getString("id"), superCategories.getJSONObject(i));
                }
                return success().put("super_categories", byId);
            case "exercises":
                return success().put("categories", store.getJSONArray("categories"))
                        .put("all_equipment", store.getJSONArray("all_equipment"))
                        .put("all_goals", store.getJSONArray("all_goals"));
            case "blog_categories":
                return success().put("blog_categories", store.getJSONArray("blog_categories"));
            default:
                return null;
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("responseCode", 1);
    }

    /**
     * The items whose key equals value, or all of them when no value is given.
     */
    private static JSONArray matching(JSONArray items, String key, String value) throws JSONException {
        JSONArray matches = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (value == null || value.equals(items.getJSONObject(i).optString(key))) {
                matches.put(items.getJSONObject(i));
            }
        }
        return matches;
    }

    /**
     * Copies of the categories whose "parent_id" is parentId (none for the top level), each with
     * its own children nested under "child_categories".
     */
    private JSONArray childCategories(String parentId) throws JSONException {
        JSONArray children = new JSONArray();
        JSONArray categories = store.getJSONArray("realtime_workout_categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            String parent = category.optString("parent_id", null);
            if (parentId == null ? parent == null : parentId.equals(parent)) {
                JSONObject copy = new JSONObject(category.toString());
                children.put(copy.put("child_categories", childCategories(copy.getString("id"))));
            }
        }
        return children;
    }

    /**
     * One page of classes, newest first ("created_at") for latest=1 or most viewed first
     * ("views") for popular=1; pages count from 1.
     */
    private JSONArray classes(Map<String, String> query) throws JSONException {
        JSONArray all = store.getJSONArray("realtime_workouts");
        List<JSONObject> classes = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            classes.add(all.getJSONObject(i));
        }
        if ("1".equals(query.get("latest"))) {
            classes.sort(Comparator.comparing((JSONObject c) -> c.optString("created_at")).reversed());
        } else if ("1".equals(query.get("popular"))) {
            classes.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("views")).reversed());
        }
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int from = Math.min((page - 1) * PAGE_SIZE, classes.size());
        return new JSONArray(classes.subList(from, Math.min(from + PAGE_SIZE, classes.size())));
    }
}
