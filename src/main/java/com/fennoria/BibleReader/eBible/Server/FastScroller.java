/*
 * Turns a horizontal fraction into a whole number between a minimum and a maximum, shows it
 * through a format string in a text view while the finger moves, and hands the final number to the
 * listener on release. Set the format and the bounds before moving, since the conversion reads
 * both.
 */
package com.fennoria.BibleReader.eBible.Server;

import android.view.View;
import android.widget.TextView;

public class FastScroller {
    private FastScrollListener mListener;
    private TextView mFastScrollView;
    private String mFormat;
    private int mMinimum;
    private int mMaximum;

    public FastScroller() {

    }

    public void fastGoStartFrom(float x) {
        if (mFastScrollView != null) {
            mFastScrollView.setVisibility(View.VISIBLE);
            fastGoMoveTo(x);
        }
    }

    public int fastGoMoveTo(float x) {
        if (mFastScrollView != null) {
            // The cast truncates, then the result is clamped to the bounds; with min 1, max 50 and
            // x 0.5 this gives 0.5 * 49 + 1 = 25.5, shown as 25.
            int number = (int) (x * (mMaximum - mMinimum) + mMinimum);
            if (number < mMinimum) {
                number = mMinimum;
            } else if (number > mMaximum) {
                number = mMaximum;
            }
            mFastScrollView.setText(String.format(mFormat, number));
            return number;
        } else {
            return mMinimum;
        }
    }

    public void fastGoEndAt(float x) {
        if (mListener != null) {
            // The listener gets the same clamped value that was last displayed, and then the view
            // is hidden whether or not a listener is set.
            mListener.onFastScrollResult(fastGoMoveTo(x));
        }
        hideFastScrollView();
    }

    public void hideFastScrollView() {
        if (mFastScrollView != null) {
            mFastScrollView.setVisibility(View.GONE);
        }
    }

    public void setTextFormat(String format) {
        mFormat = format;
    }

    public void setBoundaryNumber(int min, int max) {
        mMaximum = max;
        mMinimum = min;
    }

    public void setFastScrollListener(FastScrollListener listener) {
        mListener = listener;
    }

    public interface FastScrollListener {
        public void onFastScrollResult(int number);
    }
}
