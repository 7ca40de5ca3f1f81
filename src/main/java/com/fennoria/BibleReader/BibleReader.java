package com.fennoria.BibleReader;

import android.os.Bundle;

import com.fennoria.BibleReader.eazi.EZActivity;

public class BibleReader extends EZActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base class setup runs before the main layout is inflated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
