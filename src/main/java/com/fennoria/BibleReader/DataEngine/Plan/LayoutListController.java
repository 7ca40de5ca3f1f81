/*
 * Abstract activity base that loads the shared data layout, binds its views, and turns taps on
 * marked ranges of the content text into actions. The ActionObject list is handed to a
 * DynamicBundle along with the title and content views, and onTouch scans that same list. A press
 * selects the first action whose range covers the touched character and highlights it. Moving past
 * the MotionDetector threshold drops it, and lifting the finger passes it to the subclass through
 * implementQueue. Subclasses also handle taps on the three key images and the font size buttons in
 * onClick.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.DataType.DynamicBundle;
import com.fennoria.BibleReader.Common.View.ClickableDrawable;
import com.fennoria.BibleReader.Common.View.RichTextView;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.MotionDetector;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;

/*********************************************************************
 * LayoutListController
 *
 * This activity provides a framework if the activity needs a typical
 * layout with all of the elements.  The following this activity will
 * including the layout design.
 *
 * Note that the controllor needs to define all of the layout elements
 * of the application.
 *
 *********************************************************************/
public abstract class LayoutListController extends EZActivity
                            implements View.OnTouchListener, View.OnClickListener, DynamicBundle.DynaTextListener {

    // Definition of elements of the layout
    protected ListView mList;
    protected ScrollView mScroll;
    protected RelativeLayout mScrollHome;
    protected RichTextView mContent;
    protected TextView mTitle;
    protected ImageView mImage;
    protected ImageView mPhoto;
    protected ImageView mKey1;
    protected ImageView mKey2;
    protected ImageView mKey3;
    protected ImageView mDecrease;
    protected ImageView mIncrease;

    /**
     * Text sizes as inflated, in pixels, read once in onCreate.
     */
    protected float mTitleFontSize;
    protected float mContentFontSize;

    /**
     * The same list instance given to DynamicBundle and scanned in onTouch.
     */
    protected ArrayList<ActionObject> mActions;
    protected DynamicBundle mDynamicBundle;
    protected MotionDetector mMotion = new MotionDetector();
    /**
     * Action picked on ACTION_DOWN and waiting for ACTION_UP; null when nothing is pending.
     */
    protected ActionObject mQueuedAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sys must be initialised before Sys.instance supplies the typeface below.
        Sys.init(this);
        setContentView(R.layout.ed_data_main);
        ((TextView) findViewById(R.id.ed_data_title)).setText(R.string.ed_plan_title);

        mList = (ListView) findViewById(R.id.list);

        mScroll = (ScrollView) findViewById(R.id.info_scroll);
        mScrollHome = (RelativeLayout) findViewById(R.id.info);
        mTitle = (TextView) findViewById(R.id.titleField);
        mImage = (ImageView) findViewById(R.id.imageField);
        mPhoto = (ImageView) findViewById(R.id.photoField);
        mContent = (RichTextView) findViewById(R.id.contentField);

        // Both scroll and content report touches here; for the content the listener finds tapped
        // actions, for the scroll view it forwards to scrolling.
        mScroll.setOnTouchListener(this);
        mTitle.setTypeface(Sys.instance.typeface());
        mContent.setOnTouchListener(this);
        mContent.setTypeface(Sys.instance.typeface());

        mTitleFontSize = mTitle.getTextSize();
        mContentFontSize = mContent.getTextSize();

        mKey1 = (ImageView) findViewById(R.id.ed_data_key1);
        mKey1.setOnClickListener(this);
        mKey2 = (ImageView) findViewById(R.id.ed_data_key2);
        mKey2.setOnClickListener(this);
        mKey3 = (ImageView) findViewById(R.id.ed_data_key3);
        mKey3.setOnClickListener(this);

        // Font size increase/decrease
        ClickableDrawable cDec = new ClickableDrawable(getResources(), R.drawable.ed_font_decrease);
        // The pressed state is drawn with an opaque black self-shadow.
        cDec.setPressedImageBySelfShadowWithColor(getResources(), 0xff000000);
        mDecrease = (ImageView) findViewById(R.id.ed_font_decrease);
        mDecrease.setImageDrawable(cDec);
        mDecrease.setOnClickListener(this);


        ClickableDrawable cInc = new ClickableDrawable(getResources(), R.drawable.ed_font_increase);
        cInc.setPressedImageBySelfShadowWithColor(getResources(), 0xff000000);
        mIncrease = (ImageView) findViewById(R.id.ed_font_increase);
        mIncrease.setImageDrawable(cInc);
        mIncrease.setOnClickListener(this);

        // Clickable actions
        mActions = new ArrayList<ActionObject>();
        mDynamicBundle = new DynamicBundle(mTitle, mContent, mActions);
        mDynamicBundle.setDynaTextListener(this);
    }

    @Override
    public void onTextStart() { }
    
    @Override
    public void onTextCompleted() { }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking removes the pointer index so the switch compares only the action code.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            // Records the start point so ACTION_MOVE can tell a tap from a drag.
            mMotion.init(event.getX(), event.getY());
            if (view.equals(mContent) && mActions != null) {
                TextView tView = (TextView) view;
                Layout layout = tView.getLayout();
                // Converts the touch point to a character offset through the text layout: line
                // from y, then offset within that line from x.
                int line = layout.getLineForVertical((int) event.getY());
                int pos = layout.getOffsetForHorizontal(line, event.getX());
                for (int i = 0; i < mActions.size(); i++) {
                    ActionObject action = mActions.get(i);
                    // The first action covering the offset is queued and its full range
                    // highlighted in blue until release or drag.
                    if (action.range(2, pos)) {
                        mQueuedAction = action;
                        setSelected(mContent,
                                    action.getFullOffset(),
                                    (action.getFullOffset() + action.getFullCount()));
                        break;
                    }
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP: {
            if (mQueuedAction != null) {
                ActionObject a = mQueuedAction;
                // Cleared before implementQueue runs, so the action fires once per press.
                mQueuedAction = null;
                setUnselect(mContent);
                implementQueue(a);
            }
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            if (mQueuedAction != null) { 
                // Moving beyond the detector's tap range cancels the pending action and its
                // highlight.
                if (!mMotion.isTouched(event.getX(), event.getY())) {
                    mQueuedAction = null;
                    setUnselect(mContent);
                }
            }
            break;
        }
        }

        // The scroll view's own handling result is returned so it still scrolls while the event
        // counts as consumed; for the content view false lets its default touch handling run.
        if (view.equals(mScroll)) { return mScroll.onTouchEvent(event); }
        return false;
    }

    private void setSelected(final RichTextView rtv, final int start, final int end) {
        rtv.setSingleOnClick(Color.BLUE, start, end);
    }

    private void setUnselect(final RichTextView rtv) {
        // Removal is posted to the view's queue instead of done at once.
        rtv.post(new Runnable() {
            public void run() {
                rtv.removeSingleOnClick();
            }
        });
    }

    /**
     * Called on finger release with the action picked on press.
     */
    protected abstract void implementQueue(ActionObject a);
    @Override
    public abstract void onClick(View v);
}
