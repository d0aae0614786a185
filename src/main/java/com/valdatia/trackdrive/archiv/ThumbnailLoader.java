/*
 * Runs one decode per thread: it reads the file with shared RGB_565 options, scales the result to
 * the thumbnail size, and passes the scaled bitmap, or null if decoding failed, to the callback.
 */
package com.valdatia.trackdrive.archiv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Thread zum Dekodieren der Bilddateien.
 */
public final class ThumbnailLoader extends Thread {

	/**
	 * A single shared instance with a 32000-byte scratch buffer, so the decodes lock on it and run
	 * one at a time.
	 */
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	static {
		decodeOptions.inDither = false;
		decodeOptions.inTempStorage = new byte[32000];
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	private String path;
	private BitmapCallback callback;

	public ThumbnailLoader(BitmapCallback bitmapCallback, String path) {
		this.path = path;
		this.callback = bitmapCallback;
	}

	public void run() {

		if (callback == null) {
			return;
		}
		Bitmap bitmap;
		synchronized (decodeOptions) {
			bitmap = BitmapFactory.decodeFile(path, decodeOptions);
		}
		Bitmap newBitmap = null;
		if (bitmap != null) {
			newBitmap = Bitmap.createScaledBitmap(bitmap, ThumbnailAdapter.thumbHeight, ThumbnailAdapter.thumbWidth, true);
			// Only the scaled copy is kept; the full-size decode is recycled right away.
			bitmap.recycle();
		}
		if (callback == null) {
			if (newBitmap != null) {
				newBitmap.recycle();
			}
			return;
		}
		callback.onBitmapLoaded(newBitmap);
	}
}
