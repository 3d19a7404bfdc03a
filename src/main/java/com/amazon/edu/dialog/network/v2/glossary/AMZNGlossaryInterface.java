package com.amazon.edu.dialog.network.v2.glossary;

import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * A glossary entry is identified by profileId, storyId and word. Delete sends them as query
 * parameters and add sends them as form fields, so any rename must change both calls. Fetching
 * needs only profileId.
 */
public interface AMZNGlossaryInterface
{
    /**
     * All three calls share this one path; only the HTTP method separates listing, removing and
     * adding words.
     */
    public static final String ENDPOINT = "/v2/profile/glossary";

    /**
     * Gets all words the profile has added to their glossary
     * @param profileId     identifier for the user from whom we're getting their word glossary
     * @return              AMZNGlossaryResponse
     */
    @GET(AMZNGlossaryInterface.ENDPOINT)
    Call<AMZNResponse<AMZNGlossaryResponse>> getGlossaryForProfile(@Query("profileId") String profileId);

    /**
     * Remove a word from the user's glossary.  Looks up by the profileId, storyId and word.
     * @param profileId     identifier for the user removing a word from their glossary
     * @param storyId       identifier for the story in which the user is reading the word
     * @param word          the word the user is removing from his/her glossary
     * @return              AMZNVoidResponse
     */
    @DELETE(AMZNGlossaryInterface.ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> deleteWordFromGlossary(@Query("profileId") String profileId,
                                         @Query("storyId") String storyId,
                                         @Query("word") String word);

    /**
     * Add a word to the user's glossary.
     * @param profileId     identifier for the user adding a word to their glossary
     * @param storyId       identifier for the story in which the user is reading the word
     * @param word          the word the user is adding to his/her glossary
     * @return              AMZNVoidResponse
     */
    @FormUrlEncoded
    @POST(AMZNGlossaryInterface.ENDPOINT)
    Call<AMZNResponse<AMZNVoidResponse>> addWordToGlossary(@Field("profileId") String profileId,
                                      @Field("storyId") String storyId,
                                      @Field("word") String word);
}
