package com.valdatia.trackdrive.export;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.ui2.ViewUtils;
import app.ui.ThemedProgressDialog;

import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Berechnet die Statistik in einem anderen Thread um Blockieren zu verhindern
 */
public class TrackStatsTask extends AsyncTask<Integer, Void, Boolean> {
  private TrackSession track;
  private ProgressDialog progressDialog;
  Listener listener;

  public interface Listener {
    void onFinished();
  }

  /**
   * The constructor starts the task itself, so it must be created on the UI thread. Each instance
   * serves one computation, because an AsyncTask runs only once.
   */
  public TrackStatsTask(Context ctx, TrackSession track, int start, int end, Listener listener) {
    progressDialog = new ThemedProgressDialog(ctx);
    progressDialog.setMessage(ctx.getString(StringRes.sl_msg));
    progressDialog.setTitle(ctx.getString(StringRes.sl_title));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    this.track = track;
    this.listener = listener;
    execute(start, end);
  }


  @Override
  protected Boolean doInBackground(Integer... param) {
    // The worker is prepared again only when its last index is not the current last sample.
    // param[0] and param[1] are the start and end passed to the constructor.
    if (!track.worker.isCurrent(track.getSampleCount() - 1)) track.worker.update(track);
    track.worker.updateRange(track, param[0], param[1]);
    return true;
  }

  @Override
  protected void onPostExecute(Boolean res) {
    // The listener runs on the UI thread, after the dialog has been dismissed.
    progressDialog.dismiss();
    listener.onFinished();
  }

  @Override
  protected void onPreExecute() {
    progressDialog.show();
    ViewUtils.styleRegularText(progressDialog.findViewById(android.R.id.message), .05f);
  }
}
