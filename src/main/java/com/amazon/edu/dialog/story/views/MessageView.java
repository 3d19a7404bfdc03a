/*
 * Renders one story message (a character's text, an image, or an empty placeholder) inside an
 * inflated layout, styled from a Theme by whether it is loading, being read or already read. bind
 * is the entry point: it stores the model and font sizes and wraps the caller's gesture listener.
 * populateViews then fills content, layout, avatar, background and the loading animation in that
 * order, and toggleVisibility finally decides which child views show. highlightText and
 * unhighlightText rewrite the text from the stored original string, and cleanup detaches listeners
 * and stops the looping loading animation.
 */
package com.amazon.edu.dialog.story.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.bitmaps.transformation.GlideFlipHorizontalTransformation;
import com.amazon.edu.dialog.bitmaps.transformation.GlideRoundedCornerTransformation;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.AMZNCharacter;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse.Message;
import com.amazon.edu.dialog.story.MessageSizingHelper;
import com.amazon.edu.dialog.utils.DialogOnTouchListener;
import com.amazon.edu.dialog.utils.Theme;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * bind may be called repeatedly on the same instance; each call overwrites messageType,
 * originalText and the colours, and stops any running loading animation before starting a new one.
 */
public class MessageView extends FrameLayout {
	private static final String TAG = "MessageView";
	/**
	 * Wrapper opacity for read messages; every other status uses alphaReading, applied at the end
	 * of toggleVisibility.
	 */
	private static final float alphaRead = 0.5f;
	private static final float alphaReading = 1.0f;
	/**
	 * Looping loading animation; set only by setNextMessageAnimation for loading messages and
	 * reset to null by stopAnimation.
	 */
	private AnimatorSet animatorSet;

	/**
	 * Parsed in bind by upper-casing the model's type string; PLACEHOLD hides the bubble, avatars
	 * and progress views entirely.
	 */
	public enum MessageType {
		TEXT, IMAGE, PLACEHOLD
	}

	/**
	 * Loading shows the progress avatar instead of the bubble; read switches to history fonts and
	 * colours and dims the wrapper.
	 */
	public enum ReadStatus {
		loading, read, reading
	}

	private RelativeLayout mMessageWrapper;
	private View mMessageContainer;

	private TextView mCharacterName;
	private MessageTextView mMessageText;

	private LinearLayout mMessageExtraPaddingWrapper;
	private ImageView mMessageBackground;
	private ImageView mMessageSvg;
	private ImageView mImage;
	private ImageView mAvatarL;
	private ImageView mAvatarR;
	private ImageView mNextMessageAvatar;
	private ImageView mNextMessageCircle;

	private AMZNCharacter mMessageCharacter;
	private Message mMessageModel;

	private MessageType messageType;
	/**
	 * Unmodified message text, kept so each highlight starts from the plain string rather than
	 * from markup inserted by an earlier highlight.
	 */
	private String originalText;
	private String messageTextColor; // the color that should be used for the message text

	/**
	 * Hex digits without a leading '#', inserted into an HTML font tag by highlightText.
	 */
	private String highlightColor = "007AFF";
	/**
	 * Text sizes passed in by bind: the focus size is used for loading and reading messages, the
	 * history size for read ones.
	 */
	private int mFocusFontSize=0;
	private int mHistoryFontSize = 0;



	/**
	 * Implement this interface to listen for clicks on images
	 */
	public interface MessageViewZoomImageListener {
		/**
		 * Receives the bitmap currently shown in the image view and the URL stored in its tag.
		 */
		void zoomImage(Bitmap bitmap, String imageURL);
	}


	public MessageView(Context context) {
		this(context, null);
	}

	public MessageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates the layout into this frame and caches every child view once; the ids must exist in
	 * message_view or later calls on the null references throw.
	 */
	public MessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(getContext(), R.layout.message_view, this);

		mMessageWrapper = (RelativeLayout) findViewById(R.id.message_view_wrapper);

		mMessageContainer = findViewById(R.id.message_holder);

		mCharacterName = (TextView) findViewById(R.id.character_name);

		mMessageText = (MessageTextView) findViewById(R.id.message_text);

		mMessageExtraPaddingWrapper = (LinearLayout) findViewById(R.id.message_extra_padding_wrapper);

		mMessageBackground = (ImageView) findViewById(R.id.message_background);

		mMessageSvg = (ImageView) findViewById(R.id.message_svg);

		mImage = (ImageView) findViewById(R.id.message_image);

		// Limit image size to a fraction of the screen


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dimension must be declared as a float for getFloat to be meaningful; for example a
        // factor of 0.5 on a 1080x1920 screen caps images at 540 px wide and 960 px tall.
        TypedValue factor = new TypedValue();
        getContext().getResources().getValue(R.dimen.image_message_factor, factor, true);

