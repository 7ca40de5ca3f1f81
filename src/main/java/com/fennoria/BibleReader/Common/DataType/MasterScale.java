/*
 * Holds app-wide display settings in one static instance: hidden marks, mIsBaptistEnabled, night
 * mode, vibration, the FastGo lock and three zoom factors. Mark codes 0 to 3 map to the notes,
 * strongs, pronunciation and ruby flags. Code 4 reads the inverse of mIsBaptistEnabled and can be
 * changed only through setBaptistEnabled.
 */
package com.fennoria.BibleReader.Common.DataType;

public class MasterScale {
    /**
     * Scales returned by getMarkProportion for shown and hidden marks.
     */
    private final float SHOW = 1.0f;
    private final float HIDE = 0.01f;
    private boolean mIsNotesHidden = false;
    private boolean mIsStrongsHidden = false;
    private boolean mIsPronunciationHidden = false;
    private boolean mIsBaptistEnabled = false;
    private boolean mIsRubyHidden = false;
    private boolean mIsNightMode = false;
    private boolean mIsNightModeToggled = false;
	private boolean mIsFastGoLocked = false;
	private boolean mIsVibratorOn = true;
	private float mZoomFactorForDict = 1.0f;
    private float mZoomFactorForPlan = 1.0f;
    private float mZoomFactorForEdit = 1.0f;
    
    
    /**
     * Shared instance; getMasterInstance returns this same object.
     */
    public static MasterScale instance = new MasterScale();
    
    public static MasterScale getMasterInstance()
    {
    	return instance;
    }

	// mark: 0 notes, 1 strongs, 2 pronunciation, 3 ruby, 4 paragraph
	public void showMark(int mark)
	{
	    // Codes other than 0 to 3, including 4, are ignored here and in hideMark.
	    switch(mark)
	    {
	    	case  0:
	    		mIsNotesHidden = false;
	    		break;
	    	case  1:
	    		mIsStrongsHidden = false;
	    		break;
	    	case  2:
	    		mIsPronunciationHidden = false;
	    		break;
	    	case  3:
	    		mIsRubyHidden = false;
	    		break;
	    }
	}
	
	public void hideMark(int mark)
	{
	    switch(mark)
	    {
	    	case  0:
	    		mIsNotesHidden = true;
	    		break;
	    	case  1:
	    		mIsStrongsHidden = true;
	    		break;
	    	case  2:
	    		mIsPronunciationHidden = true;
	    		break;
	    	case  3:
	    		mIsRubyHidden = true;
	    		break;
	    }
	}
	
	/**
	 * reverse flips the hidden state: with notes hidden, mark 0 gives 0.01, or 1.0 when reverse is
	 * true. An unknown mark counts as shown.
	 */
	public float getMarkProportion(int mark, boolean reverse)
	{
	    boolean inc;
	    switch(mark)
	    {
	    	case  0:
	    		inc = mIsNotesHidden;
	    		break;
	    	case  1:
	    		inc = mIsStrongsHidden;
	    		break;
	    	case  2:
	    		inc = mIsPronunciationHidden;
	    		break;
	    	case  3:
	    		inc = mIsRubyHidden;
	    		break;
	    	case  4:
	    		inc = !mIsBaptistEnabled;
	    		break;
	    	default:
	    		inc = false;
	    }
	    return ((boolean)(inc ^ reverse)? HIDE: SHOW);
	}
	
	/**
	 * Unknown codes report not hidden.
	 */
	public boolean isMarkHidden(int mark)
	{
	    switch(mark)
	    {
	    	case  0:
	    		return mIsNotesHidden;
	    	case  1:
	    		return mIsStrongsHidden;
	    	case  2:
	    		return mIsPronunciationHidden;
	    	case  3:
	    		return mIsRubyHidden;
	    	case  4:
	    		return !mIsBaptistEnabled;
	    }
        return false;
	}

	public boolean isBaptistEnabled() {
		return mIsBaptistEnabled;
	}

	public void setBaptistEnabled(boolean mIsBaptistEnabled) {
		this.mIsBaptistEnabled = mIsBaptistEnabled;
	}
	
	public boolean isFastGoLocked() {
		return mIsFastGoLocked;
	}

	public void setFastGoLocked(boolean mIsFastGoLocked) {
		this.mIsFastGoLocked = mIsFastGoLocked;
	}
	
	public boolean isVibratorOn() {
		return mIsVibratorOn;
	}

	public void setVibratorOn(boolean mIsVibratorOn) {
		this.mIsVibratorOn = mIsVibratorOn;
	}

	public void setNightMode(boolean all)
	{
		// Records whether this call changed the mode: with night mode off, setNightMode(true) sets
		// the flag, and a second setNightMode(true) clears it.
		mIsNightModeToggled = (all != mIsNightMode);
		mIsNightMode = all;
	}
	
	public boolean isNightMode()
	{
		return mIsNightMode;
	}
	
	public boolean isNightModeToggled(boolean resetFlag)
	{
		// With resetFlag true, a change is reported once and then cleared.
		boolean rtn = mIsNightModeToggled;
		if(resetFlag)
			mIsNightModeToggled = false;
		return rtn;
	}
	
	public void setZoomFactorForDict(float zoomFactor)
	{
		mZoomFactorForDict = zoomFactor;
	}
	
	public float getZoomFactorForDict()
	{
		return mZoomFactorForDict;
	}

	public void setZoomFactorForPlan(float zoomFactor)
	{
		mZoomFactorForPlan = zoomFactor;
	}
	
	public float getZoomFactorForPlan()
	{
		return mZoomFactorForPlan;
	}
	
	public void setZoomFactorForEdit(float zoomFactor)
	{
		mZoomFactorForEdit = zoomFactor;
	}
	
	public float getZoomFactorForEdit()
	{
		return mZoomFactorForEdit;
	}
	
	
}
