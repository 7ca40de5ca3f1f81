/*
 * Drives a dictionary screen: it opens the dictionary and user-record databases, turns an incoming
 * intent into an exact, pattern or per-dictionary lookup, and shows the returned cursor either as
 * a word list or as one rendered entry. Every lookup passes through showResults, which sets the
 * ShowMode field that onClick and onTouch read to decide what the function button and touch events
 * do. Rendering an entry goes through DynamicBundle, which fills the actions list that onTouch
 * hit-tests, so taps on links open other entries, Bible passages or audio. Viewed entries are
 * stored in the user database and listed by HistoryAdapter, while WordAdapter holds the current
 * result list.
 */
package com.fennoria.BibleReader.DataEngine.Dictionary;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.DataType.DynamicBundle;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.View.ClickableDrawable;
import com.fennoria.BibleReader.Common.View.RichTextView;
import com.fennoria.BibleReader.DataEngine.Player.AudioClickSource;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.DictInfo;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.MotionDetector;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;
import java.util.LinkedList;

public class DictController extends EZActivity implements View.OnClickListener, View.OnTouchListener, DynamicBundle.DynaTextListener
{
  /**
   * Link picked on ACTION_DOWN and run on ACTION_UP; a move away from the first touch point clears
   * it, so only a tap fires a link.
   */
  private ActionObject mQueuedAction = null;

  private DictDatabase ddb;
  private UserDatabase userdb;

  /**
   * Set whenever the search UI is opened from here; if the activity is restarted or saved while
   * still set, it finishes itself. showResults clears it, so a lookup that returns results keeps
   * the screen alive.
   */
  private boolean mFinishOnRestart = false;

  public static final String QUERY = "query";

  /**
   * Key of the last lookup, saved across recreation and replayed by onNewIntent when an intent
   * carries no data.
   */
  private String  mLastKey = null;
  private final String LAST_QUERY_KEY = "LastQueryKey";

  private ListView  mList;

  private ScrollView  mInfo;
  private RelativeLayout mInfoHome;

  private TextView  mTitle;
  private RichTextView  mContent;
  private ProgressBar mProgress;
  private WordAdapter mWordAdapter;

  private ImageView mFunction,mHistory,mSetupKey,mDecrease,mIncrease;

  /**
   * Filled by DynamicBundle while an entry renders; onTouch matches touch offsets against it.
   */
  private ArrayList<ActionObject> actions;
  private DynamicBundle dynBundle;
  private MotionDetector motion = new MotionDetector();

  private BiblePlayer mPlayer = null;
  private AudioClickSource mAudioSource = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Restores the key before onNewIntent runs below, which changes which branch onNewIntent
    // takes.
    if(savedInstanceState!=null)
    {
      mLastKey = savedInstanceState.getString(LAST_QUERY_KEY);
    }

    Sys.init(this);

    ddb = DictDatabase.getInstance();
    ddb.open(this);

    userdb = UserDatabase.getInstance();
    userdb.open(this);

    setContentView(R.layout.ed_data_main);

    TextView dt = (TextView) findViewById(R.id.ed_data_title);
    dt.setText(Sys.d.str(R.string.ed_dict_title));

    mList = (ListView) findViewById(R.id.list);

    mInfo = (ScrollView) findViewById(R.id.info_scroll);
    mInfoHome = (RelativeLayout) findViewById(R.id.info);
    mTitle = (TextView) findViewById(R.id.titleField);
    mContent = (RichTextView) findViewById(R.id.contentField);
    mProgress = (ProgressBar) findViewById(R.id.progress);

    mList.setOnTouchListener(this);

    mInfo.setOnTouchListener(this);
    mTitle.setOnTouchListener(this);

    mTitle.setTypeface(Sys.d.typeface());
    mContent.setOnTouchListener(this);
    mContent.setTypeface(Sys.d.typeface());

    // Base sizes are captured once so scaleDisplayTextSize multiplies from them and repeated zoom
    // steps do not compound.
    mTitleFontSize = mTitle.getTextSize();
    mContentFontSize = mContent.getTextSize();

