package com.amazon.edu.dialog.bitmaps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.support.annotation.AnimRes;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.bitmaps.transformation.GlideTransformation;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * A convenience class for caching HTTP image assets.
 */
public class BitmapCache {
	/**
	 * The bitmap configuration for rendering SVGs: ARGB_8888 on Android L or above,
	 * ARGB_4444 otherwise.
	 */
	public static final Bitmap.Config BITMAP_CONFIG = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);

	/**
	 * The bitmap format for Glide to decode into. This tells Glide to place the bitmap into memory
	 *  in our desired format.
	 */
	public static final DecodeFormat DECODE_FORMAT = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565);

	/**
	 * A cache of SVG files we've rasterized to a bitmap, along with decoded background textures.
	 * The original files are separately cached by Glide.
	 */
	private static final Map<SVGItem, Bitmap> svgCache = Collections.synchronizedMap(new TreeMap<SVGItem, Bitmap>());

	/**
	 * A convenience class to hold the information needed to uniquely identify an SVG file.
	 */
	private static class SVGItem implements Comparable<SVGItem> {
		String url;
		String backgroundPatternUrl;
		String borderColor;
		boolean flip;
		int width;
		int height;

		public SVGItem(String url, String backgroundPatternUrl, String borderColor, boolean flip, int width, int height) {
			this.url = url;
			this.backgroundPatternUrl = backgroundPatternUrl;
			this.borderColor = borderColor;
			this.flip = flip;
			this.width = width;
			this.height = height;
		}

		/**
		 * Only url feeds the hash, so items differing just in size, flip or colours share a hash.
		 * This stays consistent with equals, which also requires equal urls.
		 */
		@Override
		public int hashCode() {
			return url == null ? width : url.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			return !(other instanceof SVGItem) ? false :
					TextUtils.equals(url, ((SVGItem)other).url) &&
							TextUtils.equals(backgroundPatternUrl, ((SVGItem)other).backgroundPatternUrl) &&
							TextUtils.equals(borderColor, ((SVGItem)other).borderColor) &&
							width == ((SVGItem)other).width &&
							height == ((SVGItem)other).height &&
							flip == ((SVGItem)other).flip;
		}

		/**
		 * svgCache is a TreeMap, which finds keys through compareTo alone and never calls equals
		 * or hashCode. So this must return 0 exactly when every field matches. Fields are ordered
		 * by url, height, width, flip, pattern url, then border color.
		 */
		@Override
		public int compareTo(SVGItem other) {
			return equals(other) ? 0 :
					url != null && url.compareTo(other.url) != 0 ? url.compareTo(other.url) :
							new Integer(height).compareTo(other.height) != 0 ? new Integer(height).compareTo(other.height) :
									new Integer(width).compareTo(other.width) != 0 ? new Integer(width).compareTo(other.width) :
											new Boolean(flip).compareTo(other.flip) != 0 ? new Boolean(flip).compareTo(other.flip) :
													compareNullable(backgroundPatternUrl, other.backgroundPatternUrl) != 0
															? compareNullable(backgroundPatternUrl, other.backgroundPatternUrl) :
															compareNullable(borderColor, other.borderColor);
		}

		// Null-safe string comparison, ordering null first.
		private static int compareNullable(String first, String second) {
			// Null sorts first, for example (null, "a") gives -1, ("a", null) gives 1, and (null,
			// null) gives 0.
			return first == null ? (second == null ? 0 : -1) : second == null ? 1 : first.compareTo(second);
		}
	}

	/**
	 * Delete all the cached bitmaps on disk. Runs on a background thread.
	 */
	public static void clearDiskCache(final Context context) {
		// Glide requires clearDiskCache to run off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Glide.get(context).clearDiskCache();
			}
		}).start();
	}

	/**
	 * Delete all the cached SVG bitmaps in RAM.
	 */
	public static void clearTextureMemoryCache() {
		// Clears rendered SVGs and background textures together. The bitmaps are dropped, not
		// recycled, so views still showing them keep working.
		svgCache.clear();
	}

	/**
	 * A convenience method for loading an image from an HTTP location asynchronously to a file,
	 * in a suggested size for a background texture.
	 * @param requestManager The Glide request manager.
	 * @param imageUrl The image url to load.
	 * @return A future target that will eventually provide the file.
	 */
	private static FutureTarget<File> loadFile(final RequestManager requestManager, final String imageUrl) {
		// Fetches the source file only, with no decoding. The 144 by 144 size matches the pattern
		// tile in processRawSvg.
		return requestManager.load(imageUrl).downloadOnly(144, 144);
	}

	/**
	 * Convenience wrapper method that will automatically detect if an SVG item requires a
	 * background texture, which requires its own pattern texture and then call to the
	 * regular main loadSVG method, which takes an additional bitmap parameter.
	 * @param activity The activity that contains the ImageView. The activity will be checked to make sure
	 *                 it is not finished or destroyed prior to proceeding, then checked again prior to any
	 *                 UI update. If the activity has been finished, method execution will halt.
	 * @param url The SVG URL to load.
	 * @param backgroundPatternUrl The background pattern url.
	 * @param borderColor The border color to be used.
	 * @param flip The flag for whether to flip the image horizontally or not.
	 * @param imageView The image view to load the image into.
	 */
	public static void loadSVGIntoImageView(final Activity activity, final String url,
	                                        final String backgroundPatternUrl,
	                                        final String borderColor, final boolean flip, final ImageView imageView) {

		// If it never requires a background texture, just act as a pass through right away.
		if (TextUtils.isEmpty(backgroundPatternUrl)) {
			// No pattern url means no texture to fetch, so the SVG loads with a null pattern
			// bitmap.
			loadSVGIntoImageView(activity, url, backgroundPatternUrl, borderColor, null, flip, imageView);
		} else {

			// Check if we've already loaded the background texture first.
			final SVGItem backgroundTexture = new SVGItem(backgroundPatternUrl, null,
					null, false, 0, 0);
			// Background textures share svgCache with rendered SVGs. Their key has width and
			// height 0, while rendered SVGs are cached only at positive sizes, so the two kinds
			// never collide.
			if (svgCache.containsKey(backgroundTexture)) {
				loadSVGIntoImageView(activity, url, backgroundPatternUrl, borderColor, svgCache.get(backgroundTexture), flip, imageView);
			} else {

				// We have to load the background texture into memory first.
				final FutureTarget<File> future = loadFile(Glide.with(activity), backgroundPatternUrl);
				// Decoding the texture blocks on future.get(), so it runs off the calling thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Skipped once the activity is finishing, so no texture is decoded or
						// cached for a screen that is going away.
						if (!activity.isFinishing() && !activity.isDestroyed()) {
							InputStream inputStream = null;
							try {
								inputStream = new FileInputStream(future.get());
								Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
								// Cached before the SVG load, so later calls with the same pattern
								// url skip the download and decode.
								svgCache.put(backgroundTexture, bitmap);
								// Called from this worker thread. The overload reads the view size
								// and starts its own thread for the SVG.
								loadSVGIntoImageView(activity, url, backgroundPatternUrl, borderColor, bitmap, flip, imageView);
							} catch (InterruptedException|IOException|ExecutionException e) {
								e.printStackTrace();
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Given a possible raw SVG file that we might need to manually process, apply the correct
	 * pattern and background to the raw SVG file so it can subsequently be rendered.
	 * @param inputStream The raw SVG stream.
	 * @param backgroundPattern The URL of the background pattern if needed.
	 * @param borderColor The border color if needed.
	 * @return The modified SVG input stream.
	 */
	private static InputStream processRawSvg(InputStream inputStream, final String backgroundPattern, final String borderColor) {

		// Only process the raw SVG if a pattern or border color is requested.
		if (!TextUtils.isEmpty(backgroundPattern) || !TextUtils.isEmpty(borderColor)) {

			// Read the entire SVG in as a string.
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
				String line = r.readLine();
				StringBuilder stringBuilder = new StringBuilder();
				while (line != null) {
					stringBuilder.append(line).append("\n");
					line = r.readLine();
				}
				String svgString = stringBuilder.toString();
				// the colours below go into the style block; an SVG without one keeps its own
				final boolean hasStyle = svgString.contains("</style>");

				// Include the pattern.
				if (!TextUtils.isEmpty(backgroundPattern) && svgString.contains("id=\"background\"") && hasStyle) {
					// Each tile is 144 by 144 user units with its image anchored at 0,0, the same
					// size loadFile requests for the texture.
					final String patternElement = "<pattern id=\"bgpattern\" patternUnits=\"userSpaceOnUse\" " +
							"width=\"144\" " +
							"height=\"144\"><image " +
							"xlink:href=\"" + backgroundPattern + "\" x=\"0\" y=\"0\" " +
							"width=\"144\" height=\"144\"/></pattern>";
					String marker = "<defs>";
					// With no defs section, one is created right after </style>, so the pattern is
					// defined in the same SVG whose style refers to it.
					if (svgString.indexOf(marker) == -1) {
						// No defs section yet, so add one right after the style block.
						svgString = new StringBuilder(svgString).insert(svgString.indexOf("</style>") + "</style>".length(), marker + patternElement + "</defs>").toString();
					} else {
						svgString = new StringBuilder(svgString).insert(svgString.indexOf(marker) + marker.length(), patternElement).toString();
					}

					// Every style rule goes just before </style>, at the end of the existing style
					// block. hasStyle was checked once up front, and these inserts never remove
					// the closing tag.
					marker = "</style>";
					svgString = new StringBuilder(svgString).insert(svgString.indexOf(marker), "#background{fill:url(#bgpattern);}").toString();
				}

				// Include the stroke border color.
				if (!TextUtils.isEmpty(borderColor) && svgString.contains("id=\"border\"") && hasStyle) {
					String marker = "</style>";
					// Any '#' is stripped and exactly one is prefixed, so "FF0000" and "#FF0000"
					// both give #border{stroke:#FF0000;}.
					svgString = new StringBuilder(svgString).insert(svgString.indexOf(marker), "#border{stroke:#" + borderColor.replaceAll("#", "") + ";}").toString();
				}

				// Include the fill border color.
				if (!TextUtils.isEmpty(borderColor) && svgString.contains("id=\"fillborder\"") && hasStyle) {
					String marker = "</style>";
					// Same colour handling as the stroke, applied as a fill to the element with id
					// fillborder.
					svgString = new StringBuilder(svgString).insert(svgString.indexOf(marker), "#fillborder{fill:#" + borderColor.replaceAll("#", "") + ";}").toString();
				}
				// The edited text goes on as a fresh UTF-8 stream, because the stream passed in
				// has been read to its end.
				inputStream = new ByteArrayInputStream(svgString.getBytes("UTF-8"));
			} catch (IOException ex) {
			}
		}
		// With neither a pattern nor a border colour, the input is returned untouched and unread.
		return inputStream;
	}

	/**
	 * Load an SVG from an HTTP location asynchronously into an ImageView as a bitmap rendered in the
	 * BITMAP_CONFIG format. The bitmap will be cached in RAM so subsequent
	 * loads are immediate. The ImageView MUST have the width and height explicitly provided by means
	 * of a view, otherwise the SVG will not be loaded properly.
	 * @param activity The activity that contains the ImageView. The activity will be checked to make sure
	 *                 it is not finished or destroyed prior to proceeding, then checked again prior to any
	 *                 UI update. If the activity has been finished, method execution will halt.
	 * @param url The SVG URL to load.
	 * @param backgroundPatternUrl The background pattern url.
	 * @param borderColor The border color to be used.
	 * @param backgroundPattern The background pattern bitmap.
	 * @param flip The flag for whether to flip the image horizontally or not.
	 * @param imageView The image view to load the image into.
	 */
	public static void loadSVGIntoImageView(final Activity activity, final String url,
	                                        final String backgroundPatternUrl,
	                                        final String borderColor,
	                                        final Bitmap backgroundPattern,
	                                        final boolean flip, final ImageView imageView) {

		// The key includes the view's current size, so the same SVG shown at two sizes is
		// rasterized and cached twice.
		final SVGItem svgItem = new SVGItem(url, backgroundPatternUrl,
				borderColor, flip, imageView.getWidth(), imageView.getHeight());

		// If we have already loaded the SVG, do so right away.
		if (svgCache.containsKey(svgItem)) {
			// Even on a cache hit the update is posted to the UI thread, since callers may be on a
			// worker thread, as the texture path is.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again here because the activity may finish between posting and
					// running.
					if (!activity.isFinishing() && !activity.isDestroyed()) {
						imageView.setImageBitmap(svgCache.get(svgItem));
						imageView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});
		} else {
			// The Glide request is made on the calling thread. Only the blocking get() happens on
			// the new thread.
			final FutureTarget<File> future = loadFile(Glide.with(activity), url);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing() && !activity.isDestroyed()) {
						InputStream inputStream = null;
						try {
							inputStream = new FileInputStream(future.get());
							// The pattern and colour styles are spliced into the raw text before
							// parsing. Parsing the file as downloaded would leave them out.
							SVG svg = SVG.getFromInputStream(processRawSvg(inputStream, backgroundPatternUrl, borderColor));

							// Resolve the background image file.
							SVG.registerExternalFileResolver(new SVGExternalFileResolver() {
								// Any external image in the SVG, whatever its filename, resolves
								// to the already-decoded texture instead of being fetched.
								@Override
								public Bitmap resolveImage(String filename) {
									return backgroundPattern;
								}
							});
							// A view that has not been laid out reports 0 by 0. Then nothing is
							// rendered or cached, and the view is left as it was.
							if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {

								// Create the output bitmap in the desired configuration.
								int width = (int) Math.ceil(imageView.getWidth());
								int height = (int) Math.ceil(imageView.getHeight());
								// On Lollipop and above each pixel takes 4 bytes, otherwise 2. A
								// 200 by 200 view costs 160,000 or 80,000 bytes.
								Bitmap bitmap = Bitmap.createBitmap(width, height,
										BITMAP_CONFIG);
								Canvas bitmapCanvas = new Canvas(bitmap);

								// Render the SVG onto the bitmap.
								svg.renderToCanvas(bitmapCanvas);

								// Flip the image horizontally if necessary.
								if (flip) {
									Matrix matrix = new Matrix();
									// A scale of -1 on x about the centre mirrors the image in
									// place. For width 200 the pivot is x = 100, so x = 0 maps to
									// 200.
									matrix.postScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
									Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
									// The unflipped bitmap is recycled because only the flipped
									// copy is cached and shown.
									bitmap.recycle();
									bitmap = finalBitmap;
								}

								// Store the bitmap in our cache.
								svgItem.width = imageView.getWidth();
								// The key takes the view size read now on the worker thread, not
								// the size at the call. A later lookup with this size hits the
								// entry.
								svgItem.height = imageView.getHeight();
								svgCache.put(svgItem, bitmap);

								// Finally update the ImageView contents.
								final Bitmap finalBitmap = bitmap;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!activity.isFinishing() && !activity.isDestroyed()) {
											imageView.setImageBitmap(finalBitmap);
											imageView.setBackgroundColor(Color.TRANSPARENT);
										}
									}
								});
							}
						} catch (SVGParseException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Private method for creating the base BitmapRequestBuilder used by all of the methods
	 * for loading a bitmap. Takes care of caching and decoding the bitmap.
	 * @param requestManager The Glide request manager.
	 * @param imageUrl The image's remote url.
	 * @return A BitmapRequestBuilder for loading that image.
	 */
	private static BitmapRequestBuilder<String, Bitmap> baseLoad(final RequestManager requestManager, final String imageUrl) {
		// ALL keeps both the downloaded source and the decoded result on disk. DECODE_FORMAT picks
		// RGB_565 below Lollipop, which has no alpha channel.
		return requestManager.load(imageUrl)
				.asBitmap()
				.format(DECODE_FORMAT)
				.diskCacheStrategy(DiskCacheStrategy.ALL);
	}

	/**
	 * Load a bitmap from an HTTP location asynchronously and notify callbacks on the Activity's UI thread.
	 * The bitmap is disk-cached for future loads.
	 * @param context The application context.
	 * @param imageUrl The image URL of the HTTP image to cache.
	 * @return A BitmapRequestBuilder to optionally specify more options and attach subsequent callbacks
	 *   and listeners. In all cases, call into() when done with the fluent-style calling of options.
	 */
	public static BitmapRequestBuilder<String, Bitmap> loadBitmap(final Context context, final String imageUrl) {
		return baseLoad(Glide.with(context), imageUrl);
	}

	public static BitmapRequestBuilder<String, Bitmap> loadBitmap(final Fragment fragment, final String imageUrl) {
		return baseLoad(Glide.with(fragment), imageUrl);
	}

	/**
	 * Load a bitmap from an HTTP location asynchronously and notify callbacks on the Activity's UI thread.
	 * This method will memory and disk-cache the bitmap for future loads.
	 * @param context The application context.
	 * @param imageUrl The image URL of the HTTP image to cache.
	 * @param transformation A GlideTransformation object that should already be setup.
	 * @return A BitmapRequestBuilder to optionally specify more options and attach subsequent callbacks
	 *   and listeners. In all cases, call into() when done with the fluent-style calling of options.
	 */
	public static BitmapRequestBuilder<String, Bitmap> loadBitmapWithTransformation(final Context context, final String imageUrl, final GlideTransformation transformation) {
		return loadBitmap(context, imageUrl).transform(transformation);
	}

	public static BitmapRequestBuilder<String, Bitmap> loadBitmapWithTransformation(final Fragment fragment, final String imageUrl, final GlideTransformation transformation) {
		return loadBitmap(fragment, imageUrl).transform(transformation);
	}

	public static BitmapRequestBuilder<String, Bitmap> loadBitmapWithAnimation(Fragment fragment, final String imageUrl,
	                                                                           final @AnimRes Integer animation) {
		return baseLoad(Glide.with(fragment), imageUrl).animate(animation);
	}

	/**
	 * A convenience wrapper around loadBitmap that immediately loads the bitmap into the provided
	 * ImageView. Does not load the bitmap using any transformation calls.
	 * @param context The application context.
	 * @param imageUrl The image URL of the HTTP image to cache.
	 * @param imageView The ImageView to load the bitmap into.
	 */
	public static void loadBitmapIntoImageView(final Context context, final String imageUrl,
	                                           final ImageView imageView) {
		loadBitmap(context, imageUrl).dontTransform().into(imageView);
	}

	public static void loadBitmapIntoImageView(Fragment fragment, String imageUrl, ImageView imageView) {
		loadBitmap(fragment, imageUrl).dontTransform().into(imageView);
	}

	/**
	 * Loads a drawable resource into the provided ImageView.
	 * Uses the ImageView's size as the decode size for the static resource, if it is known.
	 * @param context The application context.
	 * @param imageResId The drawable resource id of the image to load.
	 * @param imageView The ImageView to load the bitmap into.
     */
	public static void loadBitmapResourceIntoImageView(final Context context,
	                                                   final @DrawableRes int imageResId, final ImageView imageView) {
		int width = imageView.getWidth();
		int height = imageView.getHeight();
		DrawableTypeRequest<Integer> drawableRequest = Glide.with(context)
				.load(imageResId);
		// Before layout the view reports 0, so Glide is left to choose the decode size rather than
		// being given 0.
		if (width > 0 && height > 0) {
			drawableRequest.override(width, height);
		}
		drawableRequest.into(imageView);
	}

	/**
	 * A convenience wrapper around loadBitmap that immediately loads the bitmap into the provided
	 * ImageView and fades in the bitmap.
	 * @param fragment The fragment requesting this AppCompat style fade-in.
	 * @param imageUrl The image URL of the HTTP image to cache.
	 * @param imageView The ImageView to load the bitmap into.
	 */
	public static void loadBitmapIntoImageViewFadeIn(Fragment fragment, String imageUrl,
	                                                 ImageView imageView) {
		loadBitmapWithAnimation(fragment, imageUrl, R.anim.abc_fade_in).into(imageView);
	}

	/**
	 * A convenience wrapper around loadBitmap that immediately loads the bitmap into the provided
	 * ImageView. Use this method if you also want to transform the bitmap upon load.
	 * @param context The ImageView's context.
	 * @param imageUrl The image URL of the HTTP image to cache.
	 * @param imageView The ImageView to load the bitmap into.
	 * @param transformation A GlideTransformation object that should already be setup.
	 */
	public static void loadBitmapIntoImageViewWithTransformation(final Context context,
	                                                             final String imageUrl, final ImageView imageView,
	                                                             final GlideTransformation transformation) {
		loadBitmapWithTransformation(context, imageUrl, transformation).into(imageView);
	}

	public static void loadBitmapIntoImageViewWithTransformation(Fragment fragment, String imageUrl,
	                                                             ImageView imageView, GlideTransformation transformation) {
		loadBitmapWithTransformation(fragment, imageUrl, transformation).into(imageView);
	}

	/**
	 * Load a bitmap from an HTTP location asynchronously and immediately cache it for later use.
	 * @param context The application context.
	 * @param imageUrl The image URL of the HTTP image to cache.
	 */
	public static void preloadBitmap(final Context context, final String imageUrl) {
		loadBitmap(context, imageUrl).preload();
	}

	public static void preloadBitmap(final Context context, final String imageUrl,
	                                 final RequestListener<String, Bitmap> requestListener) {
		loadBitmap(context, imageUrl).listener(requestListener).preload();
	}

	/**
	 * Load the bitmap into the cache as a transformed bitmap that can later be used.
	 * @param context the context to be used.
	 * @param imageUrl the image url to process.
	 * @param transformation the bitmap transformation.
	 */
	public static void preloadBitmapWithTransformation(final Context context, final String imageUrl,
	                                                   final GlideTransformation transformation) {
		loadBitmapWithTransformation(context, imageUrl, transformation).preload();
	}
}
