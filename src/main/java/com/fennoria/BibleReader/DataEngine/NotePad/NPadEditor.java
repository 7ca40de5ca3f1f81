/*
 * Runs a notepad screen that switches between a list of stored notes and an editor for one note,
 * both backed by the NPadDatabase singleton opened in onCreate. onNewIntent routes each intent: a
 * view action with a stored id, or with a key and source, opens the editor, and anything else
 * shows the list. The three toolbar keys change image and meaning with the mode, so onClick
 * branches first on mode, then on list selection state, then on which key was pressed. In the
 * list, CommentAdapter holds the records and their checked flags. The checked records are handed
 * to NPadFunction and acted on through a context menu.
 */
package com.fennoria.BibleReader.DataEngine.NotePad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.FileTools;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.View.ClickableDrawable;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("deprecation")
public class NPadEditor extends EZActivity implements View.OnClickListener
{
    /**
     * HTML font color names inserted into markup passed to Html.fromHtml: the time line of each
     * list row and the headline above the note's source text.
     */
    static public final String NOTE_TIME_HIGHLIGHT     = "grey";
    static public final String NOTE_HEADLINE_HIGHLIGHT = "blue";

    /**
     * Extra keys read by onNewIntent from a view intent; a positive id selects a stored note,
     * otherwise key and source together start a new one.
     */
    static public final String NPAD_ID     = "Notepad_id";
    static public final String BIBLE_KEY   = "Bible_key";
    static public final String BIBLE_SOURCE= "Bible_source";

    // data
    enum NPadMode { LIST, VIEW };
    /**
     * LIST shows the record list and VIEW the single-note editor; onClick and onBackPressed branch
     * on it. Only startListRecords and startEditor set it.
     */
    private NPadMode mode;
    private NPadDatabase mNPDb = NPadDatabase.getInstance();

    // view elements
    private TextView mNoTextTitle;
    private ListView mList;
    private CommentAdapter mAdapter;
    private RelativeLayout mEditor;
    private TextView mSource;
    private EditText mComment;
    /**
     * Text sizes in pixels as laid out, captured once in onCreate; every zoom change multiplies
     * these originals, so repeated steps do not compound.
     */
    private float  mSourceFontSize;
    private float  mCommentFontSize;

    /**
     * Three toolbar keys shared by both modes; startEditor and setSelectionMode swap their images
     * and visibility, and onClick decides their action by mode.
     */
    private ImageView mKey1;
    private ImageView mKey2;
    private ImageView mKey3;

    private ImageView mDecrease;
    private ImageView mIncrease;

    // activity status
    private NoteRecord mEdRecord;
    /**
     * Built from the checked records when the selection key opens the menu; the context menu
     * handlers act on it, and it stays null until then.
     */
    private NPadFunction mJobs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Sys.init(this);

        // The shared database is opened before the list or editor queries it; a failure is only
        // logged and the screen continues.
        if(!mNPDb.open(this))
            Cat.v("NPadEditor", "error in reopen database");

        this.setContentView(R.layout.ed_notepad_main);
        mList = (ListView)findViewById(R.id.ed_list);
        mNoTextTitle = (TextView)findViewById(R.id.ed_npad_no_text_title);

        mSource = (TextView) findViewById(R.id.ed_source);
        mSource.setTypeface(Sys.d.typeface());

        mComment = (EditText) findViewById(R.id.ed_comment);
        mComment.setTypeface(Sys.d.typeface());

        mEditor = (RelativeLayout) findViewById(R.id.ed_editor);

        // Captured before scaleDisplayTextSize so the saved zoom factor applies to the layout
        // sizes rather than to an already scaled size.
        mSourceFontSize = mSource.getTextSize();
        mCommentFontSize = mComment.getTextSize();
        scaleDisplayTextSize();

        mKey1= (ImageView) findViewById(R.id.ed_npad_key1);
        mKey1.setOnClickListener(this);
        mKey2= (ImageView) findViewById(R.id.ed_npad_key2);
        mKey2.setOnClickListener(this);
        mKey3= (ImageView) findViewById(R.id.ed_npad_key3);
        mKey3.setOnClickListener(this);

