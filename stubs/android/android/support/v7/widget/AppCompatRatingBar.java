// Stand-in for android.support.v7.widget.AppCompatRatingBar (appcompat-v7): the framework's RatingBar,
// falling back to the framework's rating bar style when the theme does not define the one asked for.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RatingBar;

public class AppCompatRatingBar extends RatingBar {
    public AppCompatRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, styleOrDefault(context, defStyleAttr));
    }

    private static int styleOrDefault(Context context, int defStyleAttr) {
        TypedValue value = new TypedValue();
        return defStyleAttr != 0 && context.getTheme().resolveAttribute(defStyleAttr, value, true)
                ? defStyleAttr : android.R.attr.ratingBarStyle;
    }
}
