/*
 * Supplies the cover flow with one CoverItem per track and loads images only near the visible
 * position. The constructor sets static thumbnail sizes and the context, which CoverItem and
 * ThumbnailLoader read. Each getView call preloads ahead in the scroll direction and resets items
 * left far behind. Loader threads report through onDataChanged, which posts notifyDataSetChanged
 * to the UI thread.
 */
package com.valdatia.trackdrive.archiv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.ui2.ScreenMetrics;

import java.util.ArrayList;

/** Adpater für alle TrackObjekte. */
public final class ThumbnailAdapter extends BaseAdapter implements DataChangeListener {

	private ArrayList<CoverItem> items;
	protected static int thumbWidth;
	protected static int thumbHeight;
	protected static Context appContext;
	private int currentPosition = 0;

	public ThumbnailAdapter(final Context c, final ArrayList<ContentValues> tracks, final int adjust, final boolean useSdCard) {
		appContext = c;

		// Example: a short side of 720 gives a width of 280 (from 280.8) and a height of 420.
		thumbWidth = (int) (ScreenMetrics.getShortSide() * 0.39f);
		thumbHeight = (int) (thumbWidth * 1.5f);
		// Used when ScreenMetrics reports a short side small enough to give a width of 0.
		if (thumbWidth == 0f) {
			thumbWidth = 480;
			thumbHeight = 800;
		}

		int count = tracks.size();
		items = new ArrayList<CoverItem>(count);
		for (int i = 0; i < count; i++) {
			items.add(new CoverItem(tracks.get(i), this, useSdCard));
		}
		//aktuellen Track laden und außenrum jeweils einen daneben
		items.get(adjust).startLoad();
		// Unlike the two neighbour loads, the start index is not bounds-checked, so it must be a
		// valid index; setupCoverFlow clamps it before calling.
		loadItem(adjust + 1);
		loadItem(adjust - 1);
	}

	private void preloadAround(final int position) {
		// Skips large jumps. For example, with the current position 10, getView(12) loads 13 to 16
		// and resets 2, while getView(16) does nothing.
		if (Math.abs(currentPosition - position) > 5) {
			return;
		}
		if (position > currentPosition) {
			loadItem(position + 1);
			loadItem(position + 2);
			loadItem(position + 3);
			loadItem(position + 4);
			recycleItem(position - 10);
		} else {
			loadItem(position - 1);
			loadItem(position - 2);
			loadItem(position - 3);
			loadItem(position - 4);
			recycleItem(position + 10);
		}
	}

	private void recycleItem(int position) {
		if (position >= items.size()) {
			return;
		}
		if (position < 0) {
			return;
		}
		items.get(position).reset();
	}

	private void loadItem(final int position) {
		if (position >= items.size()) {
			return;
		}
		if (position < 0) {
			return;
		}
		items.get(position).startLoad();
	}

	private final Runnable refreshTask = new Runnable() {

		public void run() {
			notifyDataSetChanged();
		}
	};

	/**
	 * Called on loader threads; the cast needs the stored context to be an Activity, and the
	 * refresh is posted to its UI thread.
	 */
	public void onDataChanged() {
		synchronized (this) {
			if (appContext == null) {
				return;
			}
			((Activity) appContext).runOnUiThread(refreshTask);
		}
	}

	public void releaseAll() {
		for (CoverItem item : items) {
			item.unload();
		}
		items.clear();
		notifyDataSetChanged();
	}

	protected void removeItem(int position) {
		// reset recycles the item's bitmap before it is dropped.
		items.remove(position).reset();
		notifyDataSetChanged();
	}

	protected void setCurrentPosition(final int position) {
		currentPosition = position;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position itself; items are reached through getView, not through getItem.
	 */
	public Object getItem(final int id) {
		return id;
	}

	public long getItemId(final int id) {
		return id;
	}

	/**
	 * convertView is ignored, because each CoverItem owns its own ImageView.
	 */
	public View getView(final int position, final View v, final ViewGroup p) {
		preloadAround(position);
		return items.get(position).getImageView();
	}
}
