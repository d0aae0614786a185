package app.command;

import app.car.model.CarObject;

import java.util.ArrayList;

/**
 * Builds the byte command sent to the adapter from lists of requested codes,
 * appending each code at most once.
 */
public class CommandBuilder {

	// flags to avoid appending the same code twice
	boolean sentCodeK, sentCodeN, sentCodeG, sentCodeJ,
			sentCodeB, sentCodeS, sentCodeE, sentCodeF,
			sentCodeI, sentCodeR, sentCodeD, sentCodeH,
			sentCodeO, sentCodeM, sentCodeC, sentCodeL,
			sentCodeQ;

	/**
	 * Set by each buildCommand call. The sent flags are also per build, so one instance must not
	 * build two commands at once.
	 */
	private CarObject device;

	/**
	 * Appends the byte for each requested code and returns a bit mask of the codes found. Unknown
	 * codes are ignored. With an error callback, the bytes are still appended, but the callback
	 * runs and -1 is returned.
	 */
	private int encodeCodes(int[] codes, ArrayList<Byte> commandCodes, final ReadyListener errorCallback, CarObject device) {
		int result = 0;
		for (int i = 0; i < codes.length; i++) {
			switch (codes[i]) {
				case 0:
					// Petrol devices use H, or M if H is missing. Others use B.
					if (device.isPetrol()) {
						if (appendCodeH(commandCodes)) result |= 0x20;
						else if (appendCodeM(commandCodes)) result |= 0x04;
					} else if (appendCodeB(commandCodes)) result |= 0x08;
					break;
				case 1:  if (appendCodeN(commandCodes)) result |= 0x01; break;
				case 2:
					if (device.isPetrol()) {
						if (appendCodeO(commandCodes)) result |= 0x80;
					} else if (appendCodeP(commandCodes)) result |= 0x80;
					else if (appendCodeB(commandCodes)) result |= 0x08;
					break;
				case 3:  if (appendCodeG(commandCodes)) result |= 0x02; break;
				case 4:  if (appendCodeJ(commandCodes)) result |= 0x40; break;
				// Codes 5, 7 to 10, 15, 16 and 18 add a byte but set no flag bit.
				case 5:  appendCodeS(commandCodes); break;
				case 6:  if (appendCodeE(commandCodes)) result |= 0x200; break;
				case 7:  appendCodeF(commandCodes); break;
				case 8:  appendCodeI(commandCodes); break;
				case 9:  appendCodeR(commandCodes); break;
				case 10: appendCodeD(commandCodes); break;
				// Appending J excludes K, E and N; they are only tried when J is missing.
				case 11:
					if (appendCodeG(commandCodes)) result |= 0x02;
					if (appendCodeJ(commandCodes)) result |= 0x40;
					else {
						if (appendCodeK(commandCodes)) result |= 0x400;
						if (appendCodeE(commandCodes)) result |= 0x200;
						if (appendCodeN(commandCodes)) result |= 0x01;
					}
					if (device.isPetrol()) {
						if (appendCodeH(commandCodes)) result |= 0x20;
						else if (appendCodeM(commandCodes)) result |= 0x04;
					} else if (appendCodeB(commandCodes)) result |= 0x08;
					break;
				case 12:
					// Only PRO adapters handle code 12. The continue moves on to the next
					// requested code.
					if (device.getConnectionMode() != CarObject.AdapterType.PRO)
						continue;
					if (device.isPetrol()) {
						// Each break stops the chain early, leaving any bits already set but never
						// setting 0x100.
						if (!appendCodeN(commandCodes)) break;
						result |= 0x01;
						if (appendCodeJ(commandCodes)) result |= 0x40;
						else {
							if (!appendCodeB(commandCodes)) break;
							result |= 0x08;
						}
						if (!appendCodeO(commandCodes)) break;
						result |= 0x80;
						if (appendCodeH(commandCodes)) result |= 0x20;
						else if (appendCodeM(commandCodes)) result |= 0x04;
					} else {
						if (!appendCodeN(commandCodes)) break;
						result |= 0x01;
						if (!appendCodeB(commandCodes)) break;
						result |= 0x08;
					}
					// Reached only when every required code in the chain was present.
					result |= 0x100;
					break;
				case 13: if (appendCodeH(commandCodes)) result |= 0x20; break;
				case 14: if (appendCodeB(commandCodes)) result |= 0x08; break;
				case 15: appendCodeC(commandCodes); break;
				case 16: appendCodeL(commandCodes); break;
				case 17: if (appendCodeK(commandCodes)) result |= 0x400; break;
				case 18: appendCodeQ(commandCodes); break;
				default:
					break;
			}
		}

		// The result is never -1 otherwise, since it is only built by OR-ing positive bits.
		if (errorCallback != null) {
			errorCallback.onReady();
			return -1;
		} else
			return result;
	}

