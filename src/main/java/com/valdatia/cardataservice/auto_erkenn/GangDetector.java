/*
 * Stores rpm/kmh ratios in a ring buffer and returns their plain average once the buffer has been
 * filled, returning -1 until then.
 */
package com.valdatia.cardataservice.auto_erkenn;

/**
 * Gleitender Mittelwert der Übersetzung (Drehzahl / Geschwindigkeit) über die letzten n Werte.
 * Je höher der Gang, desto kleiner der Wert.
 */
public class GangDetector {

	/** Ringpuffer der letzten Übersetzungen */
	private final double[] values;
	/** Anzahl der bisher aufgenommenen Werte, höchstens values.length */
	private int count = 0;
	/** Index, an dem der nächste Wert abgelegt wird */
	private int next = 0;

	/**
	 * @param size Anzahl der Werte, über die gemittelt wird (mindestens 1)
	 */
	public GangDetector(int size) {
		values = new double[Math.max(1, size)];
	}

	/**
	 * Nimmt einen Wert auf. Geschwindigkeit und Drehzahl dürfen nicht 0 sein.
	 *
	 * @return Mittelwert rpm/kmh der letzten n Werte, oder -1 solange noch keine n Werte
	 *         vorliegen
	 */
	public double getRatio(float kmh, float rpm) {
		// A kmh of 0 yields an infinite or NaN float ratio, which stays in the average until it is
		// overwritten.
		values[next] = rpm / kmh;
		next = (next + 1) % values.length;
		if (count < values.length)
			count++;
		// Example with size 3: the first two calls return -1. From the third call on, the oldest
		// ratio is replaced and all three are averaged.
		if (count < values.length)
			return -1;

		double sum = 0;
		for (double v : values)
			sum += v;
		return sum / values.length;
	}
}
