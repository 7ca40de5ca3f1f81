/*
 * Builds one scrollable passage block from an inflated SectorLayout holding three RichTextViews
 * (title, verse numbers and content) and keeps its touch, zoom, height and mark state in step with
 * an ActionServer and a linked parent sector. setContent must run first: it fills the views,
 * records the unscaled text sizes that every later zoom multiplies, and loads the ActionObjects
 * that touches resolve against. onTouch maps a press to a character offset, picks the matching
 * ActionObject on ACTION_DOWN and hands it to the ActionServer on ACTION_UP. getSectorDimensions
 * and syncSectorDimensions exchange heights so that linked sectors get matching heights through
 * bottom padding. markActions rebuilds stickers, share selections and highlights from the
 * ReaderRecord.
 */
package com.fennoria.BibleReader.eBible.Display;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.DataType.VerseBundle;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.View.AutoImageSpan;
import com.fennoria.BibleReader.Common.View.HighlightSpan;
import com.fennoria.BibleReader.Common.View.RichTextView;
import com.fennoria.BibleReader.DataEngine.UserRecord.ReaderRecord;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;
import com.fennoria.BibleReader.eBible.Server.ActionServer;
import com.fennoria.BibleReader.eBible.Server.SyncObject;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Because the constructor passes this to setOnTouchListener, BookSector has to be a
 * View.OnTouchListener as well as supplying the sync and zoom methods overridden here.
 */
public class SimpleBookSector implements BookSector {
    
      // Allowed RANGE of scaled content
    private final float MIN_CONTENT_TEXT_SIZE_FACTOR = 0.6f;
    private final float MAX_CONTENT_TEXT_SIZE_FACTOR = 5.0f;
    
    private final int VERSE_VIEW_INDEX_WIDTH = 25;
    
      // Constant space added to the height of a sector in verse-view mode
    private final int FIXED_SPACE_BETWEEN_VERSES = 0;

      // Pointer to the mutual context
    private Context mContext;
    
      // The whole Sector; contains 3 sub-views -> title, index, content
    private SectorLayout sector;
      // A view showing the title of a chapter
    private RichTextView title;
      // A view showing the verse-numbers 
    private RichTextView index;
      // A view showing the main-content
    private RichTextView content;
      // Density (used to translate pixels to fractions for diff. resolutions)
    private final float density;

      // Font-sizes of title, index and content WITHOUT any scaling
    private float titleTextSize;
    /**
     * Captured in setContent right after the text is set and before any zoom, so mScaleContent
     * always scales from these and zooms never compound: a base of 20px at scale 1.5 gives 30px,
     * and a later scale 2.0 gives 40px, not 60px.
     */
    private float indexTextSize;
    private float contentTextSize;
    
      // Equal to 'true' if the sector is terminated (last element of the page)
      // and fix to 'false' if the sector is not the last
    private boolean isTerminated = false;
      // Extra height collected before the next dimension sync
    private int additionalHeight = 0;
      // Refers to the springy default-padding at the bottom of a sector
    private float defaultPaddingBottom = 0;
      // Flag to determine if the touched object can be zoomed (= 'true') or
      // if is already in duty
    private boolean zoomEnable = false;
    
      // Minimal width of the index view
    private float indexTextWidth = 25;
      // Pixels between the right border of the sector and the right border of 
      // the text
    private int paddingRight = 5;
    private int paddingLeft = 0;
    
      // Equal to 'true' if the padding to the right has to be set equal to the
      // pixel-width of the index view
    private boolean indexWidth2PaddingRight = false;
    
      // Equal to 'true' if the text has to be aligned to the right side (from 
      // right to left)
    private boolean rightAlignment = false;
    
      // Equal to 'true' if highlights are also applied to the index view
    private boolean highlightIndex = false;
    
      // Equal to 'true' in verse-view mode
    private boolean verseViewMode = false;
    
      // Pointer to the parent sector; to synchronize the height of this
      // sector with its parent's height
    private BookSector parent = null;
    
