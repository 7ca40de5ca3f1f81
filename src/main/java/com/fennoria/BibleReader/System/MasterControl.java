/*
 * Links the in-memory display state in MasterScale with the string settings kept in ConfigDatabase
 * through one shared instance, also reachable as d. loadSettings reads the stored strings into
 * MasterScale, and saveSettings writes its boolean flags back. loadZoomFactors reads the three
 * zoom factors, and most other methods only forward to MasterScale. Booleans are stored as "true"
 * and "false", and floats in their Java string form.
 */
package com.fennoria.BibleReader.System;

import com.fennoria.BibleReader.Common.DataType.MasterScale;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;

public class MasterControl {
	
	public static MasterControl instance = new MasterControl();		
	public static MasterControl d = instance;
	/**
	 * Both helpers are fetched when this object is created, so every call works on the same
	 * database and scale objects.
	 */
	private ConfigDatabase cdb = ConfigDatabase.getInstance();
	private MasterScale ms = MasterScale.getMasterInstance();
	
	public final static float MAX_ZOOM_FACTOR = 2.5f;
	public final static float MIN_ZOOM_FACTOR = 0.6f;
	public final static boolean MENU_KEY_ENABLE = true;
	
	private String stringForBool(boolean enabled) {
		return enabled ? "true" : "false";
	}
	
	private boolean boolForString(String s) {
		return boolForString(s, false);
	}
	
	/**
	 * Only the exact string "true" gives true; any other stored text gives false, and a missing
	 * setting gives valueWhenFailed.
	 */
	private boolean boolForString(String s, boolean valueWhenFailed) {
		if (s == null) return valueWhenFailed;
		return s.equals("true");
	}
	
	/**
	 * Float.parseFloat throws NullPointerException for null, so a missing setting and unparsable
	 * text both return valueWhenFailed.
	 */
	private float floatForString(String v, float valueWhenFailed) {
		try {
			valueWhenFailed = Float.parseFloat(v);
		}catch (NumberFormatException e) {
			// do nothing			
		}catch (NullPointerException e) {
			// do nothing
		}
		return valueWhenFailed;
	}
	
	private String stringForFloat(float value) {
		return "" + value;
	}
		
	public static MasterControl getMasterInstance() {
		return instance;
	}		
	
	/**
	 * Adds 0.1 and caps the result at MAX_ZOOM_FACTOR, so 2.45 becomes 2.5.
	 */
	public static float stepIncrease(float zoomfactor) {
		float newzoom = Math.min(zoomfactor + 0.1f, MAX_ZOOM_FACTOR);
		return newzoom;
	}
	
	/**
	 * Subtracts 0.1 and floors the result at MIN_ZOOM_FACTOR, so 0.65 becomes 0.6.
	 */
	public static float stepDecrease(float zoomfactor) {
		float newzoom = Math.max(zoomfactor - 0.1f, MIN_ZOOM_FACTOR);
		return newzoom;
	}
	
	// ===== Proxy Methods ===============================================

	public void loadSettings() {		
		// A missing setting reads as false, except vibration, which is on by default. Mark ids
		// follow the setting names: 0 notes, 1 strongs, 2 pronunciation and 3 ruby, the same
		// pairing saveSettings uses.
		setFastGoLocked(boolForString(cdb.querySetting("Lock fast go")));
		setNightMode(boolForString(cdb.querySetting("Night mode")));		
			/* enabled by default */
		setVibratorOn(boolForString(cdb.querySetting("Enable vibration"), true));
		setMarkHidden(0, boolForString(cdb.querySetting("Hidden notes")));
		setMarkHidden(1, boolForString(cdb.querySetting("Hidden strongs")));
		setMarkHidden(3, boolForString(cdb.querySetting("Hidden ruby")));
		setMarkHidden(2, boolForString(cdb.querySetting("Hidden pronunciation")));			
		setBaptistEnabled(boolForString(cdb.querySetting("Baptist enabled")));
		
		loadZoomFactors();
	}
	
	private void setMarkHidden(int markId, boolean hidden) {
		if (hidden) ms.hideMark(markId);
		else ms.showMark(markId);		
	}
	
