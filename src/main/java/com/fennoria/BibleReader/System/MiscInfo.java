/*
 * An IntroInfo whose type is set to MISC after construction.
 */
package com.fennoria.BibleReader.System;

public class MiscInfo extends IntroInfo {
	
	public MiscInfo(String info) {
		super(info);
		type = BaseInfo.MISC;
	}

}
