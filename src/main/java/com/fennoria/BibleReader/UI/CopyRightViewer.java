package com.fennoria.BibleReader.UI;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.R;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

public class CopyRightViewer extends EZActivity {
	private CopyRightAdapter mAdapter;
    private ListView mList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ed_list);
        // The adapter built below reads Sys.instance for density and typeface, so Sys.init must
        // come before it.
        Sys.init(this);
        
        ((TextView)findViewById(R.id.ed_list_title)).setText(R.string.ui_copyright);
        
        mList = (ListView)findViewById(R.id.ed_list_list);
        mAdapter = new CopyRightAdapter(this);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the fade animation used when this screen leaves the foreground.
        overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
    }
    
    /**
     * Works only after onCreate, because mAdapter is null until then.
     */
    public void refresh() {
        mAdapter.refresh();
    }

	private class CopyRightAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private CopyRightManager mCopyRight;
        /**
         * Two density-independent pixels in real pixels. At density 1.5 this is 3, so the name
         * gets padding 6, 3, 3, 6.
         */
        private final int unit;

        public CopyRightAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mCopyRight = new CopyRightManager();
            unit = (int)(Sys.instance.density() * 2);
            refresh();
        }

        public void refresh() {
            mCopyRight.refresh();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCopyRight.getCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are plain text: none can be selected or clicked.
            return false;
        }

        @Override
        public Object getItem(int position) {
            // Rows are drawn from the manager by position, so no item object is needed.
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the styling from createView and only get new text.
            if (convertView == null) {
                convertView = createView();
            }
            bindView(convertView, position);
            return convertView;
        }

        private View createView() {
            View v = mInflater.inflate(android.R.layout.two_line_list_item, null);
            TextView textName = (TextView)v.findViewById(android.R.id.text1);
            textName.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            textName.setTypeface(Sys.instance.typeface());
            textName.setTextColor(mContext.getResources().getColor(R.color.ed_darkbrown));
            ((TextView)v.findViewById(android.R.id.text2)).setTypeface(Sys.instance.typeface());
            return v;
        }

        private void bindView(View convertView, int position) {
            TextView textName = (TextView)convertView.findViewById(android.R.id.text1);
            String s = mCopyRight.getName(position);
            // The name is wrapped in bold tags and parsed as HTML, so the name itself is read as
            // markup too.
            textName.setText(Html.fromHtml("<b>" + s + "</b>"));
            textName.setPadding(2 * unit, unit, unit, 2 * unit);
            TextView textValue = (TextView)convertView.findViewById(android.R.id.text2);
            textValue.setText(mCopyRight.getCopyRight(position));
            // The notice is indented further, at 5 units (10 dp), so it sits under its name.
            textValue.setPadding(5 * unit, 0, unit, 2 * unit);
        }
    }
	
}
