/*
 * Shows a static FAQ list: one bold header row, then one question/answer row per entry of two
 * parallel string arrays. FAQAdapter builds the header once in its constructor and returns it for
 * position 0. Positions 1..n map to array index position-1. Non-header rows are reused or created,
 * then rebound by bindView with their text and density-scaled padding on each call.
 */
package com.fennoria.BibleReader.Purchase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

public class FAQHelper extends EZActivity {
	private ListView mList;
	private FAQAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ed_list);

		// Runs before the adapter is built, since the adapter reads density, typeface and strings
		// from Sys.d.
		Sys.init(this);

		TextView view = (TextView) findViewById(R.id.ed_list_title);
		view.setText(R.string.ed_buyer_title);

		View toolbar = (View) findViewById(R.id.ed_list_toolbar);
		toolbar.setBackgroundResource(R.drawable.ed_top_solid);

		mList = (ListView) findViewById(R.id.ed_list_list);
		// A transparent selector keeps tapped rows from being highlighted.
		mList.setSelector(android.R.color.transparent);

		mAdapter = new FAQAdapter(this);
		mList.setAdapter(mAdapter);    	
	}

	private class FAQAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;
		private final String[] mQuestions;
		private final String[] mAnswers;
		private final View mFirstRow;
		/**
		 * Two density-independent units in pixels. For example, at density 1.5 it is 3 px, so
		 * question rows get 6 px left and 3 px top padding.
		 */
		private final int paddingUnit;

		public FAQAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mFirstRow = mInflater.inflate(R.layout.ed_icon_meaning, null);
			paddingUnit = (int) (2 * Sys.d.density());

			TextView tv = (TextView) mFirstRow.findViewById(R.id.ed_purchase_faq_text);
			tv.setTypeface(Sys.d.typeface());    		
			tv.setText(Html.fromHtml("<b>"+Sys.d.str(R.string.ed_purchase_faq_0)+"</b>"));
			tv.setPadding(2*paddingUnit, paddingUnit, paddingUnit, 2*paddingUnit);

			mQuestions = context.getResources().getStringArray(R.array.ed_sales_questions);
			mAnswers = context.getResources().getStringArray(R.array.ed_sales_answers);
		}

		@Override
		public int getCount() {return mQuestions.length + 1;}

		@Override
		public Object getItem(int position) {return null;}

		@Override
		public long getItemId(int position) {return position;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;
			if(position == 0) result = mFirstRow;
			else {
				// The shared header view is never rebound as a question row. Any other recycled
				// view has the two-line layout and is reused.
				result = (convertView != null && convertView != mFirstRow)? convertView : createView();
				bindView(result, position);
			}
			return result;
		}

		private View createView() {
			View view = mInflater.inflate(android.R.layout.two_line_list_item, null);

			TextView question = (TextView) view.findViewById(android.R.id.text1);
    		question.setTypeface(Sys.d.typeface());    		
    		question.setTextColor(mContext.getResources().getColor(R.color.ed_darkbrown));

			TextView answer = (TextView) view.findViewById(android.R.id.text2);
    		answer.setTypeface(Sys.d.typeface());    		
        
			return view;
		}

		private void bindView(View view, int position) {
			TextView question = (TextView) view.findViewById(android.R.id.text1);
			// Position 1 shows mQuestions[0], because position 0 is the header.
			question.setText(Html.fromHtml("<b>"+mQuestions[position-1]+"</b>"));
			question.setPadding(2*paddingUnit, paddingUnit, paddingUnit, 2*paddingUnit);

			TextView answer = (TextView) view.findViewById(android.R.id.text2);
			answer.setText(mAnswers[position - 1]);
			// Answers are indented 5 units against 2 for questions, e.g. 15 px versus 6 px at
			// density 1.5.
			answer.setPadding(5*paddingUnit, 0, paddingUnit, 2*paddingUnit);
		}
	}  
}
