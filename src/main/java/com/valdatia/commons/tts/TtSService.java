/*
 * Runs a TextToSpeech engine inside an Android service. onStartCommand publishes the static
 * instance and creates the engine. onInit marks it ready once the default locale is accepted and
 * registers the completion callback. speak queues uppercase text and counts queued utterances,
 * while onUtteranceCompleted decrements that count, carries out a stop requested through
 * requestStop and notifies the registered UtteranceListeners. The preference
 * pref_global_sprache_checkbox is read at creation and watched afterwards to mute speech.
 */
package com.valdatia.commons.tts;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * @description	Diese Klasse ist die Steuerungseinheit der Sprachausgabe, also
 * 				Text-to-Speech.
 */
public class TtSService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {
	// Fuer andere Klassen, um Zugriff auf die Instanz zu bekommen *
	private static TtSService instance;

	/**
	 * Returned by onBind for clients that bind to the service.
	 */
	private final LocalBinder binder = new LocalBinder(TtSService.this);

	// Variablen *
	// TTS
	private TextToSpeech tts = null;
	/**
	 * Stays false until onInit succeeds with a usable language. speak returns this value.
	 */
	private boolean ttsReady = false;
	private ArrayList listeners;

	private char decimalSeparator;

	/**
	 * Set by requestStop and acted on at the next completed utterance, not immediately.
	 */
	private boolean stopPending;

	// Puffer-Zähler fuer Elemente die zu sprechen sind
	private int pendingCount = 0;
	/**
	 * Reused on every speak call, so it always holds the latest utterance id and the stream.
	 */
	private final HashMap params = new HashMap();

	// Globale Variablen Preferences
	private boolean deaktiviereSprache = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// listeners zum Aendern der Instanzen erstellen
		listeners = new ArrayList();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Preferences setzen
		String sp = "pref_global_sprache_checkbox";
		// A checked box means speech is on. If the key is missing, the default true leaves speech
		// enabled.
		deaktiviereSprache = prefs.getBoolean(sp, true) ? false : true;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set only when the service is started. A client that only binds gets null from
		// getInstance.
		instance = this;

		// TTS starten
		if (tts == null)
			tts = new TextToSpeech(this, this);

		return super.onStartCommand(intent, flags, startId);
	}

	public static TtSService getInstance() {
		return instance;
	}

	@Override
	public void onDestroy() {
		instance = null;
		listeners = null;

		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);

		// only bound, never started: no engine was created
		if (tts != null)
			tts.shutdown();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	// ////////
	// TtS
	// ////////
	/** Spricht den Text, sofern die Sprachausgabe aktiv und bereit ist. */
	public final synchronized boolean speak(String tr) {
		// Uppercased before any check, so the utterance id passed to listeners is the uppercase
		// text.
		tr = tr.toUpperCase();
		if (deaktiviereSprache)
			return false;

		// At most three utterances are queued. With pendingCount at 0, 1 or 2 the text is spoken;
		// at 3 it is dropped, yet true is still returned.
		if (!ttsReady || pendingCount > 2) {
			return ttsReady;
		}

		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, tr);
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String
				.valueOf(AudioManager.STREAM_MUSIC));

		// decimal point has to be '.' in English and ',' in German
		Locale l = tts.getLanguage();
		// Decimal marks are rewritten for the engine's language: "3.5" becomes "3,5" for German,
		// and "3,5" becomes "3.5" for English.
		if (l.getLanguage().startsWith("en"))
			tr = tr.replace(",", ".");
		else if (l.getLanguage().startsWith("de"))
			tr = tr.replace(".", ",");

		tts.speak(tr, TextToSpeech.QUEUE_ADD, params);
		pendingCount++;

		return ttsReady;
	}

	public final synchronized void requestStop() {
		// Sets the stop flag only when something is queued, and resets the count so new text is
		// accepted at once.
		if (pendingCount != 0)
			stopPending = true;
		pendingCount = 0;
	}

	public final synchronized void stopNow() {
		// Needs the engine created in onStartCommand. Clears the queue and any pending stop
		// request.
		tts.stop();
		pendingCount = 0;
		stopPending = false;
		params.clear();
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		pendingCount--;

		// A stop requested while speaking takes effect here, after the current utterance ends.
		if (stopPending) {
			tts.stop();
			pendingCount = 0;
			params.clear();
			stopPending = false;
		}

		if (listeners == null)
			return;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				if (listeners.get(i) != null)
					((UtteranceListener) listeners.get(i)).onUtteranceFinished(utteranceId);
			} catch (Exception e) {
				// A listener that throws is removed so it is not called again.
				removeListener((UtteranceListener) listeners.get(i));
			}
		}
	}

	@Override
	public void onInit(int status) {
		// On failure, ttsReady stays false and speak never queues text.
		if (status != TextToSpeech.SUCCESS)
			return;
		Locale locale = Locale.getDefault();
		decimalSeparator = new DecimalFormatSymbols(locale)
				.getDecimalSeparator();
		int avail = tts.setLanguage(locale);
		if (avail != TextToSpeech.LANG_MISSING_DATA
				&& avail != TextToSpeech.LANG_NOT_SUPPORTED) {
			ttsReady = true;
			tts.setOnUtteranceCompletedListener(this);
		}
	}

	// //////////////////
	// Logik
	// /////////////////

	/** Listener hinzufuegen */
	public final void addListener(final UtteranceListener l) {
		if (l != null)
			listeners.add(l);
	}

	/** Listener entfernen */
	public final void removeListener(final UtteranceListener l) {
		if (l != null && listeners != null)
			listeners.remove(l);
	}

	// /////////////////////
	// OnSharedPreferenceChangeListener
	// ////////////////////
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, final String key) {

		// Sprachcheckbox ueberwachen
		String sp = "pref_global_sprache_checkbox";
		// Matched with contains, so any key that includes this name re-reads the checkbox.
		if (key.contains(sp))
			deaktiviereSprache = sharedPreferences.getBoolean(sp, true) ? false
					: true;

	}

}
