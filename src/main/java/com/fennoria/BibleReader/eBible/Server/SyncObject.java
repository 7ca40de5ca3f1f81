/*
 * Holds a height and an extra count; compareWith builds a new object with the larger height,
 * dropping numExtra, and deduce lowers the height.
 */
package com.fennoria.BibleReader.eBible.Server;

public class SyncObject {
    public int h;
    public int numExtra = 0;

    public SyncObject(int h) {
        this.h = h;
    }

    public SyncObject(int h, int extra) {
        this.h = h;
        this.numExtra = extra;
    }

    public SyncObject compareWith(SyncObject s) {
        int h = s.h;
        int base = (h > this.h) ? (h) : (this.h);
        return new SyncObject(base);
    }

    public void deduce(int height) {
        this.h -= height;
    }
}
