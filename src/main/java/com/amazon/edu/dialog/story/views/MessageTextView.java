/*
 * Shows a message and makes each word a LongClickableSpan, handled by LongClickLinkMovementMethod,
 * whose taps, long presses and swipes go to a StoryGestureDetectedListener. setMessage stores the
 * raw text and the colour, then either builds the spans or sets plain text depending on
 * mIsSpannable. setTypeface rebuilds the spans so the typeface span matches. While building spans
 * it collects the words into definedWords, joining hyphenated words, and getDefinedWordsCsv
 * returns them joined by commas. When voice accessibility is on, taps go to
 * onMessageTextViewTapped for the whole view instead of to the single word.
 */
package com.amazon.edu.dialog.story.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.utils.DialogOnTouchListener;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.TextView;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text view to display story
 *
 */
public class MessageTextView extends TextView {

    /**
     * A colour of 0, which as an ARGB int is transparent black, counts as no colour, so no
     * per-word colour spans are added.
     */
    private static final int NO_COLOR = 0;

    private DialogOnTouchListener.StoryGestureDetectedListener mGestureDetectedListener;
    /**
     * Kept so that setTypeface can rebuild the spans from the same text.
     */
    private String mRawText = "";
    private int mTextColor = NO_COLOR;
    /**
     * Changing this with setIsSpannable takes effect only on the next setMessage or setTypeface
     * call.
     */
    private boolean mIsSpannable = true;

    private List<String> definedWords = new ArrayList<>();
    private Typeface mTypeface;

    public MessageTextView(Context context) {
        this(context, null);
    }

