/*
 * Parses HTML containing cmd tags on a worker thread, records each valid tag as an ActionObject in
 * the shared list, and shows the result in a RichTextView. start sets the title and passes content
 * to praseCommand, which waits until no earlier parse is busy, clears the actions and runs
 * runPraseCommandInThread. That loop replaces tags with markup from ActionObject.getActionString,
 * posts partial views of long text, and ends by posting refresh. stop clears isRunning to end the
 * loop early; posted work runs on the thread that built the object.
 */
package com.fennoria.BibleReader.Common.DataType;

import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.View.RichTextView;

import java.util.ArrayList;

public class DynamicBundle {
	private TextView mTitle;
	private RichTextView mContent;
	private ArrayList<ActionObject> mActions;
	private DynaTextListener listener;
	private SpannableStringBuilder content;
	private StringBuilder htmlText;
	private StringBuilder segment;
	private boolean isRunning = false;
	private volatile boolean isBusy = false;
	private Handler mHandler = new Handler();
	private Runnable postRefresh = new Runnable() {
		public void run() {
			refresh();
		}
	};
	private Runnable postPartialRefresh = new Runnable() {
		public void run() {
			mContent.setText(content);
		}
	};
	private Runnable postStart = new Runnable() {
		public void run() {
			if (listener != null)
				listener.onTextStart();
		}
	};

	public interface DynaTextListener {
		void onTextStart();

		void onTextCompleted();
	}

	public DynamicBundle(TextView title, RichTextView content,
			ArrayList<ActionObject> actons) {
		mTitle = title;
		mContent = content;
		mActions = actons;
	}

	public void setDynaTextListener(DynaTextListener listener) {
		this.listener = listener;
	}

	public void stop() {
		isRunning = false;
	}

	public void start(String title, String content) {
		if (mTitle != null && title != null)
			mTitle.setText(title);
		if (content != null)
			praseCommand(content);
	}
	
	// UI Thread
	public void refresh()
	{
		mContent.setText(content);
		// Partial refreshes only set the text, so completion fires only after the parse ends or
		// stop() is called.
		if (!isRunning && listener != null)
			listener.onTextCompleted();
	}

	// UI Thread
	protected void praseCommand(final String content) {
		new Thread() {
			public void run() {
				// Holding this object's lock while polling lets only one waiting thread claim
				// isBusy; interrupts are printed and polling continues.
				synchronized (DynamicBundle.this) {
					while (isBusy) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					isBusy = true;
				}
				htmlText = new StringBuilder(content);
				mHandler.post(postStart);
				synchronized (mActions) {
					if (mActions != null)
						mActions.clear();
				}
				runPraseCommandInThread();
			}
		}.start();
	}

	// Thread Safe One Job at a time
	protected void runPraseCommandInThread() {
		if (htmlText == null)
			return;
		isBusy = true;
		isRunning = true;
		segment = new StringBuilder("");
		// <cmd index="0-0-0-0" type="popup" text="text" />
		String cmdStr;
		int prevIdx = 0;
		int currIdx = 0;
		while ((cmdStr = BookTools.subSequence(htmlText, "<cmd", "/>", true)) != null
				&& isRunning) {
			ActionObject actionObj = new ActionObject();
			String text = BookTools.subString(cmdStr, "text=\"", "\"", false);
			// Tags without text still get one invisible character, so the action covers a single
			// position.
			if (text == null)
				text = ActionObject.getInvisibleText();
			actionObj.count = Html.length(text);
			// A tag with an unknown type or no index is deleted from the text and records no
			// action.
			if (!actionObj.setActionType(BookTools.subString(cmdStr,
					"type=\"", "\"", false))) {
				htmlText = BookTools.replaceBuilder(htmlText, cmdStr, "");
				continue;
			}
			actionObj.index = BookTools.subString(cmdStr, "index=\"", "\"",
					false);
			if (actionObj.index == null) {
				htmlText = BookTools.replaceBuilder(htmlText, cmdStr, "");
				continue;
			}
			actionObj.setSource(BookTools.subString(cmdStr, "src=\"", "\"",
					false));
			// Offset is measured on the markup before the tag, prior to its replacement.
			currIdx = htmlText.indexOf(cmdStr);
			actionObj.offset = Html
					.length(htmlText.substring(0, currIdx));
			actionObj.viewType = ActionObject.CONTENT;
			synchronized (mActions) {
				if (mActions != null)
					mActions.add(actionObj);
			}

			String actionStr = actionObj.getActionString(text);
			htmlText = BookTools.replaceBuilderFirst(htmlText, cmdStr,
					actionStr);
			currIdx = htmlText.indexOf(actionStr);
			
			// Segment the long text to make the Time short
			if (currIdx - prevIdx > 10000) {
				// Example: previous cut at 12000, next action at 25000; 13000 exceeds 10000, so
				// that chunk is appended to segment and shown with a (more) marker.
				segment = segment.append(htmlText.substring(prevIdx, currIdx));
				content = Html.fromHtml(segment.toString() + "   <i>.... (more)</i>");
				mHandler.post(postPartialRefresh);
				prevIdx = currIdx;
			}
			Thread.yield();
		}
		// After stop(), any tags not yet reached stay in the text that is rendered.
		isRunning = false;
		isBusy = false;
		content = Html.fromHtml(htmlText.toString());
		mHandler.post(postRefresh);
	}
}
