/*
 * Callback receiving a typed notification carrying two generic objects.
 */
package com.fennoria.BibleReader.Common.DataType;

public interface JobQueue<T1, T2> {
	public void queueNotify(int type, T1 obj1, T2 obj2);
}
