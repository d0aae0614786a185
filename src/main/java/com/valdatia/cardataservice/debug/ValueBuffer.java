/*
 * Ring buffer of long values whose average covers only the slots filled so far, up to its
 * capacity.
 */
package com.valdatia.cardataservice.debug;

/**
 * Hält die letzten n Werte und liefert ihren Mittelwert.
 */
public class ValueBuffer {
	private final long[] values;
	/** Anzahl der gültigen Werte, höchstens values.length */
	private int count = 0;
	/** Index, an dem der nächste Wert abgelegt wird */
	private int next = 0;

	public ValueBuffer(int capacity) {
		values = new long[Math.max(1, capacity)];
	}

	/**
	 * Ist der Puffer voll, wird der älteste Wert überschrieben.
	 */
	public void add(long value) {
		values[next] = value;
		next = (next + 1) % values.length;
		if (count < values.length)
			count++;
	}

	/**
	 * @return Mittelwert der gespeicherten Werte, NaN wenn noch keiner da ist
	 */
	public double getAverage() {
		if (count == 0)
			return Double.NaN;
		double sum = 0;
		// Filling starts at slot 0, so before the first wrap the valid values are exactly slots 0
		// to count - 1. For example, adding 2, 4 and 6 to a capacity of 4 averages to 4.
		for (int i = 0; i < count; i++)
			sum += values[i];
		return sum / count;
	}
}
