/*
 * Builds bitmaps of a requested size from drawable resources and keeps them in a static map keyed
 * by resource id, size and mode. getBitmap asks getCached first. On a miss it decodes the resource
 * unscaled, then stretches it or scales and crops it, and stores the result under a soft reference
 * so the garbage collector may reclaim it. The map and the scale matrix are static and shared by
 * every call.
 */
package graphics.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

import app.ui.logging.AppLog;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapCache {
	
	public static Bitmap getBitmap(Resources res, int drawableId, int w, int h, boolean stretch) {
		CacheKey cacheKey = new CacheKey(res,drawableId,h,w,stretch);
		AppLog.verbose("BMP getCached '" + cacheKey.name + "'");
		Bitmap bmp = getCached(cacheKey);
		if (bmp!=null) return bmp;

		Bitmap src = decodeResource(res, drawableId);

		if (stretch) {
			bmp = Bitmap.createScaledBitmap(src, w, h, true);
		} else {
			int bmpW = src.getWidth();
			int bmpH = src.getHeight();

			float scaleX = (float)w/bmpW;
			float scaleY = (float)h/bmpH;

			// The matrix is shared between calls, so it is cleared before the new scale is set.
			scaleMatrix.reset();

			// The larger factor makes the image cover the whole target, and the overflow falls off
			// the right or bottom. For example, a 100x50 source into 200x200 gives factors 2 and
			// 4, so it is drawn at 400x200 and cut to 200x200.
			if (scaleX>=scaleY) scaleMatrix.setScale(scaleX, scaleX);
			else				scaleMatrix.setScale(scaleY, scaleY);

			// A source with no known config gets ARGB_8888 for the target bitmap.
			Bitmap.Config c = src.getConfig() != null? src.getConfig() : Bitmap.Config.ARGB_8888;

			bmp = Bitmap.createBitmap(w, h, c);

			Canvas	canvas = new Canvas(bmp);

			Paint	paint;
			paint = new Paint();
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);
			canvas.drawBitmap(src, scaleMatrix, paint);
		}

		AppLog.info("BMP new image " + cacheKey + " put into cache (cache size: "	+ cache.size() + ")");
		cache.put(cacheKey,new SoftReference<Bitmap>(bmp));
		return bmp;
	}

	private static Bitmap getCached(CacheKey key) {
		Bitmap bmp;
		if (cache.containsKey(key)) {
			SoftReference<Bitmap>	bmpCached = cache.get(key);		// get reference from cache
			bmp = bmpCached.get();
			// A cleared soft reference or a recycled bitmap counts as a miss, and the stale entry
			// is removed so a fresh bitmap can take its place.
			if (bmp==null || bmp.isRecycled()) {								// has the image already been lost ?!
				AppLog.warn("BMP image no longer in cache");
				cache.remove(key);						// remove the reference
				return null;
			} else {
				AppLog.debug("BMP cached image still alive, returning");
				return bmp;										// return image from cache
			}
		}
		return null;
	}

	private static Bitmap decodeResource(Resources res, int drawableId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning off density scaling here and setting DENSITY_NONE afterwards keep the bitmap at
		// the file's own pixel size, so the scale factors work on real pixels.
		options.inScaled = false;
		options.inJustDecodeBounds = false;
		options.inMutable = true;
		Bitmap bmp = BitmapFactory.decodeResource(res, drawableId, options);
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}

	static Matrix	scaleMatrix	= new Matrix();

	static HashMap<CacheKey, SoftReference<Bitmap>>	cache		= new HashMap<CacheKey, SoftReference<Bitmap>>();

	/** CACHEKEY */
	final static class CacheKey
	{
		final int resId;
		final int height;
		final int width;
		final boolean stretch;
		final String name;
			
		public CacheKey(Resources res, int id, int h, int w, boolean stretch) {
			this.resId = id;
			this.height = h;
			this.width = w;
			this.stretch = stretch;
			this.name = resolveName(res);
		}

		/**
		 * This name appears only in log text: the last path segment of the resource's file string,
		 * or empty when there is none.
		 */
		private String resolveName(Resources res) {
			TypedValue value = new TypedValue();
			res.getValue(resId, value, true);
			CharSequence mString = value.string;
			if (mString!=null) {
				try {
					String[] parts = mString.toString().split("/");
					return parts[parts.length - 1];
				} catch (Exception e) {
					return "";
				}
			} else
				return "";
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				CacheKey ck = (CacheKey)o;
				return ck.resId==resId && ck.height==height && ck.width==width && ck.stretch==stretch;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return resId;
		}
		
		@Override
		public String toString() {
			return "'"+name + "' ("+resId+") h "+height+" w "+width + " "+(stretch?"stretch":"crop");
		}
	}
}
