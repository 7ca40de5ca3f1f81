/*
 * Introduction metadata tagged with the BOOKS_INTRO type.
 */
package com.fennoria.BibleReader.System;

public class BooksIntroInfo extends IntroInfo
{
	public BooksIntroInfo(String id)
	{
		super(id);
		type = BOOKS_INTRO;
	}
}
