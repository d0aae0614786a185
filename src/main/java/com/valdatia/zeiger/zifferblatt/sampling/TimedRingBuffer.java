/*
 * Fixed-capacity ring of values with timestamps, read by age with index 0 as the newest, or by
 * time through linear interpolation.
 */
package com.valdatia.zeiger.zifferblatt.sampling;

public class TimedRingBuffer {	
	
	private final double[] values;
	private final long[] times;
	private int oldest;
	private int newest;
	private int count = 0;

	public TimedRingBuffer(int capacity) {
			
		values = new double[capacity];
		times = new long[capacity];
		newest = oldest = values.length - 1;
	}

	/**
	 * Line through (x1,y1) and (x2,y2) evaluated at x: points (100,2) and (200,4) give 3 at 150.
	 */
	private double interpolate(double y1, double x1, double y2, double x2, long x) {
		
		// 2 Punktform einer Geraden
		double m = (y2 - y1) / (x2 - x1);
		// m*(x-x2) + y2 = y
		return m*x + (y2 - x2*m);
		
	}
	
	public void add(double data, long time) {
		
		count++;
		
		newest++;
		if (newest >= values.length)
			newest = 0;
		
		// Once the buffer has wrapped, each write overwrites the oldest entry, so oldest moves
		// forward.
		if (newest == oldest)
			oldest++;
		
		if (oldest >= values.length)
			oldest = 0;
		
		values[newest] = data;
		times[newest] = time;
	}
	
	int size() {
		
		return Math.min(count, values.length);
	}

	/**
	 * Scans from newest to oldest for the first entry not after t and interpolates against its
	 * newer neighbour; a t beyond the newest entry extends the line through the two newest, and
	 * NaN means t precedes every entry or the buffer is empty.
	 */
	public double valueAtTime(long t) {
		
		int length = size();
		
		for (int i=0; i<length; i++) {
			
			long fixTime = timeAt(i);
			if (fixTime > t)
				continue;
			else if (fixTime == t)
				return valueAt(i);
			else if (i > 0) {
				
				double fixVal = valueAt(i);
				
				long before = timeAt(i-1);
				double last = valueAt(i-1);
				
				return interpolate(fixVal, fixTime, last, before, t);

			}
			
		}
		
		return Double.NaN;
		
	}
	
	long timeAt(int i) {
		
		if (i >= values.length)
			return -1;
		
		int index = newest - i;
		if (index < 0)
			return times[values.length + index];
		else
			return times[index];
	}

	double valueAt(int i) {
		
		if (i >= values.length)
			return -1;
		
		int index = newest - i;
		if (index < 0)
			return values[values.length + index];
		else
			return values[index];
	}

	public void clear() {
		
		count = 0;
		newest = oldest = values.length - 1;
		
	}	
	
}
