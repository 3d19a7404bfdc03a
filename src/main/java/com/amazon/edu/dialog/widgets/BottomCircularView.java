/*
 * Builds a bottom-anchored radial menu: a round action button plus four item views laid out along
 * an arc above the bottom centre of the screen. Tapping the button plays a rebound animation and,
 * as it starts, toggles the menu. Each toggle recomputes every item's position and hands the
 * centre point to the animation handler, which does the animating. Item positions live in ItemView
 * holders that are passed to that handler. The open flag is flipped when an animation is
 * requested, not when it ends. Single items can also be shown or hidden alone, using the same slot
 * they take in the full menu.
 */
package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.listeners.OnAnimationListener;
import com.amazon.edu.dialog.story.controllers.base.MenuController;
import com.amazon.edu.dialog.utils.UiUtils;
import com.amazon.edu.dialog.widgets.animation.BottomCircularAnimationHandler;
import com.amazon.edu.dialog.widgets.animation.MenuAnimationHandler;

import java.util.ArrayList;

public class BottomCircularView extends FrameLayout {
    /**
     * The arc spans 160 degrees starting at 190, so it ends at 350. Canvas angles run clockwise
     * from three o'clock, so the arc goes from just above the left side, over the top, to just
     * above the right side of the centre.
     */
    private static final int ANGLE_DELTA = 160;
    private static final int START_ANGLE = 190;
    private static final int END_ANGLE = START_ANGLE + ANGLE_DELTA;

    /**
     * Order matters: positions 0 to 3 here must match getItemViewIndex, and the position also
     * fixes each item's point on the arc.
     */
    private final ArrayList<ItemView> subItems;
    private final ImageView actionButton;
    /**
     * Arc radius in pixels, read from a dimension resource.
     */
    private final float radius;
    private final BottomCircularAnimationHandler animationHandler;

    /**
     * Set to true as soon as an opening is requested; it is flipped in toggle before the animation
     * finishes.
     */
    private boolean open = false;

    /**
     * Mutable holder for one menu view and its computed top-left position and size;
     * calculateSingleItemPosition fills it and it is then passed to the animation handler.
     */
    public class ItemView {
        public final View view;

        public ItemView(View view) {
            this.view = view;
        }

        /**
         * Top-left corner in pixels, placed so the view's centre sits on its arc point.
         */
        public int x;
        public int y;
        /**
         * Copied from the view's size each time positions are computed; it stays 0 until the view
         * has been laid out.
         */
        public int width = 0;
        public int height = 0;

        @Override
        public String toString() {
            return "ItemView{" +
                    "x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    public BottomCircularView(Context context) {
        this(context, null);
    }

    public BottomCircularView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomCircularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        subItems = new ArrayList<>(4);

        // Inflates the menu layout into this frame; the findViewById calls below depend on the ids
        // it defines.
        inflate(getContext(), R.layout.story_bottom_menu_circular, this);

        actionButton = (ImageView) findViewById(R.id.action_button);

        subItems.add(new ItemView(findViewById(R.id.read_along)));
        subItems.add(new ItemView(findViewById(R.id.tap_or_scroll)));
        subItems.add(new ItemView(findViewById(R.id.fav)));
        subItems.add(new ItemView(findViewById(R.id.glossary)));
        radius = getResources().getDimension(R.dimen.bottom_action_menu_radius);

