/*
 * Holds one engine model read from a database row: power and torque with their rpm, displacement
 * and optional manual and automatic gear ratios. addVariantIfSimilar groups models with equal
 * engine figures, keeping in the receiver's list only those whose gear ratios differ.
 * describeMotor and describeDisplacement format these values with the app's current units.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import android.content.ContentValues;

import app.lifecycle.AppBase;

import java.util.ArrayList;
import java.util.Arrays;

public class VehicleModel {
	
	final public int id;
	final public int ps;
	final public int psRpm; // RPM
	final public int nm;
	final public int nmRpm; // RPM
	final public int displacement; // ccm
	float[] automaticGearRatios;
	float[] manualGearRatios;
	// other internal data
	ArrayList<VehicleModel> variants;

	
	/**
	 * The "AutGang" and "ManGang" columns give gear counts; ratios are read from columns A1 to An
	 * or M1 to Mn, e.g. ManGang 6 reads M1 to M6, and a count of 0 or less leaves that array null.
	 */
	public VehicleModel(ContentValues data) {
		id = data.getAsInteger("ID");
		int c;
		if ((c=data.getAsInteger("AutGang")) > 0) {
			automaticGearRatios = new float[c];
			for (int l = 0; l < c; l++) {
				automaticGearRatios[l] = 
					data.getAsFloat("A" + Integer.toString(l + 1));
			}
		} else {
			automaticGearRatios = null;
		}
		if ((c=data.getAsInteger("ManGang")) > 0) {
			manualGearRatios = new float[c];
			for (int l = 0; l < c; l++) {
				manualGearRatios[l] = 
					data.getAsFloat("M" + Integer.toString(l + 1));
			}
		} else {
			manualGearRatios = null;
		}
		ps = data.getAsInteger("Ps");
		psRpm = data.getAsInteger("PsRpm");
		nm = data.getAsInteger("Nm");
		nmRpm = data.getAsInteger("NmRpm");
		displacement = data.getAsInteger("Hubraum");
	}

	/**
	 * A null array equals only another null array; otherwise values are compared element by
	 * element, and both manual and automatic ratios must match.
	 */
	private boolean sameGearRatios(VehicleModel m) {
		float[] otherGears = m.getManualGearRatios();
		// compare manual gears
		if ((otherGears==null) || (manualGearRatios==null)) {
			if (otherGears!=null || manualGearRatios!=null) return false;
		}
		else if (!Arrays.equals(otherGears, manualGearRatios)) return false;
		// compare automatic gears
		otherGears = m.getAutomaticGearRatios();
		if ((otherGears==null) || (automaticGearRatios==null)) {
			if (otherGears!=null || automaticGearRatios!=null) return false;
		}
		else if (!Arrays.equals(otherGears, automaticGearRatios)) return false;
		// both are similar
		return true;
	}
	
	public float[] getAutomaticGearRatios() {
		return automaticGearRatios;
	}
	
	
	public ArrayList<VehicleModel> getVariants() {
		return variants;
	}
	
	
	/**
	 * Produces torque at its rpm, then power at its rpm, each number followed by the unit from
	 * AppBase.getUnits().
	 */
	public String describeMotor() {
		String strNm = AppBase.getContext().getString(Strings.atLabel);
		// Divides metric horsepower by 1.359622 to get kilowatts, e.g. 136 ps gives about 100.03
		// kW.
		float kW = (float) (ps / 1.359622);
		return AppBase.getUnits().torqueUnit.format(nm) + 
			" " + AppBase.getUnits().torqueUnit.getUnit() + " " + strNm + " " + nmRpm + " " + AppBase.getUnits().rpmUnit.getUnit() + 
			", " + AppBase.getUnits().power.format(kW) + " " + 
			AppBase.getUnits().power.getUnit() + " " + strNm + " " + psRpm + " " + AppBase.getUnits().rpmUnit.getUnit();
	}
	
	
	public float[] getManualGearRatios() {
		return manualGearRatios;
	}

	public String describeDisplacement() {
		float kW = (float) (ps / 1.359622);
		// Power in the current unit, then the displacement in ccm, e.g. "... - 1998 ccm".
		return AppBase.getUnits().power.format(kW) + " " + AppBase.getUnits().power.getUnit() + " - " + displacement + " ccm";
	}

	/**
	 * adds a model with the same engine data as a variant
	 * if its gear ratios differ
	 * @param m model to compare
	 * @return true if the engine data are equal
	 */
	public boolean addVariantIfSimilar(VehicleModel m) {
		// check for equality
		if (m.ps == ps && m.psRpm == psRpm &&
			m.nm == nm &&  m.nmRpm == nmRpm &&
			m.displacement == displacement) {
			// The list is created on the first engine match even if no variant is then added, so
			// getVariants stays null only until a match occurs.
			if (variants == null) variants = new ArrayList<VehicleModel>();
			// keep only variants with other gear ratios
			if (!sameGearRatios(m)) {
				variants.add(m);
			}
			// Returns true on an engine match whether or not m was added.
			return true;
		}
		return false;
	}
}