        int maxH = (int) (metrics.heightPixels * factor.getFloat());
        int maxW = (int) (metrics.widthPixels * factor.getFloat());

        mImage.setMaxHeight(maxH);
        mImage.setMaxWidth(maxW);

		mAvatarL = (ImageView) findViewById(R.id.character_left);
		mAvatarR = (ImageView) findViewById(R.id.character_right);

		mNextMessageAvatar = (ImageView) findViewById(R.id.next_message_avatar);
		mNextMessageCircle = (ImageView) findViewById(R.id.next_message_circle);

		// The three inner views are hidden from accessibility, and the focusable container instead
		// speaks a combined description built in setMessageContent.
		mMessageText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		mCharacterName.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		mMessageContainer.setFocusable(true);

	}

	/**
	 * messageModel.type must name a MessageType ignoring case, and a non-null character's align
	 * must be L, R or C, otherwise valueOf throws IllegalArgumentException; position is only
	 * captured for tap callbacks.
	 */
	public void bind(Theme theme,Message messageModel, AMZNCharacter messageCharacter,
					 ReadStatus readStatus,
                     final DialogOnTouchListener.StoryGestureDetectedListener messageViewGestureListener,
					 int position, MessageViewZoomImageListener zoomImageListener,
                     String avatarBubbleType, int focusFontSize, int historyFontSize) {

		// For example type "image" becomes IMAGE; an unknown type throws before any view is
		// touched.
		final MessageType  messageType= java.lang.Enum.valueOf(MessageType.class, messageModel.type.toUpperCase());
		mMessageModel = messageModel;
		mMessageCharacter = messageCharacter;
		mFocusFontSize = focusFontSize;
		mHistoryFontSize = historyFontSize;


		// A new touch listener is built on every bind and captures this call's status, type and
		// position, so taps on a rebound view reflect the current message.
		mMessageWrapper.setOnTouchListener(new DialogOnTouchListener(getContext(),
                wrapGestureDetectedListener(readStatus, messageType, messageViewGestureListener, zoomImageListener, position)));

		// Messages without a character are treated as centre aligned, which later hides the name
		// and both avatars.
		Theme.Align align = messageCharacter != null ? Theme.Align.valueOf(messageCharacter.align)
				: Theme.Align.C;

		originalText = messageModel.text;

        // Must be assigned before populateViews because setMessageBackground reads this field
        // rather than a parameter.
        this.messageType = messageType;
		populateViews(readStatus, messageType, theme, messageViewGestureListener, align, messageCharacter, messageModel, avatarBubbleType);
		toggleVisibility(messageType, readStatus, align, messageCharacter);
	}

	/**
	 * Rebuilds the text as HTML with the range from begin to end wrapped in a font tag; end is
	 * clamped to the text length, and a begin at or past the length leaves the text unchanged. For
	 * example "Hello world" with begin 6 and end 20 becomes "Hello " + tagged "world". Only TEXT
	 * messages are changed.
	 */
	public void highlightText(final String text, final Integer begin, final Integer end) {
        if (messageType == MessageType.TEXT && begin < originalText.length()) {
            final String highlightedText = originalText.substring(0, begin) + "<font color='#" + highlightColor + "'>" +
                                    originalText.substring(begin, Math.min(end, originalText.length())) +
                                    "</font>" +
                                    originalText.substring(Math.min(end, originalText.length()));
            mMessageText.setText(Html.fromHtml(highlightedText));
        }
	}

	/**
	 * Restores the plain original text with the colour chosen at bind time, discarding any
	 * highlight markup.
	 */
	public void unhighlightText() {
        if(messageType == MessageType.TEXT) {
            mMessageText.setMessage(originalText,messageTextColor);
        }
	}

    /**
     * Width comes from the theme; height is either wrap_content keeping the image's aspect ratio,
     * or a square of the same width. It is only called for L or R alignment, which bind derives
     * only from a non-null character, so messageCharacter is dereferenced without checks.
     */
    private void setAvatarForAlignment(Theme theme, ImageView avatar, AMZNCharacter messageCharacter, String avatarBubbleType, Theme.Align align) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
        params.width = UiUtils.dipToPx(getResources(), theme.getAvatarWidth());
        // Anchors the avatar to the bubble's top or bottom edge, as the theme requests.
        if (theme.getAvatarPosition() == Theme.AvatarPosition.TOP) {
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.message_holder);
        } else {
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_holder);
        }

        // The theme's leading padding goes on the start side for left avatars and on the end side
        // for right ones, keeping the spacing mirrored.
        if (align == Theme.Align.L) {
            params.setMarginStart(UiUtils.dipToPx(getResources(), theme.getAvatarLeadingPadding()));
        } else {
            params.setMarginEnd(UiUtils.dipToPx(getResources(), theme.getAvatarLeadingPadding()));
        }

        if (theme.isAvatarUsesFullHeight()) {
            // If avatar uses full height, do wrap_content, and adjustViewBounds
            avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            avatar.setAdjustViewBounds(true);

            BitmapCache.loadBitmapIntoImageView(getContext(), messageCharacter.avatar, avatar);

        } else {

            // If avatar does not use full height, set a height using the width from the theme
            params.height = UiUtils.dipToPx(getResources(), theme.getAvatarWidth());

            // Transform bitmap
            if (Theme.AvatarBubbleType.valueOf(avatarBubbleType.toUpperCase()) == Theme.AvatarBubbleType.CIRCLE) {
                BitmapCache.loadBitmapIntoImageViewWithTransformation(getContext(), messageCharacter.avatar,
                        avatar, new GlideRoundedCornerTransformation(getContext(),
                                UiUtils.dipToPx(getResources(), theme.getAvatarWidth() / 2.0f),
                                UiUtils.dipToPx(getResources(), 2.0f),
                                messageCharacter.color));
            } else if (Theme.AvatarBubbleType.valueOf(avatarBubbleType.toUpperCase()) == Theme.AvatarBubbleType.ROUNDED) {
                BitmapCache.loadBitmapIntoImageViewWithTransformation(getContext(), messageCharacter.avatar,
                        avatar, new GlideRoundedCornerTransformation(getContext(),
                                UiUtils.dipToPx(getResources(), 12.0f),
                                UiUtils.dipToPx(getResources(), 2.0f),
                                messageCharacter.color));
            } else {
                // Any other bubble type loads the plain image, and on API 21 or later adds a 4 dp
                // shadow cast from the view's rectangular bounds.
                BitmapCache.loadBitmapIntoImageView(getContext(), messageCharacter.avatar, avatar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    avatar.setElevation(UiUtils.dipToPx(getResources(), 4.0f));
                    avatar.setClipToOutline(false);
                    avatar.setOutlineProvider(ViewOutlineProvider.BOUNDS);
                }
            }

        }
    }

	/**
	 * Centre-aligned messages get no avatar loaded; their avatar views are hidden later in
	 * toggleVisibility.
	 */
	private void setAvatarsForMessage(Theme theme, Theme.Align align, AMZNCharacter messageCharacter, String avatarBubbleType) {

		if (align == Theme.Align.L) {
            setAvatarForAlignment(theme, mAvatarL, messageCharacter, avatarBubbleType, align);
		} else if (align == Theme.Align.R) {
            setAvatarForAlignment(theme, mAvatarR, messageCharacter, avatarBubbleType, align);
		}
	}

	/**
	 * Fills the name and text, or the image; picks colours, fonts and sizes by read status; and
	 * builds the accessibility description read from the focusable container.
	 */
	private void setMessageContent(ReadStatus readStatus, MessageType messageType, Theme theme, Theme.Align align, AMZNCharacter messageCharacter, Message messageModel) {
		CurrentStoryManager currentStoryManager = ((DialogApplication) getContext().getApplicationContext())
				.getUserManager().getCurrentStoryManager();

		// ************************
		// Character name
		// ************************
        int nameFontColor;

		// && binds tighter than ||, so this reads as (loading or reading with a dynamic focus name
		// colour) or (read with a dynamic history name colour). In those cases the colour comes
		// per character from the story manager; otherwise the fixed history or focus colour is
		// parsed from hex.
		if (((readStatus == ReadStatus.reading) || (readStatus == ReadStatus.loading)) && theme.isFocusNameUsesDynamicColor()
                || readStatus == ReadStatus.read && theme.isHistoryNameUsesDynamicColor()) {
			nameFontColor = currentStoryManager.getColor(messageCharacter);
		} else {
            nameFontColor = UiUtils.colorFromHexString(readStatus == ReadStatus.read ?
                    theme.getHistoryNameColor() : theme.getFocusNameColor());
		}
		mCharacterName.setTextColor(nameFontColor);

		// Words become tappable spans only on the message being read, and only while this view is
		// clickable.
		mMessageText.setIsSpannable((readStatus == ReadStatus.reading)
									&& this.isClickable());

		switch (messageType) {
		case TEXT:
		{
			// Characterless messages get an empty name and no " says. " suffix.
			String name = messageCharacter != null ? messageCharacter.name :  "";
			String nameSays = messageCharacter != null ? " says. " :  "";


			// An empty name, from a null character or one whose name is empty, picks the narrator
			// text colour for every read status; named characters get the history or focus colour.
			if (name.isEmpty()) {
				messageTextColor = theme.getNarratorTextColor();
			} else {
                if (readStatus == ReadStatus.read) {
                    messageTextColor = theme.getHistoryTextColor();
                } else {
				messageTextColor = theme.getFocusTextColor();
                }
			}

			mCharacterName.setText(name);
            mCharacterName.setTextSize(
            		readStatus.equals(ReadStatus.read) ?
            				theme.getHistoryNameFontSize() : theme.getFocusNameFontSize());
			mMessageText.setMessage(messageModel.text, messageTextColor);
            // The text size comes from the sizes passed to bind rather than from the theme's font
            // sizes.
            mMessageText.setTextSize(
            		readStatus.equals(ReadStatus.read) ?
            				(float) mHistoryFontSize :
            				mFocusFontSize);

			// Set fonts
			Typeface historyNameTypeface = getTypeface(theme.getHistoryNameFontName());
			// Each name goes through getTypeface, so an enabled profile font override replaces all
			// of them.
			Typeface historyTextTypeface = getTypeface(theme.getHistoryTextFontName());
			Typeface focusNameTypeface = getTypeface(theme.getFocusNameFontName());
			Typeface focusTextTypeface = getTypeface(theme.getFocusTextFontName());


			mMessageText.setTypeface(readStatus.equals(ReadStatus.read) ?
					historyTextTypeface : focusTextTypeface);
			mCharacterName.setTypeface(readStatus.equals(ReadStatus.read) ?
					historyNameTypeface : focusNameTypeface);
            // Centre-aligned text is drawn italic on top of whichever typeface was just chosen.
            if (align == Theme.Align.C){
                mMessageText.setTypeface(mMessageText.getTypeface(),Typeface.ITALIC);
            }

			// The description reads name, " says. ", then the text, e.g. "Owl says. Hello"; an
			// optional suffix from the model is appended with each '*' turned into a space, and a
			// null suffix adds nothing.
			mMessageContainer.setContentDescription(name + nameSays + messageModel.text + (messageModel.duplicateContentFix == null? "" : messageModel.duplicateContentFix.replace("*"," ")));

		}
            break;
		case IMAGE:

			// For images the message text holds the image URL; it is loaded with rounded corners
			// and also stored as a tag, so a tap can pass it to the zoom listener.
			BitmapCache.loadBitmapIntoImageViewWithTransformation(this.getContext(),
					messageModel.text, mImage,
					new GlideRoundedCornerTransformation(getContext(), R.dimen.story_book_corners_radius, 0));
			// Only the image being read accepts input; toggleVisibility applies the same enabled
			// state again.
			if (readStatus == ReadStatus.reading) {
				mImage.setEnabled(true);
			} else {
				mImage.setEnabled(false);
			}
			mImage.setTag(R.id.image_url, messageModel.text);
			// Images are described by their alt text plus the same optional suffix.
			mMessageContainer.setContentDescription(messageModel.altText + (messageModel.duplicateContentFix == null? "" : messageModel.duplicateContentFix.replace("*"," ")));
			break;
        // PLACEHOLD has no content to fill.
        default:
            break;
		}
	}

	/**
	 * The theme's start and end content paddings are mirrored: for L the start padding lies on the
	 * left, for R on the right, while centre messages use the narrator paddings.
	 */
	private void setMessageLayout(MessageType messageType, Theme theme, Theme.Align align) {
		RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) mMessageContainer.getLayoutParams();

		// Set bubble margins by alignment
		if (align == Theme.Align.L) {
			contentLayoutParams.setMarginStart(UiUtils.dipToPx(getResources(), theme.getBubbleLeadingPadding()));
			contentLayoutParams.setMarginEnd(0);
		} else if (align == Theme.Align.R) {
			contentLayoutParams.setMarginEnd(UiUtils.dipToPx(getResources(), theme.getBubbleLeadingPadding()));
			contentLayoutParams.setMarginStart(0);
		} else {
			contentLayoutParams.setMarginStart(0);
			contentLayoutParams.setMarginEnd(0);
		}

        // DO THE PADDING
		if (messageType == MessageType.TEXT) {
			int additionalLeftPadding;
			if (align == Theme.Align.L) {
				additionalLeftPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalContentPaddingStart());
			} else if (align == Theme.Align.R) {
				additionalLeftPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalContentPaddingEnd());
			} else {
				additionalLeftPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalNarratorContentPaddingStart());
			}
			int additionalRightPadding;
			if (align == Theme.Align.R) {
				additionalRightPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalContentPaddingStart());
			} else if (align == Theme.Align.L) {
				additionalRightPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalContentPaddingEnd());
			} else {
				additionalRightPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalNarratorContentPaddingEnd());
			}

			int additionalTopPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalContentPaddingTop());
			int additionalBottomPadding = UiUtils.dipToPx(getResources(), theme.getAdditionalContentPaddingBottom());

			mMessageExtraPaddingWrapper.setPadding(
					additionalLeftPadding,
					additionalTopPadding,
					additionalRightPadding,
					additionalBottomPadding);
		}
		// The minimum height tracks the avatar width; a 40 dp avatar gives a 43.6 dp minimum,
		// converted to pixels.
		int minHeightFromAvatar = UiUtils.dipToPx(getResources(), theme.getAvatarWidth() * 1.09f);

		mMessageContainer.setMinimumHeight(minHeightFromAvatar);
	}

	/**
	 * When the theme offers several sizes, chooses the bubble SVG by the message's predicted
	 * height: above the large threshold it tries the large URL, above the mid threshold the mid
	 * URL, and otherwise, or when those are empty, it falls back to the base URL. At each size a
	 * tablet URL wins on tablets, and centre alignment uses the narrator variants.
	 */
	private String getSVGUrl(Theme theme, Theme.Align align, ReadStatus readStatus) {

        // if text is large enough and multiple svgs are used, swap svg
        // Multiple resolution
        String svgUrl = "";

        if (theme.isUseMultipleSvgResolution()) {

            CurrentStoryManager currentStoryManager = ((DialogApplication) getContext().getApplicationContext())
                    .getUserManager().getCurrentStoryManager();

            // The predicted height uses the current story theme's text font size for this status,
            // not the sizes passed to bind.
            int msgFontSize = (int) ((readStatus == ReadStatus.read) ?
                    currentStoryManager.getCurrentTheme().getHistoryTextFontSize()
                    : currentStoryManager.getCurrentTheme().getFocusTextFontSize());

            float msgDisplayHeight = MessageSizingHelper.getExpectedMessageHeight(
                    getContext(), currentStoryManager, this.mMessageModel,
                    readStatus, msgFontSize);

            // based on expected message height decide which resource to use
            float largeHeightThreshold = getResources().getBoolean(R.bool.isTablet)
                    ? 250.f
                    : 350.0f;
            float midHeightThreshold = getResources().getBoolean(R.bool.isTablet)
                    ? 130.f
                    : 175.0f;


            // On phones the tablet branch leaves the empty string, so only the phone large URL is
            // tried.
            if (msgDisplayHeight > largeHeightThreshold) {
                // Try tablet large url
                svgUrl = getResources().getBoolean(R.bool.isTablet)
                        ? (align == Theme.Align.C
                         ? theme.getSvgNarratorLargeTabletUrl()
                         : theme.getSvgLargeTabletUrl())
                        : svgUrl;
                // If url is empty, set to phone equivallent
                svgUrl = svgUrl.isEmpty()
                        ? (align == Theme.Align.C
                        ? theme.getSvgNarratorLargeUrl()
                        : theme.getSvgLargeUrl())
                        : svgUrl;
            }

            // Also reached when the large URLs were empty, since any height above the large
            // threshold is above the mid one too.
            if (msgDisplayHeight > midHeightThreshold && svgUrl.isEmpty()) {

                svgUrl = getResources().getBoolean(R.bool.isTablet)
                        ? (align == Theme.Align.C
                        ? theme.getSvgNarratorMidTabletUrl()
                        : theme.getSvgMidTabletUrl())
                        : svgUrl;
                // If url is empty, set to phone equivallent
                svgUrl = svgUrl.isEmpty()
                        ? (align == Theme.Align.C
                        ? theme.getSvgNarratorMidUrl()
                        : theme.getSvgMidUrl())
                        : svgUrl;
            }

        }

        // The base fallback tries the tablet URL on tablets (narrator or regular), then the
        // narrator base URL for centre messages, then the regular base URL. The result stays empty
        // if the theme leaves all of these empty.
        if(svgUrl.isEmpty()){
                svgUrl = getResources().getBoolean(R.bool.isTablet)
                        ? (align == Theme.Align.C
                            ? theme.getSvgNarratorBaseTabletUrl()
                            : theme.getSvgBaseTabletUrl())
                        : svgUrl;

                svgUrl = (svgUrl.isEmpty() && align == Theme.Align.C)
                         ? theme.getSvgNarratorBaseUrl()
                        : svgUrl;

                svgUrl = svgUrl.isEmpty() ? theme.getSvgBaseUrl() : svgUrl;
        }
        return svgUrl;
	}


    	/**
    	 * Sets the wrapper's tinted backdrop, then picks one bubble style: none for placeholders,
    	 * a full-size image, none for non-text centre messages, a nine-patch resource, or a tinted
    	 * SVG.
    	 */
    	private void setMessageBackground(ReadStatus readStatus, Theme theme, Theme.Align align, AMZNCharacter messageCharacter) {

		// The tint is the character colour when dynamic, the narrator name colour for
		// characterless messages, or else the fixed theme colour, combined with the theme opacity.
		mMessageWrapper.setBackgroundColor(UiUtils.colorFromHexString(theme.isBubbleUsesDynamicColor()
				? messageCharacter != null ? messageCharacter.color
				: theme.getNarratorNameColor() : theme.getMessageBackgroundColor(),
                theme.getMessageBackgroundOpacity() ));

		// Reads the field set in bind, not a parameter.
		if (messageType == MessageType.PLACEHOLD) {

			// Make additional message details invisible for placeholder
			mMessageBackground.setVisibility(GONE);
			mMessageContainer.setBackgroundColor(Color.TRANSPARENT);
			mMessageContainer.setBackgroundResource(0);
			mMessageSvg.setVisibility(View.GONE); // Don't render svg

		} else {

			// Full size background
			if (theme.isFullSizeBackground()) {
				// Stretches the background image down to the bubble's bottom edge.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMessageBackground.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_holder);

				mMessageBackground.setVisibility(VISIBLE);
				String backgroundUrl;
				// Centre messages use the centre background only when the theme defines one.
				if (align == Theme.Align.C && !TextUtils.isEmpty(theme.getCenterBackgroundUrl())) {
					backgroundUrl = theme.getCenterBackgroundUrl();
				} else {
					backgroundUrl = theme.getBackgroundUrl();
				}
				if (!TextUtils.isEmpty(backgroundUrl)) {
					// The background artwork is used as-is for left messages and mirrored for
					// centre and right ones.
					if (align == Theme.Align.L) {
						BitmapCache.loadBitmapIntoImageView(getContext(), backgroundUrl, mMessageBackground);
					} else {
						BitmapCache.loadBitmapIntoImageViewWithTransformation(getContext(),
								backgroundUrl, mMessageBackground, new GlideFlipHorizontalTransformation(getContext()));
					}
				}
			} else if (messageType != MessageType.TEXT && align == Theme.Align.C) {
				// Non-text centre messages are drawn with no bubble at all, and the wrapper colour
				// set above is cleared too.
				mMessageBackground.setVisibility(GONE);
				mMessageContainer.setBackgroundColor(Color.TRANSPARENT);
				mMessageContainer.setBackgroundResource(0);
                mMessageWrapper.setBackgroundColor(Color.TRANSPARENT);
                mMessageWrapper.setBackgroundResource(0);
                mMessageSvg.setVisibility(View.GONE);
			} else {
				// 9 patch bubble
				if (theme.isHasBalloon()) {

                    mMessageBackground.setVisibility(GONE);

                    // The theme resolves the nine-patch resource id from alignment and read
                    // status.
                    int bgResId = theme.getBubbleResourceId(align, readStatus);

                    UiUtils.setBackground(getContext(), mMessageContainer, bgResId);

				} else {
					mMessageContainer.setBackgroundColor(Color.TRANSPARENT);
					mMessageContainer.setBackgroundResource(0);

					// Set SVG
					String svgUrl;
					mMessageSvg.setVisibility(VISIBLE);
					RelativeLayout.LayoutParams layoutParams =
							(RelativeLayout.LayoutParams) mMessageSvg.getLayoutParams();
					// The SVG stretches to the bubble's bottom, inset by the theme's top and
					// bottom bubble padding.
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_holder);

                    layoutParams.setMargins(0, UiUtils.dipToPx(getResources(), theme.getBubbleTopPadding()), 0, UiUtils.dipToPx(getResources(), theme.getBubbleBottomPadding()));

					// Set border color, based on character color
					String borderColor = theme.isBubbleUsesDynamicColor()
							? messageCharacter != null ? messageCharacter.color
							: theme.getNarratorNameColor() : theme.getBubbleBorderColor();

                    svgUrl = getSVGUrl(theme,align,readStatus);

					// Load and flip if right aligned
					BitmapCache.loadSVGIntoImageView((Activity) getContext(), svgUrl,
							theme.getBubbleTextureUrl(), borderColor,
							(align == Theme.Align.R), mMessageSvg);
				}
			}
		}
	}

	/**
	 * Any previous loop is stopped first, so rebinding to another status leaves no animation
	 * running; a new loop starts only for loading messages.
	 */
	private void setNextMessageAnimation(
			ReadStatus readStatus,
			Theme theme,
			MessageType messageType,
			AMZNCharacter messageCharacter
	) {
		stopAnimation();
		if (readStatus == ReadStatus.loading) {
			boolean showCircle = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Both branches set the same white circle drawable; the Resources form is used
				// below API 21.
				mNextMessageAvatar.setBackground(getContext().getDrawable(R.drawable.bg_circle_white));
			} else {
                mNextMessageAvatar.setBackground(getResources().getDrawable(R.drawable.bg_circle_white));
            }

			// A character with both a name and an avatar shows that avatar inside the pulse;
			// otherwise the image is cleared and only the white circle background pulses.
			if (messageCharacter != null
					&& !TextUtils.isEmpty(messageCharacter.name)
					&& !TextUtils.isEmpty(messageCharacter.avatar)) {
				// "free" progress drops the circle background, and below the circle only fades to
				// zero instead of rippling.
				if ("free".equals(theme.getAvatarProgressType())) {
					// If avatar progress is free, set background of progress to transparent and don't show circle
					mNextMessageAvatar.setBackgroundColor(Color.TRANSPARENT);
					showCircle = false;
				}
				// Load given avatar
				BitmapCache.loadBitmapIntoImageViewWithTransformation(
						getContext(),
						messageCharacter.avatar,
						mNextMessageAvatar,
						new GlideRoundedCornerTransformation(
								getContext(),
								R.dimen.story_next_message_anim_avatar_corner_radius,
								0
						)
				);
			} else {
				// Clear avatar for generic progress
				mNextMessageAvatar.setImageDrawable(null);
			}
			// Avatar fades in and out while pulsing in scale
			long halfDuration = 1500;
			// In one cycle the avatar fades 0 to 1 to 0 and scales 0.9 to 1 to 0.9 over 1500 ms;
			// the circle starts at 1500 ms and runs 1200 ms, so a cycle lasts 2700 ms before the
			// listener restarts it.
			long quarterDuration = 1200;
			animatorSet = new AnimatorSet();

			Collection<Animator> animatorSetList = new ArrayList<Animator>();
			animatorSetList.add(createObjectAnimator(
					mNextMessageAvatar, 0, halfDuration, "alpha", 0.0f, 1.0f, 0.0f));
			animatorSetList.add(createObjectAnimator(
					mNextMessageAvatar, 0, halfDuration, "scaleX", 0.9f, 1.0f, 0.9f));
			animatorSetList.add(createObjectAnimator(
					mNextMessageAvatar, 0, halfDuration, "scaleY", 0.9f, 1.0f, 0.9f));

			if (showCircle) {
				// After the avatar pulse, fade out and scale up the circle
				animatorSetList.add(createObjectAnimator(
						mNextMessageCircle, halfDuration, quarterDuration, "alpha", 1.0f, 0.0f));
				animatorSetList.add(createObjectAnimator(
						mNextMessageCircle, halfDuration, quarterDuration, "scaleX", 0.8f, 1.0f));
				animatorSetList.add(createObjectAnimator(
						mNextMessageCircle, halfDuration, quarterDuration, "scaleY", 0.8f, 1.0f));
			} else {
				// A single value animates the circle from its current alpha to 0, keeping it
				// invisible.
				animatorSetList.add(createObjectAnimator(
						mNextMessageCircle, halfDuration, quarterDuration, "alpha", 0.0f));
			}

            animatorSet.playTogether(animatorSetList);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
			// Restarting from onAnimationEnd makes the set loop forever; stopAnimation must remove
			// this listener before cancelling, because cancel also ends the set and would restart
			// it.
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
					animatorSet.start();
				}
            });
			animatorSet.start();
		}
	}

	/**
	 * Listeners are removed first so cancel's end callback cannot restart the loop; the reference
	 * is then dropped so the next bind starts fresh.
	 */
	private void stopAnimation() {
		if (animatorSet != null) {
			animatorSet.removeAllListeners();
			animatorSet.cancel();
			animatorSet = null;
		}
	}

	/**
	 * Steps run in a fixed order: content, layout, avatars, background, word selection, then
	 * animation. toggleVisibility runs after this in bind and can override visibilities set here,
	 * such as the SVG for loading messages.
	 */
	private void populateViews(ReadStatus readStatus, MessageType messageType, Theme theme, final DialogOnTouchListener.StoryGestureDetectedListener messageViewGestureListener, Theme.Align align, AMZNCharacter messageCharacter, Message messageModel, String avatarBubbleType) {

		setMessageContent(readStatus, messageType, theme, align, messageCharacter, messageModel);
		setMessageLayout(messageType, theme, align);
		setAvatarsForMessage(theme, align, messageCharacter, avatarBubbleType);
		setMessageBackground(readStatus, theme, align, messageCharacter);
		// Word selection only for reading and read messages
		if (readStatus == ReadStatus.reading || readStatus == ReadStatus.read) {
			mMessageText.setOnWordSelectedListener(messageViewGestureListener);
		} else {
			mMessageText.setOnWordSelectedListener(null);
		}
		setNextMessageAnimation(readStatus, theme, messageType, messageCharacter);
	}


	/**
	 * Maps a theme font name to an application typeface under fonts/; when the profile enables the
	 * font override, one fixed override font replaces every requested name.
	 */
	private Typeface getTypeface(String requestedTypefaceName) {
		DialogApplication dlgApp = (DialogApplication)this.getContext().getApplicationContext();
		PersistentProfileSettingsModel profileSettings = dlgApp.getUserManager().getCurrentProfileManager()
				.getCurrentProfileSettings();

		Typeface retval = null;

		if(profileSettings.isFontOverrideEnabled()) {
			retval = dlgApp.getCustomTypeface("fonts/"+ Theme.fontNameToFileName("OpenDyslexic-Regular"));
		} else {
			retval = dlgApp.getCustomTypeface("fonts/" + requestedTypefaceName);
		}
		return retval;
	}

	/**
	 * Placeholders hide everything and clear the wrapper colour. Otherwise loading shows only the
	 * progress views, names appear for non-centre messages, exactly one of text or image shows by
	 * type, and each avatar shows on its own side once the message is not loading.
	 */
	private void toggleVisibility(MessageType type, ReadStatus readStatus, Theme.Align align, AMZNCharacter messageCharacter) {
		mImage.setEnabled(type == MessageType.IMAGE && readStatus == ReadStatus.reading);

		if (type == MessageType.PLACEHOLD) {
			mMessageContainer.setVisibility(View.GONE);

			mAvatarR.setVisibility(View.GONE);
			mAvatarL.setVisibility(View.GONE);
			mNextMessageAvatar.setVisibility(View.GONE);
			mNextMessageCircle.setVisibility(View.GONE);

			mMessageSvg.setVisibility(View.GONE);

			mMessageWrapper.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// For example, a loading R message hides the container and both avatars and shows the
			// progress avatar and circle.
			mMessageContainer.setVisibility(readStatus == ReadStatus.loading ? GONE : VISIBLE);
			mNextMessageAvatar.setVisibility(readStatus == ReadStatus.loading ? VISIBLE : GONE);
			mNextMessageCircle.setVisibility(readStatus == ReadStatus.loading ? VISIBLE : GONE);
			mCharacterName.setVisibility(align != Theme.Align.C ? VISIBLE : GONE);

			mMessageText.setVisibility(type == MessageType.TEXT ? VISIBLE : GONE);
			mImage.setVisibility(type == MessageType.IMAGE ? VISIBLE : GONE);

			mAvatarL.setVisibility(align == Theme.Align.L && readStatus != ReadStatus.loading ? VISIBLE : GONE);
			mAvatarR.setVisibility(align == Theme.Align.R && readStatus != ReadStatus.loading ? VISIBLE : GONE);


            // Loading cells also drop the SVG and the wrapper tint set by setMessageBackground.
            if (readStatus == ReadStatus.loading) {
                mMessageSvg.setVisibility(GONE);

                // Remove the background for loading cells
                mMessageWrapper.setBackgroundColor(Color.TRANSPARENT);
            }

			// Read messages are drawn at half opacity; loading and reading ones are fully opaque.
			mMessageWrapper.setAlpha(readStatus.equals(ReadStatus.read) ? alphaRead : alphaReading);


		}
	}

    /**
     * Detaches the listeners that bind installed and stops the loading loop; a later bind installs
     * them again.
     */
    public void cleanup() {
        // Unregister listeners and cancel any animations
        mMessageText.setOnWordSelectedListener(null);
        mMessageWrapper.setOnTouchListener(null);
        stopAnimation();
    }

    /**
     * Taps report this message's index and image taps open a zoom, while long taps and swipes pass
     * straight through to the caller's listener.
     */
    private DialogOnTouchListener.StoryGestureDetectedListener wrapGestureDetectedListener(final ReadStatus readStatus, final MessageType messageType, final DialogOnTouchListener.StoryGestureDetectedListener messageViewGestureListener, final MessageViewZoomImageListener zoomImageListener, final int itemIndex) {
        return new DialogOnTouchListener.StoryGestureDetectedListener() {

            public void onTap(int position) {
                // If tap on loading message, tap as if text message
                if (readStatus == ReadStatus.loading) {
                    messageViewGestureListener.onTap(itemIndex);
                } else {
                    // PLACEHOLD has no case, so taps on placeholders do nothing.
                    switch (messageType) {
                        case TEXT: {
                            messageViewGestureListener.onTap(itemIndex);
                            break;
                        }
                        case IMAGE: {
                            // A drawable that is not a BitmapDrawable throws ClassCastException,
                            // and a null drawable throws NullPointerException at getBitmap; both
                            // are only logged.
                            try {
                                Drawable imageDrawable = mImage.getDrawable();
                                Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
                                String imageURL = (String) mImage.getTag(R.id.image_url);
                                zoomImageListener.zoomImage(bitmap, imageURL);
                            } catch (ClassCastException e) {
                                Log.e(TAG, "Tapped on image before bitmap was set");
                            } catch (NullPointerException e) {
                                Log.e(TAG, "No drawable on given view");
                            }
                            break;
                        }
                    }
                }
            }

            public void onLongTap(MotionEvent e) {
                messageViewGestureListener.onLongTap(e);
            }
            public void onSwipeDown() {
                messageViewGestureListener.onSwipeDown();
            }
            public void onSwipeUp() {
                messageViewGestureListener.onSwipeUp();
            }
        };
    }

	/**
	 * Values are keyframes, so three values animate up and back again; a zero delay is left unset.
	 */
	private ObjectAnimator createObjectAnimator(View view, long startDelay, long duration, String property, float... values) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, values).setDuration(duration);
		if (startDelay > 0) {
			animator.setStartDelay(startDelay);
		}
		return animator;
	}
}
