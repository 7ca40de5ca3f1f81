/*
 * Exercises the notepad from a launched app through Host. Notes are written with NPadPopup on the
 * reader, then the notepad list from main menu entry 4 is read row by row through its adapter.
 * Screen keys switch the sort order, save an edited note, enter selection mode and open the menu
 * of actions. Confirmations go through the latest AlertDialog's positive button. The one test runs
 * in order, and each step depends on the notes the earlier steps left.
 */
package com.fennoria.BibleReader.DataEngine.NotePad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.UI.Popup.NPadPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notepad from the menu: notes from the reader, sorting, saving, sharing and deleting them, one note edited. */
@RunWith(RobolectricTestRunner.class)
public class NPadEditorTest {
	private final Host host = new Host();

	private ListView list() {
		return (ListView) host.top().findViewById(R.id.ed_list);
	}

	/** The list's rows as "verse comment", in order. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Each row view is built fresh with getView, so the result follows the adapter's data
		// whether or not the list has been laid out.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = list().getAdapter().getView(i, null, list());
			// For example, a row whose verse text is X and comment is light becomes "X light".
			rows.add(((TextView) row.findViewById(R.id.ed_text1)).getText() + " " + ((TextView) row.findViewById(R.id.ed_text2)).getText());
		}
		return rows;
	}

	private void key(int id) {
		host.tap(host.top().findViewById(id));
	}

	private void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** In the reader, the note popup that the selection bar's Note key opens on a verse; a comment saved. */
	private void note(String verse, String text, String comment) {
		// Built straight on the reader activity with the verse id and its text. Key 3 then saves
		// the typed comment.
		new NPadPopup(host.top()).init(verse, text);
		host.settle();
		((EditText) host.top().findViewById(R.id.ed_comment)).setText(comment);
		key(R.id.ed_npad_key3);
	}

	/** Key 1 on the selection: the menu of what to do with the checked notes. */
	private void selected(int item) {
		key(R.id.ed_npad_key1);
		// Picking is done by passing a RoboMenuItem with the item's id. Below, 1 deletes, 2 shares
		// and 3 saves the checked notes.
		host.top().onContextItemSelected(new RoboMenuItem(item));
		host.settle();
	}

	@Test
	public void readerNotesListSortSaveShareEditAndDelete() throws Exception {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		host.menu(4);
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.ed_npad_no_text_title).getVisibility());	// no notes yet
		host.back();
		// Menu entry 0 opens the reader, where notes are taken.
		host.menu(0);
		note("cuv.Gen.1.1", "起初，神創造天地。", "beginning");
		host.back();
		// Waiting more than a second keeps the two notes' stamps apart, so newest-first order is
		// fixed.
		Thread.sleep(1100);			// a later time stamp
		note("cuv.Gen.1.3", "神說：「要有光」，就有了光。", "light");
		// Expected rows use the same short verse display the list shows, followed by the comment.
		String first = DisplayText.bibleShort("cuv.Gen.1.1", null) + " beginning", second = DisplayText.bibleShort("cuv.Gen.1.3", null) + " light";
		assertEquals(List.of(second, first), rows());	// newest first, each with its verse
		key(R.id.ed_npad_key3);		// by book
		// By book, Gen 1:1 comes before Gen 1:3, the reverse of the time order.
		assertEquals(List.of(first, second), rows());
		key(R.id.ed_npad_key2);		// by time
		assertEquals(List.of(second, first), rows());

		// Under time order, position 0 is the newest note, the one commented light.
		list().performItemClick(null, 0, 0);
		host.settle();
		assertEquals("light", ((EditText) host.top().findViewById(R.id.ed_comment)).getText().toString());
		((EditText) host.top().findViewById(R.id.ed_comment)).setText("light shines");
		key(R.id.ed_npad_key3);
		// The edited note stays first, and its row is the old second row plus " shines", since
		// that row ended in light.
		assertEquals(List.of(second + " shines", first), rows());

		// Key 1 enters selection mode and key 2 then checks every note.
		key(R.id.ed_npad_key1);		// select, all
		key(R.id.ed_npad_key2);
		selected(3);				// save to a file
		Time now = new Time();
		now.setToNow();
		// Time.month counts from 0, hence the +1. The counter 001 is expected for this first save.
		String name = String.format("NOTE%04d%02d%02d-001.TXT", now.year, now.month + 1, now.monthDay);
		assertEquals(host.app.getString(R.string.ed_npad_saved_format, "save/" + name), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ok();
		// Read back as UTF-8 from the save path. Both comments and a verse text must be in the
		// file.
		String saved = new String(Files.readAllBytes(new File(PathDefs.getSavePath(false), name).toPath()), "UTF-8");
		assertTrue(saved, saved.contains("light shines") && saved.contains("beginning") && saved.contains("要有光"));
		selected(2);				// share
		// The share is the last intent sent outside the app; the intent to send sits inside it as
		// EXTRA_INTENT, as with a chooser.
		Intent shared = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("light shines"));

		// Position 1 is now the note commented beginning. In the editor, key 2 deletes it after
		// the confirmation.
		list().performItemClick(null, 1, 0);
		host.settle();
		key(R.id.ed_npad_key2);		// delete this note
		ok();
		assertEquals(List.of(second + " shines"), rows());
		key(R.id.ed_npad_key1);
		key(R.id.ed_npad_key2);
		selected(1);				// delete the selected
		ok();
		// Deleting the last checked note empties the list, and the empty title shows again.
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.ed_npad_no_text_title).getVisibility());
	}
}