	/**
	 * Tries to append code 'D' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeD(ArrayList<Byte> commandCodes) {
		// A value of -1 means the engine has no such code. Each appender returns true whenever the
		// code exists, even if its byte was already added, so flag bits do not depend on
		// duplicates.
		if (device.getEngineInfo().firstPid51() == -1)
			return false;
		if (!sentCodeD) {
			// Wire byte is the code value plus 13, truncated to 8 bits; for example, 5 gives 18.
			commandCodes.add((byte)(device.getEngineInfo().firstPid51() + 13));
			sentCodeD = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'B' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeB(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid4() == -1)
			return false;
		if (!sentCodeB) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid4() + 13));
			sentCodeB = true;
		}
		return true;
	}

	private boolean appendCodeC(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid5() == -1)
			return false;
		if (!sentCodeC) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid5() + 13));
			sentCodeC = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'E' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeE(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid11() == -1)
			return false;
		if (!sentCodeE) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid11() + 13));
			sentCodeE = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'F' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeF(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid60() == -1)
			return false;
		if (!sentCodeF) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid60() + 13));
			sentCodeF = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'G' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeG(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid13() == -1)
			return false;
		if (!sentCodeG) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid13() + 13));
			sentCodeG = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'H' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeH(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid36() == -1)
			return false;
		if (!sentCodeH) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid36() + 13));
			sentCodeH = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'I' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeI(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid34() == -1)
			return false;
		if (!sentCodeI) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid34() + 13));
			sentCodeI = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'J' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeJ(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid16() == -1)
			return false;
		if (!sentCodeJ) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid16() + 13));
			sentCodeJ = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'K' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeK(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid15() == -1)
			return false;
		if (!sentCodeK) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid15() + 13));
			sentCodeK = true;
		}
		return true;
	}

	private boolean appendCodeM(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid20() == -1)
			return false;
		if (!sentCodeM) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid20() + 13));
			sentCodeM = true;
		}
		return true;
	}

	private boolean appendCodeL(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid92() == -1)
			return false;
		if (!sentCodeL) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid92() + 13));
			sentCodeL = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'N' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeN(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid12() == -1)
			return false;
		if (!sentCodeN) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid12() + 13));
			sentCodeN = true;
		}
		return true;
	}

	private boolean appendCodeR(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid66() == -1)
			return false;
		if (!sentCodeR) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid66() + 13));
			sentCodeR = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'O' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeO(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid76() == -1)
			return false;
		if (!sentCodeO) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid76() + 13));
			sentCodeO = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'P' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 * @return true if the appending was successful, otherwise false
	 */
	private boolean appendCodeP(ArrayList<Byte> commandCodes) {
		// Shares the O sent flag, so O and P add at most one byte between them per build.
		if (device.getEngineInfo().firstPid73() == -1)
			return false;
		if (!sentCodeO) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid73() + 13));
			sentCodeO = true;
		}
		return true;
	}

	private boolean appendCodeQ(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid112() == -1)
			return false;
		if (!sentCodeQ) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid112() + 13));
			sentCodeQ = true;
		}
		return true;
	}

	/**
	 * Tries to append code 'S' to the command builder
	 *
	 * @param commandCodes the builder to modify
	 */
	private boolean appendCodeS(ArrayList<Byte> commandCodes) {
		if (device.getEngineInfo().firstPid14() == -1)
			return false;
		if (!sentCodeS) {
			commandCodes.add((byte)(device.getEngineInfo().firstPid14() + 13));
			sentCodeS = true;
		}
		return true;
	}

	/**
	 * Builds a ready to use command to send through a bluetooth channel
	 * @param codeList list of monitor commands to include
	 * @param specialList list of non-monitor commands to include
	 * @param track TrackRecorder which gets the command IDs
	 * @param errorCallback if not null, it is notified and no command is built
	 * @param device current selected car
	 * @return the byte array command to send to the bt serial stream
	 */
	public byte[] buildCommand(int[] codeList, int[] specialList, final TrackRecorder track, final ReadyListener errorCallback, CarObject device) {
		// Reset here, not in encodeCodes, so a code appears at most once across both codeList and
		// specialList.
		sentCodeK = sentCodeN = sentCodeG = sentCodeJ = sentCodeB = sentCodeE = sentCodeF = sentCodeS = sentCodeI = sentCodeR = sentCodeD = sentCodeH =
				sentCodeO = sentCodeM = sentCodeC = sentCodeL = sentCodeQ = false;

		this.device = device;
		ArrayList<Byte> commandCodes = new ArrayList<>();

		int command = 0;
		if (codeList != null) {
			// A non-null errorCallback makes this -1, so null is returned before the recorder is
			// configured.
			command = encodeCodes(codeList, commandCodes, errorCallback, device);
			if (command == -1)
				return null;
		}
		/* special record codes */
		int route = 0;
		if (specialList != null) {
			// No callback is passed here, so special codes never abort the build.
			route = encodeCodes(specialList, commandCodes, null, device);
		}
		// The recorder gets the flag masks before form-feed bytes are removed, so removed codes
		// still show up in its masks.
		track.configure(command, route, device); // instruct recorder to save the codes in order

		// remove form feed (12) bytes
		int listSize = commandCodes.size();
		for (int c = 0; c < listSize; c++) {
			// A byte of 12 can only come from a code whose value plus 13 wraps to 12, such as 255
			// (268 mod 256).
			if (commandCodes.get(c) == 12) {
				commandCodes.remove(c);
				listSize--;
				// Step back so the element shifted into index c is checked too.
				c--;
			}
		}

		// For example, 2 codes give 2 + 3 + 1 = 6 bytes: 'a', '1', '7', code, code, CR.
		byte[] output = new byte[listSize + 3 + 1]; // "a17" prefix, codes, CR terminator
		output[0] = (byte) 97;
		output[1] = (byte) 49;
		output[2] = (byte) 55;
		for (int c = 3; c < output.length - 1; c++)
			output[c] = commandCodes.get(c - 3);
		output[output.length - 1] = (byte) 13;
		return output;
	}

}
