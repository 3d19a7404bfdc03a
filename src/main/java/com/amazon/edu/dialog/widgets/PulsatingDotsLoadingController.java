/*
 * Draws three dots in a row whose scale and transparency pulse on staggered, repeating animators.
 * Each animator writes its dot's slot in scaleFloats or alphaInts and asks for a redraw, and draw
 * reads those slots. These arrays are the state shared between the animation callbacks and
 * drawing. The align field picks which end the fade starts from and how far from the left the
 * first dot sits. reverse changes align for drawing only, because the fade delays are fixed when
 * the animations are created.
 */
package com.amazon.edu.dialog.widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import com.amazon.edu.dialog.utils.Theme;

import java.util.ArrayList;
import java.util.List;

public class PulsatingDotsLoadingController extends BaseLoadingController {


    public Theme.Align align = Theme.Align.L;
    public static final int ALPHA = 255;
    public static final float SCALE = 1.0f;
    private float[] scaleFloats = new float[]{SCALE, SCALE, SCALE};
    private int[] alphaInts = new int[]{ALPHA, ALPHA, ALPHA};
    private float radiusLeft,radiusCenter,radiusRight,circleSpacing;

    /**
     * The arguments are diameters; they are halved and stored as radii, e.g. 12 becomes 6.
     */
    public PulsatingDotsLoadingController(float radiusLeft,float radiusCenter,float radiusRight,float circleSpacing){
        this.radiusLeft = radiusLeft / 2.0F;
        this.radiusCenter = radiusCenter / 2.0F;
        this.radiusRight = radiusRight / 2.0F;
        this.circleSpacing = circleSpacing;
    }

    public static float getItself(float original,float reverse){
        return original;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The first dot's centre is offset from the left edge by the smaller end radius for L, and
        // by the larger one for any other alignment.
        float translateX = align == Theme.Align.L ? Math.min(radiusLeft,radiusRight) : Math.max(radiusLeft, radiusRight);
        float translateY = getHeight() / 2;
        for (int i = 0; i < 3; i++) {
            float radius;
            switch (i){
                case 0:
                    radius = radiusLeft;
                    break;
                case 1:
                    radius = radiusCenter;
                    break;
                case 2:
                    radius = radiusRight;
                    break;
                default:
                    radius = radiusLeft;
                    break;
            }
            canvas.save();
            canvas.translate(translateX, translateY);
            // Next centre = this centre + this dot's diameter + spacing; e.g. radii 6, 8, 6 with
            // spacing 4 and a start of 6 give centres 6, 22 and 42.
            translateX = radius * 2 + translateX + circleSpacing;
            paint.setAlpha(alphaInts[i]);
            // Scaling after the translation shrinks the dot about its own centre.
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            paint.setAlpha(alphaInts[i]);
            canvas.drawCircle(0, 0,radius,paint);
            // restore undoes this dot's translate and scale, so each dot is placed from the
            // unmodified canvas.
            canvas.restore();
        }
    }

    @Override
    public List<Animator> createAnimation() {
        List<Animator> animationList = new ArrayList<Animator>();
        // The delays stagger the dots 180 ms apart; the reversed table makes the right dot fade
        // first for any alignment other than L.
        int[] startDelays = new int[]{120, 300, 480};
        int[] reverseStartDelays = new int[]{480, 300, 120};
        for (int i = 0; i < 3; i++) {
            final int index = i;

            // Scale goes from 1 to 0.3 and back over 1.6 s and repeats forever, since -1 means
            // infinite repeat.
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.3f, 1);
            scaleAnim.setDuration(1600);
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(startDelays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scaleFloats[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });

            // Alpha fades linearly from opaque to transparent over 1.5 s, then restarts. Because
            // this differs from the 1.6 s scale cycle, the two pulses drift apart over time.
            ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 0);
            alphaAnim.setInterpolator(new LinearInterpolator());
            alphaAnim.setDuration(1500);
            alphaAnim.setRepeatCount(-1);
            if (align == Theme.Align.L) {
                alphaAnim.setStartDelay(startDelays[i]);
            } else {
                alphaAnim.setStartDelay(reverseStartDelays[i]);
            }

            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphaInts[index] = (int) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            alphaAnim.start();
            animationList.add(scaleAnim);
            animationList.add(alphaAnim);
        }
        return animationList;
    }

    @Override
    public void reverse(Theme.Align align) {
        this.align = align;
        postInvalidate();
    }
}
