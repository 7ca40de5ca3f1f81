/*
 * Lists dictionary entries given as colon-separated dictionary names and keys, then shows a chosen
 * entry from the DictDatabase singleton through DynaPopup. init splits both strings into parallel
 * arrays and builds the list, and picking a row that has a dictionary name calls show, which loads
 * the first matching row into the dynamic text. Tapped actions can open another entry, pushing the
 * current one on mHistory for the back button, play a dictionary audio clip, or parse a scripture
 * reference for callBible. dismiss also stops dictionary audio.
 */
package com.fennoria.BibleReader.UI.Popup;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.Dictionary.DictDatabase;
import com.fennoria.BibleReader.DataEngine.Dictionary.ResultItem;
import com.fennoria.BibleReader.DataEngine.Player.AudioClickSource;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;

import java.util.ArrayList;
import java.util.Stack;

public class StrongsPopup extends DynaPopup
{
	private DictDatabase mDb = DictDatabase.getInstance();
	private boolean dbReady = false;

	private String[] mDicts;
	private String[] mKeys;
	private String mShowDict;
	private String mShowKey;

	private Stack<String> mHistory = new Stack<String>();
	
	protected boolean isLocked = false;


	public StrongsPopup(Context context)
	{
		super(context);

		// hasResource returns this result, so a failed database open marks the popup as unusable.
		dbReady = mDb.open(mContext);

		// The popup starts in list mode; back (key1) is made visible only when a cross-reference
		// pushes history.
		mScroll.setVisibility(View.GONE);
		mTitle.setVisibility(View.GONE);
		mKey1.setVisibility(View.GONE);
		mKey2.setVisibility(View.GONE);
		mKey3.setVisibility(View.GONE);

		mKey1.setImageResource(R.drawable.ui_back_button);
		mKey2.setImageResource(R.drawable.ui_lock_button);
		mKey3.setImageResource(R.drawable.ui_lock_button);
	}


	@Override
	public boolean hasResource()
	{
		return dbReady;
	}