      // Pointer to an object of ActionServer to forward touch events of this
      // sector
    private ActionServer action = null;
    /**
     * Touch targets searched by onTouch, executeSync and markActions; markActions also prepends
     * type-7 entries and removes the ones from its previous run.
     */
    private LinkedList<ActionObject> actionArray = new LinkedList<ActionObject>();
    /**
     * Chosen on ACTION_DOWN and consumed then cleared on ACTION_UP, so an up event without a
     * matching down does nothing.
     */
    private ActionObject queuedAo = null;
    
      // Instance of a ReaderRecord to figure out if a highlight 
      // is already set
    private ReaderRecord record;
    
    /**
     * Verse range of the bundle; equal values mean a single verse and getSectorDimensions then
     * reports no range.
     */
    private int verse, verseto;
    
    private OnLayoutChangedListener layoutListener;
    /**
     * Identifies this sector to the layout listener when it takes the zoom lock on ACTION_DOWN.
     */
    private int listenerId;
    
    /**
     * rightAlign selects the right-to-left layout and aligns all three views; a null Typeface
     * keeps the layout's own fonts.
     */
    public SimpleBookSector(Context context, Typeface tf, ActionServer as,
                            boolean rightAlign)
    {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(mContext
                                                         .getApplicationContext());
        if (rightAlign) {
            sector = (SectorLayout)inflater
                   .inflate(R.layout.eb_simplesector_rtl, null);            
        }
        else {
            sector = (SectorLayout)inflater
                   .inflate(R.layout.eb_simplesector, null);
        }
        rightAlignment = rightAlign;
        
        title = (RichTextView)sector.findViewById(R.id.title);
        title.setAlignment(rightAlign);
        index = (RichTextView)sector.findViewById(R.id.index);
        index.setAlignment(rightAlign);
        content = (RichTextView)sector.findViewById(R.id.content);
        content.setAlignment(rightAlign);
        // Touches on the bare sector, outside the three text views, are what take the zoom lock in
        // onTouch.
        sector.setOnTouchListener(this);
        
        if (tf != null) {
            title.setTypeface(tf);
            index.setTypeface(tf);
            content.setTypeface(tf);
        }
        
        action = as;
        if (index == null || content == null || title == null ) {
            Cat.v("eBible", "NullPointer from Program");
            throw new NullPointerException();
        }

    // Converts the dp-based fields to pixels; at density 2.0, indexTextWidth 25 becomes 50px,
    // paddingRight 5 becomes 10px and paddingLeft stays 0.
    density = Sys.d.density();
    indexTextWidth = indexTextWidth * density;
    paddingRight = (int)(paddingRight * density);
    paddingLeft = (int)(paddingLeft * density);
    // Leaves defaultPaddingBottom at 0, so until a positive limit is set, zooming rescales the
    // current bottom padding by ratio.
    setDefaultPadding(0);
        
        record = new ReaderRecord(mContext);
    }
    
    /**
     * Clears every view and server reference; most other methods dereference these fields, so the
     * object must not be used after this.
     */
    @Override
    public void destroy() {
        index = null;
        content = null;
        title = null;
        layoutListener = null;
        sector.destroy();
        sector = null;
        action = null;
        if (actionArray != null) {
            actionArray.clear();
            actionArray = null;
        }
    }

    /**
     * A null listener or a negative id keeps the previously stored value, while the sector
     * receives the stored listener together with the id exactly as passed.
     */
    @Override
    public void setOnLayoutChangedListener(OnLayoutChangedListener olcl, int id) {
        if (olcl != null)
            layoutListener = olcl;
        if (id >= 0)
            listenerId = id;
        
        sector.setOnLayoutChangedListener(layoutListener, id);
    }
    
    /**
     * The stored bottom value is multiplied by density, but the sector's bottom padding is set to
     * the unscaled limit; with limit 10 at density 2, mScaleContent at scale 1 later applies 20px.
     */
    public void setDefaultPadding(int paddingLimit) {
        defaultPaddingBottom = paddingLimit * density;
        sector.setPadding(paddingLeft, 0, paddingRight, paddingLimit);
    }
        
