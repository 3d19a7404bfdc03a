/*
 * Loads pictures and SVG files through BitmapCache into 48×48 ImageViews of a Robolectric
 * activity, with native graphics so the decoded bitmaps have real pixels to check. Remote pictures
 * come from a ReplacementServer shared by the class. shown() waits until a view holds a
 * BitmapDrawable and returns its bitmap, so every pixel assertion reads what BitmapCache finally
 * set.
 */
package com.amazon.edu.dialog.bitmaps;

import static com.amazon.edu.dialog.AppDriver.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.amazon.edu.dialog.bitmaps.transformation.GlideRoundedCornerTransformation;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ReplacementServer;

/** Pictures and SVG bubbles loaded through BitmapCache, as the reader's messages load them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapsTest {

    /**
     * Started once for the class, in startServer, and stopped once, in stopServer.
     */
    private static ReplacementServer sServer;

    private Activity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ReplacementServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() {
        // setup() takes the fresh activity through create, start and resume, so views can be built
        // and loads can run against it.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ImageView imageView() {
        ImageView view = new ImageView(mActivity);
        // Gives each view a 48×48 size, so the loader has target dimensions to load into.
        view.layout(0, 0, 48, 48);
        return view;
    }

    private static Bitmap shown(final ImageView view) throws InterruptedException {
        settle(() -> view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * The same URL is loaded three times with different transformations; each view must show its
     * own transformation's result, not a bitmap cached for another one.
     */
    @Test
    public void aPictureRoundedTwiceGetsEachTransformationsBorderAndCorners() throws Exception {
        String picture = sServer.httpUrl() + "/static/img/stories/dragon.png";
        ImageView red = imageView();
        ImageView blue = imageView();
        ImageView square = imageView();
        BitmapCache.loadBitmapIntoImageViewWithTransformation(mActivity, picture, red,
                new GlideRoundedCornerTransformation(mActivity, 12f, 4f, "ff0000"));
        // The red view is waited for before the other two loads start, so its bitmap already
        // exists when the same picture is requested again.
        Bitmap redShown = shown(red);
        BitmapCache.loadBitmapIntoImageViewWithTransformation(mActivity, picture, blue,
                new GlideRoundedCornerTransformation(mActivity, 12f, 4f, "0000ff"));
        BitmapCache.loadBitmapIntoImageViewWithTransformation(mActivity, picture, square,
                new GlideRoundedCornerTransformation(mActivity, 0f, 4f, "0000ff"));

        // Row 1 at the horizontal middle lies in the top border, so it must carry the red
        // transformation's colour.
        assertEquals(Color.RED, redShown.getPixel(redShown.getWidth() / 2, 1));
        Bitmap blueShown = shown(blue);
        assertEquals(Color.BLUE, blueShown.getPixel(blueShown.getWidth() / 2, 1));
        // With a first argument of 12 the corner pixel (1, 1) is transparent; with 0 for the
        // square view the same pixel is blue, so that argument decides the corner cut.
        assertEquals(Color.TRANSPARENT, blueShown.getPixel(1, 1));
        assertEquals(Color.BLUE, shown(square).getPixel(1, 1));
    }

    @Test
    public void anSvgWithoutAStyleBlockIsDrawnWithItsOwnColours() throws Exception {
        // A 48×48 SVG with a green background and a black 4-unit stroke on a square inset by 2;
        // the stroke therefore covers x from 0 to 4, which holds pixel (2, 24).
        File svg = new File(mActivity.getCacheDir(), "bubble.svg");
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\">"
                + "<rect id=\"background\" width=\"48\" height=\"48\" fill=\"#00ff00\"/>"
                + "<rect id=\"border\" x=\"2\" y=\"2\" width=\"44\" height=\"44\" fill=\"none\" stroke=\"#000000\" stroke-width=\"4\"/>"
                + "</svg>").getBytes(StandardCharsets.UTF_8));
        ImageView bordered = imageView();
        ImageView patterned = imageView();
        // One load passes a colour and no pattern; the other passes a pattern path and a 4×4
        // bitmap but no colour. Both must still show the SVG's own black and green.
        BitmapCache.loadSVGIntoImageView(mActivity, svg.getPath(), null, "e35d4f", false, bordered);
        BitmapCache.loadSVGIntoImageView(mActivity, svg.getPath(), "/static/img/themes/paper.png", null,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false, patterned);

        assertEquals(Color.BLACK, shown(bordered).getPixel(2, 24));
        assertEquals(Color.GREEN, shown(patterned).getPixel(24, 24));
    }
}