        // Font buttons get a drawable that draws a black self-shadow when pressed; both are routed
        // to onClick like the keys.
        ClickableDrawable d1 = new ClickableDrawable(getResources(), R.drawable.ed_font_decrease);
        d1.setPressedImageBySelfShadowWithColor(getResources(), Color.BLACK);
        mDecrease = (ImageView) findViewById(R.id.ed_font_decrease);
        mDecrease.setImageDrawable(d1);
        mDecrease.setOnClickListener(this);

        ClickableDrawable d2 = new ClickableDrawable(getResources(), R.drawable.ed_font_increase);
        d2.setPressedImageBySelfShadowWithColor(getResources(), Color.BLACK);

        mIncrease = (ImageView) findViewById(R.id.ed_font_increase);
        mIncrease.setImageDrawable(d2);
        mIncrease.setOnClickListener(this);

        // The launching intent goes through the same routing as later intents, so first start and
        // reuse choose list or editor in the same way.
        this.onNewIntent(this.getIntent());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen uses the fade in and fade out animations.
        this.overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        final String action = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action))
        {
            NoteRecord r = null;
            // The default -1 means a missing extra fails the id > 0 test; id 0 is treated the same
            // and falls through to the key and source pair.
            int id  = intent.getIntExtra(NPAD_ID, -1);
            String bibleKey = intent.getStringExtra(BIBLE_KEY);
            String bibleSource = intent.getStringExtra(BIBLE_SOURCE);
            if(id > 0)
                r = new NoteRecord(id, mNPDb);
            else
            {
                // Both strings are needed to build an unsaved note; with either missing, the list
                // is shown instead of the editor.
                if(bibleKey != null && bibleSource != null)
                    r = new NoteRecord(bibleKey, bibleSource);
                else
                {
                    startListRecords();
                    return;
                }
            }
            startEditor(r);
        }
        else
        {
            startListRecords();
        }
    }

    @Override
    public void onBackPressed()
    {
        // In the editor, back behaves like key1, so unsaved edits still prompt before returning to
        // the list.
        if(mode == NPadMode.VIEW)
            onClick(mKey1);
        else
            super.onBackPressed();
    }

    /**
     * Item ids for the selection context menu; MENU_CANCEL has no case in onContextItemSelected,
     * so choosing it only closes the menu.
     */
    private final int MENU_DELETE = 1;;
    private final int MENU_SHARE  = 2;
    private final int MENU_SAVE   = 3;
    private final int MENU_CANCEL = 4;
    private final int MENU_EXIT   = 5;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(Sys.d.str(R.string.ed_npad_context_title));
        // Record actions are offered only when mJobs holds at least one record; cancel and exit
        // are always added.
        if(mJobs != null && !mJobs.isEmptyRecord())
        {
            menu.add(0, MENU_DELETE, 0, Sys.d.str(R.string.ed_npad_context_delete));
            menu.add(0, MENU_SHARE,  0, Sys.d.str(R.string.ed_npad_context_share));
            menu.add(0, MENU_SAVE,   0, Sys.d.str(R.string.ed_npad_context_save));
        }
        menu.add(0, MENU_CANCEL, 0, Sys.d.str(R.string.ed_npad_context_cancel));
        menu.add(0, MENU_EXIT,   0, Sys.d.str(R.string.ed_npad_context_exit));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        super.onContextItemSelected(item);

        // Without a job built by the selection key there is nothing to act on; the method returns
        // false on every path.
        if(mJobs == null)
            return false;

        switch(item.getItemId())
        {
            case MENU_DELETE:
                if(mJobs != null)
                {
                    // Deletion waits for confirmation; afterwards the list is rebuilt from the
                    // database so removed notes disappear.
                    showAlert(R.string.ed_npad_context_delete_warning, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mJobs.delete();
                            startListRecords();
                        }
                    });
                }

                break;

            case MENU_SHARE:
                mJobs.share();
                // Sharing ends selection mode straight away.
                setSelectionMode(false);
                break;
            case MENU_SAVE:
                // A null file name means the save failed. Otherwise, for f = "a.txt",
                // "/save/a.txt" minus its first character gives "save/a.txt", which is inserted
                // into the localized format.
                String f = mJobs.save();
                if(f == null)
                    showAlert(R.string.ed_npad_save_failure, null);
                else
                {
                    String msg = "/save/" + f;
                    msg = msg.substring(1);
                    msg = String.format(Sys.d.str(R.string.ed_npad_saved_format), msg);
                    showAlert( msg, null);
                }
                break;

            case MENU_EXIT:
                // Exit leaves selection mode and keeps the current list.
                setSelectionMode(false);
                break;
        }
        return false;
    }

    private void startListRecords()
    {
        mode = NPadMode.LIST;

        mList.setVisibility(View.VISIBLE);
        mEditor.setVisibility(View.GONE);
        // The adapter is rebuilt from a fresh query on each call so edits and deletes show. The
        // anonymous subclass fills in the selection and click hooks that CommentAdapter leaves
        // empty.
        CommentAdapter newAdapter = new CommentAdapter(this, false, mNPDb.retrieveAll())
        {
            @Override
            public void onItemClick(AdapterView<?> lv, View v, int id, long mid)
            {
                // In selection mode a row tap toggles its checked flag, and rebinding updates the
                // checkbox; otherwise the tap opens that record in the editor.
                if(mSelectionMode)
                {
                    records.get(id).checked = !records.get(id).checked;
                    notifyDataSetChanged();
                }
                else
                    startEditor(this.records.get(id));
            }

            @Override
            public void onClick(View view)
            {
                Cat.v("NPadEditor", "Click action found");
                Object t = view.getTag();
                if(t != null)
                {
                    // Arrow buttons carry position + 1000 from bindView; subtracting restores the
                    // position, so tag 1003 opens the Bible at record 3.
                    Integer index = (Integer)t;
                    if(index >= 1000)
                        callBible(this.records.get(index - 1000));
                }
            }

            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                // Checkbox listeners are attached in createView before any tag is set, so a null
                // tag is skipped; otherwise tag 1000 + position maps back to the record.
                Integer ID = (Integer)button.getTag();
                if(ID == null)
                    return;

                ID -= 1000;
                if(ID >= 0)
                    this.records.get((int)ID).checked = checked;
            }

            public boolean isSelectionMode()
            {
                return mSelectionMode;
            }

            public void switchMode(boolean type)
            {
                // Entering selection mode clears every checked flag so no earlier choice carries
                // over; leaving it keeps the flags.
                mSelectionMode = type;
                if(mSelectionMode)
                {
                    for(NoteRecord notepadRecord : records)
                        notepadRecord.checked = false;
                }
                notifyDataSetChanged();
            }

            public ArrayList<NoteRecord> getSelected()
            {
                // Collects the checked records in the current display order.
                ArrayList<NoteRecord> selected = new ArrayList<NoteRecord>();
                for(NoteRecord r:records)
                {
                    if(r.checked)
                        selected.add(r);
                }
                return selected;
            }
        };

        // A rebuilt adapter keeps the previous sort order. On the first call there is none, so
        // rows stay in query order while the flag still reads date-sorted.
        if(mAdapter != null)
            newAdapter.sort(mAdapter.isSortedByDate);

        mAdapter = newAdapter;

        // The empty-list message shows only when the query returned no records.
        mNoTextTitle.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mAdapter);

        // Every return to the list leaves selection mode, which also sets the keys for the current
        // sort order.
        setSelectionMode(false);
    }

    public void callBible(NoteRecord record)
    {
        Cat.v("NPadEditor", "Call bible " + record.key);
        // The key must split on dots into exactly four parts; the first is passed alone and the
        // rest are rejoined, so "X.1.2.3" calls with "X" and "1.2.3". Any other shape is ignored.
        String[] key = record.key.split("\\.");
        if(key.length != 4)
            return;
        com.fennoria.BibleReader.System.Module.callBibleFull(this, key[0], null, key[1] + "." + key[2] + "." + key[3]);
        // When runQueue reports true, this notepad activity finishes.
        if(com.fennoria.BibleReader.System.Module.runQueue(this))
            this.finish();
    }

    private void startEditor(NoteRecord r)
    {
        mode = NPadMode.VIEW;

        // With less than 1000000 free, as FileTools.getFreeDiskSize measures the user path, the
        // note is read-only: the save key is hidden, a warning is shown and the comment field is
        // disabled.
        boolean isLowSpace = false;
        if(FileTools.getFreeDiskSize(PathDefs.getUserPath(false)) < 1000000)
            isLowSpace = true;

        mKey1.setVisibility(View.VISIBLE);
        mKey2.setVisibility(View.VISIBLE);
        mKey3.setVisibility(View.VISIBLE);

        // In the editor, key1 is back, key2 delete and key3 save.
        mKey1.setImageResource(R.drawable.edb_back_button);
        mKey2.setImageResource(R.drawable.edb_trash_button);

        if(!isLowSpace)
            mKey3.setImageResource(R.drawable.edb_save_button);
        else
        {
            mKey3.setVisibility(View.GONE);
            Alert.box(NPadEditor.this, R.string.ed_alert,
                    R.string.ed_npad_no_save_warning, null);
        }

        mEditor.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
        mNoTextTitle.setVisibility(View.GONE);

        // Display source
        SpannableStringBuilder sb = Html.fromHtml(
              "<font color=\"" + NOTE_HEADLINE_HIGHLIGHT
            + "\"><b>" + DisplayText.bible(r.key)
            + "</b></font>\n"
            + r.source);

        mSource.setText(sb);

        // Display comment
        mEdRecord = r;
        // The full comment is loaded from the database before it fills the field, so the
        // change-detection baseline matches what the user sees.
        mEdRecord.setupFullComment(mNPDb);

        if(isLowSpace)
        {
            mComment.setEnabled(false);
            // 0xFFFFFFFF & 0x7FFFFFFF keeps white but drops alpha to 0x7F, 127 of 255, marking the
            // field as disabled.
            mComment.setBackgroundColor(Color.WHITE & 0x7FFFFFFF); // 50% alpha
        }
        else
        {
            mComment.setEnabled(true);
            mComment.setBackgroundColor(Color.WHITE);
        }

        mComment.setText(mEdRecord.fullComment);
    }

    public void onClick(View v)
    {
        if(mode == NPadMode.VIEW)
        {
            // The keyboard is hidden before any editor action, since each one may switch the
            // screen to the list.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(NPadEditor.this.mComment.getWindowToken(), 0);
            if(v.equals(mKey1))
            {
                // check if there is modification
                if(mComment.getText().toString().equals(mEdRecord.fullComment))
                    startListRecords();
                else
                    showAlert(R.string.ed_alert_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startListRecords();
                        }
                    });
            }
            if(v.equals(mKey2))
            {
                showAlert(R.string.ed_npad_delete_record_warning, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a positive id names a stored row; a note that was never saved is
                        // just discarded.
                        if(mEdRecord.id > 0)
                            mNPDb.delete(mEdRecord.id);
                        startListRecords();
                    }
                });
            }
            if(v.equals(mKey3))
            {
                // replace gets the record's id, key and source with the current text, and the list
                // is rebuilt from the database to show the result.
                mNPDb.replace(mEdRecord.id, mEdRecord.key, mEdRecord.source, mComment.getText().toString());
                startListRecords();
            }

            MasterControl mc = MasterControl.d;
            // Zoom steps are stored in MasterControl, then both fields are rescaled from their
            // original sizes.
            if(v == mDecrease)
            {
                mc.setZoomFactorForEdit(MasterControl.stepDecrease(mc.getZoomFactorForEdit()));
                scaleDisplayTextSize();
            }
            if(v == mIncrease)
            {
                mc.setZoomFactorForEdit(MasterControl.stepIncrease(mc.getZoomFactorForEdit()));
                scaleDisplayTextSize();
            }
        }
        else  // NPadMode.LIST
        {

            // No list has been built yet, so list keys have nothing to act on.
            if(mAdapter == null)
                return;

            // In selection mode key1 opens the action menu, key2 checks all and key3 unchecks all.
            // The last two swap so only the opposite action shows.
            if(mAdapter.isSelectionMode())
            {
                if(v.equals(mKey1))
                {
                    mJobs = new NPadFunction(this, mNPDb, mAdapter.getSelected());
                    // The context menu is opened on mEditor by registering just for this call and
                    // unregistering right after, so the menu comes up only through this key.
                    registerForContextMenu(mEditor);
                    openContextMenu(mEditor);
                    unregisterForContextMenu(mEditor);
                }

                if(v.equals(mKey2))
                {
                    mAdapter.checkedAll1(true);
                    mKey2.setVisibility(View.GONE);
                    mKey3.setVisibility(View.VISIBLE);
                }

                if(v.equals(mKey3))
                {
                    mAdapter.checkedAll1(false);
                    mKey3.setVisibility(View.GONE);
                    mKey2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // The sorting notice is built on every click but shown only for the two sort keys.
                final AlertDialog ad = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ed_reader_icon)
                    .setTitle(getResources().getString(R.string.ed_reader_name))
                    .setMessage(R.string.ed_sorting)
                    .setCancelable(false).create();
                if(v.equals(mKey1))
                {
                    setSelectionMode(true);
                }

                if(v.equals(mKey2))
                {
                    ad.show();
                    // Sorting runs 100 ms later on the UI thread so the notice gets a chance to
                    // draw first; afterwards the key for the opposite order is shown.
                    mList.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mAdapter.sort(true);
                            ad.cancel();
                            mKey2.setVisibility(View.GONE);
                            mKey3.setVisibility(View.VISIBLE);
                        }
                    }, 100);

                }

                if(v.equals(mKey3))
                {
                    ad.show();
                    mList.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            mAdapter.sort(false);
                            ad.cancel();
                            mKey3.setVisibility(View.GONE);
                            mKey2.setVisibility(View.VISIBLE);
                        }
                    }, 100);
                }
            }
        }
    }

    private void setSelectionMode(boolean selectionMode)
    {
        // Selection mode: key1 opens the actions and key2 selects all; the unselect key stays
        // hidden until select all is pressed.
        if(selectionMode)
        {
            mKey1.setVisibility(View.VISIBLE);
            mKey2.setVisibility(View.VISIBLE);
            mKey3.setVisibility(View.GONE);
            mKey1.setImageResource(R.drawable.edb_setup_button);
            mKey2.setImageResource(R.drawable.edb_selectall_button);
            mKey3.setImageResource(R.drawable.edb_unselectall_button);
        }
        else
        {
            mKey1.setVisibility(View.VISIBLE);
            if(mAdapter == null)
            {
                mKey2.setVisibility(View.GONE);
                mKey3.setVisibility(View.GONE);
            }
            else
            {
                // Outside selection mode the visible sort key offers the other order: date-sorted
                // shows key3 (by book), book-sorted shows key2 (by time).
                if(mAdapter.isSortedByDate())
                {
                    mKey2.setVisibility(View.GONE);
                    mKey3.setVisibility(View.VISIBLE);
                }
                else
                {
                    mKey2.setVisibility(View.VISIBLE);
                    mKey3.setVisibility(View.GONE);
                 }
            }
            mKey1.setImageResource(R.drawable.edb_select_button);
            mKey2.setImageResource(R.drawable.edb_sortbytime_button);
            mKey3.setImageResource(R.drawable.edb_sortbybook_button);
        }
        // switchMode acts only in the subclass built by startListRecords; the base adapter ignores
        // it.
        if(mAdapter != null)
            mAdapter.switchMode(selectionMode);
    }


    //-------------------------------------------------------------
    // Adapters to display comments
    //
    public static class CommentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
            View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        /**
         * Rows as read from the cursor. Each record's checked flag holds the selection state, so
         * it survives view recycling.
         */
        protected ArrayList<NoteRecord> records = new ArrayList<NoteRecord>();
        protected boolean mSelectionMode = false;

        private final LayoutInflater mInflater;
        /**
         * Popup rows hide the arrow button and the first text line, and their arrow gets no click
         * listener.
         */
        private boolean isPopup = false;
        /**
         * Starts true, so a new adapter reports date order until sort is called.
         */
        private boolean isSortedByDate = true;

        /**
         * Reads every row into a NoteRecord and closes the cursor, so the adapter keeps its own
         * list; a null cursor leaves the list empty.
         */
        public CommentAdapter(Context context, boolean isPopup, Cursor cursor)
        {
            this.isPopup = isPopup;

            mInflater = LayoutInflater.from(context);
            if(cursor == null)
                return;

            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    NoteRecord r = new NoteRecord(cursor);
                    records.add(r);
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }

        public boolean isSortedByDate()
        {
            return this.isSortedByDate;
        }

        public void sort(final boolean byDate)
        {
            isSortedByDate = byDate;
            // By date, newer times come first: for a.time 5000 and b.time 2000, (2000 - 5000) /
            // 1000 gives -3, placing a first. Differences under 1000 truncate to 0 and count as
            // equal. Otherwise NoteRecord's own compareTo decides.
            Collections.sort(records, new Comparator<NoteRecord>()
            {
                @Override
                public int compare(NoteRecord a, NoteRecord b)
                {
                    if(byDate)
                        return ((int)((b.time - a.time) / 1000));
                    else
                        return a.compareTo(b);
                }
            });
            // Invalidating makes the list rebind every visible row in the new order.
            this.notifyDataSetInvalidated();
        }

        public int getCount()
        {
            return records.size();
        }

        /**
         * Returns the position itself, not the record; code in this file reads records directly
         * from the list.
         */
        public Object getItem(int id)
        {
            return id;
        }

        public long getItemId(int id)
        {
            return id;
        }

        public View getView(int id, View view, ViewGroup parent)
        {
            // A recycled row skips inflation and is only rebound to the new position.
            if(view == null)
                view = createView(parent);
            bindView(view, id);
            return view;
        }

        private View createView(ViewGroup parent)
        {
            final View view = mInflater.inflate(R.layout.ed_notepad_row, null);
            TextView ed = (TextView) view.findViewById(R.id.ed_text2);
            // Comment previews take at most two lines, cut in the middle when longer.
            ed.setMaxLines(2);
            ed.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            CheckBox cb = (CheckBox) view.findViewById(R.id.ed_notepad_selection_checkbox);
            // One adapter listens to every checkbox; the tag set in bindView tells which record
            // changed.
            cb.setOnCheckedChangeListener(this);

            ImageView iv = (ImageView) view.findViewById(R.id.ed_arrow_button);
            if(this.isPopup)
            {
                iv.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.ed_text1)).setVisibility(View.GONE);
            }
            else
                iv.setOnClickListener(this);

            return view;
        }

        private void bindView(View view, int id)
        {
            final NoteRecord r = records.get(id);

            ((TextView)view.findViewById(R.id.ed_text1)).setText(r.shortTranslation);
            ((TextView)view.findViewById(R.id.ed_text2)).setText(r.shortComment);

            TextView tv = ((TextView)view.findViewById(R.id.ed_text3));
            tv.setText(Html.fromHtml(
                    "<font color=\"" + NOTE_TIME_HIGHLIGHT + "\">"
                            + String.format(
                                    Sys.d.str(R.string.ed_display_time_on_list),
                                    r.diplayTime())
                            + "</font>"));

            // Display info, the arrow button or checkbox has tag = position + 1000
            ImageView iv = ((ImageView) view.findViewById(R.id.ed_arrow_button));
            CheckBox cb = (CheckBox) view.findViewById(R.id.ed_notepad_selection_checkbox);
            // The tag is set before setChecked because setChecked fires the listener. With a
            // recycled row's old tag, the new state would land on the wrong record.
            if(mSelectionMode)
            {
                iv.setVisibility(View.GONE);
                cb.setVisibility(View.VISIBLE);
                cb.setTag(id + 1000);
                cb.setChecked(records.get(id).checked);
            }
            else
            {
                cb.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                iv.setTag(id + 1000);
            }
        }

        /**
         * Sets every checked flag to the given value and refreshes the rows.
         */
        public void checkedAll1(boolean all)
        {
            for(NoteRecord r:records)
                r.checked = all;
            notifyDataSetChanged();
        }

        /**
         * Default hooks do nothing. startListRecords overrides them, while a plain adapter stays
         * out of selection mode and returns null from getSelected.
         */
        @Override
        public void onClick(View view)
        {

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {

        }

        public boolean isSelectionMode()
        {
            return false;
        }

        public ArrayList<NoteRecord> getSelected()
        {
            return null;
        }

        public void switchMode(boolean selectionMode)
        {

        }
    }

    //-------------------------------------------------------------
    // Alert and sort
    //
    private interface OnSortCompleted
    {
        public void onSortCompleted();
    }
    private void sortUntil(final OnSortCompleted doit)
    {

    }

    /**
     * Resolves a string id through Sys.d and shows it; callers pass a null callback for plain
     * notices.
     */
    private void showAlert(int messageCode, DialogInterface.OnClickListener callBack)
    {
        this.showAlert(Sys.d.str(messageCode), callBack);
    }

    private void showAlert(String display, DialogInterface.OnClickListener callBack)
    {
        Alert.box(this, R.string.ed_alert, display, callBack, null);
    }


    //-------------------------------------------------------------
    // Adjust user preference
    //
    private void scaleDisplayTextSize()
    {
        // Sizes are in pixels: a 30 px base with factor 1.2 becomes 36 px.
        float factor = MasterControl.getMasterInstance().getZoomFactorForEdit();
        mSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSourceFontSize * factor);
        mComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCommentFontSize * factor);
    }
}
