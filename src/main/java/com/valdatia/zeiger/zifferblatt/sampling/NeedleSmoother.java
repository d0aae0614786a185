/*
 * Smooths timed two-axis readings and replays them as an animated position. addSample stores raw
 * values and, once sampleCount exist, pushes their average into the average buffers. After
 * averaged time passes the first average by more than tolerance, framer reports the average
 * interpolated at a lagging clock every 20 ms until reset stops it.
 */
package com.valdatia.zeiger.zifferblatt.sampling;

import android.os.Handler;
import android.os.Message;

public class NeedleSmoother {
	
	public interface Listener {
		public void onPosition(double ax, double ay);
	}

	int sampleCount;
	Listener listener;
	
	int tolerance = 200;
	long lastSampleTime = 0;
	boolean settling = true; 
	
	TimedRingBuffer rawX;
	TimedRingBuffer avgX;
	TimedRingBuffer rawY;
	TimedRingBuffer avgY;
	
	long lastFrameTime = 0;
	long animatedTime = 0;
	
	public NeedleSmoother(int sampleCount, int tolerance, Listener listener) {
		super();
		this.listener = listener;
		this.sampleCount = sampleCount;
		this.tolerance = tolerance;
		
		this.rawX = new TimedRingBuffer(100);
		this.avgX = new TimedRingBuffer(100);
		this.rawY = new TimedRingBuffer(100);
		this.avgY = new TimedRingBuffer(100);
	}

	public void addSample(double ax, double ay, long time) {
		
		rawX.add(ax, time);
		rawY.add(ay, time);
		
		// Averages the newest sampleCount entries, so times 10, 20 and 30 with sampleCount 3 give
		// an averaged point at 20.
		if (rawX.size() >= sampleCount) {
			
			double sumX = 0;
			double sumY = 0;
			long sumT = 0;
			
			for (int i=0; i<sampleCount; i++) {
				
				sumX += rawX.valueAt(i);
				sumY += rawY.valueAt(i);
				sumT += rawX.timeAt(i);
				
			}
			
			long avgt = sumT / sampleCount;
			double avgX = sumX / sampleCount;
			double avgY = sumY / sampleCount;
			
			this.avgX.add(avgX, avgt);
			this.avgY.add(avgY, avgt);
			
			if (lastSampleTime==0){
				// previous time is not known.. this is the first sample
				lastSampleTime = avgt;
				return;
			}
			
			// lastSampleTime keeps the first average time, so with tolerance 200 and a first
			// average at 1000, an average at 1201 starts the loop, and only once.
			if (settling && (avgt - lastSampleTime) > tolerance) {
				
				settling = false;				
				framer.sendEmptyMessage(0);
				
			}
			
		}

	}
	/**
	 * Runs on the looper of the thread that built the smoother; each message reposts itself after
	 * 20 ms until reset removes it.
	 */
	Handler framer = new Handler()  {
		@Override
		public void handleMessage(Message msg) {
		
			if (lastFrameTime==0) {
				
			// first frame, just go to stable pos
				
				listener.onPosition(
						avgX.valueAt(0), 
						avgY.valueAt(0));
				
				animatedTime = lastSampleTime;
				lastFrameTime = System.currentTimeMillis();
				
			} else {
				
				long now = System.currentTimeMillis();
				
				long elapsed = now - lastFrameTime;
				
				animatedTime += elapsed; 
				
				lastFrameTime = now;
			
				// check if we need to adjust animated time
				long lag = avgX.timeAt(0) - animatedTime;
				// With tolerance 200, lag above 300 moves the clock 20 ms ahead and lag below 100
				// holds it back, keeping playback near one tolerance behind the newest average.
				if (lag > (double)tolerance * 1.5) {
					// too much lag
					animatedTime += 20;
				} else if (lag < (double)tolerance * 0.5) {
					// too fast
					animatedTime -= 20;
				}
			
				double ax = avgX.valueAtTime(animatedTime);
				double ay = avgY.valueAtTime(animatedTime);
				
				listener.onPosition(ax, ay);
				
				
			}
			
			sendEmptyMessageDelayed(0, 20);
		
		}
	};

	public void reset() {
		
		rawX.clear();
		rawY.clear();
		avgX.clear();
		avgY.clear();
		
		lastSampleTime = 0;
		lastFrameTime = 0;
		
		settling = true;
		
		framer.removeMessages(0);
		
	}
	
	public void configure(int samples, int tol) {
		
		sampleCount = samples;
		tolerance = tol;
		
		reset();
		
	}

}
