package com.fennoria.BibleReader.System;

/**
 * A BaseInfo whose type is set to MAPS after construction.
 */
public class MapsInfo extends BaseInfo {
	
	public MapsInfo(String info) {
		super(info);
		type = BaseInfo.MAPS;
	}

}
