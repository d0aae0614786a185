/*
 * Decodes character-array messages from the dongle by branching on the first header character and
 * then on the second and third. Value messages are converted to physical units and passed to the
 * TrackRecorder with an absolute timestamp. Status messages go to the DongleListener. Each
 * timestamp is cycleStartMillis, set by the cycle-start message, plus a four-character offset
 * carried in the message, optionally corrected by a moving-average drift filter. vehicleInfo is
 * replaced by a connect message, filled in by VIN and PID messages, and handed to the listener by
 * the transmission message.
 */
package app.dongle;

import app.ui.logging.AppLog;
import stats.MovingAverage;
import graphics.bitmap.PidDecoder;
import app.car.model.Protocols;
import obd.connection.ConnectionController;
import app.prefs.Prefs;
import app.command.TrackRecorder;

import java.util.Arrays;

public class DongleMessageParser {
	/**
	 * Static, so it is shared by all parser instances; every use first clears it with
	 * setLength(0).
	 */
	public static final StringBuilder logBuffer = new StringBuilder();

	private TrackRecorder carDataSink;
	private DongleListener listener;
	private ConnectionController.ActionCallback connection;
	/**
	 * Wall-clock time of the last cycle-start message; it stays 0 until one arrives, so earlier
	 * timestamps are just the raw offsets.
	 */
	private long cycleStartMillis = 0;
    /**
     * Starts empty, so the first ready message always stores its version, which is never empty.
     */
    private String dongleVersion = "";
    private EcuMap vehicleInfo = new EcuMap();
    /**
     * Counts error messages; B, C, L and z messages set it back to 0.
     */
    private int errorCount = 0;

	public DongleMessageParser(DongleListener listener, TrackRecorder carDataSink) {
		this.listener = listener;
		this.carDataSink = carDataSink;
	}

	// nur Ziffern und Großbuchstaben A-F, alles andere ergibt 0
	private static int hexCharToInt(int nib) {
		// Lowercase hex letters and any other character fall through to 0, so 'a' decodes the same
		// as '0'.
		switch(nib) {
			case '0': return 0;
			case '1': return 1;
			case '2': return 2;
			case '3': return 3;
			case '4': return 4;
			case '5': return 5;
			case '6': return 6;
			case '7': return 7;
			case '8': return 8;
			case '9': return 9;
			case 'A': return 10;
			case 'B': return 11;
			case 'C': return 12;
			case 'D': return 13;
			case 'E': return 14;
			case 'F': return 15;
		}
		return 0;
	}
	private int filterTime(final int time) {
		// Adds the sample to the 10-entry moving average and returns that average truncated to
		// int.
		filter.add(time);
		return (int)filter.average();
	}


	/**
	 * Cleared by setTimingEnabled whenever timing correction is switched on or off.
	 */
	MovingAverage filter = new MovingAverage(10);
	private boolean timingEnabled = false;
	/**
	 * Reads the four characters from index to index+3 as a big-endian 32-bit millisecond offset
	 * from cycle start, with each char holding one byte value: 0, 0, 1, 44 gives 300.
	 */
	private int readTimedValue(char data[], final int index) {
		int result = 0;
		result = data[index+0] << 24;
		result |= data[index+1] << 16;
		result |= data[index+2] << 8;
		result |= data[index+3];
		// Drift is local elapsed time since cycle start minus the dongle's offset, then smoothed;
		// only the part beyond ±10 ms is applied. A smoothed drift of 25 adds 15, -4 changes
		// nothing, and -30 subtracts 20.
		if (timingEnabled) {
			int timeShift = (int)(System.currentTimeMillis() - cycleStartMillis - result);
			final int bound = 10;
			timeShift = filterTime(timeShift);
			if (timeShift > bound) {
				result += timeShift - bound;
			} else if (timeShift < -bound) {
				result += timeShift + bound;
			}
		}
		return result;
	}

	private String extractFin(final char[] message) {
		// The 17-character VIN follows the 3 header characters, so messages under 20 characters
		// yield an empty label. Each char is cut to its low byte, and the bytes are decoded with
		// the platform default charset.
		final int fin_start = 3;
		final int fin_length = 17;
		if (message.length < fin_start + fin_length) {
			AppLog.w("vom Auto/Dongle kam nicht die ganze FIN");
			return "";
			}
		final byte[] fin = new byte[fin_length];
		for (int i = 0; i < fin_length; i++) {
			fin[i] = (byte)(message[i + fin_start] & 0xff);
		}
		return new String(fin);
	}


