/*
 * Keeps the current profile's glossary in the GLOSSARY file and mirrors edits to the server. The
 * profile id is stored under PROFILE_ID, the set of story ids under STORY_IDS, and each story's
 * words as a string set keyed by the story id itself. initializeGlossary wipes the file and
 * refills it from a server response. The add and remove methods load everything into a map, edit
 * it and write it all back, then send the change without waiting for a reply. Definition and audio
 * lookups go to a GlossaryDefinitionCache built around the definition interface.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;

import com.amazon.edu.dialog.databases.cache.GlossaryDefinitionCache;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.v2.definition.AMZNDefinitionInterface;
import com.amazon.edu.dialog.network.v2.glossary.AMZNGlossaryInterface;
import com.amazon.edu.dialog.network.v2.glossary.AMZNGlossaryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PersistentGlossaryModel extends BasePersistentData {

    private static final String PROFILE_ID = "PROFILE_ID";
    private static final String STORY_IDS = "STORY_IDS";

    private final AMZNGlossaryInterface mInterface;
    private final GlossaryDefinitionCache mDefinitionCache;

    public PersistentGlossaryModel(Context context, AMZNGlossaryInterface glossaryInterface, AMZNDefinitionInterface definitionInterface) {
        super(context, PersistentDataType.GLOSSARY);
        mInterface = glossaryInterface;
        mDefinitionCache = new GlossaryDefinitionCache(definitionInterface);
    }

    public void initializeGlossary(String profileId) {
        // Clearing first means that the glossary reads as empty for the new profile until the
        // response arrives, and stays empty if the request fails.
        clear();
        setProfileId(profileId);
        mInterface.getGlossaryForProfile(profileId).enqueue(new Callback<AMZNResponse<AMZNGlossaryResponse>>() {
            @Override
            public void onResponse(Call<AMZNResponse<AMZNGlossaryResponse>> call, Response<AMZNResponse<AMZNGlossaryResponse>> response) {
                // A missing body or data leaves the freshly cleared file untouched.
                if (response.body() == null || response.body().data == null) {
                    return;
                }
                AMZNGlossaryResponse data = response.body().data;
                Map<String, List<String>> glossary = data.glossary;
                if (glossary != null) {
                    Set<String> storyIds = glossary.keySet();
                    writeStringSet(STORY_IDS, storyIds);
                    for (String storyId: storyIds) {
                        List<String> words = glossary.get(storyId);
                        writeStringSet(storyId, new HashSet<>(words));
                    }
                }
            }

            @Override
            public void onFailure(Call<AMZNResponse<AMZNGlossaryResponse>> call, Throwable t) {
                // do nothing
            }
        });
    }

    public void addWordToCurrentProfileAndStory(String word, String storyId) {
        // Words are lowercased so that one word in different cases is stored once and matches in
        // removeWordFromProfile.
        word = word.toLowerCase();
        // The sets in this map are the cached instances returned by getStringSet, so edits change
        // the cache at once; setWords then saves them.
        Map<String, Set<String>> words = getWords();
        Set<String> storyWords = words.get(storyId);
        if (storyWords == null) {
            storyWords = new HashSet<>();
            words.put(storyId, storyWords);
        }
        if(!storyWords.contains(word)) {
            storyWords.add(word);
        }
        setWords(words);
        // The server call is fire-and-forget, and the local glossary is already updated whatever
        // its result.
        mInterface.addWordToGlossary(getProfileId(), storyId, word).enqueue(EMPTY_CALLBACK);
    }

    public void removeWordFromProfile(String word) {
        word = word.toLowerCase();
        Map<String, Set<String>> glossary = getWords();
        List<String> storiesWithWord = new ArrayList<>();
        Iterator<String> storyIdIterator = glossary.keySet().iterator();
        while (storyIdIterator.hasNext()) {
            String storyId = storyIdIterator.next();
            Set<String> words = glossary.get(storyId);
            for (Iterator<String> iterator = words.iterator(); iterator.hasNext();) {
                if (iterator.next().equals(word)) {
                    storiesWithWord.add(storyId);
                    iterator.remove();
                }
            }
            // A story left with no words is dropped from the story id set.
            if (words.size() == 0) {
                storyIdIterator.remove();
            }
        }
        setWords(glossary);
        // One delete request is sent per story that held the word: removing "cat" from stories A
        // and B sends two.
        for (String storyId: storiesWithWord) {
            mInterface.deleteWordFromGlossary(getProfileId(), storyId, word).enqueue(EMPTY_CALLBACK);
        }
    }

    public List<String> getAllSortedWords() {
        List<String> words = new ArrayList<>();
        Map<String, Set<String>> glossary = getWords();
        for (String storyId: glossary.keySet()) {
            for (String word: glossary.get(storyId)) {
                // The linear contains check keeps each word once. The order is that of first
                // appearance while walking the hash-based map and sets.
                if (!words.contains(word)) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    public String getProfileId() {
        return getString(PROFILE_ID);
    }

    public void setProfileId(String profileId) {
        writeString(PROFILE_ID, profileId);
    }

    private Map<String, Set<String>> getWords() {
        Map<String, Set<String>> words = new HashMap<>();
        Set<String> storyIds = getStringSet(STORY_IDS);
        for (String storyId: storyIds) {
            words.put(storyId, getStringSet(storyId));
        }
        return words;
    }

    private void setWords(Map<String, Set<String>> words) {
        Set<String> storyIds = words.keySet();
        writeStringSet(STORY_IDS, storyIds);
        for (String storyId: storyIds) {
            writeStringSet(storyId, words.get(storyId));
        }
    }

    public void getDefinition(String word, GlossaryDefinitionCache.DefinitionLoadedCallback callback) {
        mDefinitionCache.getDefinition(word, callback);
    }

    public void getWordAudio(String word, GlossaryDefinitionCache.WordLoadedCallback callback) {
        mDefinitionCache.getWordAudio(word, callback);
    }
}
