/*
 * An intro entry whose type is fixed to the peoples category.
 */
package com.fennoria.BibleReader.System;

public class PeoplesInfo extends IntroInfo {

	public PeoplesInfo(String title) {
		
		super(title);
		
		type = BaseInfo.PEOPLES;
	}
}
