/*
 * Checks each Retrofit interface that AMZNApiInterface exposes against a ReplacementServer that is
 * started fresh for every test, so no stored user, profile or progress carries from one test into
 * the next. setUp points the API at the server through a system property before it builds the
 * interface, and tearDown clears the property before stopping the server. The data helper executes
 * a call synchronously, asserts that the response envelope has no error and unwraps its data.
 * newProfile chains user creation, profile creation and a secure-data update, each step naming the
 * id the one before it made. The tests then read back what the server stores or derives: ordering,
 * nested collections, search, dashboard figures, subscription status and word definitions.
 */
package com.amazon.edu.dialog.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.CollectibleModel;
import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.network.v2.collection.AMZNCollectionResponse;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfile;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureListResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryListResponse;
import com.amazon.edu.dialog.network.v2.user.AMZNUserResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import server.ReplacementServer;

/** The app's Retrofit interfaces, built as the app builds them, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AMZNApiInterfaceTest {

    private ReplacementServer mServer;
    private AMZNApiInterface mApi;

    @Before
    public void setUp() throws Exception {
        mServer = ReplacementServer.start();
        // The property is set before the constructor runs, so the interface built on the next line
        // uses this server's URL.
        System.setProperty(AMZNApiInterface.BASE_URL_PROPERTY, mServer.httpUrl());
        mApi = new AMZNApiInterface(RuntimeEnvironment.getApplication(), () -> "token");
    }

    @After
    public void tearDown() {
        // The property is cleared before the server stops, so nothing built afterwards picks up
        // the URL of a stopped server.
        System.clearProperty(AMZNApiInterface.BASE_URL_PROPERTY);
        mServer.stop();
    }

    /**
     * Runs the call on the test thread. The error's own text becomes the assertion message, so a
     * rejected request fails with the server's reason instead of a bare null check.
     */
    private static <T> T data(Call<AMZNResponse<T>> call) throws Exception {
        AMZNResponse<T> body = call.execute().body();
        assertNull(body.error == null ? null : body.error.error, body.error);
        return body.data;
    }

    /** Creates a user and a profile with secure data; answers the profile id. */
    private String newProfile(String directedId, String name, String... interests) throws Exception {
        // Ids are derived from the arguments: directedId "A" gives user "u-A", and name "Ada"
        // gives profile "p-Ada", the value returned.
        data(mApi.getUserInterface().createUser("u-" + directedId, directedId));
        String profileId = "p-" + name;
        data(mApi.getProfileInterface().createNewProfile(profileId, "u-" + directedId, "avatar"));
        // The secure data is serialised to JSON with the app's own builder, so the server receives
        // the same shape the app sends; age is always "7" and gender "f".
        String secure = new AMZNProfileSecureResponse.Builder().setProfileId(profileId).setName(name).setGender("f")
                .setInterests(Arrays.asList(interests)).setAge("7").build().toJSON();
        data(mApi.getProfileInterface().updateSecureProfileInformation(profileId, secure));
        return profileId;
    }

    /**
     * Keeps the items' order, so assertions can compare whole sequences, not just membership.
     */
    private static List<String> ids(List<? extends CollectibleModel> items) {
        List<String> ids = new ArrayList<>();
        for (CollectibleModel item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void unknownUserAnswersAnErrorThenCreatedUserIsRead() throws Exception {
        // Before any createUser, the lookup answers with null data and an error naming the
        // amazonDirectedId field, not with an empty user.
        AMZNResponse<AMZNUserResponse> missing = mApi.getUserInterface().getUser("amzn1.account.A").execute().body();
        assertNull(missing.data);
        assertEquals("amazonDirectedId", missing.error.field);

        data(mApi.getUserInterface().createUser("u-1", "amzn1.account.A"));
        AMZNUserResponse user = data(mApi.getUserInterface().getUser("amzn1.account.A"));
        assertEquals("u-1", user.user.id);
        assertEquals("amzn1.account.A", user.user.amazonDirectedId);
        // A second user with an already-used directed id is refused, so ids stay unique per
        // account.
        assertTrue(mApi.getUserInterface().createUser("u-2", "amzn1.account.A").execute().body().error != null);
    }

    @Test
    public void profilesAndTheirSecureDataComeBackInTheSameOrder() throws Exception {
        String first = newProfile("A", "Ada");
        // p-Bo is created without secure data, unlike p-Ada, yet it still shows up in both lists
        // below.
        data(mApi.getProfileInterface().createNewProfile("p-Bo", "u-A", "avatar2"));

        List<String> profileIds = new ArrayList<>();
        for (AMZNProfile profile : data(mApi.getProfileInterface().getProfilesForUser("u-A")).profiles) {
            profileIds.add(profile.id);
        }
        // Profiles come back in creation order: p-Ada first, then p-Bo.
        assertEquals(Arrays.asList(first, "p-Bo"), profileIds);
        // The batch call takes the ids joined by commas, "p-Ada,p-Bo", and answers one entry per
        // id in that same order.
        AMZNProfileSecureListResponse secure = data(mApi.getProfileInterface()
                .getSecureProfileInformationBatch(first + ",p-Bo"));
        assertEquals("Ada", secure.secureDataList.get(0).name);
        assertEquals("p-Bo", secure.secureDataList.get(1).profileId);
        // Secure data for a profile that does not exist is refused rather than stored.
        assertTrue(mApi.getProfileInterface().updateSecureProfileInformation("p-none", "{}").execute().body().error != null);
    }

    @Test
    public void storyDetailsCarryThemeCustomizationAndFilesTheServerServes() throws Exception {
        // An empty filter string asks for the unfiltered popular list.
        List<StoryModel> popular = data(mApi.getStoryInterface().getPopularStories("")).stories;
        assertEquals(5, popular.size());
        assertEquals("Adventure", popular.get(0).genreName);

        AMZNStoryDetailResponse.AMZNStoryDetails details =
                data(mApi.getStoryInterface().getStoryDetails("s-dragon", true, true)).storyDetails;
        assertEquals("comicbook", details.themeId);
        assertEquals("s-dragon", details.themeCustomizations.storyId);
        assertEquals("CCCheeseAndCrackers", details.themeCustomizations.focusTextFontName);
        // Asset URLs are built on the server's own base URL, so the client can fetch them from the
        // same host.
        assertTrue(details.themeCustomizations.backgroundUrl.startsWith(mServer.httpUrl() + "/"));
        assertEquals(4, details.messages.get(0).speechMarks.size());
        // pollyId carries a URL to the message's audio; both streams are closed by the
        // try-with-resources block even if an assertion fails.
        try (InputStream audio = new URL(details.messages.get(0).pollyId).openStream();
             InputStream image = new URL(popular.get(0).imageName).openStream()) {
            // A WAV file starts with the ASCII bytes RIFF.
            assertEquals("RIFF", new String(audio.readNBytes(4), "US-ASCII"));
            // The PNG signature's first byte is not ASCII, so substring(1) drops it and only "PNG"
            // is compared.
            assertEquals("PNG", new String(image.readNBytes(4), "US-ASCII").substring(1));
        }
    }

    @Test
    public void collectionItemsAreReadAsCollectionsAndStories() throws Exception {
        AMZNCollectionResponse response = data(mApi.getCollectionInterface().getCollection("c-summer", ""));
        List<CollectibleModel> items = response.collection.items;

        assertEquals("Collection", response.collection.collectionType);
        // The top-level items are themselves collections, and each one holds its own list of
        // items.
        assertEquals(Arrays.asList("c-space", "c-funny"), ids(items));
        // The app's Gson turns each item into the matching subclass, CollectionModel or
        // StoryModel, rather than the common CollectibleModel.
        assertTrue(items.get(0) instanceof CollectionModel);
        assertEquals(Arrays.asList("s-moon", "s-comet"), ids(((CollectionModel) items.get(0)).items));
        assertTrue(((CollectionModel) items.get(0)).items.get(0) instanceof StoryModel);
        assertEquals("Lost on the Moon", ((StoryModel) ((CollectionModel) items.get(0)).items.get(0)).name);
    }

    @Test
    public void searchAndSuggestionsComeFromTheStories() throws Exception {
        // title matches first, then the rest (here: the series)
        assertEquals(Arrays.asList("s-comet", "s-moon"),
                ids(data(mApi.getStoryInterface().performSearchForStoriesWithFilter("star cad", "")).stories));
        // A single word can match just one story even when it is not in that story's title.
        assertEquals(Collections.singletonList("s-castle"),
                ids(data(mApi.getStoryInterface().performSearchForStoriesWithFilter("halloween", "")).stories));
        // The prefix "sta" is enough for the suggestions to offer the full word.
        assertTrue(data(mApi.getStoryInterface().getSearchSuggestions("sta", "")).words.contains("star"));
    }

    @Test
    public void parentDashboardFiguresFollowTheStoredProgress() throws Exception {
        String profileId = newProfile("A", "Ada", "space");
        data(mApi.getProgressInterface().updateReadingProgress(profileId, "s-robot", 100));
        data(mApi.getProgressInterface().updateReadingProgress(profileId, "s-moon", 50));
        data(mApi.getRatingInterface().setRatingOfStory(profileId, "s-robot", 5));

        // s-robot is read to 100 and s-moon to 50, so all of s-robot's words count but only half
        // of s-moon's, with integer division: 30 and 21 words would give 30 + 10 = 40.
        int expectedWords = words("s-robot") + words("s-moon") / 2;
        // Metric 0 is the word count; the assertion on metric 2 reads "1" after one finished
        // story, one half-read story and one rating.
        AMZNParentDashboardResponse dashboard = data(mApi.getParentDashboardInterface().get(profileId));
        assertEquals(String.valueOf(expectedWords), dashboard.metrics.get(0).value);
        assertEquals("1", dashboard.metrics.get(2).value);
        // Dashboard stories put the most recently updated progress first, which here is s-moon.
        assertEquals("LAST_READ", dashboard.stories.get(0).type);
        assertEquals("s-moon", dashboard.stories.get(0).story.id);
        assertEquals("s-robot", dashboard.stories.get(1).story.id);
        assertEquals(Arrays.asList("s-moon", "s-robot"), ids(data(mApi.getStoryInterface().getRecentlyRead(profileId)).stories));
        AMZNStoryListResponse recommended = data(mApi.getStoryInterface().getRecommendedStories(profileId));
        // The unfinished s-moon heads the recommendations, and s-robot, read to 100, is left out
        // of them.
        assertEquals("s-moon", recommended.stories.get(0).id);
        assertTrue(!ids(recommended.stories).contains("s-robot"));
    }

    /**
     * Counts the whitespace-separated words of the story's TEXT messages only; trim stops a
     * leading space from adding an empty first token, so " Hi there " counts 2.
     */
    private int words(String storyId) throws Exception {
        int words = 0;
        for (AMZNStoryDetailResponse.Message message
                : data(mApi.getStoryInterface().getStoryDetails(storyId, true, true)).storyDetails.messages) {
            words += "TEXT".equals(message.type) ? message.text.trim().split("\\s+").length : 0;
        }
        return words;
    }

    @Test
    public void secureDataWithoutAGenderIsStoredWithNoGender() throws Exception {
        String profileId = newProfile("A", "Ada");
        // Gender is set to null and age is never set, so the JSON carries no gender value.
        String secure = new AMZNProfileSecureResponse.Builder().setProfileId(profileId).setName("Ada").setGender(null)
                .setInterests(Collections.<String>emptyList()).build().toJSON();
        data(mApi.getProfileInterface().updateSecureProfileInformation(profileId, secure));
        assertNull(data(mApi.getProfileInterface().getSecureProfileInformation(profileId)).gender);
    }

    @Test
    public void subscriptionIsNoneUntilAReceiptIsPosted() throws Exception {
        // With no receipt on file, the status is NONE rather than an error.
        assertEquals("NONE", data(mApi.getSubscriptionInterface().getSubscriptionStatus("amzn1.account.A")).subscriptionStatus.status);
        data(mApi.getSubscriptionInterface().updateReceipt("amzn1.account.A", "store-user", "receipt-1"));
        assertEquals("ACTIVE", data(mApi.getSubscriptionInterface().getSubscriptionStatus("amzn1.account.A")).subscriptionStatus.status);
        // The receipt is tied to account A only; account B still reads NONE.
        assertEquals("NONE", data(mApi.getSubscriptionInterface().getSubscriptionStatus("amzn1.account.B")).subscriptionStatus.status);
    }

    @Test
    public void definitionsAndWordAudioAreFoundForInflectedWords() throws Exception {
        // The plural "dragons" finds the entry for "dragon", whose first group is a noun.
        assertEquals("noun", data(mApi.getDefinitionInterface().getDefinition("dragons")).definitionGroups.get(0).context);
        // The upper-case plural "PANCAKES" resolves to the singular's audio file under the
        // server's static path.
        assertEquals(mServer.httpUrl() + "/static/audio/words/pancake.wav", data(mApi.getDefinitionInterface().getWordAudio("PANCAKES")));
        // An unknown word answers null data and an error naming the word field.
        AMZNResponse<String> unknown = mApi.getDefinitionInterface().getWordAudio("XYZZY").execute().body();
        assertNull(unknown.data);
        assertEquals("word", unknown.error.field);
    }
}