	@Override
	public void executeAction(ActionObject action)
	{
		Cat.v("SNRobot", "Got action request for type=" + action.type +
				" index=" + action.index + " src=" + action.source);

		switch (action.type)
		{
		case 2: // 참조
			// The key is pushed before the dictionary, so the back button's two pops yield the
			// dictionary first and then the key, matching show(dictName, key).
			mHistory.push(mShowKey);
			mHistory.push(mShowDict);
			mKey1.setVisibility(View.VISIBLE);

			show(action.source, action.index);
			break;

		case 9:
			callAudio(action.index, action.source);
			break;
			
		case 6:
			try
			{
				// index has the form book.chapter.verse, so "X.2.7-9" gives book X, chapter 2 and
				// verse 7, with the range end dropped. A short or non-numeric index is swallowed,
				// and only a source equal to "bible", in any case, calls callBible.
				String[] slices = action.index.split("\\.");
				String book = slices[0];
				int chapter = Integer.parseInt(slices[1]);
				int verse = Integer.parseInt(slices[2].split("-")[0]);

				if (action.source.toLowerCase().equals("bible"))
				{
					callBible(book, chapter, verse);
					break;
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{}
			catch (NumberFormatException e)
			{}
			break;
		}
	}

	/**
	 * This version only logs; it is protected so a subclass can move to the verse.
	 */
	protected void callBible(String book, int chapter, int verse)
	{
		Cat.v("SNRobot", "Got action request for book=" + book
				+ " ch=" + chapter
				+ " ve=" + verse);
	}

	private void callAudio(String index, String source)
	{
		if (source == null)
			return;

		AudioClickSource audioType = new AudioClickSource("AudioTypeDICTIONARY");
        BiblePlayer player = BiblePlayer.getInstance(mContext);
        
        // The player switches to source only when it holds another id or is not in dictionary
        // click mode, so repeated taps reuse the loaded source.
        if (!source.equals(player.currentId()) || !player.isClickAudioSource("AudioTypeDICTIONARY"))
            player.set(source, audioType);
		
		// With index "a!b" the file is source.a.b.mp3, and with "a!b.ogg" no extension is added.
		// An index with fewer than two parts plays nothing, even though the source may already
		// have been set above.
		String[] slices = index.split("!");
		
		if (slices.length < 2)
			return;
			
        String path = !slices[1].contains(".") ?
        		String.format("%s.%s.%s.mp3", source, slices[0], slices[1]):
        		String.format("%s.%s.%s", source, slices[0], slices[1]);

		player.play(path);
	}

	@Override
	public void onClick(View v)
	{
		// super closes the popup on key4.
		super.onClick(v);

		if (v.equals(mKey1))
		{
			// Each history entry is a dictionary and key pair, so two pops restore the previous
			// entry, and the back button hides once the stack is empty.
			if (!mHistory.isEmpty())
				show(mHistory.pop(), mHistory.pop());

			if (mHistory.isEmpty())
				mKey1.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();

		// 사전 음원 stop
        BiblePlayer player = BiblePlayer.getInstance(mContext);
        // Stop and restore only when the player is not on a database audio source.
        if (!player.isDatabaseAudioSource())
        {
        	player.stop();
        	player.setFromHistory();
        }
	}

	@Override
	public void init(String... content)
	{
		// 2개의 짝 맞춤으로 초기화
		if (content.length != 2)
			return;
		//strongs 문자열을 .split(":") 함
		mDicts = content[0].split(":");
		mKeys = content[1].split(":");

		list();
	}


	public void show(String dictName, String key)
	{
		mList.setVisibility(View.GONE);
		mScroll.setVisibility(View.VISIBLE);

		// A null key still switches to the scroller but loads nothing and keeps the previous
		// mShowDict and mShowKey.
		if (key == null)
			return;

		Cursor cursor = mDb.get(dictName, key);

		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				ResultItem item = new ResultItem(cursor);
				// The item's strings go to DynaPopup.init, which takes the first as head and the
				// second as body when there are two.
				super.init(item.gets());
			}
			else
				super.init(Sys.instance.str(R.string.ui_no_content_msg));

			cursor.close();
		}
		else
			super.init(Sys.instance.str(R.string.ui_no_content_msg));

		// These are set only after loading, and they are what the next cross-reference pushes onto
		// history.
		mShowDict = dictName;
		mShowKey = key;
	}

	public void list()
	{
		mList.setVisibility(View.VISIBLE);
		mScroll.setVisibility(View.GONE);

		// 하이퍼링크를 받아 리스트로 작성
		@SuppressWarnings("unused")
		ArrayList<String> lists = new ArrayList<String>();

		for (int i = 0; i < mKeys.length; i++)
		{
			if (i < mDicts.length)
			{
				String fullname = mDb.getFullnameofDictionary(mDicts[i]);
				
				if (fullname == null)
					fullname = Sys.instance.str(R.string.ed_dict_not_found);
				
				lists.add(mKeys[i] + ", " + fullname);
			}
			else
				lists.add(mKeys[i]);
		}

		StrongTextAdapter sta = new StrongTextAdapter(mContext, mDicts, mKeys);
		mList.setAdapter(sta);
		mList.setOnItemClickListener(sta);
	}

	/**
	 * Adapter over the parallel arrays; rows past the end of the dictionary array are shown but
	 * cannot be opened or searched.
	 */
	public class StrongTextAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener, View.OnClickListener
	{
		private final Context _Context;
		private final LayoutInflater _Inflater;
		protected String[] _Dicts = new String[0];
		protected String[] _Keys = new String[0];


		public StrongTextAdapter(Context context, String[] dicts, String[] keys)
		{
			_Context = context;
			_Inflater = LayoutInflater.from(context);

			if (dicts != null)
				_Dicts = dicts;

			if (keys != null)
				_Keys = keys;
		}

		@Override
		public int getCount()
		{
			// The row count follows the keys, which can outnumber the dictionaries.
			return _Keys.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;

			// Recycled rows skip inflation but are always rebound.
			if (convertView == null)
				view = createView(parent);

			bindView(view, position);

			return view;
		}

		private View createView(ViewGroup parent)
		{
			View view = _Inflater.inflate(R.layout.ui_map_popup_row, null);

			ImageView button = (ImageView) view.findViewById(R.id.ui_map_button);
			button.setOnClickListener(this);

			return view;
		}

		private void bindView(View view, int position)
		{
			String t;

			if (position < _Dicts.length)
			{
				String f = mDb.getFullnameofDictionary(_Dicts[position]);

				if (f == null)
					f = Sys.instance.str(R.string.ed_dict_not_found);

				t = _Keys[position] + ", " + f;
			}
			else
				t = _Keys[position];

			TextView label = (TextView) view.findViewById(R.id.ui_map_text);
			label.setText(t);

			ImageView button = (ImageView) view.findViewById(R.id.ui_map_button);
			// The tag is the position plus 1000, and onClick subtracts 1000 back, so row 2 is
			// tagged 1002.
			button.setTag(position + 1000);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (position < _Dicts.length)
				show(_Dicts[position], _Keys[position]);
		}

		@Override
		public void onClick(View v)
		{
			try
			{
				int position = ((Integer) v.getTag()) - 1000;

				// Starts the external dictionary search for this row's dictionary and key.
				if (position < _Dicts.length)
					Module.searchDict(_Context, _Dicts[position], _Keys[position]);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{}
		}
	}
}
