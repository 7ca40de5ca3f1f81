/*
 * A mutable float width and height pair; set with a factor divides both, e.g. 300 by 150 with
 * factor 1.5 gives 200 by 100, and the equality checks compare exact floats, with null giving
 * false.
 */
package com.fennoria.BibleReader.eazi;

public class EZSize {
	public float width, height;
	
	public EZSize(float w, float h) {
		set(w, h);
	}
	
	public static EZSize zero() {
		return new EZSize(0, 0);
	}
	
	@Override
	public EZSize clone() {
		EZSize s = zero();
		s.set(this);
		return s;
	}
	
	public boolean equals(EZSize size) {
		if (size != null && width == size.width && height == size.height) return true;
		else return false;
	}
	
	public boolean equalToSize(float width_, float height_) {
		if (this.width == width_ && this.height == height_) return true;
		else return false;
	}
	
	public void set(float w, float h) {
		width = w;
		height = h;
	}
	
	public void set(float w, float h, float factor) {
		width = w / factor;
		height = h / factor;
	}
	
	public void set(EZSize size) {
		set(size.width, size.height);
	}
}
