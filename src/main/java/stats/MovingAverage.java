package stats;

/**
 * MOVING AVERAGE
 */
public class MovingAverage {
	/**
	 * Ring buffer holding the last size samples. With size 1 no buffer is kept and only the latest
	 * value counts.
	 */
	final int size;
	private float[] samples;
	private float sum = 0;
	private int head = 0;
	private int tail = 0;
	private int count = 0;

	public MovingAverage(int size) {
		this.size = size;
		reset();
	}

	public void add(float v) {
		if (size == 1) {
			sum = v;
		} else {
			// remove tail sample if buffer full
			sum -= samples[head];
			samples[head] = v;
			sum += v;
			// only increase buffer count if it is not full
			head++;
			if (head >= samples.length) head = 0;
			if (head == tail) {
				tail++;
				if (tail >= samples.length) tail = 0;
			}
			if (count < size) {
				count++;
			}
		}
	}

	public float average() {
		// NaN before any sample arrives, unless size is 1.
		return (count == 0 ? Float.NaN : sum / count);
	}

	public void reset() {
		sum = 0;
		head = 0;
		tail = size - 1;
		if (size == 1) {
			count = 1; // special case no memory
		} else {
			samples = new float[size];
			count = 0;
		}
	}
}