        animationHandler = new BottomCircularAnimationHandler();
        animationHandler.setMenu(BottomCircularView.this);

        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Plays the rebound on the button and toggles the menu as that animation starts.
                UiUtils.reboundAnimation(actionButton,
                        new OnAnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                toggle();
                            }
                        });
            }
        });
    }

    /**
     * Mirrors the visibility onto the action button as well and schedules a redraw of it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        actionButton.setVisibility(visibility);
        actionButton.postInvalidate();
    }

    /**
     * Returns null for any button that has no slot in this menu.
     */
    public ItemView getItemView(MenuController.MenuButton button) {
        int index = getItemViewIndex(button);
        if (index == -1) {
            return null;
        } else {
            return getSubActionItems().get(index);
        }
    }

    /**
     * Maps a button to its slot in subItems; these numbers must match the add order in the
     * constructor. Any other value gives -1.
     */
    private int getItemViewIndex(MenuController.MenuButton button) {
        int index = -1;
        switch (button) {
            case READ_ALONG:
                index = 0;
                break;
            case TAP_OR_SCROLL:
                index = 1;
                break;
            case FAVORITE:
                index = 2;
                break;
            case GLOSSARY:
                index = 3;
                break;
        }
        return index;
    }

    public ArrayList<ItemView> getSubActionItems() {
        return subItems;
    }

    /**
     * Returns true whenever the menu is marked open, even if toggle skipped the close because an
     * animation was still running.
     */
    public boolean close() {
        boolean changed = false;
        if (open) {
            toggle();
            changed = true;
        }

        return changed;
    }

    public void setListener(MenuStateChangeListener listener) {
        animationHandler.setListener(listener);
    }

    /**
     * Shows the close icon while opening and the menu icon for every other action type.
     */
    public void stateChanged(MenuAnimationHandler.ActionType actionType) {
        if (actionType == MenuAnimationHandler.ActionType.OPENING) {
            actionButton.setImageResource(R.drawable.ic_bottom_menu_close);
        } else {
            actionButton.setImageResource(R.drawable.ic_bottom_menu);
        }
    }

    /**
     * Recomputes this item's spot from its own index, so it appears where it would sit in the full
     * menu. Does nothing for a button without a slot.
     */
    public void showSingleActionItem(MenuController.MenuButton menuButton) {
        ItemView item = getItemView(menuButton);
        if (item != null) {
            Point center = getActionViewCenter();
            int index = getItemViewIndex(menuButton);
            calculateSingleItemPosition(item, index, center);
            animationHandler.animateSingleItemOpen(item, center);
        }
    }

    public void hideSingleActionItem(MenuController.MenuButton menuButton) {
        ItemView item = getItemView(menuButton);
        if (item != null) {
            Point center = getActionViewCenter();
            int index = getItemViewIndex(menuButton);
            calculateSingleItemPosition(item, index, center);
            animationHandler.animationSingleItemClose(item, center);
        }
    }

    /**
     * Uses the default display's size, not this view's bounds, so the centre is the bottom middle
     * of the screen; e.g. a 1080x1920 size gives (540, 1920).
     */
    public Point getActionViewCenter() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return new Point(size.x / 2, size.y);
    }

    /**
     * Ignored while an animation runs, so the open flag and the animation direction stay in step.
     */
    private void toggle() {
        if (!animationHandler.isAnimating()) {
            // Positions are recomputed on every toggle so they use the views' current sizes.
            Point center = calculateItemPositions();
            if (open) {
                animationHandler.animateMenuClosing(center);
            } else {
                animationHandler.animateMenuOpening(center);
            }
            open = !open;
        }
    }

    /**
     * Places every item on the shared arc by its list index and returns the centre it used.
     */
    private Point calculateItemPositions() {
       Point center = getActionViewCenter();
       for (int i = 0; i < subItems.size(); i++) {
           calculateSingleItemPosition(subItems.get(i), i, center);
       }
       return center;
    }

    private void calculateSingleItemPosition(ItemView item, int itemIndex, Point center) {
        if (itemIndex != -1) {
            int divisor;
            // Divides the arc into size-1 gaps so the first and last items land on its ends. With
            // four items, fractions 0, 1/3, 2/3 and 1 give angles 190, about 243.3, about 296.7
            // and 350 degrees.
            if (subItems.size() <= 1) {
                divisor = subItems.size();
            } else {
                divisor = subItems.size() - 1;
            }

            // Square of side 2*radius centred on the screen point; the arc added to it is part of
            // the circle of that radius.
            RectF area = new RectF(center.x - radius, center.y - radius,
                    center.x + radius, center.y + radius);
            Path orbit = new Path();
            orbit.addArc(area, START_ANGLE, ANGLE_DELTA);
            PathMeasure measure = new PathMeasure(orbit, false);
            float[] coords = {0f, 0f};
            // Finds the point at the item's share of the arc length; coords receives its x and y
            // in pixels.
            measure.getPosTan((measure.getLength() * itemIndex) / divisor, coords, null);
            item.width = item.view.getWidth();
            item.height = item.view.getHeight();
            // Subtracting half the size centres the view on the arc point; e.g. a point at (400,
            // 1500) and a 100x80 view give (350, 1460).
            item.x = (int) coords[0] - (item.width / 2);
            item.y = (int) coords[1] - (item.height / 2);
        }
    }

    /**
     * Callback for menu opened and closed events, handed on to the animation handler through
     * setListener.
     */
    public interface MenuStateChangeListener {
        public void onCircularViewOpened();
        public void onCircularViewClosed();
    }
}
