/*
 * Test screen that initialises Sys and generates a reading plan spanning from now to ten months
 * ahead. It then closes the generator, launches PlanController with id "user00" and type "user",
 * and finishes itself. Progress callbacks are ignored.
 */
package com.fennoria.BibleReader.DataEngine;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import com.fennoria.BibleReader.DataEngine.Plan.PlanController;
import com.fennoria.BibleReader.DataEngine.Plan.PlanGenerator;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

public class NPadTestActivity
extends EZActivity
implements PlanGenerator.Delegate
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ed_main);

		Sys.init(this);

		Time StartDate = new Time();
	    Time EndDate = new Time();
		StartDate.setToNow();
		EndDate.setToNow();
		
		EndDate.month += 10;

		PlanGenerator gen = new PlanGenerator(this, this);
		// create, generate and close are called in that order on the same generator before the
		// plan screen starts.
		gen.create(0, true);
		gen.generate("ccv_nt", "Matt", "Luke", 28, 11, StartDate, EndDate, 102);
		gen.close();

        Intent intent = new Intent();
        intent.setClass(this, PlanController.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("id", "user00");
        intent.putExtra("type", "user");
        startActivity(intent);
        finish();
	}

	@Override
	public void onProgressStatus(float progress, boolean bCompleted) {
	}
}
