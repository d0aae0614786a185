/*
 * Records which OBD PIDs the vehicle's control units report as supported, and for each measured
 * quantity picks the first supported PID from a fixed candidate list. The constructor turns a map
 * from unit key to group masks into the arrays in pidLists, and reads preferences to decide
 * whether the 0x60 to 0x7F group may be used. hasPid tests one PID's bit across all stored lists.
 * Each firstPid method calls hasPid on its candidates in order and returns -1 when none matches.
 */
package app.car.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.logging.AppLog;
import app.prefs.Prefs;

/**
 * Klasse fuer Liste aller verfuegbaren PIDs.
 */

public class PidSupport implements Serializable {

	// Liste fuer Abspeichern von 4 Byte grossen PID-Bitmasken
	// erster Wert ist die Steuergeraete-Kennung (Schluessel & 0xFF),
	// danach je eine Bitmaske pro PID Gruppe (0, 32, 64, ...)
	public final ArrayList<Integer[]> pidLists = new ArrayList<>();

	/**
	 * Set when the dongle version preference parses to 3.0 or more, or when the hardware-info
	 * preference is on; only then can PIDs 0x60 to 0x7F count as supported.
	 */
	private final boolean extendedRange;
	// bei 1 werden nur Eintraege des Steuergeraets 0xE8 ausgewertet
	private final int mode;

	/**
	 * No lists are stored, so hasPid never finds a set bit and every firstPid method of such an
	 * instance returns -1.
	 */
	public PidSupport() {
		extendedRange=false;
		mode=2;
	}


	public PidSupport(HashMap<Integer, HashMap<Integer, Integer>> pidList, int m) {
		this.mode = m;
		float v;
		// A missing or non-numeric version string makes parseFloat throw; it then counts as 0,
		// which leaves the extended range to the hardware-info preference alone.
		try {
			v = Float.parseFloat(Prefs.GeneralPrefs.ddDongleVersion.getValue());
		} catch (Exception e) {
			v = 0f;
		}
		if (v >= 3.0f || Prefs.GeneralPrefs.HardwareInfo.get()) {
			extendedRange = true;
		} else {
			extendedRange = false;
		}
		for (Integer h : pidList.keySet()) {
			int key = h;
			HashMap<Integer, Integer> map = pidList.get(h);
			// Slot i holds the mask stored under key 32*(i-1), so a map with keys 0, 32 and 64
			// yields ia[1..3]; if the keys are not consecutive multiples of 32, some slots get
			// null, which the log below reports.
			Integer[] ia = new Integer[1 + map.size()];
			ia[0] = key & 0xFF;
			for (int i = 1; i < ia.length; i++) {
				ia[i] = map.get(32 * (i - 1));
			}
			pidLists.add(ia);
		}
		// With app logging on, each list is dumped as 8-digit hex words, with null slots logged at
		// error level.
		if (AppLog.enabled) {
			Log.i("test", "Amount PID Lists " + pidLists.size());
			for (Integer[] ia : pidLists) {
				Log.v("test", "---------------------");
				for (Integer i : ia) {
					if (i == null) {
						Log.e("test", String.format("  null"));
					} else {
						Log.v("test", String.format("  %08X", i));
					}
				}
			}
		}
	}

	private boolean isBitSet(int value, int index) {
		return ((value >>> index) & 1) != 0;
	}

	/**
	 * Pruefe ob gesuchte Pid unterstuetzt wird.
	 *
	 * @param i - pid
	 * @return true, wenn Pid unterstuetzt wird.
	 */
	private final boolean hasPid(byte i) {
		// Byte values of 0x80 and above arrive negative and are reported as unsupported.
		if (i < 0) {
			return false;
		} else {
			int bit = 0;
			int sumListie = 0;

			// Within each 32-PID group the bit index counts down from the group end: PID 0x0C
			// gives bit 0x20-0x0C = 20 of ia[1], and PID 0x1F gives bit 1. A list counts only if
			// mode is not 1 or its unit key is 0xE8, and lists too short for the group are
			// skipped.
			if (i < 0x20) {
				bit = 0x20 - i;
				for (Integer[] ia : pidLists) {
					if ((mode != 1) || (ia[0] == 0xe8)) {
						if (ia.length > 1) {
							if (isBitSet(ia[1], bit)) {
								sumListie = sumListie + 1;
							}
						}
					}
				}
			} else if (i < 0x40) {
				bit = 0x40 - i;
				for (Integer[] ia : pidLists) {
					if ((mode != 1) || (ia[0] == 0xe8)) {
						if (ia.length > 2) {
							if (isBitSet(ia[2], bit)) {
								sumListie = sumListie + 1;
							}
						}
					}
				}
			} else if (i < 0x60) {
				bit = 0x60 - i;
				for (Integer[] ia : pidLists) {
					if ((mode != 1) || (ia[0] == 0xe8)) {
						if (ia.length > 3) {
							if (isBitSet(ia[3], bit)) {
								sumListie = sumListie + 1;
							}
						}
					}
				}
			} else if (i < 0x80) {
				// The fourth group is consulted only with extendedRange; otherwise these PIDs are
				// treated as unsupported.
				if (!extendedRange) {
					return false;
				} else {
					bit = 0x80 - i;
					for (Integer[] ia : pidLists) {
						if ((mode != 1) || (ia[0] == 0xe8)) {
							if (ia.length > 4) {
								if (isBitSet(ia[4], bit)) {
									sumListie = sumListie + 1;
								}
							}
						}
					}
				}
			} else {
				return false;
			}
			return sumListie > 0;
		}
	}

