/*
 * Records each rpm and speed sample with their quotient as a row in a semicolon-separated CSV file
 * on external storage; start opens the file, check appends rows, and stop flushes and closes it.
 */
package com.valdatia.cardataservice.auto_erkenn.states;

import android.os.Environment;

import com.valdatia.commons.main.AppHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Aufzeichnung extends AbstractState {

	BufferedWriter writer;

	protected Aufzeichnung() {
		super(null, 0, 0);
	}

	@Override
	public final void stop() {
		if (writer == null) {
			return;
		}
		try {
			writer.flush();
			writer.close();
		} catch (IOException e) {
		}
	}

	@Override
	public final void start() {

		String path = Environment.getExternalStorageDirectory()
				+ AppHelper.getAppFolder() + File.separator;

		// The current time in milliseconds in the name gives each start its own file.
		File logFile = new File(path, "gang"
				+ System.currentTimeMillis() + ".csv");

		try {
			writer = new BufferedWriter(new FileWriter(logFile), 128000);
			// Writes U+FEFF first as a byte-order mark.
			writer.write(0xFEFF);
			writer.append("rpm;kmh;ratio;\n");
		} catch (IOException e) {
		}
	}

	@Override
	public final int check(float rpm, float kmh) {
		double ratio = rpm / kmh;
		// If start never ran or opening failed, samples are dropped.
		if (writer == null) {
			return 0;
		}
		try {
			writer.append(rpm + ";" + kmh + ";" + ratio
					+ ";\n");
			// Always 0, so this state never reports completion.
			return 0;
		} catch (IOException e) {
			return 0;
		}

	}
}
