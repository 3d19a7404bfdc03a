package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The app's content API: every /v2 endpoint of the app's Retrofit interfaces, answering in the
 * {"data": ..., "error": {"error", "field"}} envelope, over in-memory state seeded from stubs/server/data/content;
 * and the files its URLs point at (/static/...: the data folder's own image where it has one, else a blank image
 * or silent audio). URLs in the data are relative and made absolute with the address the request came to.
 */
final class ContentApi implements HttpHandler {

    private static final Gson GSON = new Gson();
    private static final String STATIC = "/static/";
    private static final int WORD_MILLIS = 400;
    private static final String[] STORY_FIELDS = {"id", "name", "authorName", "imageName", "summary", "seriesName"};

    private interface Route {
        JsonElement answer(Request request) throws ApiError;
    }

    private static final class ApiError extends Exception {
        final String mField;

        ApiError(String message, String field) {
            super(message);
            mField = field;
        }
    }

    private static final class Request {
        final Map<String, String> mParams;
        final String mBase;

        Request(Map<String, String> params, String base) {
            mParams = params;
            mBase = base;
        }

        String get(String name) {
            String value = mParams.get(name);
            return value == null ? "" : value;
        }

        String require(String name) throws ApiError {
            String value = mParams.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError("missing " + name, name);
            }
            return value;
        }
    }

    private final Map<String, Route> mRoutes = new HashMap<>();
    private final Map<String, Integer> mFailures = new HashMap<>();
    private final Set<String> mFiles = new HashSet<>();

    // seed data
    private final File mDataDir;
    private final JsonObject mCatalog;
    private final Map<String, JsonObject> mStories = new LinkedHashMap<>();
    private final Map<String, JsonObject> mCollections = new LinkedHashMap<>();
    private final Map<String, String> mGenreNames = new LinkedHashMap<>();

    // state; the linked maps keep the latest change last
    private final Map<String, JsonObject> mUsers = new HashMap<>();
    private final Map<String, JsonObject> mProfiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> mSecure = new HashMap<>();
    private final Map<String, LinkedHashMap<String, JsonObject>> mProgress = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Integer>> mRatings = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> mFavorites = new HashMap<>();
    private final Map<String, Map<String, Set<String>>> mGlossary = new HashMap<>();
    private final Map<String, Set<String>> mDeliveredMessages = new HashMap<>();
    private final Map<String, JsonObject> mCoppaSettings = new HashMap<>();
    private final Map<String, List<JsonObject>> mReceipts = new HashMap<>();

    /** Registers the API under /v2/ and its files under /static/. */
    static ContentApi register(HttpServer http) throws IOException {
        ContentApi api = new ContentApi(new File("stubs/server/data/content"));
        http.createContext("/v2/", api);
        http.createContext(STATIC, api::serveFile);
        return api;
    }

    /** Makes an endpoint ("GET /v2/settings") answer with that HTTP error status, or as usual again with 0 (tests only). */
    synchronized void failWith(String endpoint, int status) {
        if (status == 0) {
            mFailures.remove(endpoint);
        } else {
            mFailures.put(endpoint, status);
        }
    }

    /** The notification setting last sent for an account (a copy), or null. */
    synchronized JsonObject coppaSettings(String amazonDirectedId) {
        JsonObject settings = mCoppaSettings.get(amazonDirectedId);
        return settings == null ? null : settings.deepCopy();
    }

    private ContentApi(File dataDir) throws IOException {
        mDataDir = dataDir;
        mCatalog = read(new File(dataDir, "catalog.json")).getAsJsonObject();
        for (JsonElement story : read(new File(dataDir, "stories.json")).getAsJsonArray()) {
            addStory(story.getAsJsonObject());
        }
        for (JsonElement collection : mCatalog.getAsJsonArray("collections")) {
            mCollections.put(str(collection, "id"), collection.getAsJsonObject());
        }
        for (JsonElement genre : mCatalog.getAsJsonArray("genres")) {
            mGenreNames.put(str(genre, "id"), str(genre, "name"));
        }
        collectFiles(mCatalog);
        for (String word : mCatalog.getAsJsonObject("definitions").keySet()) {
            mFiles.add(STATIC + "audio/words/" + word + ".wav");
        }

        route("GET /v2/settings", this::settings);
        route("GET /v2/genres", r -> wrap("genres", mCatalog.get("genres")));
        route("GET /v2/user", this::getUser);
        route("POST /v2/user/new", this::createUser);
        route("GET /v2/profiles", this::profilesForUser);
        route("POST /v2/profile/new", this::createProfile);
        route("POST /v2/profile/update", r -> {
            profile(r.require("profileId")).addProperty("avatarImage", r.get("avatarImage"));
            return new JsonObject();
        });
        route("DELETE /v2/profile", this::deleteProfile);
        route("GET /v2/profile", r -> profile(r.require("profileId")));
        route("GET /v2/profile/secure", r -> secure(profile(r.require("profileId"))));
        route("GET /v2/profile/secure/batch", this::secureBatch);
        route("POST /v2/profile/secure", this::updateSecure);
        route("GET /v2/profile/progress/batch", r -> wrap("progressList", array(progressOf(r.require("profileId")).values())));
        route("POST /v2/profile/progress", this::updateProgress);
        route("GET /v2/profile/progress", this::progressForStory);
        route("POST /v2/profile/rating", this::setRating);
        route("GET /v2/profile/rating", r -> {
            Integer rating = ratingsOf(r.require("profileId")).get(story(r, "storyId").get("id").getAsString());
            return wrap("rating", new JsonPrimitive(rating == null ? 0 : rating));
        });
        route("GET /v2/profile/favorites", r -> storyList(favoritesOf(r.require("profileId"))));
        route("POST /v2/profile/favorites", r -> {
            String storyId = str(story(r, "storyId"), "id");
            Set<String> favorites = favoritesOf(str(profile(r.require("profileId")), "id"));
            favorites.remove(storyId);
            favorites.add(storyId);
            return new JsonObject();
        });
        route("DELETE /v2/profile/favorites", r -> {
            favoritesOf(r.require("profileId")).remove(r.require("storyId"));
            return new JsonObject();
        });
        route("GET /v2/profile/glossary", r -> wrap("glossary", GSON.toJsonTree(glossaryOf(r.require("profileId")))));
        route("POST /v2/profile/glossary", r -> {
            glossaryOf(str(profile(r.require("profileId")), "id")).computeIfAbsent(str(story(r, "storyId"), "id"), k -> new TreeSet<>())
                    .add(r.require("word").toLowerCase(Locale.US));
            return new JsonObject();
        });
        route("DELETE /v2/profile/glossary", this::deleteGlossaryWord);
        route("GET /v2/story", r -> wrap("story", storyJson(story(r, "id"))));
        route("GET /v2/story/details", this::storyDetails);
        route("GET /v2/story/recommended", this::recommended);
        route("GET /v2/story/recentlyread", r -> storyList(recentlyRead(r.get("profileId"), false)));
        route("GET /v2/story/recentlycompleted", r -> storyList(recentlyRead(r.get("profileId"), true)));
        route("GET /v2/story/popular", r -> storyList(sorted(mStories.keySet(), this::popularity)));
        route("GET /v2/story/recent", r -> storyList(sorted(mStories.keySet(), id -> -daysOf(str(mStories.get(id), "addedAt")))));
        route("GET /v2/story/genre", this::genre);
        route("GET /v2/story/search", this::search);
        route("GET /v2/search/suggestions", this::suggestions);
        route("GET /v2/story/similar", this::similar);
        route("GET /v2/collection", r -> {
            String id = r.require("id");
            if (!mCollections.containsKey(id)) {
                throw new ApiError("collection not found", "id");
            }
            return wrap("collection", collection(id, r.get("profileId")));
        });
        route("GET /v2/events", r -> events(mCatalog.getAsJsonArray("events"), r));
        route("GET /v2/inappmessages", this::inAppMessages);
        route("GET /v2/getparentdashboard", this::parentDashboard);
        route("GET /v2/definition", r -> wrap("definitionsGroups", definitionsOf(r.require("word"))));
        route("GET /v2/definition/audio", r -> new JsonPrimitive(STATIC + "audio/words/" + definedWord(r.require("word")) + ".wav"));
        route("POST /v2/email/coppanotification", this::coppaNotification);
        route("POST /v2/subscription/receipt", this::receipt);
        route("GET /v2/subscription/status", this::subscriptionStatus);
        route("GET /v2/subscription/sku", r -> wrap("sku", mCatalog.get("sku")));
    }

    private void route(String methodAndPath, Route route) {
        mRoutes.put(methodAndPath, route);
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject envelope = new JsonObject();
        int status = 200;
        try {
            String endpoint = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Route route = mRoutes.get(endpoint);
            if (route == null) {
                status = 404;
                throw new ApiError("no such endpoint", null);
            }
            Request request = new Request(params(exchange), "http://" + exchange.getRequestHeaders().getFirst("Host"));
            JsonElement data;
            synchronized (this) {
                if (mFailures.containsKey(endpoint)) {
                    status = mFailures.get(endpoint);
                    throw new ApiError("failing as a test asked", null);
                }
                data = absolute(route.answer(request), request.mBase);
            }
            envelope.add("data", data);
        } catch (ApiError | RuntimeException e) {
            status = e instanceof ApiError ? status : 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            error.addProperty("field", e instanceof ApiError ? ((ApiError) e).mField : null);
            envelope.add("data", JsonNull.INSTANCE);
            envelope.add("error", error);
        }
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        File file = new File(mDataDir, path);
        if (!mFiles.contains(path)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if ((path.endsWith(".png") || path.endsWith(".svg")) && file.isFile()) {
            send(exchange, 200, path.endsWith(".svg") ? "image/svg+xml" : "image/png", Files.readAllBytes(file.toPath()));
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", blankPng());
        } else if (path.endsWith(".svg")) {
            send(exchange, 200, "image/svg+xml",
                    "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\" viewBox=\"0 0 8 8\"/>"
                            .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/wav", silentWav());
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- users, profiles, settings

    private JsonElement settings(Request r) throws ApiError {
        JsonElement settings = mCatalog.getAsJsonObject("settings").get(r.require("id"));
        if (settings == null) {
            throw new ApiError("unknown settings", "id");
        }
        JsonObject copy = settings.deepCopy().getAsJsonObject();
        copy.addProperty("id", r.require("id"));
        return wrap("settings", copy);
    }

    private JsonElement getUser(Request r) throws ApiError {
        JsonObject user = mUsers.get(r.require("amazonDirectedId"));
        if (user == null) {
            throw new ApiError("user not found", "amazonDirectedId");
        }
        return user;
    }

    private JsonElement createUser(Request r) throws ApiError {
        String directedId = r.require("amazonDirectedId");
        if (mUsers.containsKey(directedId)) {
            throw new ApiError("user already exists", "amazonDirectedId");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", r.require("id"));
        user.addProperty("amazonDirectedId", directedId);
        JsonObject answer = wrap("user", user);
        answer.addProperty("createdAt", Instant.now().toString());
        answer.addProperty("testAccount", false);
        mUsers.put(directedId, answer);
        return new JsonObject();
    }

    private JsonElement profilesForUser(Request r) throws ApiError {
        String userId = r.require("userId");
        JsonArray profiles = new JsonArray();
        for (JsonObject profile : mProfiles.values()) {
            if (userId.equals(str(profile, "userId"))) {
                profiles.add(profile);
            }
        }
        return wrap("profiles", profiles);
    }

    private JsonElement createProfile(Request r) throws ApiError {
        String profileId = r.require("profileId");
        String userId = r.require("userId");
        if (mProfiles.containsKey(profileId)) {
            throw new ApiError("profile already exists", "profileId");
        }
        if (mUsers.values().stream().noneMatch(u -> userId.equals(str(u.get("user"), "id")))) {
            throw new ApiError("user not found", "userId");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("id", profileId);
        profile.addProperty("userId", userId);
        profile.addProperty("avatarImage", r.get("avatarImage"));
        mProfiles.put(profileId, profile);
        return new JsonObject();
    }

    private JsonElement deleteProfile(Request r) throws ApiError {
        String profileId = str(profile(r.require("profileId")), "id");
        mProfiles.remove(profileId);
        mSecure.remove(profileId);
        mProgress.remove(profileId);
        mRatings.remove(profileId);
        mFavorites.remove(profileId);
        mGlossary.remove(profileId);
        mDeliveredMessages.remove(profileId);
        return new JsonObject();
    }

    private JsonObject profile(String profileId) throws ApiError {
        JsonObject profile = mProfiles.get(profileId);
        if (profile == null) {
            throw new ApiError("profile not found", "profileId");
        }
        return profile;
    }

    /** The profile's secure data; only its id until some was posted. */
    private JsonObject secure(JsonObject profile) {
        JsonObject secure = mSecure.get(str(profile, "id"));
        if (secure == null) {
            secure = new JsonObject();
            secure.addProperty("profileId", str(profile, "id"));
        }
        return secure;
    }

    private JsonElement secureBatch(Request r) throws ApiError {
        JsonArray list = new JsonArray();
        for (String profileId : r.require("profileIds").split(",")) {
            list.add(secure(profile(profileId.trim())));
        }
        return wrap("secureDataList", list);
    }

    private JsonElement updateSecure(Request r) throws ApiError {
        String profileId = str(profile(r.require("profileId")), "id");
        JsonObject data;
        try {
            data = JsonParser.parseString(r.require("profileData")).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new ApiError("profileData is not a JSON object", "profileData");
        }
        if (!data.has("name") || !data.has("gender")) {
            throw new ApiError("profileData needs name and gender", "profileData");
        }
        data.addProperty("profileId", profileId);
        mSecure.put(profileId, data);
        return new JsonObject();
    }

    // ---- progress, ratings, favourites, glossary

    private LinkedHashMap<String, JsonObject> progressOf(String profileId) {
        return mProgress.computeIfAbsent(profileId, k -> new LinkedHashMap<>());
    }

    private LinkedHashMap<String, Integer> ratingsOf(String profileId) {
        return mRatings.computeIfAbsent(profileId, k -> new LinkedHashMap<>());
    }

    private LinkedHashSet<String> favoritesOf(String profileId) {
        return mFavorites.computeIfAbsent(profileId, k -> new LinkedHashSet<>());
    }

    private Map<String, Set<String>> glossaryOf(String profileId) {
        return mGlossary.computeIfAbsent(profileId, k -> new LinkedHashMap<>());
    }

    private JsonElement updateProgress(Request r) throws ApiError {
        String profileId = str(profile(r.require("profileId")), "id");
        String storyId = str(story(r, "storyId"), "id");
        double progress = number(r, "progress", 0, 100);
        LinkedHashMap<String, JsonObject> progressList = progressOf(profileId);
        JsonObject previous = progressList.remove(storyId);
        JsonObject entry = new JsonObject();
        entry.addProperty("profileId", profileId);
        entry.addProperty("storyId", storyId);
        entry.addProperty("progress", progress);
        entry.addProperty("completed", progress >= 100 || (previous != null && previous.get("completed").getAsBoolean()));
        progressList.put(storyId, entry);
        return new JsonObject();
    }

    private JsonElement progressForStory(Request r) throws ApiError {
        String profileId = r.require("profileId");
        String storyId = str(story(r, "storyId"), "id");
        JsonObject entry = progressOf(profileId).get(storyId);
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("profileId", profileId);
            entry.addProperty("storyId", storyId);
            entry.addProperty("progress", 0);
            entry.addProperty("completed", false);
        }
        return wrap("progress", entry);
    }

    private JsonElement setRating(Request r) throws ApiError {
        String profileId = str(profile(r.require("profileId")), "id");
        String storyId = str(story(r, "storyId"), "id");
        int rating = (int) number(r, "rating", 1, 5);
        ratingsOf(profileId).remove(storyId);
        ratingsOf(profileId).put(storyId, rating);
        return new JsonObject();
    }

    private JsonElement deleteGlossaryWord(Request r) throws ApiError {
        Map<String, Set<String>> glossary = glossaryOf(r.require("profileId"));
        String storyId = r.require("storyId");
        Set<String> words = glossary.get(storyId);
        if (words == null || !words.remove(r.require("word").toLowerCase(Locale.US))) {
            throw new ApiError("word not in glossary", "word");
        }
        if (words.isEmpty()) {
            glossary.remove(storyId);
        }
        return new JsonObject();
    }

    private static double number(Request r, String name, double min, double max) throws ApiError {
        try {
            double value = Double.parseDouble(r.require(name));
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new ApiError(name + " must be a number from " + (int) min + " to " + (int) max, name);
    }

    // ---- stories

    private JsonObject story(Request r, String param) throws ApiError {
        JsonObject story = mStories.get(r.require(param));
        if (story == null) {
            throw new ApiError("story not found", param);
        }
        return story;
    }

    private JsonObject storyJson(JsonObject story) {
        JsonObject json = new JsonObject();
        for (String field : STORY_FIELDS) {
            json.add(field, story.get(field));
        }
        json.addProperty("genreName", mGenreNames.get(str(story, "genreId")));
        return json;
    }

    private JsonObject storyList(Collection<String> storyIds) {
        JsonArray stories = new JsonArray();
        for (String id : storyIds) {
            if (mStories.containsKey(id)) {
                stories.add(storyJson(mStories.get(id)));
            }
        }
        return wrap("stories", stories);
    }

    private JsonElement storyDetails(Request r) throws ApiError {
        JsonObject story = story(r, "storyId");
        String storyId = str(story, "id");
        JsonObject details = new JsonObject();
        details.addProperty("storyId", storyId);
        details.add("themeId", story.get("themeId"));
        details.add("avatarBubbleType", story.get("avatarBubbleType"));
        details.add("illustrationBy", story.get("illustratorName"));
        details.add("summary", story.get("summary"));
        details.add("characters", story.get("characters"));
        JsonArray messages = new JsonArray();
        int order = 0;
        for (JsonElement element : story.getAsJsonArray("messages")) {
            JsonObject message = element.deepCopy().getAsJsonObject();
            message.addProperty("id", storyId + "-m" + (++order));
            message.addProperty("order", order);
            if ("TEXT".equals(str(message, "type")) && !message.has("pollyId")) {  // "pollyId": "" is a message without audio
                message.addProperty("pollyId", pollyUrl(story, order));
                message.add("speechMarks", speechMarks(str(message, "text")));
            }
            messages.add(message);
        }
        details.add("messages", messages);
        // the app reads the theme customization as a JSON-encoded string
        JsonObject theme = story.getAsJsonObject("themeCustomizations").deepCopy();
        theme.addProperty("storyId", storyId);
        details.addProperty("themeCustomizations", GSON.toJson(absolute(theme, r.mBase)));
        return wrap("storyDetails", details);
    }

    /** Adds a story in the form of stories.json, with the files it names. */
    synchronized void addStory(JsonObject story) {
        mStories.put(str(story, "id"), story);
        collectFiles(story);
        for (int order = 1; order <= story.getAsJsonArray("messages").size(); order++) {
            mFiles.add(pollyUrl(story, order));
        }
    }

    private static String pollyUrl(JsonObject story, int order) {
        return STATIC + "audio/polly/" + str(story, "id") + "-" + order + ".wav";
    }

    private static JsonArray speechMarks(String text) {
        JsonArray marks = new JsonArray();
        Matcher word = Pattern.compile("\\S+").matcher(text);
        int time = 0;
        while (word.find()) {
            JsonObject mark = new JsonObject();
            mark.addProperty("type", "word");
            mark.addProperty("time", time);
            mark.addProperty("value", word.group());
            mark.addProperty("start", word.start());
            mark.addProperty("end", word.end());
            marks.add(mark);
            time += WORD_MILLIS;
        }
        return marks;
    }

    private static int wordCount(JsonObject story) {
        int words = 0;
        for (JsonElement message : story.getAsJsonArray("messages")) {
            if ("TEXT".equals(str(message, "type"))) {
                words += speechMarks(str(message, "text")).size();
            }
        }
        return words;
    }

    private JsonElement recommended(Request r) {
        Set<String> interests = new HashSet<>();
        JsonObject secure = mSecure.get(r.get("profileId"));
        if (secure != null && secure.has("interests")) {
            secure.getAsJsonArray("interests").forEach(i -> interests.add(i.getAsString()));
        }
        Map<String, JsonObject> progress = progressOf(r.get("profileId"));
        List<String> unread = new ArrayList<>();
        for (String id : mStories.keySet()) {
            if (!progress.containsKey(id) || !progress.get(id).get("completed").getAsBoolean()) {
                unread.add(id);
            }
        }
        Comparator<String> byInterest = Comparator.comparingInt(id -> -shared(interests, mStories.get(id)));
        unread.sort(byInterest.thenComparingDouble(id -> -mStories.get(id).get("popularity").getAsDouble()));
        return storyList(unread.isEmpty() ? sorted(mStories.keySet(), this::popularity) : unread);
    }

    private static int shared(Set<String> interests, JsonObject story) {
        int count = 0;
        for (JsonElement interest : story.getAsJsonArray("interests")) {
            count += interests.contains(interest.getAsString()) ? 1 : 0;
        }
        return count;
    }

    /** Readers, favourites and ratings of every profile, over the seeded figure; higher is more popular. */
    private double popularity(String storyId) {
        double score = mStories.get(storyId).get("popularity").getAsDouble();
        for (Map<String, JsonObject> progress : mProgress.values()) {
            score += progress.containsKey(storyId) ? 10 : 0;
        }
        for (Set<String> favorites : mFavorites.values()) {
            score += favorites.contains(storyId) ? 5 : 0;
        }
        for (Map<String, Integer> ratings : mRatings.values()) {
            score += ratings.getOrDefault(storyId, 0);
        }
        return -score;
    }

    private List<String> sorted(Collection<String> storyIds, ToDoubleFunction<String> key) {
        List<String> list = new ArrayList<>(storyIds);
        list.sort(Comparator.comparingDouble(key));
        return list;
    }

    private static double daysOf(String date) {
        return LocalDate.parse(date).toEpochDay();
    }

    private List<String> recentlyRead(String profileId, boolean completedOnly) {
        List<String> ids = new ArrayList<>();
        for (JsonObject entry : progressOf(profileId).values()) {
            if (!completedOnly || entry.get("completed").getAsBoolean()) {
                ids.add(0, str(entry, "storyId"));
            }
        }
        return ids;
    }

    private JsonElement genre(Request r) throws ApiError {
        String genreId = r.require("genreId");
        if (!mGenreNames.containsKey(genreId)) {
            throw new ApiError("genre not found", "genreId");
        }
        List<String> ids = new ArrayList<>();
        for (JsonObject story : mStories.values()) {
            if (genreId.equals(str(story, "genreId"))) {
                ids.add(str(story, "id"));
            }
        }
        ids.sort(Comparator.comparing(id -> str(mStories.get(id), "name")));
        return storyList(ids);
    }

    /** The words a story is found by: title, author, illustrator, series, genre, tags. */
    private List<String> searchWords(JsonObject story) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {"name", "authorName", "illustratorName", "seriesName"}) {
            text.append(str(story, field)).append(' ');
        }
        text.append(mGenreNames.get(str(story, "genreId"))).append(' ');
        story.getAsJsonArray("tags").forEach(tag -> text.append(tag.getAsString()).append(' '));
        List<String> words = new ArrayList<>();
        for (String word : text.toString().split("[^\\p{L}\\p{N}']+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Stories where every word of the query starts a word of the story; title matches first. */
    private JsonElement search(Request r) throws ApiError {
        String[] terms = r.require("q").toLowerCase(Locale.US).trim().split("\\s+");
        List<String> found = new ArrayList<>();
        List<String> inTitle = new ArrayList<>();
        for (JsonObject story : mStories.values()) {
            List<String> words = searchWords(story);
            boolean all = true;
            for (String term : terms) {
                all &= words.stream().anyMatch(w -> w.toLowerCase(Locale.US).startsWith(term));
            }
            if (all) {
                (str(story, "name").toLowerCase(Locale.US).contains(terms[0]) ? inTitle : found).add(str(story, "id"));
            }
        }
        inTitle.addAll(found);
        return storyList(inTitle);
    }

    private JsonElement suggestions(Request r) throws ApiError {
        String keyword = r.require("keyword").toLowerCase(Locale.US).trim();
        Set<String> words = new TreeSet<>();
        for (JsonObject story : mStories.values()) {
            if (str(story, "name").toLowerCase(Locale.US).startsWith(keyword)) {
                words.add(str(story, "name"));
            }
            for (String word : searchWords(story)) {
                if (word.length() > 2 && word.toLowerCase(Locale.US).startsWith(keyword)) {
                    words.add(word.toLowerCase(Locale.US));
                }
            }
        }
        JsonArray list = new JsonArray();
        words.stream().limit(10).forEach(list::add);
        return wrap("words", list);
    }

    /** Same series first, then same genre, then shared interests. */
    private JsonElement similar(Request r) throws ApiError {
        JsonObject story = story(r, "storyId");
        Set<String> interests = new HashSet<>();
        story.getAsJsonArray("interests").forEach(i -> interests.add(i.getAsString()));
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (JsonObject other : mStories.values()) {
            int score = (!str(story, "seriesName").isEmpty() && str(story, "seriesName").equals(str(other, "seriesName")) ? 4 : 0)
                    + (str(story, "genreId").equals(str(other, "genreId")) ? 2 : 0) + shared(interests, other);
            if (other != story && score > 0) {
                scores.put(str(other, "id"), score);
            }
        }
        return storyList(sorted(scores.keySet(), id -> -scores.get(id)));
    }

    // ---- collections, events, messages, dashboard

    private JsonObject collection(String id, String profileId) {
        JsonObject seed = mCollections.get(id);
        JsonObject collection = seed.deepCopy();
        JsonArray items = new JsonArray();
        boolean hasNewStory = false;
        Map<String, JsonObject> progress = progressOf(profileId);
        for (JsonElement itemId : seed.getAsJsonArray("items")) {
            String item = itemId.getAsString();
            if (mCollections.containsKey(item)) {
                JsonObject inner = collection(item, profileId);
                hasNewStory |= inner.get("hasNewStory").getAsBoolean();
                items.add(inner);
            } else if (mStories.containsKey(item)) {
                hasNewStory |= !progress.containsKey(item);
                items.add(storyJson(mStories.get(item)));
            }
        }
        collection.add("items", items);
        collection.addProperty("hasNewStory", hasNewStory);
        return collection;
    }

    private static JsonArray events(JsonArray seed, Request r) {
        boolean preview = Boolean.parseBoolean(r.get("preview"));
        JsonArray list = new JsonArray();
        for (JsonElement item : seed) {
            JsonObject event = item.deepCopy().getAsJsonObject();
            JsonElement isPreview = event.remove("preview");
            if (preview || isPreview == null || !isPreview.getAsBoolean()) {
                list.add(event);
            }
        }
        return list;
    }

    /** Each message goes once to a profile; preview messages only to previews, and every time. */
    private JsonElement inAppMessages(Request r) {
        boolean preview = Boolean.parseBoolean(r.get("preview"));
        Set<String> delivered = mDeliveredMessages.computeIfAbsent(r.get("profileId"), k -> new HashSet<>());
        JsonArray list = new JsonArray();
        for (JsonElement seed : mCatalog.getAsJsonArray("inAppMessages")) {
            JsonObject message = seed.deepCopy().getAsJsonObject();
            boolean isPreview = message.has("preview") && message.remove("preview").getAsBoolean();
            if (isPreview ? preview : delivered.add(str(message, "id"))) {
                list.add(message);
            }
        }
        return list;
    }

    private JsonElement parentDashboard(Request r) throws ApiError {
        String profileId = str(profile(r.require("profileId")), "id");
        int words = 0;
        int started = 0;
        int completed = 0;
        String lastRead = null;
        for (JsonObject entry : progressOf(profileId).values()) {
            JsonObject story = mStories.get(str(entry, "storyId"));
            boolean done = entry.get("completed").getAsBoolean();
            words += done ? wordCount(story) : (int) (wordCount(story) * entry.get("progress").getAsDouble() / 100);
            started++;
            completed += done ? 1 : 0;
            lastRead = str(story, "id");
        }
        JsonArray metrics = new JsonArray();
        metrics.add(metric("Words Read", 1, words));
        metrics.add(metric("Stories Started", 2, started));
        metrics.add(metric("Stories Completed", 3, completed));

        String lastFavorite = null;
        for (String id : favoritesOf(profileId)) {
            lastFavorite = id;
        }
        String lastFiveStar = null;
        for (Map.Entry<String, Integer> rating : ratingsOf(profileId).entrySet()) {
            lastFiveStar = rating.getValue() == 5 ? rating.getKey() : lastFiveStar;
        }
        JsonArray stories = new JsonArray();
        addParentStory(stories, "LAST_READ", lastRead);
        addParentStory(stories, "LAST_FAVORITE", lastFavorite);
        addParentStory(stories, "LAST_FIVE_STAR", lastFiveStar);

        JsonObject dashboard = wrap("stories", stories);
        dashboard.add("metrics", metrics);
        return dashboard;
    }

    private static JsonObject metric(String name, int priority, int value) {
        JsonObject metric = new JsonObject();
        metric.addProperty("displayName", name);
        metric.addProperty("displayPriority", priority);
        metric.addProperty("value", String.valueOf(value));
        return metric;
    }

    private void addParentStory(JsonArray stories, String type, String storyId) {
        if (storyId != null) {
            JsonObject story = mStories.get(storyId);
            JsonObject item = wrap("story", storyJson(story));
            item.addProperty("type", type);
            item.add("summary", story.get("summary"));
            item.add("illustratorName", story.get("illustratorName"));
            stories.add(item);
        }
    }

    // ---- definitions, notifications, subscription

    /** The defined word for a word as read in a story: itself, or with a plural or verb ending taken off. */
    private String definedWord(String word) throws ApiError {
        JsonObject definitions = mCatalog.getAsJsonObject("definitions");
        String lower = word.toLowerCase(Locale.US).trim();
        for (String ending : new String[] {"", "'s", "s", "es", "ed", "d", "ing"}) {
            if (lower.endsWith(ending) && definitions.has(lower.substring(0, lower.length() - ending.length()))) {
                return lower.substring(0, lower.length() - ending.length());
            }
        }
        throw new ApiError("no definition for " + word, "word");
    }

    /** The definitions of a word as read in a story; none (null) for a word the catalogue does not define. */
    private JsonElement definitionsOf(String word) {
        try {
            return mCatalog.getAsJsonObject("definitions").get(definedWord(word));
        } catch (ApiError e) {
            return null;
        }
    }

    private JsonElement coppaNotification(Request r) throws ApiError {
        String setting = r.require("notificationSetting");
        if (!"on".equals(setting) && !"off".equals(setting)) {
            throw new ApiError("notificationSetting must be on or off", "notificationSetting");
        }
        JsonObject settings = new JsonObject();
        for (String field : new String[] {"deviceId", "deviceName", "notificationToken"}) {
            settings.addProperty(field, r.get(field));
        }
        settings.addProperty("notificationSetting", setting);
        mCoppaSettings.put(r.require("amazonDirectedId"), settings);
        return new JsonObject();
    }

    private JsonElement receipt(Request r) throws ApiError {
        JsonObject receipt = new JsonObject();
        receipt.addProperty("appStoreUserId", r.require("appStoreUserId"));
        receipt.addProperty("receiptId", r.require("receiptId"));
        mReceipts.computeIfAbsent(r.require("userId"), k -> new ArrayList<>()).add(receipt);
        return new JsonObject();
    }

    private JsonElement subscriptionStatus(Request r) throws ApiError {
        JsonObject status = new JsonObject();
        status.addProperty("status", mReceipts.containsKey(r.require("userId")) ? "ACTIVE" : "NONE");
        status.addProperty("previewEndDate", "0");
        return wrap("subscriptionStatus", status);
    }

    // ---- JSON and files

    private static JsonElement read(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static String str(JsonElement object, String name) {
        JsonElement value = object.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static JsonArray array(Collection<? extends JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    /** A copy in which every server-relative file URL (keys too) starts with the server's own address. */
    private static JsonElement absolute(JsonElement element, String base) {
        if (element == null) {
            return JsonNull.INSTANCE;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith(STATIC)) {
            return new JsonPrimitive(base + element.getAsString());
        } else if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(e -> array.add(absolute(e, base)));
            return array;
        } else if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                object.add(e.getKey().startsWith(STATIC) ? base + e.getKey() : e.getKey(), absolute(e.getValue(), base));
            }
            return object;
        }
        return element;
    }

    private void collectFiles(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsString().startsWith(STATIC)) {
            mFiles.add(element.getAsString());
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::collectFiles);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                collectFiles(new JsonPrimitive(e.getKey()));
                collectFiles(e.getValue());
            }
        }
    }

    /** An 8x8 fully transparent PNG. */
    private static byte[] blankPng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", new byte[] {0, 0, 0, 8, 0, 0, 0, 8, 8, 6, 0, 0, 0});
        byte[] raw = new byte[8 * (1 + 8 * 4)];  // each row: filter byte 0, then 8 RGBA pixels of 0
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[256];
        int length = deflater.deflate(buffer);
        deflater.end();
        pngChunk(png, "IDAT", Arrays.copyOf(buffer, length));
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        png.write(int32(data.length, true));
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(int32((int) crc.getValue(), true));
    }

    /** Half a second of 8 kHz 16-bit mono silence. */
    private static byte[] silentWav() throws IOException {
        int dataLength = 8000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        wav.write(int32(36 + dataLength, false));
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.write(int32(16, false));
        wav.write(new byte[] {1, 0, 1, 0});  // PCM, one channel
        wav.write(int32(8000, false));
        wav.write(int32(16000, false));
        wav.write(new byte[] {2, 0, 16, 0});  // block align, bits per sample
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        wav.write(int32(dataLength, false));
        wav.write(new byte[dataLength]);
        return wav.toByteArray();
    }

    private static byte[] int32(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[bigEndian ? 3 - i : i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }
}