	/**
	 * Each firstPid method returns its first supported candidate as a byte, or -1 if none is
	 * supported; list order sets the preference, so firstPid5 returns 0x67 only when 0x05 is
	 * absent.
	 */
	public final byte firstPid4() {
		if (hasPid((byte) 0x04)) return (byte) 0x04;
		return -1;
	}


	public final byte firstPid5() {
		if (hasPid((byte) 0x05)) return (byte) 0x05;
		if (hasPid((byte) 0x67)) return (byte) 0x67;
		return -1;
	}


	public final byte firstPid34() {
		if (hasPid((byte) 0x22)) return (byte) 0x22;
		if (hasPid((byte) 0x23)) return (byte) 0x23;
		if (hasPid((byte) 0x59)) return (byte) 0x59;
		if (hasPid((byte) 0x6d)) return (byte) 0x6d;
		return -1;
	}

	public final byte firstPid15() {
		if (hasPid((byte) 0x0F)) return (byte) 0x0F;
		if (hasPid((byte) 0x68)) return (byte) 0x68;
		return -1;
	}

	public final byte firstPid60() {
		if (hasPid((byte) 0x3c)) return (byte) 0x3c;
		if (hasPid((byte) 0x3d)) return (byte) 0x3d;
		if (hasPid((byte) 0x3e)) return (byte) 0x3e;
		if (hasPid((byte) 0x3f)) return (byte) 0x3f;
		return -1;
	}

	public final byte firstPid13() {
		if (hasPid((byte) 0x0d)) return (byte) 0x0d;
		return -1;
	}

	/**
	 * Scans 0x24 to 0x2B and then 0x34 to 0x3B, skipping 0x2C to 0x33.
	 */
	public final byte firstPid36() {
		if (hasPid((byte) 0x24)) return (byte) 0x24;
		if (hasPid((byte) 0x25)) return (byte) 0x25;
		if (hasPid((byte) 0x26)) return (byte) 0x26;
		if (hasPid((byte) 0x27)) return (byte) 0x27;
		if (hasPid((byte) 0x28)) return (byte) 0x28;
		if (hasPid((byte) 0x29)) return (byte) 0x29;
		if (hasPid((byte) 0x2a)) return (byte) 0x2a;
		if (hasPid((byte) 0x2b)) return (byte) 0x2b;
		if (hasPid((byte) 0x34)) return (byte) 0x34;
		if (hasPid((byte) 0x35)) return (byte) 0x35;
		if (hasPid((byte) 0x36)) return (byte) 0x36;
		if (hasPid((byte) 0x37)) return (byte) 0x37;
		if (hasPid((byte) 0x38)) return (byte) 0x38;
		if (hasPid((byte) 0x39)) return (byte) 0x39;
		if (hasPid((byte) 0x3a)) return (byte) 0x3a;
		if (hasPid((byte) 0x3b)) return (byte) 0x3b;

		return -1;
	}

	public final byte firstPid51() {
		if (hasPid((byte) 0x33)) return (byte) 0x33;
		return -1;
	}

	public final byte firstPid16() {
		if (hasPid((byte) 0x10)) return (byte) 0x10;
		if (hasPid((byte) 0x66)) return (byte) 0x66;
		return -1;
	}

	public final byte firstPid11() {
		if (hasPid((byte) 0x0b)) return (byte) 0x0b;
		return -1;
	}

	public final byte firstPid92() {
		if (hasPid((byte) 0x5c)) return (byte) 0x5c;
		return -1;
	}

	public final byte firstPid20() {
		if (hasPid((byte) 0x14)) return (byte) 0x14;
		if (hasPid((byte) 0x15)) return (byte) 0x15;
		if (hasPid((byte) 0x16)) return (byte) 0x16;
		if (hasPid((byte) 0x17)) return (byte) 0x17;
		if (hasPid((byte) 0x18)) return (byte) 0x18;
		if (hasPid((byte) 0x19)) return (byte) 0x19;
		if (hasPid((byte) 0x1a)) return (byte) 0x1a;
		if (hasPid((byte) 0x1b)) return (byte) 0x1b;
		return -1;
	}

	public final byte firstPid12() {
		if (hasPid((byte) 0x0c)) return (byte) 0x0c;
		return -1;
	}

	/**
	 * 0x11 is returned only when 0x4C is not supported, and 0x6C only when neither is.
	 */
	public final byte firstPid76() {
		if (hasPid((byte) 0x4c)) return (byte) 0x4c;
		if (hasPid((byte) 0x11)) return (byte) 0x11;
		if (hasPid((byte) 0x6c)) return (byte) 0x6c;
		return -1;
	}

	public final byte firstPid73() {
		if (hasPid((byte) 0x49)) return (byte) 0x49;
		return -1;
	}

	public final byte firstPid112() {
		if (hasPid((byte) 0x70)) return (byte) 0x70;
		return -1;
	}

	public final byte firstPid66() {
		if (hasPid((byte) 0x42)) return (byte) 0x42;
		return -1;
	}

	public final byte firstPid14() {
		if (hasPid((byte) 0x0e)) return (byte) 0x0e;
		return -1;
	}

}
