/*
 * Shows a looping launch video behind a paged intro carousel, with buttons that pass the user's
 * choice to the host activity. onAttach requires the host to implement LauncherFragmentListener.
 * onViewCreated builds the intro page configs, wires the pager and indicator, and adds one avatar
 * image per config that has an avatar URL. It then sets up video playback and the button handlers.
 * Pager scroll callbacks slide the previously shown avatar out and the current page's avatar in,
 * with activeAvatar tracking which one is shown. A still image serves as the video background
 * until rendering starts, near the end of each loop, and when playback setup throws.
 */
package com.amazon.edu.dialog.login.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.application.weblab.WebLabManager;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.lib.CirclePageIndicator;
import com.amazon.edu.dialog.lib.PageIndicator;
import com.amazon.edu.dialog.login.layout.IntroItemPagerAdapter;
import com.amazon.edu.dialog.login.model.IntroConfig;
import com.amazon.edu.dialog.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LauncherFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "LauncherFragment";

    private LauncherFragmentListener mListener;

    private VideoView mVideoView;
    private PageIndicator mPageIndicator;
    private ViewPager mViewPager;
    private List<IntroConfig> introConfig;
    /**
     * Maps page index to that page's avatar view. Pages whose config has an empty avatar URL have
     * no entry, so lookups check containsKey first.
     */
    private Map<Integer, ImageView> avatarViews;
    /**
     * Set when the first frame renders, so the start-of-playback analytics event is sent at most
     * once per fragment instance even though the video restarts on every completion.
     */
    private Boolean didSendVideoViewMetric = false;
    /**
     * Page index of the avatar currently slid in. -1 means none yet, so the first
     * showCurrentAvatar call always differs from it and animates that page's avatar in.
     */
    private int activeAvatar = -1;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LauncherFragment.
     */
    public static LauncherFragment newInstance() {
        LauncherFragment fragment = new LauncherFragment();
        Bundle args = new Bundle();
        // The argument bundle is empty; nothing in this class reads it.
        fragment.setArguments(args);
        return fragment;
    }

    public LauncherFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to a host that lacks the listener interface fails immediately with a
        // RuntimeException, so onClick can rely on mListener while attached.
        if (activity instanceof LauncherFragmentListener) {
            mListener = (LauncherFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement LauncherFragmentListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // mVideoView is null until onViewCreated has run; after that, every resume calls start on
        // the video again.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_launcher_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // introConfig must be filled before loadIntroConfig, since both the adapter and the avatar
        // loop read it. avatarViews must exist before loadAvatars puts views into it.
        introConfig = setupIntroConfig();
        avatarViews = new HashMap<>();

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        this.loadIntroConfig(view);

        mVideoView = (VideoView) view.findViewById(R.id.launch_video);

        // The same proxied path is reused by the completion listener to reload the video, which is
        // how playback loops.
        final String proxyUrl = getProxy().getProxyUrl("https://cdn.example/web-assets/Rapids_AppStart.mp4");
        try {
            mVideoView.setVideoPath(proxyUrl);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The info listener is attached in onPrepared because it is registered on the
                    // MediaPlayer instance, which this callback supplies.
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                // Clearing the background when the first frame renders uncovers
                                // the video; returning true marks the event handled.
                                UiUtils.setBackground(mVideoView, null);
                                if (!didSendVideoViewMetric) {
                                    DialogApplication.logAnalytics(AnalyticsTag.VIDEO_LAUNCHER_STARTED_PLAYING);
                                    didSendVideoViewMetric = true;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                }
            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // On completion the still image goes back as background to cover the gap while
                    // the same path is reloaded and restarted.
                    UiUtils.setBackground(getActivity(), mVideoView, R.drawable.launch_video_image);
                    mVideoView.setVideoPath(proxyUrl);
                    mVideoView.start();
                }
            });
            // Returning true tells VideoView the error is handled, so it shows no error dialog and
            // does not call the completion listener, and the loop is not restarted.
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Swallow playback errors
                    return true;
                }
            });
            mVideoView.start();

            // Polls every 25 ms for as long as the view exists, and re-posts itself each time.
            // With a duration of 10000 ms and a position of 9800 ms, the remaining 200 ms is below
            // the 250 ms threshold, so the still image is set just before the loop ends.
            mVideoView.postDelayed(new Runnable() {
                private final int kStartTransitionOutThreshold = 250;
                private boolean mTransitioned = false;

                @Override
                public void run() {
                    // Show the still image shortly before the video reaches its end
                    final boolean playingInTransitionWindow = mVideoView.isPlaying() &&
                            (mVideoView.getDuration() - mVideoView.getCurrentPosition()) < kStartTransitionOutThreshold;

                    if (playingInTransitionWindow) {
                        UiUtils.setBackground(mVideoView.getContext(), mVideoView, R.drawable.launch_video_image);
                    }

                    mVideoView.postDelayed(this, 25);
                }
            }, 25);
        } catch (Exception e) {
            // If any playback setup step throws, the still image is shown in place of the video
            // and the buttons are still wired below.
            UiUtils.setBackground(getActivity(), mVideoView, R.drawable.launch_video_image);
        }

        // All six controls route to onClick, which throws for any id it does not handle.
        view.findViewById(R.id.start_2_week_trial).setOnClickListener(this);
        view.findViewById(R.id.start_2_week_trial_fire).setOnClickListener(this);
        view.findViewById(R.id.start_demo_button).setOnClickListener(this);
        view.findViewById(R.id.start_demo_button_fire).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);
        view.findViewById(R.id.prev).setOnClickListener(this);

        // equals is called on the treatment, so getTreatment must not return null here. For "T1"
        // both demo buttons are hidden and the trial buttons are relabelled with the sign-in
        // string; any other treatment keeps the layout as inflated.
        String userRapidsFreeWeblab = getUserManager().getWeblabManager().getTreatment(WebLabManager.Weblabs.RAPIDS_FREE);
        if (userRapidsFreeWeblab.equals("T1")) {
            view.findViewById(R.id.start_demo_button).setVisibility(View.GONE);
            view.findViewById(R.id.start_demo_button_fire).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.start_2_week_trial)).setText(getResources().getString(R.string.action_sign_in));
            ((TextView) view.findViewById(R.id.start_2_week_trial_fire)).setText(getResources().getString(R.string.action_sign_in));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onAttach sets it again for the next host.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Each plain and _fire pair logs the same tag. Plain buttons call startTrial and _fire
        // buttons call startTrialOnFire, so demo and trial buttons differ only in the tag logged.
        // A new clickable view registered with this listener needs its own case, or the default
        // throws.
        switch (view.getId()) {
            case R.id.start_demo_button:
                DialogApplication.logAnalytics(AnalyticsTag.VIDEO_LAUNCHER_FREE_TRIAL);
                mListener.startTrial();
                break;
            case R.id.start_demo_button_fire:
                DialogApplication.logAnalytics(AnalyticsTag.VIDEO_LAUNCHER_FREE_TRIAL);
                mListener.startTrialOnFire();
                break;
            case R.id.start_2_week_trial:
                DialogApplication.logAnalytics(AnalyticsTag.VIDEO_LAUNCHER_SIGN_IN);
                mListener.startTrial();
                break;
            case R.id.start_2_week_trial_fire:
                DialogApplication.logAnalytics(AnalyticsTag.VIDEO_LAUNCHER_SIGN_IN);
                mListener.startTrialOnFire();
                break;
            case R.id.next:
                changeViewPage(true);
                break;
            case R.id.prev:
                changeViewPage(false);
                break;
            default:
                throw new IllegalStateException("Illegal view clicked");
        }
    }

    /**
     * Wraps around in both directions. With 4 pages, next from page 3 gives (3+1)%4 = 0, and prev
     * from page 0 sets checkItem to 4 and moves to 3. An adapter with a count of 0 would make the
     * modulo divide by zero.
     */
    private void changeViewPage(boolean moveNext) {
        if (moveNext) {
            mViewPager.setCurrentItem(
                    (mViewPager.getCurrentItem() + 1) % (mViewPager.getAdapter().getCount()));
        } else {
            int checkItem = mViewPager.getCurrentItem();
            if (checkItem == 0) {
                checkItem = mViewPager.getAdapter().getCount();
            }
            mViewPager.setCurrentItem(checkItem - 1);
        }
    }

    /**
     * Builds four fixed pages in display order. List position is the page index and the
     * avatarViews key. Sizes and offsets are in dp and are converted to pixels in loadAvatars.
     * Tablets raise the centered avatar's bottom offset from 250 to 320 dp. Needs an attached
     * activity.
     */
    private List<IntroConfig> setupIntroConfig() {

        boolean isTablet = getActivity().getResources().getBoolean(R.bool.isTablet);

        List<IntroConfig> introSet = new ArrayList<>();
        // Listen intro item

        IntroConfig listenIntro = new IntroConfig()
                .withMessage("Hear popular Rapids stories on any Alexa-enabled device. Just say, \"Alexa, tell me a bedtime story.\"")
                .withTitle("Listen on Amazon Storytime")
                .withAvatarUrl("https://cdn.example/assets/avatars/st_mice.png")
                .withAvatarSide(IntroConfig.AvatarSide.CENTER)
                .withAvatarHeight(124)
                .withAvatarWidth(152)
                .withAvatarXOffset(0)
                .withAvatarYOffset(isTablet ? 320 : 250);
        introSet.add(listenIntro);

        // Follow along intro item
        IntroConfig followIntro = new IntroConfig()
                .withMessage("Follow along as Amazon Rapids reads stories to you.")
                .withTitle("Read Along")
                .withAvatarUrl("https://cdn.example/assets/avatars/01_dog.png")
                .withAvatarSide(IntroConfig.AvatarSide.LEFT)
                .withAvatarHeight(124)
                .withAvatarWidth(152)
                .withAvatarXOffset(-30)
                .withAvatarYOffset(60);
        introSet.add(followIntro);

        // Library intro item
        IntroConfig libraryIntro = new IntroConfig()
                .withMessage("Explore our expanding library of exclusive titles.")
                .withTitle("A Growing Library")
                .withAvatarUrl("https://cdn.example/assets/avatars/02_danger.png")
                .withAvatarSide(IntroConfig.AvatarSide.RIGHT)
                .withAvatarHeight(187)
                .withAvatarWidth(108)
                .withAvatarXOffset(0)
                .withAvatarYOffset(20);
        introSet.add(libraryIntro);

        // Glossary intro item
        IntroConfig glossaryIntro = new IntroConfig()
                .withMessage("Tap a word to hear it pronounced or look up the definition.")
                .withTitle("Glossary & Tap-To-Say")
                .withAvatarUrl("https://cdn.example/assets/avatars/03_niko.png")
                .withAvatarSide(IntroConfig.AvatarSide.LEFT)
                .withAvatarHeight(134)
                .withAvatarWidth(172)
                .withAvatarXOffset(-20)
                .withAvatarYOffset(60);
        introSet.add(glossaryIntro);

        return introSet;
    }

    private void loadIntroConfig(View view) {
        // The host must be an AppCompatActivity, or this cast throws ClassCastException.
        IntroItemPagerAdapter adapter =
                new IntroItemPagerAdapter(
                        ((AppCompatActivity) getActivity()).getSupportFragmentManager(), introConfig);

        mViewPager.setAdapter(adapter);
        mPageIndicator.setViewPager(mViewPager);
        // Each scroll callback calls hideVisibleAvatarAndShowCurrent. Repeat calls during one
        // swipe do nothing once activeAvatar matches the current page.
        mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                LauncherFragment.this.hideVisibleAvatarAndShowCurrent();
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Avatars start off-screen through their translation, and only a scroll callback slides
        // one in.
        loadAvatars(view);
    }

    private void loadAvatars(View view) {
        // Avatars are added to the content layout after its inflated children, so they draw on top
        // of them.
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.content);
        int i = 0;
        // i counts every config, including those skipped for an empty URL, so avatarViews keys
        // stay equal to page indices.
        for (IntroConfig conf : introConfig) {
            if (!TextUtils.isEmpty(conf.getAvatarUrl())) {
                // Load up avatar into a ImageView
                ImageView imageView = new ImageView(getActivity());

                // Converts dp to pixels. At density 2.0, a width of 152 dp becomes 304 px and the
                // translation becomes -1216 px.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, conf.getAvatarHeight(), getResources().getDisplayMetrics());
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, conf.getAvatarWidth(), getResources().getDisplayMetrics());
                int offsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, conf.getAvatarXOffset(), getResources().getDisplayMetrics());
                int offsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, conf.getAvatarYOffset(), getResources().getDisplayMetrics());
                // The start position is four avatar widths away: negative (leftward) for LEFT,
                // positive (rightward) for RIGHT and CENTER. hideVisibleAvatarAndShowCurrent
                // computes the same target.
                int translation = width * -4;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                if (conf.getAvatarSide() == IntroConfig.AvatarSide.LEFT) {
                    // On API 17 and later, start and end rules make the layout follow
                    // right-to-left text. setMargins takes left, top, right, bottom: offsetX moves
                    // the avatar inward from its edge, where negative values push it partly past
                    // the edge, and offsetY lifts it from the bottom.
                    layoutParams.addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    layoutParams.setMargins(offsetX, 0, 0, offsetY);
                    imageView.setTranslationX(translation);
                } else if (conf.getAvatarSide() == IntroConfig.AvatarSide.RIGHT) {
                    layoutParams.addRule(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    layoutParams.setMargins(0, 0, offsetX, offsetY);
                    imageView.setTranslationX(-translation);
                } else {
                    // Center, align horizontally
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    // Centered avatars ignore the x offset and use only the bottom margin.
                    layoutParams.setMargins(0, 0, 0, offsetY);
                    imageView.setTranslationX(-translation);
                }

                imageView.setLayoutParams(layoutParams);
                imageView.setVisibility(View.VISIBLE);

                BitmapCache.loadBitmapIntoImageView(this, conf.getAvatarUrl(), imageView);

                relativeLayout.addView(imageView);
                // Keyed by page index, so hide and show can find the avatar for a page.
                avatarViews.put(i, imageView);
            }
            i++;
        }
    }

    /**
     * Moves only the avatar recorded in activeAvatar, and only once the pager has left its page.
     * It fades to 0.25 and slides four widths toward its side over 500 ms, back to where
     * loadAvatars first placed it.
     */
    private void hideVisibleAvatarAndShowCurrent() {
        int currentItem = mViewPager.getCurrentItem();
        for (Integer key : avatarViews.keySet()) {
            if (!key.equals(currentItem) && key.equals(activeAvatar)) {
                // Hide the active avatar
                ImageView imageView = avatarViews.get(key);
                // Valid because avatarViews keys are indices into introConfig.
                IntroConfig intro = introConfig.get(key);
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intro.getAvatarWidth(), getResources().getDisplayMetrics());
                int animationEnd = width * -4;

                if (intro.getAvatarSide() == IntroConfig.AvatarSide.RIGHT ||
                        intro.getAvatarSide() == IntroConfig.AvatarSide.CENTER) {
                    // Flips the sign for RIGHT and CENTER, matching the initial translation given
                    // in loadAvatars.
                    animationEnd = -animationEnd;
                }

                imageView
                        .animate()
                        .alpha(0.25f)
                        .translationX(animationEnd)
                        .setDuration(500);
            }
        }
        showCurrentAvatar();
    }

    private void showCurrentAvatar() {
        int currentItem = mViewPager.getCurrentItem();
        // The early return makes repeated scroll callbacks no-ops once the current page's avatar
        // is active.
        if (currentItem == activeAvatar) {
            return;
        }
        // activeAvatar is updated even for a page without an avatar; the next hide then finds no
        // entry for that key and moves nothing.
        activeAvatar = currentItem;
        if (avatarViews.containsKey(currentItem)) {
            ImageView imageView = avatarViews.get(currentItem);
            // Alpha is reset to 0.25 before the fade-in, so an avatar caught mid-fade-out starts
            // from the same value each time. A translation of 0 puts it at its laid-out spot.
            imageView.setAlpha(0.25f);
            imageView
                    .animate()
                    .alpha(1f)
                    .translationX(0)
                    .setDuration(500);
        }
    }
}
