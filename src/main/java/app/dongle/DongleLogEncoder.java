/*
 * Builds one byte message from an engine's stored tables and hands it to a DeviceListener through
 * a single onData call made by the constructor. For a positive motor id it writes a ratio record,
 * then an RPM record, then either a state record alone (petrol) or eleven comparison rows followed
 * by a state record, and finally a closing byte 13. Each record has a fixed header and its own
 * terminator. All writes go to one buffer, so the order of calls in the constructor is the record
 * order on the wire.
 */
package app.dongle;

import android.content.Context;

import app.car.model.CarObject;
import app.car.model.GearTable;
import serial.DeviceListener;
import com.valdatia.commons.database.EngineDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class DongleLogEncoder {
	private final static byte TERMINATOR[] = new byte[]{13};
	private final static byte HEADER_A[] = new byte[]{80,80,75};
	private final static byte HEADER_B[] = new byte[]{80,80,82};
	private final static byte HEADER_C[] = new byte[]{80,67,76};
	private final static byte HEADER_STATE_ON[] = new byte[]{80,76,83,1};
	private final static byte HEADER_STATE_OFF[] = new byte[]{80,76,83,2};
	private final static byte HEADER_STATE_MID[] = new byte[]{80,76,83,4};
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);

	public DongleLogEncoder(final Context ctx, final DeviceListener listener, final CarObject car) {

		// A motor id of zero or less returns before onData, so the listener receives nothing at
		// all.
		if (car.getMotorId() <= 0)
            return;

        GearTable motor = EngineDatabase.getEngineSpec(car.getMotorId());

        try {
			// Each set needs at least 15 values; a shorter table writes neither header nor
			// terminator, and the return value is ignored.
			writeSetB(motor.getRatioTable());
			writeSetA(motor.getRpmTable());

            if (car.isPetrol()) {
                // Petrol engines get only a state record, whose last byte depends on whether
                // firstPid36 is positive.
                if (car.getEngineInfo().firstPid36() > 0) {
                    buffer.write(HEADER_STATE_ON);
                } else {
                    buffer.write(HEADER_STATE_OFF);
                }
            } else {
				int data[][] = EngineDatabase.getComparisonTable(
						motor.getComparisonId());

                // The boolean result is ignored: with fewer than 11 rows no comparison rows are
                // written, but the state record still follows.
                writeTables(data);

                buffer.write(HEADER_STATE_MID);
            }
			buffer.write(TERMINATOR);
		} catch (IOException e) {
		}
		// An IOException leaves whatever was written so far in the buffer, and that partial
		// message is still delivered here.
		listener.onData(buffer.toByteArray());
	}

	/**
	 * Only the first 11 rows are written, each tagged with its index 0 to 10; a row with fewer
	 * than 8 values is skipped by writeRow while the loop continues.
	 */
	private boolean writeTables(final int[][]data) {
		if (data.length < 11) {
			return false;
		}
		try {
			for (int i =0; i < 11; ++i) {
				writeRow(i, data[i]);
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	// Werte über 127 werden auf 255 begrenzt
	private void writeByte(final int data) {
		// Adds 128 to values up to 127, so 5 becomes 133; negative values land below 128 (-100
		// becomes 28) and, since only the low eight bits are written, anything below -128 wraps
		// around.
		if (data > 127) {
			buffer.write(255);
		} else {
			buffer.write(128+data);
		}
	}

	/**
	 * A full row is 13 bytes: 3 header bytes, the index byte, 8 values and the terminator.
	 */
	private boolean writeRow(final int model_nr, final int arr[]) throws IOException {
		if (arr.length < 8) {
			return false;
		}
		buffer.write(HEADER_C);
		writeByte(model_nr);
		for (int i = 0; i < 8; i++) {
			writeByte(arr[i]);
		}
		buffer.write(TERMINATOR);
		return true;
	}

	private boolean writeSetA(final int arr[]) throws IOException {
		if (arr.length < 15) {
			return false;
		}
		buffer.write(HEADER_A);
		for (int i = 0; i < 15; i++) {
			writeScaled(arr[i]);
		}
		buffer.write(TERMINATOR);
		return true;
	}

	private boolean writeSetB(final int arr[]) throws IOException {
		if (arr.length < 15) {
			return false;
		}
		buffer.write(HEADER_B);
		for (int i = 0; i < 15; i++) {
			writeByte(arr[i]);
		}
		buffer.write(TERMINATOR);
		return true;
	}

	// schreibt einen Wert als zwei Bytes (Hälfte und Rest)
	private void writeScaled(final int i) {
		// The general rule writes the half and then the remainder, with Java division truncating
		// toward zero: 7 gives 3 and 1, -7 gives -3 and 1. The value 1 is written as 0 and 2
		// rather than the 0 and 1 the rule would give, which keeps it distinct from -1.
		if (i == 0) {
			writeByte(0);
			writeByte(0);
		} else if (i == -1) {
			writeByte(0);
			writeByte(1);
		} else if (i == 1) {
			writeByte(0);
			writeByte(2);
		} else {
			if (i < 0) {
				// Below -200 the first value is fixed at -100 and the excess goes into the second:
				// -250 gives -100 and 50.
				if (i < -200) {
					writeByte(-100);
					writeByte(Math.abs(i+200));
				} else {
					writeByte(i/2);
					writeByte(-i%2);
				}
			} else {
				// Above 200 the first value is fixed at 100: 250 gives 100 and 50, and the second
				// byte saturates at 255 once the input exceeds 327.
				if (i > 200) {
					writeByte(100);
					writeByte(i-200);
				} else {
					writeByte(i/2);
					writeByte(i%2);
				}
			}
		}
	}
}
