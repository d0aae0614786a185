/*
 * Stores float samples with timestamps in a fixed-capacity ring; once it is full, the newest
 * sample overwrites the oldest. Lookups work by age or by time. valueAt expects samples to be
 * added in rising time order: it walks from newest to oldest and interpolates between the two
 * samples around the requested time.
 */
package app.command;

import android.util.Log;

// ring buffer of timestamped samples; index 0 is the newest entry
public class TimedFloatSeries {

    private final float[] values;
    private final long[] times;
    private int head;
    private int tail;
    private int count = 0;
    boolean debug = false;

    public TimedFloatSeries(int initSize)
    {
        values = new float[initSize];
        times = new long[initSize];
        // head starts at the last slot so the first add wraps it to 0.
        head = tail = initSize - 1;
    }

    private float interpolate(double lower, double lowerTime, double upper, double upperTime, long time) {
        double length = upperTime - lowerTime;
        double percent =(time - lowerTime) / length;
        // Clamping to 0..1 makes a time past the newest sample return the newest value.
        percent = Math.max(0, Math.min(1, percent));
        if (debug) {
            Log.w("test", String.format("%.3f / %14f zu %.3f / %14f = %.2f (%14d, %4f)", upper, upperTime, lower, lowerTime, percent, time, length));
        }

        return (float) ((upper - lower) * percent + lower);
    }

    /**
     * With capacity 3, adds fill slots 0, 1 and 2; on the third, head meets tail, so tail moves to
     * 0 and the next add overwrites slot 0. count stops at capacity.
     */
    public void add(float number, long date)
    {
        if (count < values.length) {
            count ++;
        }
        head += 1;
        if (head >= values.length) {
            head = 0;
        }
        if (head == tail) {
            tail += 1;
        }
        if (tail >= values.length) {
            tail = 0;
        }
        values[head] = number;
        times[head] = date;
    }

    public int size() {
        return count;
    }

    /**
     * Samples (1000, 10) and (2000, 20): valueAt(1500) skips 2000, stops at 1000 at i 1 and
     * returns 15. An empty series, a single sample without an exact match, or a time older than
     * every sample gives NaN.
     */
    public float valueAt(long time) {
        int size = size();
        for (int i = 0; i < size; i++) {
            long first = timeAt(i);
            if (first > time) continue;
            if (first == time) {
                return valueAtIndex(i);
            }
            if (i > 0) {
                long second = timeAt(i - 1);
                double firstValue = valueAtIndex(i);
                double secondValue = valueAtIndex(i - 1);

                return interpolate(firstValue, first, secondValue, second, time);
            }
        }
        return Float.NaN;
    }

    public long latestTime() {
        // Reports 0 while fewer than two samples exist, even when one is stored.
        return count < 2 ? 0 : times[head];
    }

    /**
     * Only nth below size() is a stored sample; nth at or past capacity gives -1.
     */
    public long timeAt(int nth) {
        if (nth >= values.length) {
            return -1;
        }
        int index = head - nth;
        if (index < 0) {
            return times[values.length + index];
        } else {
            return times[index];
        }
    }

    public float valueAtIndex(int nth)
    {
        if (nth >= values.length) {
            return -1f;
        }
        int index = head - nth;
        if (index < 0) {
            return values[values.length + index];
        } else {
            return values[index];
        }
    }

    public void clear()
    {
        // Old values stay in the arrays until later adds overwrite them.
        count = 0;
        head = tail = values.length - 1;
    }

}
