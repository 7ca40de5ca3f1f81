/*
 * Metadata for an audio resource, tagged with the AUDIO type.
 */
package com.fennoria.BibleReader.System;

public class AudioInfo extends BaseInfo
{
	public AudioInfo(String id)
	{
		super(id);
		type = AUDIO;
	}
}
