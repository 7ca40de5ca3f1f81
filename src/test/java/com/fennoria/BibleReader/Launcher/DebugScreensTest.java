/*
 * Checks that the debug screens can be started by an explicit intent naming their class, after a
 * launch through Loader and after the strongs dictionary has been installed through Fixture. Each
 * launch settles the host, so each assertion sees the screen left on top. NPadTestActivity does
 * not stay on top itself: the screen found there is a PlanController.
 */
package com.fennoria.BibleReader.Launcher;

import android.content.Intent;
import android.widget.TextView;

import com.fennoria.BibleReader.BibleReader;
import com.fennoria.BibleReader.Common.ToolsTester;
import com.fennoria.BibleReader.DataEngine.DictTestActivity;
import com.fennoria.BibleReader.DataEngine.NPadTestActivity;
import com.fennoria.BibleReader.DataEngine.Plan.PlanController;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.SecretTestActivity;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The debug screens are registered and start when an explicit intent asks for them. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
	private final Host host = new Host();

	@Test
	public void debugScreensStartWhenAskedByName() {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		// Fixture.install waits until the package is registered, so the screens launched
		// afterwards find it installed.
		Fixture.install(host, "com.fennoria.inapp.dict.strongs");

		// No action or category is set; only the class in the intent picks the screen.
		assertTrue(host.launch(new Intent().setClass(host.app, BibleReader.class)) instanceof BibleReader);
		assertTrue(host.launch(new Intent().setClass(host.app, ToolsTester.class)) instanceof ToolsTester);
		assertTrue(host.launch(new Intent().setClass(host.app, SecretTestActivity.class)) instanceof SecretTestActivity);
		assertTrue(host.launch(new Intent().setClass(host.app, DictTestActivity.class)) instanceof DictTestActivity);
		assertTrue(host.top().findViewById(R.id.show) instanceof TextView);
		// builds a user plan and hands it to the plan screen
		assertTrue(host.launch(new Intent().setClass(host.app, NPadTestActivity.class)) instanceof PlanController);
		// The plan screen gets the id of the plan the test activity built through its intent
		// extra.
		assertEquals("user00", host.top().getIntent().getStringExtra(PlanController.PLAN_ID));
	}
}
