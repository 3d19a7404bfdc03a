/*
 * Flattens a StoryModel or a CollectionModel into one home-shelf item. Each item carries a
 * ShelfType and an ItemType that records which kind of model it came from. The story constructors
 * differ only in where the title, shelf type and event id come from. The collection constructor
 * blanks the story-only text fields and copies the collection's flags. Identity rests on id alone:
 * equals, hashCode and compareTo all use it, so two items with the same id are equal even when
 * they sit on different shelves.
 */
package com.amazon.edu.dialog.story.models;

import com.amazon.edu.dialog.network.responses.CollectionModel;
import com.amazon.edu.dialog.network.responses.StoryModel;

/**
 * Story or collection item shown on a home shelf.
 */

public class StoryModelHome implements Comparable<StoryModelHome>
{
    public enum ShelfType
    {
        GENRE,
        RECOMMENDED,
        RECENT,
        POPULAR,
        NEW,
        FAVORITE,
        EVENT,
        COLLECTION,
    }

    public enum ItemType
    {
        COLLECTION,
        STORY,
    }

    public String title;
    public String storyAuthor;
    public String storyImage;
    public String storyTitle;
    public String summary;
    public String id;
    public String seriesName;
    public ShelfType shelfType;
    public String eventId;
    public ItemType itemType;
    /**
     * These flags start false and only the collection constructor overwrites them, so story items
     * always keep false.
     */
    public Boolean hasNewStories = false;
    public Boolean isNew = false;
    public Boolean offsetBackground = false;


    /**
     * Every story constructor dereferences storyModel, so a null model throws
     * NullPointerException. Each of them marks the item as STORY.
     */
    public StoryModelHome(String title, StoryModel storyModel, ShelfType shelfType, String eventId)
    {
        this.title = title;
        storyAuthor = storyModel.authorName;
        storyImage = storyModel.imageName;
        storyTitle = storyModel.name;
        seriesName = storyModel.seriesName;
        this.summary = storyModel.summary;
        this.id = storyModel.id;
        this.shelfType = shelfType;
        this.eventId = eventId;
        itemType = ItemType.STORY;
    }

    /**
     * Same as the four-argument story constructor except that the event id is the empty string.
     */
    public StoryModelHome(String title, StoryModel storyModel, ShelfType shelfType)
    {
        this.title = title;
        storyAuthor = storyModel.authorName;
        storyImage = storyModel.imageName;
        storyTitle = storyModel.name;
        seriesName = storyModel.seriesName;
        summary = storyModel.summary;
        id = storyModel.id;
        this.shelfType = shelfType;
        this.eventId = "";
        itemType = ItemType.STORY;
    }

    /**
     * Defaults to the GENRE shelf with an empty event id; the caller still supplies the title.
     */
    public StoryModelHome(String title, StoryModel storyModel)
    {
        this.title = title;
        storyAuthor = storyModel.authorName;
        storyImage = storyModel.imageName;
        storyTitle = storyModel.name;
        seriesName = storyModel.seriesName;
        summary = storyModel.summary;
        id = storyModel.id;
        shelfType = ShelfType.GENRE;
        eventId = "";
        itemType = ItemType.STORY;
    }

    /**
     * The title comes from the story's genre name; for example, a story whose genreName is
     * "Animals" gets the title "Animals" on the GENRE shelf.
     */
    public StoryModelHome(StoryModel storyModel)
    {
        title = storyModel.genreName;
        storyAuthor = storyModel.authorName;
        storyImage = storyModel.imageName;
        storyTitle = storyModel.name;
        summary = storyModel.summary;
        seriesName = storyModel.seriesName;
        id = storyModel.id;
        shelfType = ShelfType.GENRE;
        eventId = "";
        itemType = ItemType.STORY;
    }

    /**
     * Collections have no author, series or summary, so these are set to "" rather than left null.
     */
    public StoryModelHome(String title, CollectionModel collectionModel, ShelfType shelfType, String eventId) {
        this.title = title;
        storyAuthor = "";
        storyImage = collectionModel.imageName;
        storyTitle = collectionModel.name;
        seriesName = "";
        summary = "";
        id = collectionModel.id;
        this.shelfType = shelfType;
        this.eventId = eventId;
        itemType = ItemType.COLLECTION;
        this.hasNewStories = collectionModel.hasNewStory;
        this.isNew = collectionModel.isNew;
        this.offsetBackground = collectionModel.offsetBackground;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getStoryAuthor()
    {
        return storyAuthor;
    }

    public void setStoryAuthor(String storyAuthor)
    {
        this.storyAuthor = storyAuthor;
    }

    public String getStoryImage()
    {
        return storyImage;
    }

    public void setStoryImage(String storyImage)
    {
        this.storyImage = storyImage;
    }

    public String getStoryTitle()
    {
        return storyTitle;
    }

    public void setStoryTitle(String storyTitle)
    {
        this.storyTitle = storyTitle;
    }

    public String getSeriesName()
    {
        return seriesName;
    }

    public void setSeriesName(String seriesName)
    {
        this.seriesName = seriesName;
    }

    public ShelfType getShelfType()
    {
        return shelfType;
    }

    public void setShelfType(ShelfType shelfType)
    {
        this.shelfType = shelfType;
    }

    public String getEventId()
    {
        return eventId;
    }

    /**
     * Hashes the id only, which matches equals comparing only ids.
     */
    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // The instanceof test runs first and is false for null, so a null argument returns false.
        if (!(obj instanceof StoryModelHome)) return false;
        if (obj == this) return true;

        final StoryModelHome rhs = (StoryModelHome) obj;
        // The id comparison handles null, so two items that both have a null id are equal.
        return (this.getId() == null ? rhs.getId() == null : this.getId().equals(rhs.getId()));
    }

    /**
     * The operands are reversed, which sorts by id in descending string order. For example, ids
     * "9" and "10" sort as "9" then "10", because "9" is greater than "10" as a string.
     */
    @Override
    public int compareTo(StoryModelHome another)
    {
        return another.getId().compareTo(this.getId());
    }
}
