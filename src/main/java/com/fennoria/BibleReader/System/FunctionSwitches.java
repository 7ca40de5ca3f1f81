/*
 * Holds five feature flags for a translation, parsed from a ";"-separated switch string;
 * hasNotesPopup and hasStrongPopup start true and the rest false. A null or empty string keeps
 * those defaults. Any other string first clears every flag and then sets only the exact names it
 * lists, so "notes;ruby" leaves only notes and ruby on, and numberOfSwitchesAvailable returns 2.
 */
package com.fennoria.BibleReader.System;

public class FunctionSwitches {
	public static final int TOTAL_NUM_OF_SWITCHES = 5;
	public boolean hasBaptistSwitch = false;
	public boolean hasRubySwitch = false;
	public boolean hasNotesPopup = true;
	public boolean hasStrongPopup = true;
	public boolean hasPronunciationPopup = false;
	
	
	public FunctionSwitches() {
		
	}
	
	public FunctionSwitches(BibleInfo info) {
		if (info != null) readSwitches(info.getSwitches());
	}
	
	public FunctionSwitches(String switches) {
		readSwitches(switches);
	}
	
	private void clear() {
		hasStrongPopup = false;		
		hasRubySwitch = false;
		hasPronunciationPopup = false;
		hasNotesPopup = false;
		hasBaptistSwitch = false;
	}
	
	public void readSwitches(String switches) {
		if (switches == null) return;		
		if (switches.length() == 0) return;
		clear();		
		String[] switchValList = switches.trim().split(";");
		for (String switchVal: switchValList) {
			hasBaptistSwitch |= switchVal.equals("bapt");
			hasNotesPopup |= switchVal.equals("notes");
			hasPronunciationPopup |= switchVal.equals("pron");
			hasRubySwitch |= switchVal.equals("ruby");
			hasStrongPopup |= switchVal.equals("strongs");
		}		
	}
	
	public int numberOfSwitchesAvailable() {
		int number = 0;
		if (hasBaptistSwitch) number++;
		if (hasNotesPopup) number++;
		if (hasPronunciationPopup) number++;
		if (hasRubySwitch) number++;
		if (hasStrongPopup) number++;
		return number;		
	}

}