    mFunction = (ImageView) findViewById(R.id.ed_data_key3);
    mFunction.setImageResource(R.drawable.edb_search_button);
    mFunction.setOnClickListener(this);

    mHistory = (ImageView) findViewById(R.id.ed_data_key2);
    mHistory.setImageResource(R.drawable.edb_history_button);
    mHistory.setOnClickListener(this);

    mSetupKey = (ImageView) findViewById(R.id.ed_data_key1);
    mSetupKey.setImageResource(R.drawable.edb_setup_button);
    mSetupKey.setOnClickListener(this);

    ClickableDrawable dec = new ClickableDrawable(getResources(), R.drawable.ed_font_decrease);
    dec.setPressedImageBySelfShadowWithColor(getResources(), Color.BLACK);
    mDecrease = (ImageView) findViewById(R.id.ed_font_decrease);
    mDecrease.setImageDrawable(dec);
    mDecrease.setOnClickListener(this);

    ClickableDrawable inc = new ClickableDrawable(getResources(), R.drawable.ed_font_increase);
    inc.setPressedImageBySelfShadowWithColor(getResources(), Color.BLACK);
    mIncrease = (ImageView) findViewById(R.id.ed_font_increase);
    mIncrease.setImageDrawable(inc);
    mIncrease.setOnClickListener(this);

    actions = new ArrayList<ActionObject>();
    dynBundle = new DynamicBundle(mTitle, mContent, actions);
    dynBundle.setDynaTextListener(this);

    mSetup = new DictSetup(this);
    ddb.open(this);

