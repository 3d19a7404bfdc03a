/*
 * Retrofit interface for word lookups: one call returns groups of definitions for a word, and the
 * other returns a String payload for that word's audio.
 */
package com.amazon.edu.dialog.network.v2.definition;

import com.amazon.edu.dialog.network.responses.AMZNResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AMZNDefinitionInterface
{
    @GET("/v2/definition")
    Call<AMZNResponse<AMZNDefinitionResponse>> getDefinition(@Query("word") String word);

    /**
     * Sends the same word query as getDefinition, but the payload is a plain String rather than a
     * model.
     */
    @GET("/v2/definition/audio")
    Call<AMZNResponse<String>> getWordAudio(@Query("word") String word);
}
