/*
 * Feeds story messages into a RecyclerView as MessageView rows and drives read-aloud narration and
 * word highlighting for them. Messages are appended through addMessage or addAll, and each bind
 * works out a ReadStatus from the row's position and the profile's no-tap setting. Binding a row
 * in the reading state starts narration through Polly audio with speech marks, a plain audio clip
 * or text-to-speech. The Polly controller then calls back into the adapter on word starts, stops
 * and completion, which highlight or clear text in the view held in lastMessageView. Callback
 * registration follows the adapter's attach and detach.
 */
package com.amazon.edu.dialog.story.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.audio.PollyAudioController;
import com.amazon.edu.dialog.audio.SimpleAudioController;
import com.amazon.edu.dialog.audio.SpeechMarkEnabledMediaPlayer;
import com.amazon.edu.dialog.audio.TextToSpeechController;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.AMZNCharacter;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.Message;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.SpeechMark;
import com.amazon.edu.dialog.story.views.MessageView;
import com.amazon.edu.dialog.user.UserManager;
import com.amazon.edu.dialog.utils.DialogOnTouchListener;
import com.amazon.edu.dialog.utils.Theme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoryDetailAdapter extends RecyclerView.Adapter<StoryDetailAdapter.MessageViewHolder> implements SpeechMarkEnabledMediaPlayer.OnWordStartedListener, SpeechMarkEnabledMediaPlayer.OnStoppedListener,
    MediaPlayer.OnCompletionListener {

  private static final String TAG = "StoryDetailAdapter";

  private final List<AMZNStoryDetailResponse.Message> mMessages;
  private final Context mContext;
  private final LayoutInflater mLayoutInflater;
  /**
   * Characters keyed by name, so a message finds its speaker through message.name; a repeated name
   * keeps the last character given.
   */
  private final HashMap<String, AMZNCharacter> mChars = new HashMap<>();
  private final DialogOnTouchListener.StoryGestureDetectedListener mMessageViewListener;
  private final MessageView.MessageViewZoomImageListener mListener;
  private final Theme mMessageViewTheme;
  private final PollyAudioController mPollyAudioController;
  private final SimpleAudioController mSimpleAudioController;
  private final TextToSpeechController mTTSController;
  private final PersistentProfileSettingsModel mSettings;
  private final CurrentStoryManager mCurrentStoryManager;
  private final int mFocusFontSize;
  private final int mHistoryFontSize;
  /**
   * Row whose text receives word highlights; set only when the second-to-last message is bound in
   * the reading state.
   */
  private MessageView lastMessageView;

  public StoryDetailAdapter(
      Context context,
      Theme theme,
      List<AMZNCharacter> characters,
      TextToSpeechController ttsController,
      PollyAudioController pollyAudioController,
      SimpleAudioController simpleAudioController,
      int focusFontSize,
      int historyFontSize,
      DialogOnTouchListener.StoryGestureDetectedListener messageViewListener,
      MessageView.MessageViewZoomImageListener listener) {
    // mContext must be an Activity, because the highlight callbacks cast it to post work with
    // runOnUiThread.
    mContext = context;
    mMessageViewTheme = theme;
    for (AMZNCharacter character : characters) {
      mChars.put(character.name, character);
    }
    UserManager userManager = ((DialogApplication) context.getApplicationContext()).getUserManager();
    mSettings = userManager.getCurrentProfileManager().getCurrentProfileSettings();
    mCurrentStoryManager = userManager.getCurrentStoryManager();
    mTTSController = ttsController;
    mPollyAudioController = pollyAudioController;
    mSimpleAudioController = simpleAudioController;
    mMessageViewListener = messageViewListener;
    mListener = listener;
    mFocusFontSize = focusFontSize;
    mHistoryFontSize = historyFontSize;
    mMessages = new ArrayList<>();
    mLayoutInflater = LayoutInflater.from(context);
    // Registers this adapter for Polly playback events; the registration is undone on detach and
    // redone on attach.
    mPollyAudioController.setOnWordStartedListener(this);
    mPollyAudioController.setOnStoppedListener(this);
    mPollyAudioController.setOnCompletionListener(this);
  }


  public class MessageViewHolder extends RecyclerView.ViewHolder {

    private MessageView mMessageView;

    public MessageViewHolder(View itemView) {
      super(itemView);
      mMessageView = (MessageView) itemView.findViewById(R.id.message_view);
      mMessageView.setClickable(true);
    }

    public void bind(Message message, AMZNCharacter character, MessageView.ReadStatus readStatus) {
      mMessageView.bind(
          mMessageViewTheme,
          message,
          character,
          readStatus,
          mMessageViewListener,
          getLayoutPosition(),
          mListener,
          mCurrentStoryManager.getCurrentStoryDetails().avatarBubbleType,
          mFocusFontSize,
          mHistoryFontSize);
    }
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    // Clears the Polly callbacks so playback no longer reaches this adapter or its views while it
    // is detached.
    mPollyAudioController.setOnWordStartedListener(null);
    mPollyAudioController.setOnStoppedListener(null);
    mPollyAudioController.setOnCompletionListener(null);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    mPollyAudioController.setOnWordStartedListener(this);
    mPollyAudioController.setOnStoppedListener(this);
    mPollyAudioController.setOnCompletionListener(this);
    // With this set, the layout manager recycles its children when the RecyclerView is detached,
    // which runs onViewRecycled and so cleanup on each MessageView.
    if(recyclerView.getLayoutManager() instanceof LinearLayoutManager){
      ((LinearLayoutManager)recyclerView.getLayoutManager()).setRecycleChildrenOnDetach(true);
    }
  }

  @Override
  public void onViewRecycled(MessageViewHolder holder) {
    super.onViewRecycled(holder);
    holder.mMessageView.cleanup();
  }

  @Override
  public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = mLayoutInflater.inflate(R.layout.single_message_view, parent, false);
    return new MessageViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(MessageViewHolder holder, int position) {
    final Message message = mMessages.get(position);
    final MessageView.ReadStatus readStatus = getReadStatus(position);
    holder.bind(message, mChars.get(message.name), readStatus);
    // Only the second-to-last row is remembered for highlighting, and only while it is in the
    // reading state.
    if (readStatus == MessageView.ReadStatus.reading && position == mMessages.size() - 2) {
      lastMessageView = holder.mMessageView;
    }
    // Every bind can start narration, so rebinding a reading row reads it aloud again.
    readMessage(message, readStatus);
    // Sends accessibility focus to the newest row's wrapper when it shows in the loading state.
    if (readStatus == MessageView.ReadStatus.loading) {
      holder.mMessageView.findViewById(R.id.message_view_wrapper)
          .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
  }

  /**
   * With no-tap off and five messages, positions 0 to 2 are read, 3 is reading and 4 is loading.
   * With no-tap on, every position is reading.
   */
  private MessageView.ReadStatus getReadStatus(int position) {
    if (isFadeContent(position)) {
      return MessageView.ReadStatus.read;
    } else if (isThemeContent(position) && isHideContent(position)) {
      return MessageView.ReadStatus.loading;
    }
    return MessageView.ReadStatus.reading;
  }

  private boolean isNoTapEnabled() {
    return mSettings.isNoTapEnabled();
  }

  private boolean isFadeContent(int position) {
    return !isNoTapEnabled() && !isLastPosition(position) && !(position == getLastPosition() - 1);
  }

  private boolean isThemeContent(int position) {
    return isNoTapEnabled() || isLastPosition(position) || (position == getLastPosition() - 1);
  }

  private boolean isHideContent(int position) {
    return !isNoTapEnabled() && isLastPosition(position);
  }

  private boolean isLastPosition(int position) {
    return position == getItemCount() - 1;
  }

  /**
   * Stops current speech before changing the list, so narration of the old row cannot run on into
   * the new one.
   */
  public void addMessage(final Message message) {
    stopSpeaking();
    // A message without a portrait background takes both backgrounds from the previous message;
    // the first message keeps its own.
    if (TextUtils.isEmpty(message.bgImagePortrait) && getLastPosition() >= 0) {
      message.bgImageLandscape = mMessages.get(getLastPosition()).bgImageLandscape;
      message.bgImagePortrait = mMessages.get(getLastPosition()).bgImagePortrait;
    }

    mMessages.add(message);
    notifyItemInserted(getLastPosition());

    // The former last row now becomes reading and the row before it becomes read, so both are
    // rebound. With two messages, the second call gets position -1.
    if (getItemCount() > 1) {
      notifyItemChanged(getLastPosition() - 1);
      notifyItemChanged(getLastPosition() - 2);
    }
  }

  public void removeMessage() {
    stopSpeaking();
    mMessages.remove(getLastPosition());
    // After the removal, getItemCount() equals the index the removed item had.
    notifyItemRemoved(getItemCount());
    // Rebinds the new last two rows so their read states match their new positions.
    notifyItemChanged(getLastPosition() - 1);
    notifyItemChanged(getLastPosition());
  }

  public void clear() {
    mMessages.clear();
    notifyDataSetChanged();
  }

  private void stopSpeaking() {
    mTTSController.stop();
    mPollyAudioController.stop();
  }

  /**
   * Speaks nothing when no-tap is on, or when neither read-along nor voice accessibility is on,
   * and nothing for rows that are not in the reading state.
   */
  private void readMessage(Message message, MessageView.ReadStatus readStatus) {
    if (!isNoTapEnabled() && (mSettings.getIsReadAlong() || DialogApplication.getUtils().isVoiceAccessibilityEnabled())) {

      // valueOf throws IllegalArgumentException if the upper-cased type matches no MessageType
      // constant.
      if (readStatus == MessageView.ReadStatus.reading && MessageView.MessageType.valueOf(
          message.type.toUpperCase()) == MessageView.MessageType.IMAGE) {
        // For an image, the background clip plays only with read-along on, and the alt text is
        // spoken only with voice accessibility on; both can run together.
        if (mSettings.getIsReadAlong() && !TextUtils.isEmpty(message.bgAudio)) {
          try {
            mSimpleAudioController.speak(mCurrentStoryManager.getAudioPath(message.bgAudio));
          } catch (IOException e) {
            Log.e(TAG, "Failed to play audio");
          }
        }
        if (DialogApplication.getUtils().isVoiceAccessibilityEnabled()) {
          mTTSController.speak(message.altText, false);
        }
      } else if (readStatus == MessageView.ReadStatus.reading && MessageView.MessageType.valueOf(
          message.type.toUpperCase()) == MessageView.MessageType.TEXT) {
        // A text message uses Polly audio only when it has a pollyId and read-along is on; every
        // other case falls back to text-to-speech.
        if (!TextUtils.isEmpty(message.pollyId) && mSettings.getIsReadAlong()) {
          final String audioPath = mCurrentStoryManager.getAudioPath(message.pollyId);
          if (audioPath != null) {
            try {
              mPollyAudioController.speak(
                  mCurrentStoryManager.getAudioPath(message.pollyId),
                  convertSpeechMarks(message.speechMarks),
                  false);
            } catch (IOException e) {
              // If the Polly file cannot be played, the message text is spoken instead.
              mTTSController.speak(message.text, false);
            }
          } else {
            Log.e(TAG, "Could not find Audio path for " + message.pollyId);
            mTTSController.speak(message.text, false);
          }
        } else {
          mTTSController.speak(message.text, false);
        }
      }
    }
  }

  /**
   * Copies network speech marks into the player's type, converting time, start and end with
   * Integer.valueOf; a null list gives null.
   */
  private List<SpeechMarkEnabledMediaPlayer.SpeechMark> convertSpeechMarks(List<SpeechMark> speechMarks) {
    List<SpeechMarkEnabledMediaPlayer.SpeechMark> result =
        (speechMarks == null) ? null : new ArrayList<SpeechMarkEnabledMediaPlayer.SpeechMark>();
    if (result != null) {
      for (SpeechMark sm : speechMarks) {
        result.add(
            new SpeechMarkEnabledMediaPlayer.SpeechMark(Integer.valueOf(sm.time), Integer.valueOf(sm.start),
                Integer.valueOf(sm.end), sm.value, sm.type));
      }
    }

    return result;
  }

  /**
   * Narrates the second-to-last message, the same row that onBindViewHolder treats as reading when
   * no-tap is off; fewer than two messages gives an index out of range.
   */
  public void readMostRecent() {
    readMessage(mMessages.get(getLastPosition() - 1), MessageView.ReadStatus.reading);
  }

  private int getLastPosition() {
    return getItemCount() - 1;
  }

  @Override
  public int getItemCount() {
    return mMessages.size();
  }

  public void addAll(List<AMZNStoryDetailResponse.Message> messages) {
    for (Message message : messages) {
      String bgImagePortrait = message.bgImagePortrait;
      // Same carry-over as addMessage, applied in order, so a run of messages without backgrounds
      // all inherit the last one seen.
      if (TextUtils.isEmpty(bgImagePortrait) && getLastPosition() >= 0) {
        message.bgImageLandscape = mMessages.get(getLastPosition()).bgImageLandscape;
        message.bgImagePortrait = mMessages.get(getLastPosition()).bgImagePortrait;
      }
      mMessages.add(message);
    }
    // Refreshes the whole list rather than single rows, so every row is rebound and its read state
    // worked out again.
    notifyDataSetChanged();
  }

  /**
   * Returns null for a negative position, and clamps a position past the end to the last message.
   * Portrait orientation returns the portrait image; any other orientation returns the landscape
   * one.
   */
  public String getBackgroundUrl(int lastVisibleItemPosition, int orientation) {
    if (lastVisibleItemPosition < 0) {
      return null;
    }
    if (lastVisibleItemPosition > getLastPosition()) {
      lastVisibleItemPosition = getLastPosition();
    }
    return orientation == Configuration.ORIENTATION_PORTRAIT ? mMessages.get(lastVisibleItemPosition).bgImagePortrait : mMessages.get(lastVisibleItemPosition).bgImageLandscape;
  }

  @Override
  public void wordStarted(final String word, final Integer start, final Integer end) {
    ((Activity) mContext).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (lastMessageView != null) {
          lastMessageView.highlightText(word, start, end);
        }
      }
    });
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    unHighlightAllTextFromLastMessage();
  }

  @Override
  public void onStopped(MediaPlayer player) {
    unHighlightAllTextFromLastMessage();
  }

  /**
   * Shared by completion and stop, so the highlight is cleared however playback ends; nothing
   * happens when no row is remembered.
   */
  private void unHighlightAllTextFromLastMessage() {
    ((Activity) mContext).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (lastMessageView != null) {
          lastMessageView.unhighlightText();
        }
      }
    });
  }
}
