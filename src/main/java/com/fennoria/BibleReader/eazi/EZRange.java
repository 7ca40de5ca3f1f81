/*
 * A start location and an element count; end() gives the first position past the range, e.g.
 * location 3 with length 2 ends at 5.
 */
package com.fennoria.BibleReader.eazi;

public class EZRange {
	public static final long NotFound = -1;
	
	public long location;
	/** number of the elements in the range */
	public long length;

	public EZRange(long position, long len) {
		set(position, len);
	}

	public void set(long position, long len) {
		this.location = position;
		this.length = len;
	}

	public long end() {
		return location + length;
	}
}
