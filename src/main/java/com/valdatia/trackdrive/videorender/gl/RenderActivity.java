package com.valdatia.trackdrive.videorender.gl;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdatia.drivedeck.home.R;
import com.valdatia.trackdrive.gl.VideoExportThread;

import app.ui2.BaseActivity;

/**
 * Renders the video of a stored track with its instruments (extras gotFile and parcel, the track's
 * row) and shows the progress and the result of VideoExportThread. Back or the button cancel a
 * running export; the partial file is then deleted.
 */
public class RenderActivity extends BaseActivity {

	private VideoExportThread exportThread;
	private ProgressBar progressBar;
	private TextView statusText;
	private Button button;
	private boolean finished;
	/** the file VideoExportThread writes, named after the track's folder */
	private String outputName;

	/** Progress 0..100 from the export thread, or a negative error code */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (finished) return;
			showState(msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.render_activity);

		progressBar = (ProgressBar) findViewById(R.id.render_progress);
		statusText = (TextView) findViewById(R.id.render_status);
		button = (Button) findViewById(R.id.render_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopExport();
				finish();
			}
		});

		progressBar.setMax(100);
		progressBar.setProgress(0);
		statusText.setText(getString(R.string.render_running, 0));
		button.setText(R.string.render_cancel);

		Bundle extras = getIntent().getExtras();
		ContentValues track = null;
		if (extras != null && extras.getBoolean("gotFile", false))
			track = extras.getParcelable("parcel");
		if (track == null) {
			finish();
			return;
		}

		outputName = track.getAsString("filename") + "_export.mp4";
		// The export takes minutes; the screen stays on meanwhile.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		exportThread = new VideoExportThread(getApplicationContext(), track, handler);
		exportThread.start();
	}

	private void showState(int code) {
		if (code >= 0 && code < 100) {
			progressBar.setProgress(code);
			statusText.setText(getString(R.string.render_running, code));
			return;
		}

		finished = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		button.setText(R.string.render_close);
		if (code == 100) {
			progressBar.setProgress(100);
			statusText.setText(getString(R.string.render_done, outputName));
		} else if (code == -2) {
			statusText.setText(R.string.render_error_resolution);
		} else if (code == -3) {
			statusText.setText(R.string.render_error_no_video);
		} else if (code == -4) {
			statusText.setText(R.string.render_error_encoder);
		} else if (code == -5) {
			statusText.setText(R.string.render_error_decoder);
		} else if (code == -7) {
			statusText.setText(R.string.render_error_file);
		} else if (code == -10) {
			statusText.setText(R.string.loadFailed);
		} else {
			// -11..-20: the step that failed
			statusText.setText(getString(R.string.render_error_step, -code));
		}
	}

	private void stopExport() {
		if (exportThread != null && !finished) exportThread.cancel();
		finished = true;
	}

	@Override
	public void onBackPressed() {
		stopExport();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		stopExport();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
