package com.valdatia.trackdrive.archiv;

import android.content.ContentValues;

/**
 * Hilfsklasse, um Parameter aus den ContentValues eines Tracks zu lesen.
 */
public class TrackFileUtil {

	public static String getFilename(ContentValues ct) {
		return ct.getAsString("filename");
	}

	public static String getVideoName(ContentValues ct) {
		return ct.getAsString("videoName");
	}

	/** Stellt fest, ob zu dem ContentValues ein Video gehört */
	public static boolean hasVideo(ContentValues ct) {
		// An empty video name counts as no video, the same rule deleteTrackFiles uses.
		String videoName = ct.getAsString("videoName");
		return videoName != null && !videoName.equals("");
	}
}
