/*
 * Fills a vertical list in which each row is one horizontal shelf of stories, taken from one key
 * of a sorted-set multimap in the order of its key set. When a context and a non-empty event list
 * are both supplied, an extra first row holds a hero carousel of those events, and every shelf row
 * moves down by one. Shelves of EVENT type look up their event in the current profile's event
 * list, and that event sets the row's background color and opacity, a static or GIF background
 * image, a special-event banner and the id sent on "see all". The bound carousel holder is kept so
 * that the TimerTask from getCarouselTimerTask can move it forward on the UI thread, unless it has
 * been paused by touch within the last ten seconds.
 */
package com.amazon.edu.dialog.main.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.managers.CurrentProfileManager;
import com.amazon.edu.dialog.main.navigation.onStoryClickCallback;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;
import com.amazon.edu.dialog.story.models.StoryModelHome;
import com.amazon.edu.dialog.story.models.StoryModelHome.ShelfType;
import com.amazon.edu.dialog.widgets.AutoFitTextView;
import com.amazon.edu.dialog.widgets.TextView;
import com.google.common.collect.SortedSetMultimap;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;

/** Adapter to show horizontal book shelves. */
public class StoryShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private static final String TAG = "StoryShelfAdapter";
  private static final int HEADER_TYPE = 0;
  private static final int CAROUSEL_TYPE = 1;
  /**
   * Each key is one shelf row, and the first element of its sorted set supplies the shelf's title,
   * type and event id.
   */
  private final SortedSetMultimap<Integer, StoryModelHome> mStoriesMap;
  private final onStoryClickCallback mCallback;
  private final boolean mSeeAllEnabled;
  private final Context mContext;
  private final List<AMZNEvent> mEvents;
  /**
   * Set when the header row is bound, and read by the carousel timer task; it stays null until the
   * carousel has been bound once.
   */
  private HeroCarouselViewHolder mHeroCarouselViewHolder;

  public StoryShelfAdapter(
      SortedSetMultimap<Integer, StoryModelHome> storyModelMap,
      onStoryClickCallback callback,
      boolean showSeeAll) {
    // With no context and no events, hideHeader is always true, so this adapter never shows a
    // carousel.
    this(storyModelMap, callback, showSeeAll, null, null);
  }

  public StoryShelfAdapter(
      SortedSetMultimap<Integer, StoryModelHome> storyModelMap,
      onStoryClickCallback callback,
      boolean showSeeAll,
      Context context,
      List<AMZNEvent> events) {
    // The map and list are stored as passed, so clear() empties the caller's collections too.
    mStoriesMap = storyModelMap;
    mEvents = events;
    mCallback = callback;
    mSeeAllEnabled = showSeeAll;
    mContext = context;
  }

  /** Retrieve the keys of the story map as an array. */
  private Integer[] keyArray() {
    // Rebuilt on every call, so getItemCount and onBindViewHolder always see the map's current
    // keys.
    Set<Integer> storyKeys = mStoriesMap.keySet();
    Integer[] keys = new Integer[storyKeys.size()];
    keys = storyKeys.toArray(keys);
    return keys;
  }

  /**
   * Return true if hero carousel shouldn't be shown. It shouldn't be shown if any of the fields
   * required to show it are null, or if there are no events to display.
   */
  private boolean hideHeader() {
    return (mContext == null) || (mEvents == null) || (mEvents.size() == 0);
  }

  @Override
  public int getItemViewType(int position) {
    // The carousel can only be at row 0, and only when hideHeader is false.
    return (!hideHeader() && position == 0) ? HEADER_TYPE : CAROUSEL_TYPE;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    Context context = viewGroup.getContext();
    RecyclerView.ViewHolder holder;
    if (viewType == HEADER_TYPE) {
      View heroCarouselView =
          LayoutInflater.from(context).inflate(R.layout.hero_carousel, viewGroup, false);
      holder = new HeroCarouselViewHolder(heroCarouselView);
    } else {
      View itemView = LayoutInflater.from(context).inflate(R.layout.shelf_row, viewGroup, false);
      holder = new ViewHolder(itemView);
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holderRaw, int position) {
    if (holderRaw instanceof ViewHolder) {
      ViewHolder holder = (ViewHolder) holderRaw;
      int key;
      Integer[] keys = keyArray();
      // With the carousel shown, row 1 binds keys[0]; without it, row 0 binds keys[0].
      if (hideHeader()) {
        key = keys[position];
      } else {
        key = keys[position - 1];
      }
      holder.setStories(mStoriesMap.get(key));
    } else {
      // Holders that are not ViewHolder are always the carousel, since onCreateViewHolder makes
      // only these two types.
      mHeroCarouselViewHolder = (HeroCarouselViewHolder) holderRaw;
    }
  }

  @Override
  public int getItemCount() {
    int numKeys = keyArray().length;
    if (!hideHeader()) {
      // Example: 3 shelf keys plus a visible carousel give 4 rows.
      numKeys += 1; // Extra row for the hero carousel header
    }
    return numKeys;
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    // With a LinearLayoutManager, rows are recycled when the list is detached from its window, so
    // each row's nested shelf is released with it.
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager instanceof LinearLayoutManager) {
      ((LinearLayoutManager) layoutManager).setRecycleChildrenOnDetach(true);
    }
  }

  /**
   * Emptying mEvents makes hideHeader true, so the carousel row also drops out of the count. No
   * notify call is made here.
   */
  public void clear() {
    if (mStoriesMap != null) {
      mStoriesMap.clear();
    }
    if (mEvents != null) {
      mEvents.clear();
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    private final Context mContext;
    private final RecyclerView vHorizontalShelfRecyclerView;
    private final HorizontalScrollAdapter adapter;
    private final TextView seeAll;
    private final AutoFitTextView vStoryTitle;
    private final ImageView background;
    private final ImageView eventBanner;
    private final WebView foreground;

    public ViewHolder(View v) {
      super(v);
      mContext = v.getContext();
      // Each shelf row has its own horizontal adapter, and story clicks in it go to the same
      // shared callback.
      adapter = new HorizontalScrollAdapter(mCallback);
      seeAll = (TextView) v.findViewById(R.id.see_all);
      vStoryTitle = (AutoFitTextView) v.findViewById(R.id.title);
      background = (ImageView) v.findViewById(R.id.background);
      eventBanner = (ImageView) v.findViewById(R.id.eventBanner);
      foreground = (WebView) v.findViewById(R.id.foreground);
      // A transparent WebView lets the row's background color show around a GIF.
      foreground.setBackgroundColor(Color.TRANSPARENT);

      vStoryTitle.setMinTextSize(8);
      // This is only the starting state; setStories sets see-all visibility again on every bind.
      seeAll.setVisibility(mSeeAllEnabled ? View.VISIBLE : View.GONE);
      vHorizontalShelfRecyclerView = (RecyclerView) v.findViewById(R.id.hScrollview);
      vHorizontalShelfRecyclerView.setAdapter(adapter);
      vHorizontalShelfRecyclerView.setLayoutManager(
          new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
      vHorizontalShelfRecyclerView.setHasFixedSize(false);
    }

    /**
     * storiesSet must not be empty, because first() on an empty SortedSet throws
     * NoSuchElementException before any later emptiness check is reached.
     */
    public void setStories(final SortedSet<StoryModelHome> storiesSet) {
      // The title size goes back to 18dp on each bind so that a size set on a recycled row does
      // not carry over.
      vStoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      vStoryTitle.setText(storiesSet.first().getTitle());
      vStoryTitle.setContentDescription(storiesSet.first().getTitle());
      itemView.setBackgroundColor(Color.TRANSPARENT);
      final ShelfType shelfType = storiesSet.first().getShelfType();
      final String eventId = storiesSet.first().getEventId();
      final String title = storiesSet.first().getTitle();

      // Only EVENT shelves look up an event; every other shelf takes the plain branch below.
      final AMZNEvent event =
          shelfType == ShelfType.EVENT ? findEventById(eventId) : null;
      if (event != null) { // An event that could not be found gets no colors
        if ("SPECIAL".equals(event.icon)) {
          eventBanner.setVisibility(View.VISIBLE);
          vStoryTitle.setContentDescription(
              "Special Event: " + storiesSet.first().getTitle());
        } else {
          eventBanner.setVisibility(View.GONE);
        }
        // Without an opacity value the row is fully opaque.
        String backgroundOpacity = "FF";
        if (!TextUtils.isEmpty(event.backgroundOpacity)) {
          // Turns a 0 to 1 fraction into two uppercase hex digits, and OR-ing with 0x100 keeps a
          // leading zero. For example, "0.5" gives 127, then 0x17F, "17f", "7f", and finally "7F";
          // "0.02" gives 5, then "105", and finally "05".
          backgroundOpacity =
              Integer.toHexString(
                  (int) (Double.parseDouble(event.backgroundOpacity) * 255)
                      | 0x100)
                  .substring(1)
                  .toUpperCase();
        }
        // Builds an #AARRGGBB string. For example, opacity 7F and color "#336699" give
        // "#7F336699". A malformed color makes Color.parseColor throw.
        itemView.setBackgroundColor(
            Color.parseColor(
                "#" + backgroundOpacity + event.backgroundColor.replace("#", "")));

        // Each of the three image branches sets both views, so a recycled row keeps nothing from
        // its last shelf. about:blank unloads any GIF page that is still shown.
        if (event.backgroundImage == null) {
          background.setImageResource(R.color.transparent);
          background.setVisibility(View.VISIBLE);
          foreground.loadUrl("about:blank");
          foreground.setVisibility(View.GONE);
        } else if (event.backgroundImage.endsWith("gif")) {
          loadGifIntoWebView(foreground, event.backgroundImage);
          foreground.setVisibility(View.VISIBLE);
          background.setVisibility(View.GONE);
        } else {
          foreground.loadUrl("about:blank");
          foreground.setVisibility(View.GONE);
          background.setVisibility(View.VISIBLE);
          BitmapCache.loadBitmapIntoImageView(mContext, event.backgroundImage, background);
        }
      } else {
        // The plain branch puts every event-specific view back to its default for recycled rows.
        background.setImageResource(R.color.transparent);
        background.setVisibility(View.VISIBLE);
        foreground.loadUrl("about:blank");
        foreground.setVisibility(View.GONE);
        eventBanner.setVisibility(View.GONE);

        vStoryTitle.setContentDescription(storiesSet.first().getTitle());
      }

      adapter.setItems(storiesSet);

      // See-all shows only when it is enabled, the shelf has at least 4 stories and its first item
      // is not a COLLECTION.
      seeAll.setVisibility(
          mSeeAllEnabled
                  && !storiesSet.isEmpty()
                  && storiesSet.size() >= 4
                  && (storiesSet.isEmpty()
                      || storiesSet.first().itemType != StoryModelHome.ItemType.COLLECTION)
              ? View.VISIBLE
              : View.GONE);

      if (!storiesSet.isEmpty()
          && storiesSet.first().itemType == StoryModelHome.ItemType.COLLECTION) {
      }

      // The listener captures this bind's event and ids, and replaces them with new ones on each
      // rebind.
      seeAll.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Event shelves send the event's collectionId; other shelves send the first story's
              // event id.
              String realId = eventId;
              if (event != null) {
                realId = event.collectionId;
              }
              mCallback.onSeeAllClick(realId, title, shelfType);
            }
          });
    }

    /**
     * Searches the current profile's events, not the list passed to this adapter, and returns null
     * when nothing matches. eventId must not be null.
     */
    private AMZNEvent findEventById(String eventId) {
      DialogApplication application = (DialogApplication) mContext.getApplicationContext();
      CurrentProfileManager cpm = application.getUserManager().getCurrentProfileManager();
      List<AMZNEvent> events = cpm.getCurrentEvents();
      for (AMZNEvent event : events) {
        if (eventId.equals(event.eventId)) {
          return event;
        }
      }
      return null;
    }

    /**
     * Shows the image as a centered CSS background with cover sizing, filling the whole
     * transparent page.
     */
    private void loadGifIntoWebView(WebView webview, String imageUrl) {
      webview.loadData(
          "<html style=\"margin: 0;\"><head>"
              + "<style>"
              + "body {"
              + "margin: 0;"
              + "background: transparent;"
              + "} "
              + ".storyImage {"
              + "background-image: url('"
              + imageUrl
              + "');"
              + "background-repeat: no-repeat;"
              + "background-size: cover;"
              + "position: absolute;"
              + "background-position: center;"
              + "background-repeat: no-repeat;"
              + "height: 100%;"
              + "width: 100%;"
              + "} "
              + "</style>"
              + "</head>"
              + "<body><div class=\"storyImage\"></div></body>"
              + "</html>",
          "text/html; charset=utf-8",
          "utf-8");
    }
  }

  public class HeroCarouselViewHolder extends RecyclerView.ViewHolder {

    private ViewPager mPager;

    // Keep track of touch (pause) events
    public boolean isPaused = false;

    /**
     * If the event list is empty, the view is hidden and mPager stays null. advanceCarousel never
     * touches it then, because it needs more than one event.
     */
    public HeroCarouselViewHolder(View v) {
      super(v);
      if (mEvents.size() == 0) {
        v.setVisibility(View.GONE);
      } else {
        mPager = (ViewPager) v.findViewById(R.id.hero_carousel);
        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.hero_carousel_dot_indicator);

        HeroCarouselPagerAdapter adapter =
            new HeroCarouselPagerAdapter(
                mContext,
                mEvents,
                tabLayout,
                new HeroCarouselPagerAdapter.HeroCarouselAutoAdvanceListener() {
                  @Override
                  public void pause() {
                    // A pause while already paused is ignored, so the ten-second window runs from
                    // the first touch and is not extended. Each new pause starts a fresh Timer,
                    // whose thread clears the flag.
                    if (!isPaused) {
                      isPaused = true;
                      Timer t = new Timer();
                      t.schedule(
                          new TimerTask() {

                            @Override
                            public void run() {
                              isPaused = false;
                            }
                          },
                          10000L);
                    }
                  }
                });
        mPager.setAdapter(adapter);
        mPager.setPageMargin(
            mContext.getResources().getInteger(R.integer.hero_carousel_cell_margin));
        // Starts on the page at index NUM_FAKES rather than 0, with no animation.
        mPager.setCurrentItem(HeroCarouselPagerAdapter.NUM_FAKES, false);
        HeroCarouselPagerAdapter.DEFAULT_LISTENER(mPager, tabLayout, adapter);
      }
    }

    public void advanceCarousel() {
      if (mEvents.size() > 1) {
        // Moves one page forward, animated.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
      }
    }
  }

  /**
   * The caller has to schedule this task. It runs on the timer's thread and posts the page change
   * to the activity's UI thread. It does nothing while voice accessibility is on, before the
   * carousel has been bound, or during a touch pause.
   */
  public TimerTask getCarouselTimerTask(final Activity activity) {
    return new TimerTask() {
      @Override
      public void run() {
        // Only advance if Voice Accessibility isn't enabled
        if (!DialogApplication.getUtils().isVoiceAccessibilityEnabled()) {
          // Only auto advance for the hero carousel if we have a reference to the view
          // holder
          if ((mHeroCarouselViewHolder != null) && !mHeroCarouselViewHolder.isPaused) {
            activity.runOnUiThread(
                new Runnable() {
                  public void run() {
                    mHeroCarouselViewHolder.advanceCarousel();
                  }
                });
          }
        }
      }
    };
  }
}