    /**
     * Fills the three views from the bundle, records base text sizes, shapes the index column by
     * indexTabStyle and loads the bundle's actions before applying the reader's current zoom.
     */
    public void setContent(VerseBundle vb) {
        // On newer Android versions an invisible separator is appended to each text
        if (vb.title != null) {
            title.setText(vb.title);
            if (Build.VERSION.SDK_INT > 13) {
                title.append("\u2062");
            }
            // Read after the text is set so it is the unscaled base that mScaleContent multiplies.
            titleTextSize = title.getTextSize();
            title.setVisibility(View.VISIBLE);
            title.setOnTouchListener(this);
        }
        else {
                /** Remove the title section from the sector */
            sector.removeView(title);
            title = null;
        }
        
        index.setText(vb.indexText);
        if (Build.VERSION.SDK_INT > 13) {
            index.append("\u2062");
        }
        index.setOnTouchListener(this);
        indexTextSize = index.getTextSize();
        verse = vb.verse;
        verseto = vb.verseto;
        // Only a multi-verse bundle in style 1 sets a vertical range; verses 3 to 5 give
        // setRange(3).
        if (verseto > verse && vb.indexTabStyle == 1) {
                /** Get vertical range */
          sector.setRange(verseto - verse + 1);
        }
        
        // The action list is handed to RichTextView with the text; when the bundle carries
        // actions, the list is cleared and refilled from vb.actions further down.
        content.setText(vb.content, actionArray);
        if (Build.VERSION.SDK_INT > 13) {
            content.append("\u2062");
        }
        contentTextSize = content.getTextSize();
        content.setOnTouchListener(this);
        // With no content the sector stops listening, so a press on it can no longer take the zoom
        // lock.
        if (vb.content.length() == 0) {
            sector.setOnTouchListener(null);
        }
        
        /** Adapt the layout, sized into the new book-sector*/
        switch (vb.indexTabStyle) {
        	// Style 0 fixes a narrow 5px column without density, 1 switches to verse-view mode, 2
        	// and 3 widen by 1.5 and also highlight the index, 4 only widens, 5 widens and later
        	// uses the index width as right padding, 6 right-aligns the content; other values keep
        	// the defaults. At density 2, widening turns 50px into 75px.
        	case 0:
                indexTextWidth = 5.0f;
        		break;
        	case 1:
        		verseViewMode = true;
        		break;
        	case 2:
            case 3:
        		indexTextWidth = (float)(indexTextWidth * 1.5);
        		highlightIndex = true;
        		break;
        	case 4:
        		indexTextWidth = (float)(indexTextWidth * 1.5);
        		break;
        	case 5:
        		indexTextWidth = (float)(indexTextWidth * 1.5);
        		indexWidth2PaddingRight = true;
        		break;
        	case 6:
        		content.setGravity(Gravity.RIGHT);
        		break;
        }
        index.setWidth((int)indexTextWidth);
                
        // Without actions the method stops here, so the reader zoom is not applied to this sector.
        if (vb.actions == null) {
            return;
        }
        if (!actionArray.isEmpty()) {
            actionArray.clear();
        }
        actionArray.addAll(vb.actions);
        
        mScaleContent(Sys.d.reader.zoom);
    }

