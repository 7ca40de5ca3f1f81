package com.fennoria.BibleReader.UI;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The copyright screen (menu entry 13). */
@RunWith(RobolectricTestRunner.class)
public class CopyRightViewerTest {
	private final Host host = new Host();

	@Test
	public void listsTheAppAndEveryInstalledPackageWithItsCopyright() {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		Fixture.install(host, "com.fennoria.inapp.bible.kjv");
		Activity screen = host.menu(13);
		assertTrue(screen instanceof CopyRightViewer);

		ListView list = (ListView) screen.findViewById(R.id.ed_list_list);
		List<String> rows = new ArrayList<String>();
		// Passing a null convertView makes the adapter build a fresh row for each index, so rows
		// are never reused between reads.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			// text2 is found through text1's parent, the row layout that holds both.
			rows.add(row.getText() + " | " + ((TextView) ((android.view.View) row.getParent()).findViewById(android.R.id.text2)).getText());
			// the name in the medium text size (a style, not the attribute's id)
			assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, screen.getResources().getDisplayMetrics()), row.getTextSize(), 0.5f);
		}
		assertEquals(screen.getString(R.string.ed_reader_fullname) + " | VERSION " + screen.getString(R.string.ed_reader_version) + "\n" + screen.getString(R.string.ed_reader_copyright), rows.get(0));
		assertTrue(rows.toString(), rows.contains("和合本 | 公有領域"));
		assertTrue(rows.toString(), rows.contains("聖經地圖 | 公有領域"));
		assertTrue(rows.toString(), rows.contains("King James Version | Public domain"));
		// The app's row plus the three package rows.
		assertEquals(4, rows.size());
	}
}
