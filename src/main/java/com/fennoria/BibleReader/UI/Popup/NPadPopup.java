/*
 * Shows notes saved for a key in the NPadDatabase singleton, or hands a new note straight to the
 * notepad editor. When init gets a second string, it builds a record, opens the editor and then
 * dismisses. Otherwise it queries the key and, if rows exist, lists them. Picking a row shows that
 * record with delete and edit buttons, and the close button goes back from a record to the list
 * and closes from the list.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase;
import com.fennoria.BibleReader.DataEngine.NotePad.NPadEditor;
import com.fennoria.BibleReader.DataEngine.NotePad.NoteRecord;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.UI.R;

public class NPadPopup extends StaticPopup
{
	private NPadDatabase mDb = NPadDatabase.getInstance();
	private NoteRecord mTargetRecord = null;


	public NPadPopup(Context context)
	{
		super(context);

		mDb.open(context);
	}

	@Override
	protected void setup(int layoutId)
	{
		super.setup(layoutId);

		// Delete (key1) and edit (key3) stay hidden until a single record is shown; key2 is only
		// ever hidden in this class.
		mKey1.setVisibility(View.GONE);
		mKey1.setImageResource(R.drawable.ui_trash_button);
		mKey2.setVisibility(View.GONE);
		mKey3.setVisibility(View.GONE);
		mKey3.setImageResource(R.drawable.ui_edit_button);
	}

	@Override
	public void init(String... content)
	{
		if (mContent == null || content == null)
			return;

		final String key = content[0];

		// A missing second string throws ArrayIndexOutOfBoundsException, which is swallowed, so
		// that call falls through to the lookup path just as a null second string does.
		try
		{
			if (content[1] != null)
			{
				mTargetRecord = new NoteRecord(key, content[1]);

				callNoteEditor();
				// Dismissal is posted to the layout's queue, so it runs after the switch to the
				// editor has been requested.
				mLayout.post(new Runnable()
				{
					@Override
					public void run()
					{
						dismiss();
					}
				});

				return;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}

		// 노트패드인 경우

		// 이전 저장 내용이 있을 경우
		Cursor cursor = mDb.query(key);

		if (cursor == null)
			return;

		// An empty result is closed here; a non-empty cursor is passed to the adapter without
		// being closed.
		if (cursor.getCount() < 1)
		{
			cursor.close();
			return;
		}

		showChoices(cursor);
	}


	// Private

	private void showRecord(NoteRecord record)
	{
		mTargetRecord = record;

		mKey1.setVisibility(View.VISIBLE); // 삭제 버튼 가시화
		mKey3.setVisibility(View.VISIBLE); // 편집 버튼 가시화

		mTargetRecord.setupFullComment(mDb);

		mTitle.setText(mTargetRecord.diplayTime());
		mTitle.setTextColor(0xff0000ff);
		mContent.setText(mTargetRecord.fullComment);

		mList.setVisibility(View.GONE);
		mTitle.setVisibility(View.VISIBLE);
		mContent.setVisibility(View.VISIBLE);
	}

	private void showChoices(Cursor cursor)
	{
		mKey1.setVisibility(View.GONE); // 삭제 버튼 숨김
		mKey3.setVisibility(View.GONE); // 편집 버튼 숨김

		mList.setVisibility(View.VISIBLE);
		mTitle.setVisibility(View.GONE);
		mContent.setVisibility(View.GONE);

		// 리스트로 표시하고 항목을 선택하도록 유도
		NPadEditor.CommentAdapter ca = new NPadEditor.CommentAdapter(mContext, true, cursor)
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// records belongs to the adapter; it is cleared once the chosen record has been
				// shown.
				NPadPopup.this.showRecord(records.get(position));
				records.clear();
			}
		};

		mList.setAdapter(ca);
		mList.setOnItemClickListener(ca);
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(mKey4))
		{
			// While a single record is shown, key4 reruns init with only the record's key, which
			// rebuilds the list of notes for that key.
			if (mList.isShown())
				dismiss();
			else
				init(mTargetRecord.key);
		}

		// 편집버튼 클릭
		if (v.equals(mKey3) && mTargetRecord != null)
		{
			callNoteEditor();
			dismiss();
		}

		if (v.equals(mKey1) && mTargetRecord.id > 0)
			postDeleteRecord();
	}

	private void postDeleteRecord()
	{
		mDb.delete(mTargetRecord.id);
		dismiss();
	}

	private void callNoteEditor()
	{
		Intent intent = Module.setIntent(mContext, Module.ExecuteType.NOTEPAD);

		if (intent != null)
		{
			// The editor receives the record's id, key and source as extras.
			intent.putExtra("Notepad_id", mTargetRecord.id);
			intent.putExtra("Bible_key", mTargetRecord.key);
			intent.putExtra("Bible_source", mTargetRecord.source);

			Module.switchTo(mContext, intent);
		}
	}
}
