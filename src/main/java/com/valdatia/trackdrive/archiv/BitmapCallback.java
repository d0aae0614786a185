/*
 * Callback through which a background decoder hands over a finished bitmap, which may be null.
 */
package com.valdatia.trackdrive.archiv;

import android.graphics.Bitmap;

public interface BitmapCallback {

	void onBitmapLoaded(Bitmap newImage);
}
