/*
 * Retrofit declarations for the story catalogue. The list endpoints return AMZNStoryListResponse,
 * getStory returns one StoryModel, getStoryDetails returns the full script and theme, and
 * getSearchSuggestions returns words. Every path starts with a slash, so Retrofit resolves it
 * against the host of the base URL. A null value for any String @Query parameter is left out of
 * the URL.
 */
package com.amazon.edu.dialog.network.v2.story;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNStoryInterface {

    String ENDPOINT = "/v2/story";

    @GET(ENDPOINT + "/recommended")
    Call<AMZNResponse<AMZNStoryListResponse>> getRecommendedStories(
            @Query("profileId") String profileId);

    @GET(ENDPOINT + "/recentlyread")
    Call<AMZNResponse<AMZNStoryListResponse>> getRecentlyRead(
            @Query("profileId") String profileId);

    @GET(ENDPOINT + "/recentlycompleted")
    Call<AMZNResponse<AMZNStoryListResponse>> getRecentlyCompleted(
            @Query("profileId") String profileId);

    /**
     * Unlike the other story calls, this one takes the story id in a query parameter named id.
     */
    @GET(ENDPOINT)
    Call<AMZNResponse<AMZNStoryResponse>> getStory(
            @Query("id") String storyId);

    /**
     * Retrieve story details.
     * @param storyId - story id to retrieve details for
     * @param includeAllFonts - include all fonts at response
     * @param includeAllThemes - include all themes (styles) for story.
     * @return
     */
    @GET(ENDPOINT + "/details")
    Call<AMZNResponse<AMZNStoryDetailResponse>> getStoryDetails(
            @Query("storyId") String storyId,
            @Query("includeAllFonts") boolean includeAllFonts,
            @Query("includeAllThemes") boolean includeAllThemes);

    @GET(ENDPOINT + "/popular")
    Call<AMZNResponse<AMZNStoryListResponse>> getPopularStories(
            @Query("profileId") String profileId);

    @GET(ENDPOINT + "/recent")
    Call<AMZNResponse<AMZNStoryListResponse>> getRecentlyAddedStories(
            @Query("profileId") String profileId);

    @GET(ENDPOINT + "/genre")
    Call<AMZNResponse<AMZNStoryListResponse>> getStoriesInGenre(
            @Query("genreId") String genreId,
            @Query("profileId") String profileId);

    /**
     * Shares its path with performSearchForStoriesWithFilter, and calling that method with a null
     * profileId sends the same request as this one.
     */
    @GET(ENDPOINT + "/search")
    Call<AMZNResponse<AMZNStoryListResponse>> performSearchForStories(
            @Query("q") String query);

    @GET(ENDPOINT + "/search")
    Call<AMZNResponse<AMZNStoryListResponse>> performSearchForStoriesWithFilter(
            @Query("q") String query,
            @Query("profileId") String profileId);

    /**
     * This path lies outside ENDPOINT, so the request goes to /v2/search/suggestions rather than
     * to a /v2/story subpath.
     */
    @GET("/v2/search/suggestions")
    Call<AMZNResponse<AMZNSearchSuggestionsResponse>> getSearchSuggestions(
            @Query("keyword") String keyword,
            @Query("profileId") String profileId);

    @GET(ENDPOINT + "/similar")
    Call<AMZNResponse<AMZNStoryListResponse>> getSimilarStories(
            @Query("storyId") String storyId,
            @Query("profileId") String profileId);
}