	/**
	 * Uses the same keys and mark ids as loadSettings, so each flag written here is restored there
	 * on the next load.
	 */
	public void saveSettings() {
		cdb.insertSetting("Lock fast go", stringForBool(ms.isFastGoLocked()));
		cdb.insertSetting("Night mode", stringForBool(ms.isNightMode()));
		cdb.insertSetting("Hidden notes", stringForBool(ms.isMarkHidden(0)));
		cdb.insertSetting("Hidden strongs", stringForBool(ms.isMarkHidden(1)));
		cdb.insertSetting("Hidden ruby", stringForBool(ms.isMarkHidden(3)));
		cdb.insertSetting("Hidden pronunciation", stringForBool(ms.isMarkHidden(2)));
		cdb.insertSetting("Enable vibration", stringForBool(ms.isVibratorOn()));
		cdb.insertSetting("Baptist enabled", stringForBool(ms.isBaptistEnabled()));
		
		// zoom factors are saved by their own setters
	}
	
	/**
	 * Each factor falls back to 1.0 when its setting is missing or not a number, and the loaded
	 * value is not clamped to the zoom limits.
	 */
	public void loadZoomFactors() {		
		float dictFactor = floatForString(cdb.querySetting("Zoom factor at Dictionary"), 1.0f);
		ms.setZoomFactorForDict(dictFactor);
		float planFactor = floatForString(cdb.querySetting("Zoom factor at Plan"), 1.0f);
		ms.setZoomFactorForPlan(planFactor);
		float editFactor = floatForString(cdb.querySetting("Zoom factor at Editor"), 1.0f);
		ms.setZoomFactorForEdit(editFactor);
	}
	
	// ===== Pure Proxy  =================================================	
	
	public void showMark(int markId) {
		ms.showMark(markId);
	}
	
	public void hideMark(int markId) {
		ms.hideMark(markId);
	}
	
	public float getMarkProportion(int markId, boolean forSingleRow) {
		return ms.getMarkProportion(markId, forSingleRow);
	}
	
	public boolean isMarkHidden(int markId) {
		return ms.isMarkHidden(markId);
	}
	
	public boolean isFastGoLocked() {
		return ms.isFastGoLocked();
	}
	
	public void setFastGoLocked(boolean newState) {
		ms.setFastGoLocked(newState);
	}
	
	public boolean isVibratorOn() {
		return ms.isVibratorOn();
	}
	
	public void setVibratorOn(boolean enabled) {
		ms.setVibratorOn(enabled);
	}
	
	public void setNightMode(boolean nightMode) {
		ms.setNightMode(nightMode);
	}
	
	public boolean isNightMode() {
		return ms.isNightMode();
	}
	
	public void setBaptistEnabled(boolean enabled) {
		ms.setBaptistEnabled(enabled);
	}
	
	public boolean isBaptistEnabled() {
		return ms.isBaptistEnabled();
	}
	
	public boolean isNightModeToggled(boolean nightModePara) {
		return ms.isNightModeToggled(nightModePara);
	}
	
	public void setZoomFactorForDict(float zoomfactor) {
		ms.setZoomFactorForDict(zoomfactor);
		// Stored under the same key loadZoomFactors reads, so the new factor survives a restart
		// without a saveSettings call.
		cdb.insertSetting("Zoom factor at Dictionary", stringForFloat(zoomfactor));
	}
	
	public float getZoomFactorForDict() {
		return ms.getZoomFactorForDict();
	}
	
	public void setZoomFactorForPlan(float zoomfactor) {
		ms.setZoomFactorForPlan(zoomfactor);
		cdb.insertSetting("Zoom factor at Plan", stringForFloat(zoomfactor));
	}
	
	public float getZoomFactorForPlan() {
		return ms.getZoomFactorForPlan();
	}
	
	public void setZoomFactorForEdit(float zoomfactor) {
		ms.setZoomFactorForEdit(zoomfactor);
		cdb.insertSetting("Zoom factor at Editor", stringForFloat(zoomfactor));
	}
	
	public float getZoomFactorForEdit() {
		return ms.getZoomFactorForEdit();
	}

}
