package com.valdatia.trackdrive.export;

import app.car.model.CarObject;
import app.car.model.GearRatios;

/**
 * Detects the gear of each sample from speed and rpm and removes short glitches.
 */
public final class GearSmoother {

	/** relative change of the speed/rpm ratio between the previous and this sample **/
	private static float speedDeviation(float[] speed, short[] rpm, int i){
		// Compares the speed/rpm ratio of sample i-1 with that of sample i; rpm is read as
		// unsigned. Example: 50/2000 then 51/2000 gives 1-25/25.5 ≈ 0.0196, under the 2.5% limit.
		return Math.abs(1.0f-(speed[i-1]*1000.0f/(rpm[i-1]&0xffff))/(speed[i]*1000.0f/(rpm[i]&0xffff)));
	}

	public static void filterGears(float[] speed, short[] rpm, byte[] gear, int cnt, CarObject fz){
		// The passes run in place, and each one reads the output of the previous pass.
		classifyGears( speed, rpm, gear, cnt, fz.getGears() );
		// next steps need classified gear values
		removeSingleGlitches( gear, cnt );
		removePairGlitches( gear, cnt );
	}

	private static void classifyGears(float[] speed, short[] rpm, byte[] gear, int cnt, GearRatios gearRatios){
		// Sample 0 has no predecessor to compare with, so its gear is always 0.
		gear[0] = 0;
		byte g2;
		for( int i=1; i<cnt; i++ ){
			if( speed[i]==0f ) g2 = 0;										// no speed: no gear
			else if( (rpm[i]&0xffff)<1000 ) g2 = 0;							// engine rpm below 1000 is not valid
			else  if( speedDeviation(speed,rpm,i)>0.025f ) g2 = 0;	// speed/rpm ratio changed more than 2.5% from one sample to the next
			else g2 = (byte)gearRatios.getGearIndex(speed[i], rpm[i]);
			gear[i] = g2;
		}
	}


	private static void removeSingleGlitches(byte[] gear, int cnt){
		// Example: 3,5,3 becomes 3,3,3, and 2,4,3 becomes 2,0,3. A changed value is seen by the
		// next iteration.
		for( int i=1; i<cnt-1; i++ ) if( gear[i-1]!=gear[i] && gear[i]!=gear[i+1] ){
			if( gear[i+1]==gear[i-1] ) gear[i] = gear[i-1];
			else gear[i] = 0; // in the middle of a gshift
		}
	}

	private static void removePairGlitches(byte[] gear, int cnt){
		// replace gear values that last only two samples
		for( int i=1; i<cnt-2; i++ ) if( gear[i-1]!=gear[i] && gear[i]==gear[i+1] && gear[i+1]!=gear[i+2] ){
			gear[i] = gear[i-1];
			gear[i+1] = gear[i-1];
		}
	}
}
