/*
 * Integer version of the timestamped ring buffer, with the same capacity, add order and lookup by
 * age. valueAt returns a float taken from an unclamped straight line through two samples. Samples
 * must be added in rising time order so valueAt can find the pair around a time.
 */
package app.command;

// ring buffer of timestamped samples; index 0 is the newest entry
public class TimedIntSeries {

    private final int[] values;
    private final long[] times;
    private int head;
    private int tail;
    private int count = 0;


    public TimedIntSeries(int initSize)
    {
        values = new int[initSize];
        times = new long[initSize];
        head = tail = initSize - 1;
    }

    // linear inter-/extrapolation through both points, not clamped
    private float interpolate(double lower, double lowerTime, double upper, double upperTime, long time) {
        // Points (1000, 10) and (2000, 20) give slope 0.01 and offset 0, so time 2500 yields 25.
        double m = (upper - lower) / (upperTime - lowerTime);
        double t = upper - upperTime * m;
        return (float) (m * time + t);
    }

    public void add(int number, long date)
    {
        // count stops at capacity; when head catches tail, tail advances and the oldest slot is
        // reused.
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
     * A time after the newest sample extrapolates from the two newest (25 in the example above);
     * an empty series, a lone sample without an exact match, or a time older than all samples
     * gives NaN.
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
        // 0 until at least two samples exist.
        return count < 2 ? 0 : times[head];
    }

    /**
     * nth counts back from head with wrap-around; nth at or past capacity gives -1, and nth from
     * size() up to capacity reads slots not yet written.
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

    public int valueAtIndex(int nth)
    {
        if (nth >= values.length) {
            return -1;
        }
        int index = head - nth;
        if (index < 0) {
            return values[values.length + index];
        } else {
            return values[index];
        }
    }

}