    public MessageTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads back the typeface set during super construction, so span rebuilding starts from
        // the typeface the attributes gave.
        mTypeface = getTypeface();
    }

    public void setMessage(String text, String defaultTextColor) {
        // The colour is parsed before any spans are built, because setSpannableText reads
        // mTextColor.
        mTextColor = UiUtils.colorFromHexString(defaultTextColor);
        mRawText = text;
        // The spannable path trims the text, but mRawText keeps the untrimmed text, and
        // setTypeface later rebuilds from that untrimmed text.
        if (mIsSpannable) {
            setSpannableText(text.trim());
        } else {
            setText(text);
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        mTypeface = tf;
        super.setTypeface(mTypeface);
        if (mIsSpannable) {
            // A rebuild is needed because the existing CustomTypefaceSpan still holds the old
            // typeface.
            setSpannableText(mRawText);
        }
    }

    public void setIsSpannable(boolean isSpannable) {
        this.mIsSpannable = isSpannable;
    }

    public void setOnWordSelectedListener(DialogOnTouchListener.StoryGestureDetectedListener gestureListener) {
        this.mGestureDetectedListener = gestureListener;
        // A null listener also removes the view's click listener.
        if (this.mGestureDetectedListener == null) {
            setOnClickListener(null);
        } else {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // if we are in talkback mode then handle tap directly on the text view
                    if (DialogApplication.getUtils().isVoiceAccessibilityEnabled()) {
                        MessageTextView.this.mGestureDetectedListener.onMessageTextViewTapped(MessageTextView.this);
                    }
                }
            });
        }
    }

    /**
     * Joins the words with commas and no spaces, the same separator AccessibleDefinitionsFragment
     * splits on. For example, [well-known, dog] gives "well-known,dog", and an empty list gives
     * "".
     */
    public String getDefinedWordsCsv() {
        StringBuilder message = new StringBuilder();
        boolean first = true;
        for (String w : definedWords) {
            if (!first) {
                message.append(",");
            } else {
                first = false;
            }
            message.append(w);
        }
        return message.toString();
    }

    private void setSpannableText(String rawText) {

        // The list is cleared before the empty check, so words from a previous message never
        // remain.
        definedWords.clear();
        if (TextUtils.isEmpty(rawText)) {
            setText(rawText);
            return;
        }


        setMovementMethod(LongClickLinkMovementMethod.getInstance());
        setText(rawText, BufferType.SPANNABLE);

        Spannable spans = (Spannable) getText();
        // The range ends at length() - 1, so the last character gets neither base span; for
        // example, in "Hi." only "Hi" is covered.
        spans.setSpan(new ForegroundColorSpan(getSolidColor()), 0, spans.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spans.setSpan(new CustomTypefaceSpan(mTypeface), 0, spans.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Word boundaries return words and the text between them as separate pieces; for example,
        // "Hi, you" yields "Hi", ",", " " and "you".
        BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
        iterator.setText(rawText);
        int start = iterator.first();
        LongClickableSpan previousSpan = null;
        int previousStart = -1;
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            String possibleWord = rawText.substring(start, end);
            // make each word clickable; a hyphen joins the previous word and the next one into a single word
            LongClickableSpan longClickableSpan = null;
            // A piece is a word when its first character is a letter or digit; spaces and
            // punctuation get no clickable span and are not collected.
            if (Character.isLetterOrDigit(possibleWord.charAt(0))) {
                longClickableSpan = getLongClickableSpan(possibleWord);

                definedWords.add(possibleWord);
                spans.setSpan(longClickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                previousSpan = longClickableSpan;
                previousStart = start;
            } else if (possibleWord.charAt(0) == '-' && !definedWords.isEmpty()
                    && Character.isLetterOrDigit(rawText.charAt(start - 1))
                    && end < rawText.length() && Character.isLetterOrDigit(rawText.charAt(end))) {
                // Hyphen join: for "well-known" the pieces are "well", "-" and "known". This step
                // takes "known", removes the "well" entry and its span, and then spans
                // "well-known" from the start of "well". With "a-b-c", "a-b" is joined again with
                // "c" the same way.
                start = end;
                end = iterator.next();
                if (end == BreakIterator.DONE) {
                    break;
                }
                possibleWord = rawText.substring(start, end);
                String completeWord = definedWords.get(definedWords.size() - 1);
                definedWords.remove(definedWords.size() - 1);
                spans.removeSpan(previousSpan);

                possibleWord = completeWord + "-" + possibleWord;

                longClickableSpan = getLongClickableSpan(possibleWord);

                definedWords.add(possibleWord);
                spans.setSpan(longClickableSpan, previousStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                previousSpan = longClickableSpan;
                // The start is reset to the start of the joined word, so the colour span below
                // covers the whole hyphenated word.
                start = previousStart;
            }
            // This colour span is applied to every piece, spaces and punctuation included, on top
            // of the base colour span.
            if (mTextColor != NO_COLOR) {
                ForegroundColorSpan color = new ForegroundColorSpan(mTextColor);
                spans.setSpan(color, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Each span keeps its word; the listener is read when an event happens, so a listener set
     * later still reaches spans already built.
     */
    private LongClickableSpan getLongClickableSpan(final String possibleWord) {
        return new LongClickableSpan() {
            @Override
            public void onLongClick(View widget) {
                if (MessageTextView.this.mGestureDetectedListener != null) {
                    MessageTextView.this.mGestureDetectedListener.onWordSelected(possibleWord);
                }
            }

            @Override
            public void onClick(View widget) {
                if (MessageTextView.this.mGestureDetectedListener == null) {
                    return;
                }
                // if we are in talkback mode then handle tap directly on the text view
                if (DialogApplication.getUtils().isVoiceAccessibilityEnabled()) {
                    MessageTextView.this.mGestureDetectedListener.onMessageTextViewTapped(MessageTextView.this);
                }
                else {
                    MessageTextView.this.mGestureDetectedListener.onWordTapped(possibleWord);
                }
            }

            // Swipes are passed on without the word.
            @Override
            public void onSwipeDown() {
                if (MessageTextView.this.mGestureDetectedListener != null) {
                    MessageTextView.this.mGestureDetectedListener.onSwipeDown();
                }
            }

            @Override
            public void onSwipeUp() {
                if (MessageTextView.this.mGestureDetectedListener != null) {
                    MessageTextView.this.mGestureDetectedListener.onSwipeUp();
                }
            }
        };
    }

}
