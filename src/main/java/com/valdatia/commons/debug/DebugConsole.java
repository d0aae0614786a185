package com.valdatia.commons.debug;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;

/**
 * Anzeige wichtiger Informationen zum Ablauf.
 */
public class DebugConsole extends ListActivity
{
	/**
	 * A ring buffer of 100 messages. It is static, so it is shared by all callers and lasts as
	 * long as the process.
	 */
	static final String[] messages = new String[100];
	// Speicher für die letzten 100 debug Nachrichten
	private final static int[] messageTypes = new int[100];
	// Speicher für die Nachrichntentpyen der letzten 100 Nachrichten
	static int writeIndex = 0;
	// speichert, an welcher Stelle der nächste Eintrag in messages kommt
	static boolean wrapped = false;
	// legt fest, ob die Konsole schon gefüllt ist

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ConsoleAdapter mConsoleAdapter = new ConsoleAdapter(this, messages, messageTypes);
		getListView().setAdapter(mConsoleAdapter);
		wrapped = false;

	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}

	/**
	 * Gibt die Nachricht im Log aus und speichert sie im Ringpuffer der Konsole.
	 * @param mes Nachricht, null wird als leerer Text gespeichert
	 */
	public static void log(String mes)
	{
		Log.i("test", "DebugConsole: " + mes);
		// Messages written through log() are always stored with type 1.
		messageTypes[writeIndex] = 1;
		if(mes == null)
			mes = "";
		messages[writeIndex] = mes;
		writeIndex++;

		// After slot 99 the index returns to 0. The 101st message overwrites the oldest one in
		// slot 0.
		if(writeIndex >= messages.length)
		{
			// Wenn die Veraendern zum ersten mal ueberschrieben werden, dann markiere, dass das Array bereits komplett gefuellt ist
			writeIndex = 0;
			wrapped = true;
		}
	}
}
