/*
 * Tests the two home-screen widgets through Robolectric's widget manager, which creates widget ids
 * and inflates their remote views. The first test builds real history and plan data through the
 * app, then taps each widget. The second writes today's plan entries straight into the shared
 * EZUserDefaults group and calls TodayPlan.onUpdate twice. It checks that the widgets cycle
 * through the entries and that a tap opens a signed link.
 */
package com.fennoria.BibleReader.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.Plan.PlanController;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Remote.TodayWidget;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.eBible.FullReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;

import app.norvonia.core.storage.EZUserDefaults;

import static com.fennoria.BibleReader.DataEngine.Plan.PlanSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets TodayBible and TodayPlan, their taps, and the plan widget's rules. */
@RunWith(AppRunner.class)
public class TodayPlanTest {
	private final Host host = new Host();
	/**
	 * The shadow creates widgets and renders their remote views into real views for reading and
	 * tapping.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));

	private String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetsShowTodaysVerseAndPlanAndOpenThem() throws Exception {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		host.menu(0);						// reading puts the chapter in the history
		for (int i = 0; i < 10; i++) host.settle();
		host.back();
		Fixture.install(host, PACKAGE);
		open(host, NAME);
		host.back();						// leaving the plan writes today's entries for the widgets
		host.back();

		// createWidget returns the new id; getViewFor inflates what the widget last set.
		View bible = widgets.getViewFor(widgets.createWidget(TodayBible.class, R.layout.ui_today_bible));
		assertTrue(text(bible, R.id.ui_widget_bible_desc), text(bible, R.id.ui_widget_bible_desc).length() > 0);
		host.tap(bible.findViewById(R.id.ui_widget_bible_view));
		assertTrue(host.screen(), host.top() instanceof FullReader);
		host.back();

		View plan = widgets.getViewFor(widgets.createWidget(TodayPlan.class, R.layout.ui_today_plan));
		assertEquals(NAME, text(plan, R.id.ui_widget_plan_title));
		// The percentage text must equal the progress bar's value followed by "%".
		assertEquals(((ProgressBar) plan.findViewById(R.id.ui_widget_progress)).getProgress() + "%", text(plan, R.id.ui_widget_percentage));
		host.tap(plan.findViewById(R.id.ui_widget_plan_view));
		assertTrue(host.top() instanceof PlanController);
		// The plan screen shows the first line of the widget's description.
		assertTrue(host.screen().contains(text(plan, R.id.ui_widget_plan_desc).split("\n")[0]));
	}

	@Test
	public void planWidgetTakesTheDaysPlansInTurnAndShowsAPlaceholderWithoutOne() {
		int id = widgets.createWidget(TodayPlan.class, R.layout.ui_today_plan);
		int second = widgets.createWidget(TodayPlan.class, R.layout.ui_today_plan);
		View plan = widgets.getViewFor(id);
		// With no stored plan the title shows the placeholder and the percentage is hidden.
		assertEquals(host.app.getString(R.string.ui_widget_no_plan), text(plan, R.id.ui_widget_plan_title));
		assertEquals(View.GONE, plan.findViewById(R.id.ui_widget_percentage).getVisibility());

		EZUserDefaults shared = new EZUserDefaults(host.app, TodayWidget.READER_GROUP);
		// Fields in each entry are separated by "<>". The third field is the fraction read: 0.314
		// shows as 32% and 1.0 as 100%.
		shared.setObject(new ArrayList<>(Arrays.asList("a.0000-01-01<>A<>0.314<>Plan A<>Gen 1", "b.2027-01-01<>B<>1.0<>Plan B<>John 1")), TodayWidget.TODAY_PLANS);
		// Writes the entries out so TodayPlan reads them when it updates.
		shared.synchronize();
		String[] seen = new String[2];
		// Each update moves to the next entry: the first turn shows Plan B, the second Plan A.
		for (int turn = 0; turn < 2; turn++) {
			new TodayPlan().onUpdate(host.app, AppWidgetManager.getInstance(host.app), new int[] { id, second });
			plan = widgets.getViewFor(id);
			seen[turn] = text(plan, R.id.ui_widget_plan_title) + " " + text(plan, R.id.ui_widget_percentage)
					+ " " + text(widgets.getViewFor(second), R.id.ui_widget_plan_title);
		}
		// Both ids in one update show the same plan.
		assertEquals("Plan B 100% Plan B Plan A 32% Plan A", seen[0] + " " + seen[1]);	// both widgets take the same turn
		// Taps the widget as it stands after the second turn, showing Plan A.
		plan.findViewById(R.id.ui_widget_plan_view).performClick();
		Uri link = shadowOf(host.app).getNextStartedActivity().getData();
		// The path comes from the first field "a.0000-01-01", with the dot turned into a slash.
		assertEquals("/a/0000-01-01", link.getPath());
		// The sig query parameter must verify over the list "plan" and the path.
		assertTrue(SecretBox.verifyInfoSignature(new ArrayList<>(Arrays.asList("plan", link.getPath())), "chinesebible", link.getQueryParameter("sig")));
	}
}
