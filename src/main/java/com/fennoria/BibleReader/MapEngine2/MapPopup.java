/*
 * Popup that lists the place names of a set of placemarks. setup hides the title, the scroll area
 * and the four key buttons that the StaticPopup base provides. LocationAdapter flattens the
 * placemarks into rows: each comma-separated name becomes its own row, paired with that
 * placemark's first coordinate. Tapping a row sends the name and position to the responder set by
 * setMapResponser. Tapping a row's icon searches the dictionary for that name.
 */
package com.fennoria.BibleReader.MapEngine2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.BibleReader.MapEngine.R;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.UI.Popup.StaticPopup;
import com.google.android.libraries.maps.model.LatLng;

import java.util.ArrayList;

public class MapPopup extends StaticPopup {

	OnMapResponser mResponser;
	public void setMapResponser(OnMapResponser responser) {
		this.mResponser = responser;
	}
	
	public MapPopup(Context context) {
		super(context);
	}

	@Override 
	public void setup(int layout) {
		super.setup(layout);
		
		mTitle.setVisibility(View.GONE);
		mScroll.setVisibility(View.GONE);
		mKey1.setVisibility(View.GONE);
		mKey2.setVisibility(View.GONE);
		mKey3.setVisibility(View.GONE);
		mKey4.setVisibility(View.GONE);
		
		mLayout.findViewById(R.id.ui_popup_toolbar).setBackgroundResource(R.drawable.ui_popup_tb);
	}
	
	/**
	 * Custom Settings
	 */
	
	public class LocationAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
		
		private final LayoutInflater mInflater;
		private final Context context;
		
		protected ArrayList<String> mPlaceName = new ArrayList<String>();
		protected ArrayList<LatLng> mGeoPoint = new ArrayList<LatLng>();
		
		public LocationAdapter(Context context, ArrayList<Placemark> locations) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
			
			for (Placemark location: locations) {
				// "A, B" gives two rows, "A" and "B", at the same point, and mPlaceName and
				// mGeoPoint stay aligned by index.
				String[] names = location.name.split(",");
				
				for(int i=0; i < names.length; i++) {
					mPlaceName.add(names[i].trim());
					// Each placemark needs at least one coordinate, because only the first one is
					// used.
					mGeoPoint.add(location.coordinates.get(0).getPosition());
				}
			}
		}

		@Override
		public int getCount() {
			return mPlaceName.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the row index rather than the name.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
			
				convertView = createView(parent);
			}
			
			bindView(convertView, position);
			return convertView;
		}
		
		private View createView(ViewGroup parent) {
			
			View view = mInflater.inflate(R.layout.ui_map_popup_row, null);
			ImageView getSymbol = (ImageView) view.findViewById(R.id.ui_map_button);
			// One listener is shared by every row, and the row is identified by the tag set in
			// bindView.
			getSymbol.setOnClickListener(LocationAdapter.this);
			
			return view;
		}
		
		private void bindView(View view, int position) {
			TextView textViews = (TextView) view.findViewById(R.id.ui_map_text);
			textViews.setText(mPlaceName.get(position));
			
			ImageView getSymbol = (ImageView) view.findViewById(R.id.ui_map_button);
			// Offsets by 1000, and onClick subtracts it again: row 2 gets tag 1002.
			getSymbol.setTag(position + 1000);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// setMapResponser must have been called before a row is tapped; BibleMapper sets the
			// responder to its Maps instance.
			mResponser.onTap(mPlaceName.get(position), mGeoPoint.get(position));
		}

		@Override
		public void onClick(View view) {
			try {
			Module.searchDict(context,  mPlaceName.get(((Integer) view.getTag()) - 1000));
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
	}
	
	public void init(ArrayList<Placemark> locations) {
		// Null locations dismiss the popup and leave the list without an adapter.
		if (locations == null) {
			dismiss();
			return;
		}
		
		LocationAdapter adapter = new LocationAdapter(mContext, locations);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(adapter);
	}
}