	/**
	 * Verarbeitet eine Nachricht des Dongles.
	 * Die ersten drei Zeichen bilden den Header (Nachrichten-ID, Untertyp, Werttyp).
	 * @param message
	 */
	public void handleMessage(char[] message) {
		// Header characters stay 0 when the message is shorter than three, so an empty message
		// reaches the unknown-ID branch and a short one falls into a non-matching sub-branch.
		char h1 = Character.MIN_VALUE,
			 h2 = Character.MIN_VALUE,
			 h3 = Character.MIN_VALUE;
		try {
			h1 = message[0];
			h2 = message[1];
			h3 = message[2];
        } catch (IndexOutOfBoundsException e) {
			// fehlende Header-Zeichen bleiben 0
        }
		if (h1 == 63) {//?
			logBuffer.setLength(0);
			for (char aMessage : message) {
				logBuffer.append(aMessage);
			}
			AppLog.w("Dongle hat was nicht verstanden -> " + logBuffer.toString());
		} else if (h1 == 6) {//ack
			AppLog.e("Watchdog des Dongle schlug zu!");
			listener.onReset();
		} else if (h1 == 10) {//DR
			// Only the full three-character header is accepted; anything else is dropped without
			// logging.
			if ((h2 != 68) || (h3 != 82)) return;
			AppLog.i("DriveDeck Dongle Meldung");
		} else if(h1== 69) {//E
			logBuffer.setLength(0);
			for (char aMessage : message) {
				logBuffer.append(aMessage);
			}
			AppLog.e("ERROR -> " + logBuffer.toString());
			errorCount++;
			// Only the count of exactly three resets the dongle; further errors do not reset again
			// until another message family clears the count.
			if (errorCount == 3) {
				listener.onReset();
			}
		} else if(h1== 84) {//T timing
			// A second T only logs the line; any other T message runs the connection action, if
			// one is set.
			if (h2 == 84) {
				logBuffer.setLength(0);
				for (char aMessage : message) {
					logBuffer.append(aMessage);
				}
				AppLog.i("Dongle Timings Test -> " + logBuffer.toString());
			} else {
				if (connection != null) connection.execute();
			}
		} else if (h1 == 66) {//B
			// Any B message counts as a sign of life and clears the error count.
			errorCount = 0;
			if (h2 == 49) {//1
				if (h3 == 49) {//1
					AppLog.d("Dongle meldet 'Ping'");
				} else if (h3 == 52) {//4
					String version;
					// Message length picks the version: 7 or more characters take indexes 3 to 6,
					// exactly 6 take 3 to 5, and anything shorter counts as old firmware "1.0".
					if (message.length >= 6) {
						if (message.length > 6){
							char version_chars[] = {message[3],message[4],message[5],message[6]};
							version = String.copyValueOf(version_chars);
						} else {
							char version_chars[] = {message[3],message[4],message[5]};
							version = String.copyValueOf(version_chars);
						}
						AppLog.i("Dongle meldet 'bereit für Commandos' (Version " + version +")");
					} else {
						version = "1.0";
						AppLog.i("Dongle meldet 'bereit für Commandos' (alte Version)");
					}
					// Preferences are written only when the version changes, but onReady fires for
					// every ready message.
					if (!version.equals(dongleVersion)) {
						AppLog.d("trage Dongle Version in sharedprefs ein");
						Prefs.GeneralPrefs.ddDongleVersion.setValue(
                                version
						);
						dongleVersion = version;
					}
					listener.onReady();
				} else if (h3 == 53) {//5
					String vin = extractFin(message);
					AppLog.i("Dongle meldet FIN: " + vin);
					vehicleInfo.label = vin;
				} else if (h3 == 54) {//6
					// ignoriert
				} else if (h3 == 55) {//7
					AppLog.i("Dongle meldet 'Zyklus gestartet'");
					cycleStartMillis = System.currentTimeMillis();
				} else {
					AppLog.e("_" + (int) h1 + "_" + (int) h2 + "_" + (int) h3 + "_");
				}
			} else if (h2 == 52) {//4 Werte
				// Every value message in this family is exactly 9 characters: the header, two data
				// characters, a spare, and the four-character time offset at index 5.
				if (message.length != 9) {
					AppLog.w("Wert-Message hat nicht 9 Länge sondern " + message.length + " : " + (int) h1 + " " + (int) h2 + " " + (int) h3);
					return;
				}
				if (h3 == 48) {//RPM
					// Two-byte raw value divided by 4: 26 and 248 give 6904 / 4 = 1726 rpm.
					final int rpm = (message[3]*256+message[4])/4;
					final int r = readTimedValue(message, 5);
					AppLog.i("RPM: " + rpm + " time: " + r);
					carDataSink.recordRpm(rpm, cycleStartMillis+r);
				} else if (h3 == 49) {//Kmh
					final char kmh = message[3];
					final int r = readTimedValue(message, 5);
					AppLog.i("Kmh: " + (int) kmh + " time: " + r);
					carDataSink.recordSpeedKmh(kmh, cycleStartMillis+r);
				} else if (h3 == 50) {//MAF
					// Hundredths: a raw value of 1000 gives 10.0.
					final double v = (message[3]*256+message[4])/100.0d;
					final int r = readTimedValue(message, 5);
					AppLog.i("MAF: " + v + " time: " + r);
					carDataSink.recordMaf((float) v, cycleStartMillis+r);
				} else if (h3 == 51) {//O2
					// Raw value divided by 200: 180 gives 0.9.
					final double v = message[3]/200.0d;
					final int r = readTimedValue(message, 5);
					AppLog.i("O2: " + v + " time: " + r);
					carDataSink.recordO2Voltage((float) v, cycleStartMillis+r);
                } else if (h3 == 68) {//Lambda
                    // Raw value divided by 32768: 32768 gives exactly 1.0.
                    final double v = (message[3]*256+message[4])/32768d;
                    final int r = readTimedValue(message, 5);
                    AppLog.i("Lambda echt: "+v+" time: "+r);
                    carDataSink.recordLambda((float) v, cycleStartMillis+r);
				} else if (h3 == 52) {//Throttle
					// Maps 0..255 onto 0..100 percent: 128 gives about 50.2.
					double v = message[3]*100.0d/255.0d;
					final int r = readTimedValue(message, 5);
					AppLog.i("Throttle: " + v + " time: " + r);
					carDataSink.recordThrottle((float) v, cycleStartMillis+r);
				} else if (h3 == 53) {//CLV
					double v = ((double)message[3]*100d/255d);
					final int r = readTimedValue(message, 5);
					AppLog.i("CLV: " + v + " time: " + r);
					carDataSink.recordLoad((float) v, cycleStartMillis+r);
				} else if (h3 == 54) {//ALV
					// Scaled by 100/255 and then divided by 100, so the recorded value is raw/255:
					// 255 gives 1.0.
					double v = ((double)(message[3]*256+message[4])*100d/255d);
					final int r = readTimedValue(message, 5);
					final float alv = (float) v / 100f;
					AppLog.i("ALV: " + alv + " time: " + r);
					carDataSink.recordAbsoluteLoad(alv, cycleStartMillis+r);
				} else if (h3 == 55) {//Kuehlmittel
                    // Offset of -40: a raw 130 gives 90.
                    final int value = message[3]-40;
                    final int r = readTimedValue(message, 5);
                    AppLog.i("Kühlmittel: " + value);
                    carDataSink.recordCoolantTemp(value, cycleStartMillis+r);
				} else if (h3 == 56) {//ZündWinkel
					// Half the raw value minus 64: 140 gives 6.0.
					final double v = (double)(message[3]/2.0f-64.0f);
					final int r = readTimedValue(message, 5);
					AppLog.i("ZündWinkel: " + v);
					carDataSink.recordZwinkel((float) v, cycleStartMillis+r);
				} else if (h3 == 57) {//EinlassTemp
					final int value = message[3]-40;
					final int r = readTimedValue(message, 5);
					AppLog.i("EinlassTemp: " + value);
					carDataSink.recordIntakeTemp(value, cycleStartMillis+r);
				} else if (h3 == 65) {//KatTemp
					// The division is done in integers before widening, so fractions are dropped:
					// 4400 gives 440 - 40 = 400.
					final double v = (message[3]*256+message[4])/10-40;
					final int r = readTimedValue(message, 5);
					AppLog.i("KatTemp: " + v);
					carDataSink.recordKatTemp((int) v, cycleStartMillis+r);
				} else if (h3 == 66) {//Luftdruck
					// Ten times the raw byte: 101 gives 1010.
					final int v = message[3] * 10;
					final int r = readTimedValue(message, 5);
					AppLog.i("Luftdruck: " + v);
					carDataSink.recordAirPressure(v, cycleStartMillis+r);
				} else if (h3 == 67) {//Spannung
					// Thousandths: 13800 gives 13.8.
					double v = ((double)(message[3]*256+message[4])/1000);
                    final int r = readTimedValue(message, 5);
                    AppLog.i("Spannung: " + v);
                    carDataSink.recordVoltage((float) v, cycleStartMillis+r);
				} else if (h3 == 69) {//BenzinDruck
					// Effectively raw/10, cast to int when recorded: 3000 gives 300.
					final double v = ((double)(message[3]*256+message[4])*10d/100d);
					final int r = readTimedValue(message, 5);
					AppLog.i("BenzinDruck: " + v);
					carDataSink.recordFuelPressure((int) v, cycleStartMillis+r);
				} else if (h3 == 70) {//BenzinDruck
					// Scaled by 0.079/100: 10000 gives 7.9, which the int cast records as 7.
					final double v = ((double)(message[3]*256+message[4])*0.079d/100d);
					final int r = readTimedValue(message, 5);
					AppLog.i("BenzinDruck: "+v);
					carDataSink.recordFuelPressure((int) v, cycleStartMillis+r);
				} else {//UNBEKANNT
					AppLog.e("_" + message[0] + "_" + message[1] + "_" + message[2] + "_");
				}
			} else if (h2 == 53) {//5 MAP
				if (h3 == 49) {//1 Leistung
					// Eleven characters: power in two, raw rpm in two (divided by 4 as for RPM),
					// and the time offset at index 7.
					if (message.length != 11) {
						AppLog.e("Leistung von Map falsche Länge");
						return;
					}
					double v = message[3] * 256 + message[4];
					int rpm = (message[5] * 256 + message[6]) / 4;
					AppLog.i("neue Leistung: " + v + " inkl Drehzahl " + rpm);
					final int r = readTimedValue(message, 7);
					carDataSink.recordPowerAndRpm((int) v, rpm, cycleStartMillis+r);
				} else if (h3 == 50) {//2 MAP
					if (message.length == 9) {
						char v = message[3];
						final int r = readTimedValue(message, 5);
						AppLog.i("MAP: " + (int) v + " time " + r);
						carDataSink.recordMap(v, cycleStartMillis+r);
					} else {
						AppLog.w("(52) Wert-Message hat nicht 9 Länge sondern " + message.length + " : " + (int) h1 + " " + (int) h2 + " " + (int) h3);
						return;
					}
				}
			} else if (h2 == 54) {//6
				if (h3 == 50) {//Throttle Diesel
					// Percent minus 5, divided by 0.75, then clamped to 0..100: raw 102 is 40
					// percent and gives about 46.7; raw 12 or less gives 0, and 204 or more gives
					// 100.
					double v = Math.min(Math.max(0, ((double)message[3]*100d/255d - 5d) / 0.75d), 100);
					final int r = readTimedValue(message, 5);
					AppLog.i("Throttle(Diesel): " + v);
					carDataSink.recordThrottle((float)v, cycleStartMillis+r);
				} else if (h3 == 55) {//Öltemperatur
                    if (message.length != 9) {
                        AppLog.e("Oil Temp falsche Länge");
                        return;
                    }
                    final int tmp = message[3] - 40;
                    AppLog.i("Öltemp: " + tmp);
                    final int r = readTimedValue(message, 5);
					carDataSink.recordOilTemp(tmp, cycleStartMillis + r);
				} else if (h3 == 65) {//MAF
					// Raw value divided by 32: 3200 gives 100.0.
					double v = (double)(message[3]*256+message[4])/32d;
					final int r = readTimedValue(message, 5);
					AppLog.i("MAF66: " + v + " time: " + r);
					carDataSink.recordMaf((float)v, cycleStartMillis+r);
				}
				// Raw value divided by 3200: 32000 gives 10.0.
				if (h3 == 66) {//Turboladedruck
					double v = (double)((message[3]*256)+message[4])/32d/100d;
					final int r = readTimedValue(message, 5);
					AppLog.i("Turbo Pressure: " + v + " time: " + r);
					carDataSink.recordBoostPressure((float)v, cycleStartMillis+r);
				}
			} else if (h2 == 51) {//3 Motor
				if (h3 == 49) {
					AppLog.i("Dongle meldet: Motor läuft");
					listener.onEngineRunning(true);
				} else if (h3 == 50) {
					AppLog.i("Dongle meldet: Motor läuft nicht");
					listener.onEngineRunning(false);
				}
			} else if (h2 == 55) {//7
                if (h3 == 48) {//PIDs
                    // Only messages with '0' at index 7 are used. Characters 8 to 11 form a 32-bit
                    // PID bitmask, and an all-zero mask is dropped. The hex characters at 3 to 5
                    // form the range, so '1', '2', '0' give 0x120 = 288.
                    if (message[7] == '0') {
                        int s = message[8] << 24 | message[9] << 16 | message[10] << 8 | message[11];
                        if (s != 0) {
                            int range = 0 | hexCharToInt(message[5]);
                            int v = hexCharToInt(message[4]) << 4;
                            range = range | v;
                            v = hexCharToInt(message[3]) << 8;
                            range = range | v;
                            int pidType = PidDecoder.decode(message[6], message[7]);
                            if (AppLog.enabled) {
                                // The binary dump pads the mask to 32 digits with leading zeros.
                                AppLog.i(String.format("Dongle meldet PIDs von [%c%c%c] #[%c%c] 0x%08X : %32s",
                                        message[3], message[4], message[5],
                                        message[6], message[7],
                                        s, String.format("%32s", Integer.toBinaryString(s)).replace(" ", "0")
                                ));
                            }
                            vehicleInfo.addEntry(range, s, pidType);
                        }
                    }
				} else if (h3 == 49) {//Getriebe
					AppLog.i((message[3] == 1 ? "Dongle meldet Automatikgetriebe (ignoriert, veraltet)" : "Dongle meldet Schaltgetriebe (ignoriert, veraltet)"));
					// Hands over the accumulated vehicleInfo with its label, protocol flags and
					// PID entries gathered since the last connect message.
					listener.onTransmissionInfo(vehicleInfo);
				}
			} else if (h2 == 57 && h3 == 57) {//9 Verbindung abgebrochen
                AppLog.w("Dongle brach Verbindung zum Auto ab!");
                listener.onConnectionLost();
            } else if (h2 == 76) {// Bluetooth LOG
				StringBuilder txt = new StringBuilder();
				txt.append("BTLOG:");
				for (int i = 2; i < message.length; i++) {
					txt.append(message[i]);
				}
			} else {
				logBuffer.setLength(0);
				for (char aMessage : message) {
					logBuffer.append(aMessage);
				}
				if (AppLog.enabled) AppLog.e("Error Dongle Message ID -> " + Arrays.toString(message) + "\n" + logBuffer.toString());
			}
		} else if(h1 == 67) {//C
			errorCount = 0;
			// A connect message starts a fresh map, discarding the earlier VIN and PIDs.
			// Characters '1' to '9' give protocol 1 to 9, code 65 gives 10, and any other second
			// character leaves flags as the new map sets them.
			vehicleInfo = new EcuMap();
			if(h2 == 65) {
				vehicleInfo.flags = 10;
			} else if (h2 >= 49 && h2 <= 57) {
				vehicleInfo.flags = h2 - 48;
			}
			AppLog.i("Dongle meldet verbunden mit " + Protocols.getProtocolName(vehicleInfo.flags));
		} else if(h1 == 76) {//L ecu
			errorCount = 0;
			// These ecu messages are only logged; nothing is stored.
			if (h2 == 82) {//R
				if (AppLog.enabled) AppLog.i("Map RPM: " + message[2] + " / " + message[4] + "" + message[5] + "" + message[6] + "" + message[7]);
			} else if (h2 == 75) {//K
				if (AppLog.enabled) AppLog.i("Map  KW: " + message[3] + " / " + message[4] + "" + message[5] + "" + message[6]);
			} else if (h2 == 67) {//C
				if (AppLog.enabled) AppLog.i("Map CLV: " + message[2] + "" + message[3] + " / " + message[4] + " " + message[5] + " " + message[6] + " " + message[7] + " " + message[8] + " " + message[9] + " " + message[10] + " " + message[11]);
			} else if (h2 == 77) {//M
				if (AppLog.enabled) AppLog.i("Max  KW: " + message[2] + "" + message[3] + "" + message[4]);
			}
		} else if(h1 == 122) {//z
			errorCount = 0;
			AppLog.d("[ Dongle Echo nach Bootloader, ignorieren! ]");
		} else {//unbekannte ID
			// Messages longer than one character are logged as a comma-separated list followed by
			// the raw text; shorter ones get only the empty-message note.
			DongleMessageParser.logBuffer.setLength(0);
			if (message.length > 1) {
				DongleMessageParser.logBuffer.append("[").append(message[0]);
				for (int i = 1; i < message.length; i++) {
					DongleMessageParser.logBuffer.append(", ").append(message[i]);
				}
				DongleMessageParser.logBuffer.append("] \n");
				for (char aMessage : message) {
					DongleMessageParser.logBuffer.append(aMessage);
				}
			} else {
				DongleMessageParser.logBuffer.append("msg war leer");
			}
			if (AppLog.enabled)
			AppLog.w("Unknown ID -> " + DongleMessageParser.logBuffer.toString());
		}
	}


	/**
	 * Schaltet die Korrektur der Zeitstempel ein oder aus und setzt den Filter zurück.
     * @param yes
     */
	public void setTimingEnabled(boolean yes) {
		// The filter is reset first so drift samples from an earlier run do not leak into the new
		// average.
		filter.reset();
		timingEnabled = yes;
	}
}
