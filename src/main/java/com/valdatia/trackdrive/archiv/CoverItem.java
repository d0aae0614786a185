/*
 * Holds one track's cover image view and drives its load through a small state machine. startLoad
 * moves an unused item to loading and starts a ThumbnailLoader. The loader calls onBitmapLoaded on
 * its own thread, which is why the state-changing methods synchronize on the item. The result is
 * applied only while the item is still loading, and the listener is notified either way. reset
 * sends the item back to a placeholder so it can load again, while unload marks it released so it
 * never loads again.
 */
package com.valdatia.trackdrive.archiv;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.Gallery;
import android.widget.ImageView;

import app.lifecycle.StorageManager;

import java.io.File;

public final class CoverItem implements BitmapCallback {

	private String relativePath;
	private ImageView imageView;
	private DataChangeListener listener;

	/**
	 * State starts at unused (2), goes to loading (1) in startLoad, then to locked (0) once a
	 * bitmap is applied; reset returns to unused and unload sets released (3).
	 */
	private int loadState = 2;
	/**
	 * Static and filled only once, by the first item built with useSdCard, so every later item
	 * shares that directory.
	 */
	protected static String fallbackDir;
	private final static int unused = 2;
	private final static int loading = 1;
	private final static int locked = 0;
	private final static int released = 3;

	private String basePath = Environment.getExternalStorageDirectory() + StorageManager.getFolderName();

	public CoverItem(ContentValues track, DataChangeListener listener, boolean useSdCard) {
		imageView = createPlaceholder();
		this.listener = listener;
		if (useSdCard) {
			if (fallbackDir == null) {
				fallbackDir = StorageManager.getCurrentDir() + StorageManager.getFolderName();
			}
		}
		// Gives filename/filename.png; for example, a track "run1" becomes run1/run1.png below a
		// storage root.
		relativePath = track.getAsString("filename")
				+ LadeBildschirm.separator + track.getAsString("filename") + ".png";
	}

	private ImageView createImageView(Bitmap bitmap) {
		ImageView iw = new ImageView(ThumbnailAdapter.appContext);
		iw.setLayoutParams(new Gallery.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
		iw.setImageBitmap(bitmap);
		return iw;
	}

	/** Wenn Bild evtl. noch nicht vorhanden. */
	private ImageView createPlaceholder() {
		ImageView iw = new ImageView(ThumbnailAdapter.appContext);
		iw.setLayoutParams(new Gallery.LayoutParams(ThumbnailAdapter.thumbHeight, ThumbnailAdapter.thumbWidth));
		return iw;
	}

	private void recycleBitmap() {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				bitmapDrawable.getBitmap().recycle();
			}
		}
	}

	private void applyBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		// A bitmap arriving after unload, or before startLoad ran, is recycled here and never
		// shown.
		if (loadState != loading) {
			bitmap.recycle();
			return;
		}
		imageView = createImageView(bitmap);
		loadState = locked;
	}

	public void onBitmapLoaded(Bitmap bitmap) {
		synchronized (this) {
			applyBitmap(bitmap);
			// Notified even for a null bitmap, so the adapter refreshes whatever the item now
			// holds.
			listener.onDataChanged();
		}
	}

	protected synchronized void unload() {
		loadState = released;
		imageView.setImageDrawable(null);
	}

	protected synchronized void reset() {
		recycleBitmap();
		imageView = createPlaceholder();
		loadState = unused;
	}

	protected synchronized ImageView getImageView() {
		return imageView;
	}

	protected synchronized void startLoad() {
		if (loadState == released) {
			return;
		}
		if (loadState == loading) {
			return;
		}
		if (loadState == unused) {
			loadState = loading;
			ThumbnailLoader tl;
			// The primary root wins when the PNG exists there; otherwise fallbackDir is used
			// without checking that the file exists.
			File file1 = new File(basePath + relativePath);
			if (file1.exists()) {
				tl = new ThumbnailLoader(this, basePath + relativePath);
			} else {
				tl = new ThumbnailLoader(this, fallbackDir + relativePath);
			}
			tl.start();
		}
	}
}
