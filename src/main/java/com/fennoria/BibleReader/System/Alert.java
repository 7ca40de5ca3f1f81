/*
 * Static helpers that build and show icon-branded AlertDialogs in one call. The message overloads
 * all funnel into one private builder that decides whether a Cancel button appears, while the
 * view-based methods build their own dialogs around a caller-supplied View. A resource id of 0 for
 * a title or message means "omit it".
 */
package com.fennoria.BibleReader.System;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.fennoria.BibleReader.DataEngine.R;

public class Alert
{
	/**
	 * Resolves the message resource id to text, with 0 giving an empty message, and shows an
	 * OK-only dialog.
	 */
	public static void box(Context context, int title, int msg, DialogInterface.OnClickListener ok)
	{
		box(context, title, (msg == 0) ? "" : context.getResources().getString(msg), ok, null, false);
	}
	
	public static void box(Context context, int title, String msg, DialogInterface.OnClickListener ok)
	{
		box(context, title, msg, ok, null, false);
	}
	
	/**
	 * Two-listener form: asks the private builder for a Cancel button as well as OK.
	 */
	public static void box(Context context, int title, int msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel)
	{
		box(context, title, (msg == 0) ? "" : context.getResources().getString(msg), ok, cancel, true);
	}
	
	public static void box(Context context, int title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel)
	{
		box(context, title, msg, ok, cancel, true);
	}
	
	/**
	 * Builds a non-cancelable dialog, so it closes only through its buttons. Cancel is added only
	 * when requested and at least one listener is non-null; with both null, only OK appears.
	 */
	private static void box(Context context, int title, String msg, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel, boolean setNegativeButton)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setIcon(R.drawable.ed_reader_icon).setMessage(msg).setCancelable(false);

		if(title != 0)
			builder.setTitle(title);
		
		if(setNegativeButton && (ok != null || cancel != null ))
			builder.setNegativeButton(R.string.ed_dialog_cancel, cancel);
		builder.setPositiveButton(R.string.ed_dialog_ok, ok).show();
	}
	
	/**
	 * The handler receives every button click and must tell them apart by the button id it is
	 * given. Which second button appears depends on isJBorLater: positive when true, neutral
	 * otherwise.
	 */
	public static void boxShareCopy(Context context, int title, View view, int positive, int neutral, int negative, DialogInterface.OnClickListener handler, boolean isJBorLater)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setView(view).setIcon(R.drawable.ed_reader_icon).setNegativeButton(negative, handler);
		
		if (isJBorLater)
			builder.setPositiveButton(positive, handler);
		else
			builder.setNeutralButton(neutral, handler);

		if(title != 0)
			builder.setTitle(title);

		builder.setCancelable(true).show();
	}
	
	/**
	 * Defaults to a dialog that the back key can dismiss.
	 */
	public static void box(Context context, int title, View view, int msg, DialogInterface.OnClickListener ok)
	{
		box(context, title, view, msg, ok, true);
	}
	
	public static void box(Context context, int title, View view, int msg, DialogInterface.OnClickListener ok, boolean cancelable)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setIcon(R.drawable.ed_reader_icon).setView(view).setPositiveButton(msg, ok).setCancelable(cancelable);
		
		if(title != 0)
			builder.setTitle(title);
		
		builder.show();
	}
}
