/*
 * Abstract base for the schedulers; ALL is 1|3 = 3, and subclasses override schedule(context,
 * flags).
 */
package com.fennoria.BibleReader.Remote;

import android.content.Context;

public abstract class BaseScheduler {
    public static final int BIBLE = 1;
    public static final int PLAN = 3;
    public static final int ALL = BIBLE|PLAN;
    public abstract void schedule(Context a, int contents);
}
