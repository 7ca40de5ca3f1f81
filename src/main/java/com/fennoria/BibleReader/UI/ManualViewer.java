/*
 * Shows the manual as eight image pages in a flipper. onCreate() inflates the manual layout,
 * passes the flipper and its indicator dots to setupPage() from FlipperPage, and then sets one
 * image in each page.
 */
package com.fennoria.BibleReader.UI;

import android.os.Bundle;
import android.widget.ImageView;

import com.fennoria.BibleReader.R;
import com.fennoria.BibleReader.Launcher.FlipperPage;

public class ManualViewer extends FlipperPage {
	/**
	 * The three arrays are index-aligned: entry i holds the image, dot and page view of page i+1,
	 * so ui_m01_00 goes on page 1.
	 */
	private final int[] manualImageDrawable = new int[] {
        R.drawable.ui_m01_00,
        R.drawable.ui_m01_01,
        R.drawable.ui_m01_02,
        R.drawable.ui_m01_03,
        R.drawable.ui_m01_04,
        R.drawable.ui_m01_05,
        R.drawable.ui_m01_06,
        R.drawable.ui_m01_07
        };

	private final int[] manualPageIndicatorId = new int[] {
        R.id.ui_page1dot,
        R.id.ui_page2dot,
        R.id.ui_page3dot,
        R.id.ui_page4dot,
        R.id.ui_page5dot,
        R.id.ui_page6dot,
        R.id.ui_page7dot,
        R.id.ui_page8dot
    };
    
    private final int[] manualPageId = new int[] {
        R.id.ui_page1,
        R.id.ui_page2,
        R.id.ui_page3,
        R.id.ui_page4,
        R.id.ui_page5,
        R.id.ui_page6,
        R.id.ui_page7,
        R.id.ui_page8
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_manual);
        setupPage(R.id.ui_flipper, manualPageIndicatorId, false);

		// The loop bound comes from the indicator array, so all three arrays must be the same
		// length.
		for (int i = 0; i < manualPageIndicatorId.length; i++) {
            // The image is looked up inside each page, because every page uses the same child id.
            ImageView imageView = (ImageView)findViewById(manualPageId[i]).findViewById(R.id.ui_manual_page_image);
        	imageView.setImageResource(manualImageDrawable[i]);
        }
    }
}
