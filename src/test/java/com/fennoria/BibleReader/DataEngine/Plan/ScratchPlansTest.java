package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.DataEngine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchPlansTest {
	Host host;
	void row(int pos) {
		host.settle();
		ListView l = (ListView) host.top().findViewById(R.id.ed_list_list);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		host.settle();
	}
	void date(int y, int m, int d) {
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(y, m, d);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
	@Test
	public void explore() throws Exception {
		host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		host.menu(3);
		row(0);
		System.out.println(host.screen());
		row(0); System.out.println(host.screen());
		row(0); System.out.println(host.screen());
		row(1); System.out.println(host.screen());
		row(1); System.out.println(host.screen());
		row(1); System.out.println(host.screen());
		row(2); row(2); row(1);
		row(3); date(2026, 0, 1);
		row(4); date(2026, 0, 3);
		System.out.println(host.screen());
		host.tap(host.top().findViewById(R.id.ed_list_img_button));
		System.out.println(host.screen());
		host.top().onContextItemSelected(new RoboMenuItem(1));
		host.settle();
		System.out.println(host.screen());
		row(1);
		System.out.println(host.screen());
	}
}
