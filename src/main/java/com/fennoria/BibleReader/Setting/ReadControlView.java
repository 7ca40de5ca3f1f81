/*
 * Shows the reader's display modes and settings as a two-section table inside a dialog that slides
 * in from the left. setup copies the current values from Sys.d.reader and MasterControl.d into
 * public fields. The table callbacks draw cells from those fields, and the cell listeners write
 * the user's changes back into the fields only. Nothing in this class saves the values, so whoever
 * handles the dismiss callback has to read the fields and check the two toggled methods.
 */
package com.fennoria.BibleReader.Setting;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.FunctionSwitches;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZDialogView;
import com.fennoria.BibleReader.eazi.EZSegmentedControl;
import com.fennoria.BibleReader.eazi.EZTableView;
import com.fennoria.BibleReader.eazi.EZTableViewCell;

//-- reader mode; some settings; night-mode;
public class ReadControlView extends EZDialogView implements EZTableView.EZTableViewDataSource, EZTableView.EZTableViewListener, 
    View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * These public fields hold the user's current choices. They start from the stored settings in
     * setup, feed the cells in cellForRow, and are updated by the two listeners.
     */
    public boolean isParagraphViewMode;
    public boolean isUpDownParallel;

    public boolean isNotesHidden;
    public boolean isStrongsHidden;
    public boolean isPronunciationHidden;
    public boolean isRubyHidden;

    public boolean isBaptistEnabled;
    public boolean isNightModeDisplay;
    public boolean isFastGoLocked;
    public boolean isVibratorOn;

    /**
     * Values captured in setup so the toggled methods can tell whether a mode really changed.
     * Flipping a mode twice counts as unchanged.
     */
    private boolean initParagraphViewMode;
    private boolean initUpDownParallel;

    public EZTableView listView;
    /**
     * True when the reader has no second translation. In that case section 0 shows only the
     * paragraph/verse row and hides the up-down/left-right row.
     */
    public boolean  isSingleViewType;






    public ReadControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every instance, whether inflated or built in code, uses the slide-from-left dialog
        // animation.
        dialogAnimationStyle = R.style.DialogFromLeftAnimation;
    }

    public ReadControlView(Context context) {
        super(context);
        dialogAnimationStyle = R.style.DialogFromLeftAnimation;
    }

    //-- on menu
    public static ReadControlView createForMenu(Context c){
        LayoutInflater inflater = LayoutInflater.from(c);
        ReadControlView v = (ReadControlView)inflater.inflate(R.layout.ed_read_control, null);
        // Making the view its own click listener lets a tap outside the list dismiss the dialog,
        // through the v == this branch in onClick.
        v.setOnClickListener(v);
        v.setup();
        return v;
    }
    //-- on activity
    public static ReadControlView createForActivity(Context c){
        // Builds the menu version first, then stretches the list to full width and removes the
        // self-click listener so background taps no longer dismiss. The cast expects the list to
        // sit inside a RelativeLayout in ed_read_control.
        ReadControlView v = ReadControlView.createForMenu(c);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.listView.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        v.listView.setLayoutParams(lp);
        v.setOnClickListener(null);
        return v;
    }

    private void setup(){
        Sys s = Sys.d;
        isSingleViewType = Sys.d.reader.translation2 == null;

        // The chained assignment sets the live value and its baseline together, so the toggled
        // methods start out false.
        initParagraphViewMode = isParagraphViewMode = s.reader.paragraph;
        initUpDownParallel = isUpDownParallel = s.reader.updown;

        MasterControl mc = MasterControl.d;
        // Mark indexes 0 to 3 match row tags 0 to 3 in section 1: notes, Strong's, pronunciation
        // and ruby.
        isNotesHidden = mc.isMarkHidden(0);
        isStrongsHidden = mc.isMarkHidden(1);
        isPronunciationHidden = mc.isMarkHidden(2);
        isRubyHidden = mc.isMarkHidden(3);
        isBaptistEnabled = mc.isBaptistEnabled();
        isNightModeDisplay = mc.isNightMode();
        isFastGoLocked = mc.isFastGoLocked();
        isVibratorOn = mc.isVibratorOn();

        listView = (EZTableView)findViewById(R.id.ed_read_control_list);
        listView.dataSource = this;
        listView.listener = this;
        // With FOCUS_AFTER_DESCENDANTS the list takes focus only if none of its child controls,
        // such as the switches, want it.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // This must run before the table asks numberOfRowsInSection, because it allocates the s1
        // arrays that method reads.
        bulids1(mc);
    }

    // builds the section 1 rows from the switches available for the reader
    private void bulids1(MasterControl mc){
        FunctionSwitches fs= Sys.d.reader.getSwitches();
        // The five optional entries (indexes 0 to 4) are replaced by the count of available
        // switches, and the three fixed entries are always kept. For example, with 8 titles and 2
        // available switches, N = 2 + 8 - 5 = 5.
        int N = fs.numberOfSwitchesAvailable() + s1AllTitles.length - 5;
        s1Titles = new int[N]; s1Images = new int[N]; s1Tags = new int[N];
        int index = 0;
        for(int i = 0; i < s1AllTitles.length; ++i){
            // Entries 5 to 7 are always added. Each optional entry is added only when its flag is
            // set. s1Tags keeps the original index, so rows packed together still map to the right
            // setting. For example, with only the Strong's and Baptist flags set, the tags are
            // {1,4,5,6,7}.
            if( (i == 0 && fs.hasNotesPopup)  // 1st should be notes, first line.
              ||(i == 1 && fs.hasStrongPopup)
              ||(i == 2 && fs.hasPronunciationPopup) 
              ||(i == 3 && fs.hasRubySwitch)
              ||(i == 4 && fs.hasBaptistSwitch)
              || i > 4
            ){
                s1Titles[index] = s1AllTitles[i];
                s1Images[index] = s1AllImages[i];
                s1Tags[index++] = i;
            }
        }
    }

    public boolean isParagraphViewModeToggled(){
        return isParagraphViewMode != initParagraphViewMode;
    }
    public boolean isUpDownParallelToggled(){
        return isUpDownParallel != initUpDownParallel;
    }


    /**
     * Each row has two segment labels. Segment index 0 is the first label, which means paragraph
     * mode or up-down mode.
     */
    private final int s0Titles[][] = {
        { R.string.ed_rcc_paragraph_view, R.string.ed_rcc_verse_view },
        { R.string.ed_rcc_updown_mode, R.string.ed_rcc_leftright_mode },
    };

    private int s1Titles[]; 
    private int s1Images[]; 
    private int s1Tags[]; 
    /**
     * The position in this array is the tag used by cellForRow and onCheckedChanged. It must stay
     * in step with s1AllImages and with both switch statements.
     */
    private final int s1AllTitles[] = { 
        R.string.ed_rcc_hidden_notes, R.string.ed_rcc_hidden_strongs, R.string.ed_rcc_hidden_pronunciation, 
        R.string.ed_rcc_hidden_ruby, R.string.ed_rcc_baptist_enabled, //  ==> 4
        R.string.ed_rcc_lock_fastgo, 
        R.string.ed_rcc_night_mode, 
        R.string.ed_rcc_set_vibrate, 
    };
    private final int s1AllImages[] = { 
        R.drawable.ed_rcc_notes_icon, R.drawable.ed_rcc_strongs_icon, R.drawable.ed_rcc_pron_icon, R.drawable.ed_rcc_ruby_icon, 
        R.drawable.ed_rcc_bapt_icon, R.drawable.ed_rcc_lock_icon, R.drawable.ed_rcc_nightmode_icon, R.drawable.ed_rcc_shake_icon,
    };



    @Override
    public int numberOfSections(EZTableView tv){
        return 2;
    }

    @Override
    public int numberOfRowsInSection(EZTableView tv, int section){
        if(section == 0) return isSingleViewType? 1: 2;
        //-- section 1;
        return s1Titles.length;
    }
    @Override
    public EZTableViewCell cellForRow(EZTableView tv, EZTableViewCell cell,
                ViewGroup parent, int section, int item){
        // A null cell means the table has nothing to recycle. Otherwise the cell is reused and may
        // still show another row's state, so every view is reset below.
        if(cell == null) {
            cell = EZTableViewCell.fromContentView(this.getContext(), R.layout.ed_read_control_cell);
            Cat.d1("ReadControl", "new cell for " + section + ":" + item);
        }else{
            Cat.d1("ReadControl", "reuse cell for " + section + ":" + item);
        }
        //-- section 0;
        EZSegmentedControl seg = (EZSegmentedControl)cell.findViewById(R.id.ed_rccell_segments);
        seg.tintColor = getResources().getColor(R.color.ed_darkbrown);

        ImageView icon = (ImageView)cell.findViewById(R.id.ed_rccell_icon);
        TextView title = (TextView)cell.findViewById(R.id.ed_rccell_title);
        CompoundButton s = (CompoundButton)cell.findViewById(R.id.ed_rccell_switch);
        RelativeLayout sp = (RelativeLayout)cell.findViewById(R.id.ed_rccell_switch_panel);

        // The listeners are removed before state is set. Without this, setChecked on a recycled
        // switch would fire onCheckedChanged with the old tag and overwrite another row's field.
        seg.setOnClickListener(null);
        s.setOnCheckedChangeListener(null);
        if(section == 0) {
            seg.setVisibility(View.VISIBLE);
            sp.setVisibility(View.GONE);
            seg.setSegmentWithItems(s0Titles[item]);
            seg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            switch(item){
                case 0: seg.setSelectedSegmentIndex(isParagraphViewMode ? 0 : 1);break;
                case 1: seg.setSelectedSegmentIndex(isUpDownParallel ? 0 : 1);break;
            }
            // The row index tells onClick which mode the segment control edits.
            seg.setTag(item); // need to distinguish each item;
            seg.setOnClickListener(this);
        }
        if(section == 1){
            seg.setVisibility(View.GONE);
            sp.setVisibility(View.VISIBLE);
            title.setText(s1Titles[item]);
            icon.setImageResource(s1Images[item]);
            switch(s1Tags[item]){
                case 0: s.setChecked(isNotesHidden);break;
                case 1: s.setChecked(isStrongsHidden);break;
                case 2: s.setChecked(isPronunciationHidden);break;
                case 3: s.setChecked(isRubyHidden);break;
                case 4: s.setChecked(isBaptistEnabled);break;
                case 5: s.setChecked(isFastGoLocked);break;
                case 6: s.setChecked(isNightModeDisplay);break;
                case 7: s.setChecked(isVibratorOn);break;
            }
            // The tag is the setting index plus 10 times the section, so section 1 switches carry
            // 10 to 17, the cases handled in onCheckedChanged. For example, night mode (tag 6)
            // becomes 16.
            s.setTag(s1Tags[item] + section * 10);
            s.setOnCheckedChangeListener(this);
        }
        return cell;
    }

    @Override
    public String titleForSection(EZTableView tv, int section){
        return Sys.d.str(section == 0? R.string.ed_rcc_modes : R.string.ed_rcc_settings);
    }

    @Override
    public View viewForHeaderInSection(EZTableView tv, int section){
        return null;
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked){
        // do/while(false) lets each guard use break to skip the rest. Tags outside 10 to 17, such
        // as those of section 0, change nothing.
        do {
            if(v == null) break;
            Object tag = v.getTag();
            if(tag == null || !(tag instanceof Integer)) break;
            switch((Integer)tag){ // stored in section and item of cell;
            case 10: this.isNotesHidden = isChecked; break;
            case 11: isStrongsHidden = isChecked; break;
            case 12: isPronunciationHidden = isChecked; break;
            case 13: isRubyHidden = isChecked; break;
            case 14: isBaptistEnabled = isChecked; break;
            case 15: isFastGoLocked = isChecked; break;
            case 16: isNightModeDisplay = isChecked; break;
            case 17: isVibratorOn = isChecked; break;
            }
        }while(false);
    }



    @Override
    public void onClick(View v){
        do {
            // v is this only for the menu version, where createForMenu made the view its own click
            // listener.
            if(v == this){ // dialog presented via menu;
                dismissAnimated(true); break;
            }
            if(v == null) break;
            Object tag = v.getTag();
            if(tag == null || !(tag instanceof Integer)) break;
            // Only segment controls carry tags 0 and 1 here. Other views with integer tags are
            // ignored.
            if(!(v instanceof EZSegmentedControl)) break;
            EZSegmentedControl s = (EZSegmentedControl)v;
            switch((Integer)tag){ // stored item of cell;
            // Segment 0 is the first label in s0Titles, so selecting it turns the mode on.
            case 0: isParagraphViewMode = s.selectedSegmentIndex() == 0; break;
            case 1: isUpDownParallel = s.selectedSegmentIndex() == 0; break;
            }
        }while(false);
    }

    //-- nothing to do...
    @Override
    public void didSelectRow(EZTableView tv, View itemView, int section, int item){
    }
    @Override
    public void accessoryButtonTapped(EZTableView tv, int section, int item){
        // do nothing
    }
    @Override
    public boolean canDelete(EZTableView tv, int section, int item){
        // do nothing;
        return false;
    }
    @Override
    public void commitDelete(EZTableView tv, int section, int[] items){
        // do nothing
    }
    @Override
    public float heightForRow(EZTableView tv, int section, int item){
        return 0;
    }


    @Override
    public void presentView(View parent, boolean animate, boolean modal){
        // Sets the dialog to fill its parent before presenting. Reloading afterwards redraws the
        // cells from the current field values.
        this.setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        super.presentView(parent, animate, modal);
        listView.reloadData();
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        super.onDismiss(arg0);
        if (callback != null) {
            // Passes this view so the receiver can read the chosen fields and toggled flags.
            callback.onDismiss(this, null);
        }
    }

}
