/*
 * Shows this view inside a Dialog built on each present call, wrapped in a fresh RelativeLayout
 * container sized from _size in pixels or to fill the screen. The presentDialog variants also dim
 * what is behind; the variants taking a width and height store a size that stays in effect for
 * later calls. Any dismissal reaches onDismiss, which detaches this view and clears dialog so a
 * new present can run.
 */
package com.fennoria.BibleReader.eazi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fennoria.BibleReader.Common.R;

public class EZDialogView extends RelativeLayout implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	protected EZSize _size = null;
	protected int dialogAnimationStyle = EZDialogView.NORMAL_ANIMATION;
	protected boolean cancelable = true;

	public Dialog dialog;
	public RelativeLayout container;
	public DismissCallback callback;
	
	public static final int NORMAL_ANIMATION = R.style.DialogNormalAnimation;
	public static final int POPUP_ANIMATION = R.style.DialogActionAnimation;
	public static final int LEFT_SLIDE_ANIMATION = R.style.DialogFromLeftAnimation;
	public static final int NO_ANIMATION = R.style.DialogWithoutAnimation;

	public EZDialogView(Context context) {
		super(context);
	}
	
	public EZDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void presentDialog(View view, boolean animated, int updatedWidth, int updatedHeight) {
		_size = new EZSize(updatedWidth, updatedHeight);
		presentView(view, animated, true);
	}
	
	public void presentView(View view, boolean animated, int updatedWidth, int updatedHeight) {
		_size = new EZSize(updatedWidth, updatedHeight);
		presentView(view, animated, false);
	}

	public void presentDialog(View view, boolean animated) {
		presentView(view, animated, true);
	}
	
	public void presentView(View view, boolean animated) {
		presentView(view, animated, false);
	}
	
	public void presentView(View view, boolean animated, boolean showAsDialog) {
		// An existing dialog that is not showing makes this call return at once; a showing one is
		// first dismissed without animation.
		if (dialog != null) {
			if (!dialog.isShowing())
				return;
			else
				dismissAnimated(false);
		}
		
		dialog = new Dialog(getContext());
		dialog = new Dialog(getContext(),  android.R.style.Theme_Holo_Light_Panel);
		if (showAsDialog) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().getAttributes().dimAmount = 0.75f;
		}
		dialog.getWindow().getAttributes().windowAnimations = animated ? dialogAnimationStyle : EZDialogView.NO_ANIMATION;
		dialog.setCancelable(cancelable);
		// This view hears cancel and dismiss events from the dialog.
		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);
		container = new RelativeLayout(getContext());
		if (_size != null)
			container.setLayoutParams(new RelativeLayout.LayoutParams((int)_size.width, (int)_size.height));
		else
			container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This view must have no parent here, which is why both dismiss paths remove it from the
		// container.
		container.addView(this);
		dialog.setContentView(container);
		
		dialog.show();
		// The window is sized again after show(), with the same values as the container.
		if (_size != null)
			dialog.getWindow().setLayout((int)_size.width, (int)_size.height);
		else
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	/**
	 * Stored so dialogs built later use it too.
	 */
	public void setCancelable(boolean flag) {
		if (dialog != null)
			dialog.setCancelable(flag);
		cancelable = flag;
	}

	/**
	 * The chosen exit animation is set on the window before dismiss; onDismiss then clears dialog.
	 */
	public synchronized void dismissAnimated(boolean animated) {
		if (dialog != null) {
			dialog.getWindow().setWindowAnimations(animated ? dialogAnimationStyle : EZDialogView.NO_ANIMATION);
			if (container != null)
				container.removeAllViews();
			dialog.dismiss();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (container != null)
			container.removeAllViews();
		this.dialog = null;
	}
	

}
