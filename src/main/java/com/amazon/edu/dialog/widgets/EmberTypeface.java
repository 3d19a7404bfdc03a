/*
 * Enum of font assets; each font is loaded once and cached on its constant, so one Typeface is
 * shared across the process. init must run with a Context before getTypeface, which otherwise
 * throws IllegalStateException. Later init calls keep the first loaded font.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.graphics.Typeface;

public enum EmberTypeface {
    BOLD("fonts/AmazonEmber_Bd.ttf"),
    LIGHT("fonts/AmazonEmber_Lt.ttf"),
    MEDIUM("fonts/Amazon-Ember-Medium.ttf"),
    REGULAR("fonts/Amazon_Ember_Rg.ttf"),
    HEAVY("fonts/AmazonEmber_He.ttf");

    private final String mFontLocation;
    private Typeface mTypeface;

    EmberTypeface(String fontLocation) {
        mFontLocation = fontLocation;
    }

    public void init(final Context context) {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getAssets(), mFontLocation);
        }
    }

    public Typeface getTypeface() {
        if (mTypeface == null) {
            throw new IllegalStateException("Font was not loaded");
        }

        return mTypeface;
    }
}
