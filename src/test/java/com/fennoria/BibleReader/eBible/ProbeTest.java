package com.fennoria.BibleReader.eBible;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	static void dump(View v, String ind) {
		String id = "";
		try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight()
			+ (v instanceof TextView ? " '" + ((TextView) v).getText().toString().replace('\n', '|') + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void probe() throws Exception {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		ShadowLog.stream = System.out;
		System.out.println("PATH=" + com.fennoria.BibleReader.System.PathDefs.getBiblePath("cuv", false));
		com.fennoria.BibleReader.DataEngine.Book.BibleBook bb = new com.fennoria.BibleReader.DataEngine.Book.BibleBook(host.top());
		System.out.println("OPEN=" + bb.open("cuv") + " books=" + (bb.bookName == null ? null : java.util.Arrays.toString(bb.bookName)));
		host.menu(0);
		host.settle();
		System.out.println(host.screen());
		com.fennoria.BibleReader.System.ReaderStatus r = com.fennoria.BibleReader.System.Sys.d.reader;
		System.out.println("READER " + r.translation1 + " " + r.book + " " + r.chapter + " " + r.verse);
		for (Thread t : Thread.getAllStackTraces().keySet()) { System.out.println("THREAD " + t.getName() + " " + t.getClass().getName()); }
		dump(host.top().getWindow().getDecorView(), "");
	}
}