    // Handles the launch intent through the same path as later intents.
    onNewIntent(getIntent());
  }

  public void onNewIntent(Intent intent)
  {
    // Only taken while no key is remembered and the intent is not ACTION_VIEW; once mLastKey is
    // set, every intent goes to the lower branch.
    if (mLastKey == null && !Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      if (Intent.ACTION_SEARCH.equals(intent.getAction()))
      {
        String key = intent.getStringExtra(SearchManager.QUERY);

        // Stores the query with any % removed and one appended, e.g. "ab%c" becomes "abc%", while
        // actionSearch gets the raw text.
        mLastKey = key.replace("%", "") + "%";

        actionSearch(key);
      }
      else
      {
        mFinishOnRestart = true;
        onSearchRequested();
      }

      return;
    }

    // The data string is the key; a "Dictionary" extra limits the lookup to that dictionary and
    // turns on the known-resource check in actionView.
    String key = intent.getDataString();
    String dict = intent.getStringExtra("Dictionary");

    if (key != null)
    {
      if (dict == null)
        actionView(key.replace("%", ""));
      else
        actionView(dict, key.replace("%", ""), true);

      mLastKey = key;
    }
    else if(mLastKey!=null)
    {
      actionView(mLastKey);
    }
    else
    {
      // With no key at all, the fixed key below is shown when the database reports a table of
      // contents; otherwise the search UI opens.
      if (ddb.hasTableOfContents())
      {
        mLastKey = "目錄";
        actionView(mLastKey);
      }
      else
      {
        mFinishOnRestart = true;
        onSearchRequested();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    if (mFinishOnRestart)
    {
      finish();
    }
    else
    {
      outState.putString(LAST_QUERY_KEY, mLastKey);
    }

    super.onSaveInstanceState(outState);
  }

  public void onRestart()
  {
    super.onRestart();

    if (mFinishOnRestart)
      finish();
  }

  /**
   * Stops any dictionary audio so it does not keep playing after the screen leaves the foreground.
   */
  public void onPause()
  {
    if (mPlayer != null)
      mPlayer.stop();

    super.onPause();

    overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
  }

  /**
   * Swaps the list to the history adapter and hides the history and setup keys; the function key
   * becomes a back button, which onClick handles for HISTORY mode.
   */
  private void showHistory()
  {
    Cursor c = userdb.queryDictWord();
    HistoryAdapter adapter = new HistoryAdapter(c);
    mList.setAdapter(adapter);
    mList.setOnItemClickListener(adapter);

    mList.setVisibility(View.VISIBLE);
    mInfoHome.setVisibility(View.GONE);
    mHistory.setVisibility(View.GONE);
    mSetupKey.setVisibility(View.GONE);

    mFunction.setImageResource(R.drawable.edb_back_button);
    show = ShowMode.HISTORY;
  }

  private float mTitleFontSize, mContentFontSize;

  private void actionView(String key)
  {
    // Exact match, whereas actionSearch below uses a pattern match; both feed showResults.
    Cursor c = ddb.exact(key);

    showResults(c, key);
  }

  private void actionSearch(String key)
  {
    Cursor c = ddb.like(key);

    showResults(c, key);
  }

  private void actionView(String dict, String key)
  {
    actionView(dict, key, false);
  }

  private void actionView(String dict, String key, boolean abandon)
  {
    // When requested, suppress the warning only if the dictionary is a known resource
    boolean dictPresent_bak = false;
    if (abandon)
    {
      for (DictInfo info : Sys.d.dictResources)
      {
        if (info.id.equals(dict))
        {
          dictPresent_bak = true;
          break;
        }
      }
    }

    // The lookup and display run even when the dictionary is missing; the toast only reports it
    // afterwards.
    Cursor c = ddb.get(dict, key);

    showResults(c, key);

    if (ddb.hasDictionary(dict) != true && dictPresent_bak != true)
    {
      Toast.makeText(this, Sys.d.str(R.string.ed_dict_not_found), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Applies the shared dictionary zoom to the base sizes, e.g. a 40px base content size at zoom
   * 1.25 becomes 50px.
   */
  private void scaleDisplayTextSize()
  {
    float rect = MasterControl.getMasterInstance().getZoomFactorForDict();
    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleFontSize * rect);
    mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContentFontSize * rect);
  }

  /**
   * LIST shows results, HISTORY the history list, INFO one entry reached from a list of two or
   * more, SINGLE one entry with no list to return to.
   */
  private enum ShowMode
  {
    LIST, HISTORY, INFO, SINGLE
  }

  ;

  private ShowMode show = ShowMode.LIST;

  /**
   * Zero rows shows a not-found message, one row renders that entry at once, more rows show the
   * list. The cursor is consumed here and closed at the end.
   */
  private void showResults(Cursor c, String key)
  {
    show = ShowMode.LIST;
    mFinishOnRestart = false;
    scaleDisplayTextSize();

    int count = c == null ? 0 : c.getCount();

    ResultItem row = null;
    switch (count)
    {
      default:
      {
        break;
      }
      case 0:
      {
        setupNoInformation(key);
        show = ShowMode.INFO;
        mList.setVisibility(View.GONE);
        mInfoHome.setVisibility(View.VISIBLE);
        // A null cursor returns early so nothing below touches it or builds an adapter from it.
        if (c == null) return;
        break;
      }
      case 1:
      {
        c.moveToFirst();
        row = new ResultItem(c);

        mContent.setText("");  // Preload blank empty text
        setupInformation(row);
        show = ShowMode.INFO;
        mInfo.scrollTo(0, 0);
      }
    }

    mSetupKey.setVisibility(View.VISIBLE);
    mHistory.setVisibility(View.VISIBLE);

    // The first lookup builds the list adapter; later single-row lookups are merged into it by
    // addRow instead of replacing it, which is how the back button can return to an earlier list.
    if (mWordAdapter == null)
    {
      mWordAdapter = new WordAdapter(c);
      mList.setAdapter(mWordAdapter);
      mList.setOnItemClickListener(mWordAdapter);
    }
    else if (row != null)
    {
      mWordAdapter.addRow(row);
    }

    if (show == ShowMode.LIST)
    {
      mFunction.setImageResource(R.drawable.edb_search_button);
      mList.setVisibility(View.VISIBLE);
      mInfoHome.setVisibility(View.GONE);
    }
    else
    {
      // Entry view with a list of two or more to go back to gets the back button; otherwise SINGLE
      // keeps the search button.
      if(mWordAdapter!=null && mWordAdapter.getCount()>=2){
        show = ShowMode.INFO;
        mFunction.setImageResource(R.drawable.edb_back_button);
      }else{
        show = ShowMode.SINGLE;
        mFunction.setImageResource(R.drawable.edb_search_button);
      }
      mList.setVisibility(View.GONE);
      mInfoHome.setVisibility(View.VISIBLE);
    }
    c.close();
  }

  private DictSetup mSetup;

  /**
   * Shown when more than ten dictionaries are checked; its button reopens the setup dialog so the
   * user can pick again.
   */
  private void repeatSetupAlert()
  {
    Alert.box(this, R.string.ed_select_dictionary, R.string.ed_dict_max_count,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showSetupAlert();
          }
        });
  }

  private void showSetupAlert()
  {
    mSetup.bulidContent();
    Alert.box(this, R.string.ed_select_dictionary, mSetup.getListView(), R.string.ed_dialog_select,
        new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // More than ten checked rejects the choice and nothing is saved.
            if(mSetup.getNumberOfChecked()>10){
              repeatSetupAlert();
              return;
            }
            // Resource status is written first so the database refresh that follows reads the new
            // selection.
            mSetup.updateStatusToResources();

            ddb.updateDictionaryEnableStatus();
          }
        });
  }

  private void setupNoInformation(String key)
  {
    mTitle.setText(Sys.d.str(R.string.word_not_found));
    mContent.setText(Html.fromHtml("<br/><bg15>" + key + "</bg15>"));
  }

  private void setupInformation(ResultItem item)
  {
    // Saves the key and, when present, other keys joined by a newline; HistoryPair splits on that
    // newline to recover the key.
    userdb.addDictWord(item.dict, item.key + (item.otherKeys == null ? "" : "\n" + item.otherKeys));
    mProgress.setVisibility(View.VISIBLE);
    String text = item.gets();

    // Stopping first cancels any entry still rendering before the new one starts; the progress bar
    // is hidden again in onTextCompleted.
    dynBundle.stop();
    dynBundle.start(item.dictFullname, text);
  }

  @Override
  public boolean onTouch(View v, MotionEvent ev)
  {
    // Touches on title, content, list and scroll view all arrive here; link handling applies only
    // to content, then the event is routed by view and ShowMode.
    switch (ev.getAction() & MotionEvent.ACTION_MASK)
    {
      default:
      {
        break;
      }
      case MotionEvent.ACTION_UP:
      {
        if (mQueuedAction != null)
        {
          // The field is cleared before running the action because the action may start a new
          // lookup or activity.
          ActionObject action = mQueuedAction;

          mQueuedAction = null;

          setUnselect(mContent);

          switch (action.type)
          {
            // Type 6 hands action.index to Module.callBiblePart and runs the module queue.
            case 6:
            {
              Module.callBiblePart(this, action.index);
              Module.runQueue(this);
              break;
            }
            // Type 2 looks up action.index in the dictionary named by action.source, lowercased.
            case 2:
            {
              actionView(action.source.toLowerCase(), action.index);
              Cat.v("Action", "source='"+action.source.toLowerCase()+"', index='"+action.index+"'");
              break;
            }
            // Type 9 plays audio described by action.index from source action.source.
            case 9:
            {
              callAudio(action.index, action.source);
              break;
            }
          }
        }
        break;
      }
      case MotionEvent.ACTION_DOWN:
      {
        motion.init(ev.getX(), ev.getY());

        // Converts the touch point to a character offset in the content text and queues the first
        // action whose range contains it, highlighting that span.
        if (v.equals(mContent) && actions != null)
        {
          TextView tv = (TextView) v;
          Layout layout = tv.getLayout();
          int index = layout.getLineForVertical((int) ev.getY());
          int offset = layout.getOffsetForHorizontal(index, ev.getX());

          for (int i = 0; i < actions.size(); i++)
          {
            ActionObject value = actions.get(i);
            if (value.range(2, offset))
            {
              mQueuedAction = value;

              setSelected(mContent, value.getFullOffset(), value.getFullOffset() + value.getFullCount());
              break;
            }
          }
        }
        break;
      }
      case MotionEvent.ACTION_MOVE:
      {
        if (mQueuedAction != null)
        {
          // Dragging away from the initial point cancels the queued link so scrolling does not
          // trigger it.
          if (!motion.isTouched(ev.getX(), ev.getY()))
          {
            mQueuedAction = null;
            setUnselect(mContent);
          }
        }
        break;
      }

    }

    // Entry views try the right-edge fast scroll first and fall back to normal scrolling; the list
    // scrolls itself only in LIST mode; anything else returns false.
    if (v.equals(mInfo) &&(show == ShowMode.INFO || show == ShowMode.SINGLE))
    {
      if(fastScroll(ev)){
        return true;
      }else{
        return mInfo.onTouchEvent(ev);
      }
    }
    else if (v.equals(mList) && show == ShowMode.LIST)
    {
      return mList.onTouchEvent(ev);
    }
    return false;
  }

  private void setSelected(RichTextView v, int off, int end)
  {
    v.setSingleOnClick(Color.BLUE, off, end);
  }

  private void setUnselect(final RichTextView rtv)
  {
    // Posted so the highlight is removed on a later pass of the UI thread rather than during touch
    // handling.
    rtv.post(new Runnable()
    {
      @Override
      public void run()
      {
        rtv.removeSingleOnClick();
      }
    });
  }

  private void callAudio(String index, String source)
  {
    if(source==null) return;

    if (mAudioSource == null)
    {
      mAudioSource = new AudioClickSource("AudioTypeDICTIONARY");
      mPlayer = BiblePlayer.getInstance(this);
    }

    // The source is set only when it differs from the player's current one or the player is not
    // using the dictionary click source.
    if (!source.equals(mPlayer.currentId()) || !mPlayer.isClickAudioSource("AudioTypeDICTIONARY"))
    {
      mPlayer.set(source, mAudioSource);
    }

    // Index must look like "a!b". With source "S", "12!3" plays "S.12.3.mp3", while "12!3.ogg"
    // already has an extension and plays "S.12.3.ogg". With fewer than two parts nothing plays.
    String[] range = index.split("!");

    if (range.length < 2) return;
    String link = range[1].contains(".") ? String.format("%s.%s.%s", source, range[0], range[1]) : String.format("%s.%s.%s.mp3", source, range[0], range[1]);

    mPlayer.play(link);
  }

  private boolean fastScrolled = false;
  private float lastX = 0, lastY=0;
  private float fhScroll,fhFrame;
  /**
   * Dragging in the rightmost 80dp, above the bottom 20dp, scrolls the entry in proportion to its
   * full height. Returns true while it consumes the gesture, including the event that ends it.
   */
  private boolean fastScroll(MotionEvent event)
  {
    final float x = event.getX();
    final float y = event.getY();

    int hChild = mInfo.getChildAt(0).getHeight();
    int hFrame = mInfo.getHeight();

    // Only long content qualifies: with an 800px frame, a 3000px child (750 <= 800) scrolls
    // normally while a 4000px child (1000 > 800) allows fast scrolling.
    if(hChild/4<=hFrame){
      lastX = x;
      lastY = y;
      return false;
    }
    switch(event.getAction()&MotionEvent.ACTION_MASK){
      default:
        lastX = x;
        lastY = y;
        return false;
      // Heights are captured at touch-down so the ratio stays fixed for the whole drag.
      case MotionEvent.ACTION_DOWN:
        fhScroll = hChild;
        fhFrame = hFrame;
        lastX = x;
        lastY = y;
        return false;
      case MotionEvent.ACTION_MOVE:
        final float density = Sys.d.density();
        // The strip test uses the previous x; each move scrolls content height times distance over
        // frame height, e.g. 4000 * 10 / 800 = 50px for a 10px upward drag.
        if(lastX>(mInfo.getWidth()-80f*density) && y<(mInfo.getHeight()-20f*density)){
          float by = lastY - y;
          int dHeight = (int) (fhScroll*by/fhFrame);
          mInfo.scrollBy(0, dHeight);
          lastX = x;
          lastY = y;
          fastScrolled = true;
          return true;
        }else
          break;
      case MotionEvent.ACTION_UP:
        break;
    }
    // Consumes the first event after a fast-scroll drag so the scroll view does not also act on
    // it.
    if(fastScrolled){
      fastScrolled = false;
      return true;
    }
    lastX = x;
    lastY = y;
    return false;
  }

  @Override
  public void onClick(View v)
  {
    final int id = v.getId();
    if (id == R.id.ed_data_key3)
    {
      // From an entry or history, returns to the current result list; from a list or single entry,
      // drops the adapter so the next lookup builds a fresh one, then opens search.
      if (show == ShowMode.INFO || show == ShowMode.HISTORY)
      {
        mList.setVisibility(View.VISIBLE);
        mInfoHome.setVisibility(View.GONE);

        mTitle.setText("");
        mContent.setText("");

        mFunction.setImageResource(R.drawable.edb_search_button);

        show = ShowMode.LIST;
        mHistory.setVisibility(View.VISIBLE);
        mSetupKey.setVisibility(View.VISIBLE);
        mList.setAdapter(mWordAdapter);
        mList.setOnItemClickListener(mWordAdapter);
      }
      else if (show == ShowMode.LIST || show==ShowMode.SINGLE)
      {
        mWordAdapter = null;
        mFinishOnRestart = true;
        onSearchRequested();
      }

      // Runs in both cases so an entry still rendering stops and its progress bar disappears.
      dynBundle.stop();
      mProgress.setVisibility(View.GONE);
    }
    else if (id == R.id.ed_data_key2)
    {
      showHistory();
    }
    else if (id == R.id.ed_data_key1)
    {
      showSetupAlert();
    }
    else
    {
      // Zoom steps are stored on the shared MasterControl, then reapplied to this screen's base
      // sizes.
      MasterControl mc = MasterControl.d;
      if (id == R.id.ed_font_decrease)
      {
        mc.setZoomFactorForDict(MasterControl.stepDecrease(mc.getZoomFactorForDict()));
        scaleDisplayTextSize();
      }
      else if (id == R.id.ed_font_increase)
      {
        mc.setZoomFactorForDict(MasterControl.stepIncrease(mc.getZoomFactorForDict()));
        scaleDisplayTextSize();
      }
    }
  }

  /**
   * Lists saved dictionary words, skipping rows whose dictionary the database no longer reports;
   * taps open the word in its dictionary.
   */
  class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
  {
    private final ArrayList<HistoryPair> history;
    private final LayoutInflater mInflater;

    public HistoryAdapter(Cursor c)
    {
      if (c == null)
      {
        history = null;
        mInflater = null;
        return;
      }

      history = new ArrayList<HistoryPair>();

      if (c.getCount() > 0)
      {
        int dict = c.getColumnIndexOrThrow("dict");
        int word = c.getColumnIndexOrThrow("word");

        c.moveToFirst();

        do
        {
          String d = c.getString(dict);

          // Entries from dictionaries no longer available are left out of the list.
          if (ddb.hasDictionary(d))
          {
            history.add(new HistoryPair(d, c.getString(word)));
          }
        }
        while (c.moveToNext());
      }

      c.close();

      mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
      return history.size();
    }

    @Override
    public Object getItem(int position)
    {
      // Returns the position itself; rows are reached through the history list, not getItem.
      return position;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int pos, View row, ViewGroup parent)
    {
      TwoLineListItem l;

      if (row != null)
      {
        l = (TwoLineListItem) row;
      }
      else
      {
        l = createView(parent);
      }

      bindView(l, history.get(pos));

      return l;
    }

    private TwoLineListItem createView(ViewGroup p)
    {
      TwoLineListItem l = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, p, false);
      l.getText1().setTypeface(Sys.d.typeface());
      l.getText1().setGravity(Gravity.LEFT);
      l.getText2().setLines(2);
      l.getText2().setEllipsize(TextUtils.TruncateAt.END);

      return l;
    }

    /**
     * The first line shows the full stored word, including any other keys after the newline; the
     * second shows the dictionary's full name.
     */
    private void bindView(TwoLineListItem l, HistoryPair pair)
    {
      String key = pair.word;
      String dict = ddb.getFullnameofDictionary(pair.dict);

      l.getText1().setText(Html.fromHtml("<b>" + key + "</b>"));
      l.getText2().setText(dict);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
    {
      HistoryPair pair = history.get(pos);
      actionView(pair.dict, pair.key);
    }

    private class HistoryPair
    {
      public String dict;
      public String word;
      public String key;

      public HistoryPair(String dict, String word)
      {
        this.dict = dict;
        this.word = word;
        // Keeps only the text before the first newline, the key that setupInformation stored ahead
        // of the other keys.
        this.key = word.split("\\n")[0];
      }
    }
  }

  /**
   * Holds the rows of the current result list, filled from a cursor once and grown by addRow; read
   * rows are drawn in blue.
   */
  class WordAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
  {
    private final LinkedList<ResultItem> items = new LinkedList<ResultItem>();
    private final LayoutInflater mInflater;

    /**
     * Reads every row into memory and closes the cursor, so the caller's later close acts on a
     * cursor that is already closed.
     */
    public WordAdapter(Cursor c)
    {
      if (c.getCount() > 0)
      {
        c.moveToFirst();

        do
        {
          items.add(new ResultItem(c));
        }
        while (c.moveToNext());
      }

      c.close();

      mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
      return items.size();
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

    public View getView(int pos, View row, ViewGroup parent)
    {
      TwoLineListItem l;

      if (row != null)
      {
        l = (TwoLineListItem) row;
      }
      else
      {
        l = createView(parent);
      }

      bindView(l, items.get(pos));

      return l;
    }

    private TwoLineListItem createView(ViewGroup p)
    {
      TwoLineListItem l = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, p, false);
      l.getText1().setTypeface(Sys.d.typeface());
      l.getText1().setGravity(Gravity.LEFT);
      l.getText2().setLines(2);
      l.getText2().setEllipsize(TextUtils.TruncateAt.END);

      return l;
    }

    private void bindView(TwoLineListItem l, ResultItem r)
    {
      String key = r.key + (r.otherKeys == null ? "" : "\n" + r.otherKeys);
      String dict = r.dictFullname;
      
      String skey, sdict;
      if (r.isRead)
      {
        skey = "<font color=\"blue\">" + "<b>" + key + "</b>" + "</font>";
        sdict = "<font color=\"grey\">" + dict + "</font>";
      }
      else
      {
        skey =  "<b>" + key + "</b>" ;
        sdict = "<font color=\"grey\">" + dict + "</font>";
      }

      l.getText1().setText(Html.fromHtml(skey));
      l.getText2().setText(Html.fromHtml(sdict));
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
    {
      ResultItem r = items.get(pos);

      // A row from a dictionary no longer available only shows a toast and stays in the list.
      if (!ddb.hasDictionary(r.dict))
      {
        Toast.makeText(DictController.this, Sys.d.str(R.string.ed_dict_not_found), Toast.LENGTH_SHORT).show();
      }
      else
      {
        setupInformation(r);

        show = ShowMode.INFO;
        mFunction.setImageResource(R.drawable.edb_back_button);
        mList.setVisibility(View.GONE);
        mList.scrollTo(0,0);
        mInfoHome.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Looks for a row with the same key and dictionary, scanning from the end; only a new entry is
     * marked read and put at the front, so repeat views do not add duplicates.
     */
    public void addRow(ResultItem r)
    {
      int index;
      for (index = items.size() - 1; index >= 0; index--)
      {
        ResultItem old = items.get(index);
        if (old.key.equals(r.key) && old.dict.equals(r.dict)) break;
      }

      if (index < 0)
      {
        r.isRead = true;
        items.addFirst(r);
        notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onTextStart()
  {
  }

  /**
   * DynamicBundle's callback once an entry has finished rendering; it hides the progress bar shown
   * by setupInformation.
   */
  @Override
  public void onTextCompleted()
  {
    mProgress.setVisibility(View.GONE);
  }
}
