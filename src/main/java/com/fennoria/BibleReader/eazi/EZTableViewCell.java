/*
 * A list cell whose child views come from the eztable_cell layout: the static factories inflate
 * it, bind the icon, label, detail, accessory, checkbox and content fields, and then strip views
 * for simpler styles. fromStyleDefault removes the detail text, and fromContentView also removes
 * the label and puts a caller's view into the content container. EZTableView drives the accessory
 * and checkbox through the two listener setters, and whichever one gets a null listener is hidden.
 */
package com.fennoria.BibleReader.eazi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.R;
import com.fennoria.BibleReader.Common.View.ClickableDrawable;
import com.fennoria.BibleReader.Common.View.ColorClickDrawable;

import java.util.HashMap;
import java.util.Map;

public class EZTableViewCell extends RelativeLayout {

	public TextView label;
	public TextView detail;
	public ImageView accessory;
	public CheckBox checkbox;
	public ImageView icon;
	public String reuseIdendifier = null;
	public boolean isDeletable = false;
	
	/**
	 * EZTableView reads this to decide whether the accessory shows outside delete mode.
	 */
	private boolean accessoryEnable = false;
	private LinearLayout content;
	/**
	 * Extra views the caller attaches by id; the map is created on the first putView.
	 */
	private Map<Integer, View> viewContainer;
	
	public EZTableViewCell(Context context, int resource) {
		super(context);
	}

	public EZTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void putView(int id, View v){
		
		if(v == null || !(v instanceof View)) return ;
		
		if(viewContainer == null) viewContainer = new HashMap<Integer, View>();
		viewContainer.put(id, v);
		
	}
	
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		content.setFocusable(!enabled);
	}
	
	public void removeView(int id){
		if(viewContainer == null) return;
		else viewContainer.remove(id);
	}
	
	public View getView(int id){
		
		if(viewContainer == null) return null;
		return viewContainer.get(id);
		
	}
	
	/**
	 * Only the factories call loadView, so cells built through the constructors keep every
	 * child-view field null.
	 */
	public static EZTableViewCell fromStyleSubtitle(Context context){
		
		EZTableViewCell c = (EZTableViewCell) LayoutInflater.from(context).inflate(R.layout.eztable_cell, null);
		c.loadView();
		return c;
		
	}
	
	public static EZTableViewCell fromStyleDefault(Context context){
		
		EZTableViewCell ec = fromStyleSubtitle(context);
		
		ec.content.removeView(ec.detail);
		ec.detail = null;
		// With the detail gone, the label fills the whole content container.
		ec.label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		return ec;
		
	}
	
	public static EZTableViewCell fromContentView(Context context, int layoutResourceId){
		
		return fromContentView(context, LayoutInflater.from(context).inflate(layoutResourceId, null));
		
	}
	
	public static EZTableViewCell fromContentView(Context context, View v){
		
		EZTableViewCell ec = fromStyleDefault(context);
		
		ec.content.removeView(ec.label);
		ec.label = null;
		
		// LinearLayout params are used because the content container is a LinearLayout; the view
		// fills it.
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ec.content.addView(v);
		
		return ec;
		
	}
	
	public void setAccessory(boolean clickable, boolean darkIndicator){
		this.accessoryEnable = clickable;
		setAccessoryDrawable(darkIndicator);
	}
	
	public void setAccessory(boolean clickable, int pressImgResourceId, int pressColor){
		accessoryEnable = clickable;
		setAccessoryDrawable(pressImgResourceId, pressColor);
		
	}
	
	public boolean accessoryEnable(){
		return accessoryEnable;
	}
	
	/**
	 * A null listener hides the accessory and clears its tag. Otherwise the tag holds the list
	 * position, which the adapter's onClick reads back.
	 */
	public void setAccessoryListener(OnClickListener listener, int idx){
		
		if(accessory != null){
			accessory.setVisibility(listener == null ? View.GONE : View.VISIBLE);
			accessory.setTag(listener == null ? null : Integer.valueOf(idx));
			accessory.setOnClickListener(listener);
		}
		
	}
	
	/**
	 * Uses the same scheme for the checkbox; the tag is the position that the adapter's
	 * onCheckedChanged indexes into its check states.
	 */
	public void setCheckBoxListener(CompoundButton.OnCheckedChangeListener listener, int idx){
		if(checkbox != null){
			checkbox.setVisibility(listener == null ? View.GONE : View.VISIBLE);
			checkbox.setTag(listener == null ? null : Integer.valueOf(idx));
			checkbox.setOnCheckedChangeListener(listener);
		}
	}
	
	public void canDelete(boolean state){
		isDeletable = state;
	}
	
	private void loadView(){
		this.icon = (ImageView) findViewById(R.id.eztable_cell_icon);
		this.label = (TextView) findViewById(R.id.eztable_cell_label);
		this.detail = (TextView) findViewById(R.id.eztable_cell_detail);
		this.accessory = (ImageView) findViewById(R.id.eztable_cell_accessory);
		this.content = (LinearLayout) findViewById(R.id.eztable_cell_content);
		this.checkbox = (CheckBox) findViewById(R.id.eztable_cell_checkbox);
	}
	
	/**
	 * Picks the dark or light arrow and a matching press color.
	 */
	private void setAccessoryDrawable(boolean darkIndicator){
		setAccessoryDrawable(
				darkIndicator ? R.drawable.arrow_right_dark : R.drawable.arrow_right, 
				darkIndicator ? EZSys.color(1.0, 0.5) : ClickableDrawable.shadowColor());
	}
	
	private void setAccessoryDrawable(int normalResourceId, int pressColor){
		
		Resources res = getContext().getResources();
		// Wraps the resource in a ClickableDrawable and derives its pressed image from pressColor.
		ClickableDrawable nd = new ClickableDrawable(res, normalResourceId);
		
		nd.setPressedImageBySelfShadowWithColor(res, pressColor);
		
		accessory.setImageDrawable(nd);
		
	}
	
	public void setBackground(int normalColor, int pressColor) {
		
		Drawable d = cellBackgroundDrawable(getContext(), normalColor, pressColor);
		
		// View.setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < 16){
			
			//Android 4.1-
			setBackgroundDrawable(d);
			
		} else {
			
			//Android 4.1+
			setBackground(d);
			
		}
		
	}
	
	private static Drawable cellBackgroundDrawable(Context context, int normal, int pressed){
		
		return new ColorClickDrawable(context.getResources(), new EZSize(1, 1), normal, pressed, 0);
		
	}
	
}