    /**
     * Always returns false, so the touch also reaches other listeners; a null event only clears
     * the pressed colouring on v. Runs under the object's lock, the same lock markActions takes.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	synchronized(this) {
    		if (event == null) {
    				/** Remove colorizing */
    			((RichTextView)v).removeSingleOnClick();            
    	    } else {
    	        switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	            case MotionEvent.ACTION_DOWN:
    	                // Needs setOnLayoutChangedListener to have been called first, since
    	                // layoutListener is used without a null check.
    	                if (v.equals(sector)) {
    	                    if (!layoutListener.isZoomLocked()) {
    	                        zoomEnable = true;
    	                        layoutListener.lockZoom(listenerId);
    	                    }
    	                    break;
    	                }                
    	                        
    	                if (action == null || actionArray == null) {
    	                    return false;
    	                }
    	                
    	                int tmp = (int)event.getX();
    	                int line, x, y;
    	                
    	                y = (int)event.getY();
    	                
    	                // The ActionServer is asked for the up event before the layout is checked,
    	                // so this happens even when the view has no layout yet.
    	                action.requestActionUpEvent(v, this);
    	                
    	                Layout layout = ((TextView)v).getLayout();
    	                if (layout == null) {
    	                    return false;
    	                }
    	                
    	                line = layout.getLineForVertical(y);          
    	                
    	                // On API 14 to 16 with right alignment, the line's width is added to the
    	                // touch x before the offset lookup.
    	                if (rightAlignment && 
    	                                    (Build.VERSION.SDK_INT == 16 ||
    	                                    Build.VERSION.SDK_INT == 15 || 
    	                                    Build.VERSION.SDK_INT == 14)) {
    	                    tmp += layout.getLineMax(line);                        
    	                }
    	                
    	                x = layout.getOffsetForHorizontal(line, tmp);
    	                // View codes passed to ActionObject.range: 1 title, 2 content, 3 index.
    	                // This local shadows the field, which is why the field is reached as
    	                // this.index.
    	                int index = 2;
    	                if (v.equals(title)) {                        
    	                    index = 1;
    	                }
    	                if (v.equals(this.index)) {
    	                    index = 3;
    	                }    
    	                
    	                // Swaps the offsets at the two ends of the line and leaves the rest
    	                // unchanged: for a line spanning offsets 10 to 24, a hit at 10 becomes 24
    	                // and a hit at 24 becomes 10.
    	                if (rightAlignment) {
    	                    int tmp2 = layout.getOffsetForHorizontal(line, layout.getLineLeft(line));
    	                    int offset = layout.getOffsetToRightOf(
    	                                        layout.getOffsetForHorizontal(line, layout.getLineRight(line)))
    	                                    - 1;
    	                    // Mirror the first and the last offset of the line
    	                    if (x != tmp2) {
    	                        if (x == offset) {
    	                            x = tmp2;
    	                        }
    	                    } else {
    	                        x = offset;
    	                    }
    	                }
    	                
    	                /** Find the specified action, who accords to the touch-event */
    	                queuedAo = null;
    	                MasterControl master = MasterControl.getMasterInstance();
    	                // The last matching object wins, except that a type-3 object never
    	                // replaces one already chosen, and a viewType-3 match discards any earlier
    	                // choice; with a type-0 and then a type-3 object covering x, the type-0
    	                // one stays.
    	                for (ActionObject ao : actionArray) {
    	                    // Marks that are currently hidden are skipped
    	                    if (ao.range(index, x)
    	                        && (ao.type != 0 || !master.isMarkHidden(0))
    	                        && (ao.type != 5 || !master.isMarkHidden(1))
    	                        && (ao.type != 8 || !master.isMarkHidden(2))) {
    	                        if (ao.viewType == 3) {
    	                            queuedAo = null;
    	                        }
    	                        if (queuedAo != null && ao.type == 3) {
    	                            continue;
    	                        }
    	                        queuedAo = ao;
    	                    }
    	                }

    	                // Any earlier blue press marking on this view is cleared before a new one
    	                // is drawn.
    	                RichTextView textView = (RichTextView)v;
    	                textView.removeSingleOnClick();
    	                if (queuedAo == null) {
    	                    break;
    	                }
    	                
    	                // Non-verse actions get a blue press marking over their full span; verse
    	                // actions (type 3) instead start the server's timer with their index.
    	                if (queuedAo.type != 3) {
    	                    textView.setSingleOnClick(Color.BLUE, 
    	                                              queuedAo.getFullOffset(), 
    	                                              queuedAo.getFullOffset() + queuedAo.getFullCount());
    	                    break;
    	                } 
    	                action.startTimer(queuedAo.index);
    	                break;
    	            case MotionEvent.ACTION_UP:
    	                
    	                if (action == null || actionArray == null) {
                            return false;
    	                }
    	                
    	                if (queuedAo != null) {
    	                    // For a verse action on the title (viewType 1), the first head()
    	                    // object takes its place and the content view becomes the target.
    	                    if (queuedAo.type == 3) {
    	                        int viewType = queuedAo.viewType;
    	                        View target = v;
    	                                    
    	                        if (viewType == 1) {
    	                            for (ActionObject ao : actionArray) {
    	                                if (ao.head()) {
    	                                    queuedAo = ao;
    	                                    target = content;
    	                                    break;
    	                                }
    	                            }
    	                        }
    	                            
    	                        action.execute(target, queuedAo);
    	                        // Except for content verses (viewType 2), the title and index also
    	                        // receive the highlight; the parent then repeats the highlight
    	                        // through executeSync with this verse's index.
    	                        if (viewType != 2) {
        	                        if (title != null) 
        	                            action.executeHighlight(title);
        	                        if (this.index != null) 
            	                        action.executeHighlight(this.index);
    	                        }
    	                            
    	                        if (parent != null) 
    	                            parent.executeSync(this, queuedAo.index);
    	                    } else {
    	                        action.execute(v, queuedAo);
    	                    }
    	                }
    	                queuedAo = null;
    	                break;
    	            // Moving or adding a finger cancels the press: the colouring is removed on a
    	            // later pass of the view's message queue and the server releases the pressed
    	            // key.
    	            case MotionEvent.ACTION_POINTER_DOWN:
    	            case MotionEvent.ACTION_MOVE:
    	                final RichTextView tv = (RichTextView)v;
    	                /** Remove colorizing */
    	                tv.post(new Runnable(){
    	                    @Override
                            public void run(){
    	                        tv.removeSingleOnClick();
    	                    }
    	                });
    	                        
    	                action.releasePressedKey();
    	                break;
    	        }
    	    } 
    	    return false;
    	}
    }
    
    /**
     * Returns the y of the content line holding charPos, measured from the sector's top; a 40px
     * title and a line top of 120 give 160. Needs the content to be laid out already.
     */
    public int getLineTopFromContentOffset(int charPos) {
        int shiftY = 0;
        if (title != null) {
            shiftY = title.getHeight();
        }
        
        Layout layout = content.getLayout();
        int lineNo = layout.getLineForOffset(charPos);
        int top = layout.getLineTop(lineNo);
        
        return shiftY + top;
    }
    
    @Override
    public boolean isZoomEnabled() {
        return zoomEnable;
    }
    
    /**
     * A sector that does not own the zoom is shaded with translucent black instead;
     * syncSectorDimensions sets the background back to transparent.
     */
    @Override
    public void scaleTouchedContent(float scale) {
        if (zoomEnable) {
            mScaleContent(scale);
        } else {
            sector.setBackgroundColor(0x55000000);
        }
    }
    
    /**
     * Gives up any touch-zoom ownership before scaling.
     */
    @Override
    public void scaleContent(float scale) {
        zoomEnable = false;
        mScaleContent(scale);
    }
    
    /**
     * ratio compares the new content size with the current one and rescales the bottom padding:
     * base 20px, current 30px, scale 2 gives 40/30, about 1.33.
     */
    private void mScaleContent(float scale) {
        final float oldTextSize = content.getTextSize();               
        final float ratio = (contentTextSize * scale) / oldTextSize;
        
        if (!verseViewMode) {
            index.setTextSize(TypedValue.COMPLEX_UNIT_PX, indexTextSize * scale);
        }
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize * scale);

        if (title != null) {            
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * scale);                
        }

        /** Calculate width of the verse numbers */
        String indexContent = index.getText().toString();
        // Index text is measured only when it is a single line; multi-line index text keeps a
        // measured width of 0, so the minimum width below decides.
        float[] widths = new float[indexContent.length()];
        int tmp = 0, i;
        float indexWidth = 0; 
        
        if (!indexContent.contains("\n")) {
            index.getPaint().getTextWidths(indexContent, widths);
            for (i = 0; i < widths.length; i++) {
                indexWidth += widths[i];
            }
        }
        
        // Outside verse-view mode the minimum column scales with zoom; 5px is added to both
        // candidates and the larger wins. For example, with a 50px minimum at scale 2, tmp is 105,
        // a measured width of 30 becomes 35, and the column gets 105.
        tmp = (int)((!verseViewMode) ? (indexTextWidth * scale) : indexTextWidth);                   
        indexWidth = (int)(indexWidth + 5);
        tmp += 5; 
        // In verse-view mode with a title, a tab view gets the unscaled minimum width plus 5,
        // keeping the title indented like the verse text.
        if (verseViewMode && title != null) {
            TextView tab = (TextView)sector.findViewById(R.id.tab);
            tab.setVisibility(View.VISIBLE);
            tab.setWidth(tmp);
        }
        indexWidth = (tmp < indexWidth) ? indexWidth : tmp;
        
        /** Determine the width for the verse-coloum */
        index.setWidth((int)(indexWidth > indexTextWidth 
                                         ? indexWidth 
                                         : indexTextWidth));                    
        // Right padding becomes the index width for style 5; bottom padding either follows the
        // text-size ratio or is the default limit times scale.
        sector.setPadding(paddingLeft, 0,      // Left | Top
                    (!indexWidth2PaddingRight 
                     ? paddingRight 
                     : (int)indexWidth),       // Right
                    (int)((defaultPaddingBottom < 1) 
                          ? (sector.getPaddingBottom() * ratio) 
                          : (defaultPaddingBottom * scale)));    // Bottom
    }
    
    /**
     * Accumulates extra height for the next sync; calls with 30 and then 20 add 50.
     */
    public void preSyncSectorDimensions(int imageHeight) {
        additionalHeight = additionalHeight + imageHeight;
        Cat.v("eBible", "preSync done, aH="+additionalHeight+
                                           " by "+imageHeight);
    }
    
    /**
     * Pads the bottom so that the sector's height without bottom padding, plus the new padding,
     * equals so.h plus the pending extra height. Not terminated: a target of 300 against 250 of
     * content gives padding 50.
     */
    @Override
    public void syncSectorDimensions(SyncObject so) {
      /*Force the background of this sector to be normal 
        (used by method "scaleTouchedContent(float)" */  
      sector.setBackgroundColor(0x00FFFFFF); 
    
        if (so == null) {
            return;
        }
        
        int child = so.h + additionalHeight;
        additionalHeight = 0;
        
        int ks = 0;
        
        // The last sector also gets filler from the page, the sector's grandparent: on a 1000px
        // page a 300px target adds 700, a 600px target adds only 500, half the page.
        if (isTerminated) {
            View page = (View)sector.getParent().getParent();
            if (page != null) {
              int parent = page.getHeight();
              
              if (child * 2 > parent) {
                  ks = parent / 2;
              } else {
                  ks = parent - child;
              }              
            }
        }
        
        int sectorHeight = sector.getHeight() - sector.getPaddingBottom();
        int kf = child - sectorHeight;
        kf += ks;
        // A sector already taller than the target gets no bottom padding rather than negative
        // padding.
        if (kf < 0) {
            kf = 0;
        }
        
        sector.setPadding(paddingLeft, 0, sector.getPaddingRight(), kf);
    }
    
    /**
     * The height excludes bottom padding, which syncSectorDimensions adds. The range is verseto -
     * verse, one less than the count given to setRange; verses 4 to 6 report 2.
     */
    @Override
    public SyncObject getSectorDimensions() {
        int height = sector.getHeight() - sector.getPaddingBottom();
        int range = 0;
        if (verseViewMode) {
            height += FIXED_SPACE_BETWEEN_VERSES;
        }

        if (verse == verseto) {
            return (new SyncObject(height));
        }
        
        range = verseto - verse;
        return (new SyncObject(height, range));
    }
    
    @Override
    public View getView () { 
        return sector;
    }
    
    @Override
    public void disableZoom() {
        zoomEnable = false;
    }
    
    @Override
    public void setSync(BookSector parentSector) {
        parent = parentSector;
    }
    
    /**
     * Highlights every verse action whose index equals syncString, in the title for viewType 1 and
     * in the content otherwise; viewType 0x10002 also highlights the index and title.
     */
    @Override
    public void executeSync(BookSector bs, String syncString) {
        for (ActionObject ao : actionArray) {
            if ((ao.type == 3) && ao.index.equals(syncString)) {                
                action.executeHighlight(
                			   (ao.viewType == 1) ? title : content, ao); 
                if (ao.viewType == 0x10002) {
                	action.executeHighlight(index);
                	action.executeHighlight(title);
                }
            }
        }
    }
    
    /**
     * Rebuilds marks on copies of the text and writes them back only when something changed or
     * reset is requested. When reset is true, also shows or hides each mark string by the
     * MasterControl settings.
     */
    @Override
    public synchronized void markActions(boolean reset) {
        if (actionArray == null)
            return;
        
        boolean go = false;
        int hl = 0;
        
        /** Reset the verses to their normal state */
        SpannableStringBuilder stitle = (title == null)
                                      ? null 
                                      : new SpannableStringBuilder(
                                                                  title.getText());
        SpannableStringBuilder scontent = new SpannableStringBuilder(
                                                            content.getText());
        
        AutoImageSpan[] imageSpans = scontent.getSpans(0, scontent.length(), 
                                                        AutoImageSpan.class);              
        int arrLen = imageSpans.length;

        // Image spans not flagged as stick are removed so that bookmark and pencil stickers are
        // redrawn from the record below.
        if (arrLen > 0) {
            for (int i = 0; i < arrLen; i++) {
                if (!imageSpans[i].isStick()) {
                    scontent.removeSpan(imageSpans[i]);
                    go = true;
                }
            }
        }

        HighlightSpan[] hls = scontent.getSpans(
                                      0, scontent.length(),HighlightSpan.class);

        if (hls.length > 0) {
            for (int i = 0; i < hls.length; i++) {
                scontent.removeSpan(hls[i]);
            }
                
            // Highlight is removed from the index only when it takes highlights; the title is
            // always cleared, and applyHighlight skips a null view.
            if (highlightIndex) {
                applyHighlight(index, 3, 0);
            }
            applyHighlight(title, 1, 0);
            go = true;
        }
        

        ArrayList<ActionObject> array = new ArrayList<ActionObject>();
        ActionObject ao;
        int type, col;
        Drawable sticker;
        // Walks backwards so that removing entry i never shifts the entries still to be visited.
        for (int i = actionArray.size()-1; i >= 0; i--) {
            ao = actionArray.get(i);
            type = ao.type;
            if (type == 3 && (ao.viewType & 0xFFFF) == 2) {
                // row points 3 characters before the verse end and must hold the invisible
                // separator; for offset 100 and count 20, row is 117, the pencil goes on 117 and
                // the bookmark on 118.
                int row = ao.getFullOffset() + ao.getFullCount() - 3;
                if (row >= 0 && row < scontent.length() && scontent.charAt(row) == '\u2062') {
                    if (record.hasBookmark(ao.index)) {
                        sticker = mContext.getResources()
                                          .getDrawable(R.drawable.eb_bookmark);
                        scontent.setSpan(new AutoImageSpan(sticker, 
                                                ImageSpan.ALIGN_BASELINE), 
                                                row + 1, row + 2, 
                                                SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
                        go = true;
                    }
                        
                    if (record.hasNotetext(ao.index)) {
                        sticker = mContext.getResources()
                                          .getDrawable(R.drawable.eb_pencil);        
                        scontent.setSpan(new AutoImageSpan(sticker, 
                                                ImageSpan.ALIGN_BASELINE), 
                                                row, row + 1, 
                                                SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Created with type argument 7, matching the type-7 removal below, so the
                        // pencil sticker becomes touchable and is replaced on every run.
                        array.add(new ActionObject(ao.index, row, 1, "self", 7, ao.viewType));
                        go = true;                        
                    }
                }

                    
                // 0 means no share selection; verses picked for sharing get yellow, or a green in
                // night mode.
                hl = 0;                
                    /** Examine whether the verses of this text-view are selected
                 *  by this user, to be shared */
                if (action.getVerseSharer().contains(ao.index)) {
                    hl = (MasterControl.getMasterInstance().isNightMode()) ? 
                                Color.rgb(0, 153, 119) : 0xFFFFFF00;
                }
                
                // row + 3 is offset + count, the end of the verse span used for the selection and
                // highlight.
                row += 3;
                content.setSelection(ao.index, hl, ao.getFullOffset(), row);
                if (title != null && ao.viewType == 0x10002) {
                    title.setSelection(ao.index, hl, 0, title.getText().length());
                }
                if (index != null && highlightIndex) {
                    index.setSelection(ao.index, hl, 0, index.getText().length());
                }
                
                // A nonzero record colour draws a highlight over the verse, typed 0x10002 when the
                // index shares highlights and 2 otherwise.
                if ((col = record.hasHighlight(ao.index)) != 0) {
                    scontent.setSpan(
                        new HighlightSpan(col, 
                                          (highlightIndex) ? 
                                          0x10002 : 2, 
                                          rightAlignment), 
                        ao.getFullOffset(), row, 
                        SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);                        
                    if (ao.viewType == 0x10002)
                        applyHighlight(title, 1, col); 
                    if (highlightIndex)
                        applyHighlight(index, 3, col); 
                    go = true;
                }
            }
            
            if (ao.type == 7) {
                actionArray.remove(i);
                go = true;
            }
            
            // Maps action types to hide categories the same way onTouch does (0 to 0, 5 to 1, 8 to
            // 2); every other type skips the hide step.
            if (reset) {
                if (type == 8) {
                  type = 2;
                } else if (type == 0) {
                  type = 0;
                } else if (type == 5) {
                  type = 1;
                } else {
                  type = -1;
                }

                if (type < 0) continue;
                
                MasterControl master = MasterControl.getMasterInstance();
                
                if ((ao.viewType & 0xFFFF) == 2) {
                    ao.hideActionString(scontent, master.isMarkHidden(type), 
                                                  master.isNightMode());
                }
                
                if (ao.viewType == 1 && title != null) {                  
                    if (stitle == null) 
                    {
                        stitle = new SpannableStringBuilder(
                                                        title.getText());  
                    }
                    
                    ao.hideActionString(stitle, master.isMarkHidden(type), 
                                                master.isNightMode());
                }
            }
        }
        
        // New type-7 entries go to the front of the list, ahead of the verse actions.
        if (go || reset) {
            if (title != null && stitle != null) {
                title.setText(stitle);
            }
            content.setText(scontent);
            if (!array.isEmpty()) {
                actionArray.addAll(0, array);
                array.clear();
            }
        }
        // Text is opaque black, or the night-mode colour from resources.
        int textColor = 0xFF000000;
        if (MasterControl.getMasterInstance().isNightMode()) {
            textColor = content.getResources().getColor(R.color.ed_night_mode_textcolor);        
        }
        if (title != null) {            
            title.invalidate();
        }
        if (content != null) {
            content.setTextColor(textColor);     
            content.invalidate();
        }
        if (index != null) {
            index.setTextColor(textColor);     
            index.invalidate();
        }
    }
    
    /**
     * Colour 0 strips every highlight from the view; any other colour puts one span over the whole
     * text, carrying the given type code. A null view is ignored.
     */
    private void applyHighlight(RichTextView rtv, int type, int color) {
        if (rtv == null)
            return;
        SpannableStringBuilder sb = new SpannableStringBuilder(rtv.getText());
        HighlightSpan[] hls;
        int i = 0;

        if (color == 0) {
                hls = sb.getSpans(0, sb.length(),HighlightSpan.class);
                for (i = 0; i < hls.length; i++) {
                    sb.removeSpan(hls[i]);
                }  
          } else {            
              sb.setSpan(new HighlightSpan(color, 
                                           type, 
                                           rightAlignment), 
                                           0, 
                                           sb.length(), 
                                           SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
          } 
        
        rtv.setText(sb);
    }
    
    /**
     * One-way flag: nothing here resets it, and it makes syncSectorDimensions add page-based
     * filler padding.
     */
    @Override
    public void setTerminater() {
        isTerminated = true;
    }
    
    @Override
    public float getMaxScaleFactor(){
        return MAX_CONTENT_TEXT_SIZE_FACTOR;        
    }
    
    @Override
    public float getMinScaleFactor(){
        return MIN_CONTENT_TEXT_SIZE_FACTOR;        
    }
    
}
