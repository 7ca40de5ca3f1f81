/*
 * Feeds a list view with sale, purchased or free bundles taken from an ActiveList parent, plus one
 * trailing function-bar row when the bar is enabled and checkboxes are off. setItems(String)
 * records the mode string and fetches the matching list from the parent. getView inflates or
 * reuses a single row layout, then dispatches by mode to a bind method that fills the header, four
 * text fields, checkbox and image. A group header appears when a row's package group differs from
 * the previous row's. Checkbox state lives in mmChecked, which enableCheckBox sizes from the
 * current items and getSelectedItems reads back.
 */
package com.fennoria.BibleReader.Storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * List adapter showing items for sale, bought items or free items,
 * followed by an optional function bar row.
 */
public class ActiveListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private boolean mmEnableFunctionBar = true;
	private boolean mmEnableCheckbox = false;
	/**
	 * Mode string compared with equals in both setItems and getView; any value other than the
	 * three known ones makes every row render as the function bar.
	 */
	private String mmCurrentType = "Item for sales";
	private LayoutInflater mmInflater;
	private ArrayList<ListBundle> mmItems = new ArrayList<ListBundle>(0);
	private ActiveList mmAlist;
	/**
	 * Indexed by row position and sized by enableCheckBox from the item count at that moment;
	 * setItems does not resize it, so enableCheckBox should follow setItems to keep the array
	 * matching the list.
	 */
	private boolean[] mmChecked;
	private final String PKG_PREFIX[] = Sys.d.strArray(R.array.ed_sales_item_pkg_prefix);
	/**
	 * Parallel to PKG_PREFIX: getTitleName reads this at the index of the first matching prefix,
	 * or at PKG_PREFIX.length when no prefix matches.
	 */
	private final String PKG_TYPE_TITLE[] = Sys.d.strArray(R.array.ed_sales_item_title_name);

	public ActiveListAdapter(Context context, ActiveList parent) {
		super();
		create(context, parent);
	}

	protected void create(Context context, ActiveList parent) {
		mmCurrentType = "Item for sales";
		mmAlist = parent;
		// get the layout inflater service from the system
		mmInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * This can set the item for this adapter
	 * @param items
	 */
	public void setItems(ArrayList<ListBundle> items) {
		// Stores the given list as is; the mode string is left unchanged.
		mmItems = items;
	}
	/**
	 * This can change the adapter type
	 * @param type "Item was bought", "Item for sales" or "Item is free"; anything else gives an empty list
	 */
	public void setItems(String type) {
		mmCurrentType = type;
		if (mmCurrentType.equals("Item was bought"))
			mmItems = mmAlist.getPurchasedListBundles();
		else if (mmCurrentType.equals("Item for sales"))
			mmItems = mmAlist.getPaidListBundles();
		else if (mmCurrentType.equals("Item is free"))
			mmItems = mmAlist.getFreeListBundles();
		else
			mmItems = new ArrayList<ListBundle>(0);
	}

	@Override
	public int getCount() {
		// Example: with 5 items, the bar on and checkboxes off, the count is 6; turning checkboxes
		// on drops it to 5, so the bar row disappears.
		return mmItems.size() + (mmEnableFunctionBar && !mmEnableCheckbox?1:0);
	}

	public ArrayList<ListBundle> getShownItems() {
		return mmItems;
	}

	@Override
	public Object getItem(int position) {
		// The function-bar position has no bundle behind it, so null is returned there.
		if (position < mmItems.size())
			return mmItems.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// A recycled view may last have shown the function bar, so every bind path resets the
		// visibility of each field it uses.
		if (convertView == null) {
			// inflate the view
			view = createView();
		} else {
			view = convertView;
		}
		
		if (position < mmItems.size()) {
			if (mmCurrentType.equals("Item for sales")) {
				bindPaidView(view, position, mmItems.get(position));
			} else if (mmCurrentType.equals("Item was bought")) {
				bindPurchasedView(view, position, mmItems.get(position));
			} else if (mmCurrentType.equals("Item is free")) {
				bindFreeView(view, position, mmItems.get(position));
			} else {
				showFunctionBar(view);
			}
		} else {
			showFunctionBar(view);
		}
		return view;
	}
	
	private View createView() {
		View view = mmInflater.inflate(R.layout.ed_purchase_row, null);
		TextView text = (TextView) view.findViewById(R.id.ed_sales_text1);
		text.setTypeface(Sys.d.typeface());
		return view;
	}
	
	private void bindFreeView(View view, int position, ListBundle item) {
		bindPaidView(view, position, item);
	}

	/**
	 * Derives a status string. Example: installed version 3 and item.version 5 gives "upgrade";
	 * installed 0 (absent) gives "good".
	 */
	private void bindPurchasedView(View view, int position, ListBundle item) {
		int status;
		if (item.type.equals("free")) {
			long version = 0;
			
			try {
				// A package absent from pkgsVersion makes get return null, and the unboxing
				// throws; the catch leaves version at 0, which is treated as not installed.
				version = Sys.d.pkgsVersion.get(item.pkg).longValue();
			} catch (NullPointerException e) {
			}
			if (version != 0 && version < item.version) {
				status = R.string.ed_sales_status_upgrade;
			} else {
				status = R.string.ed_sales_status_good;
			}
			
		} else {
			// A pending trial (result zero or more) overrides the key check and shows "wait".
			if (ConfigDatabase.getInstance().queryPendingTrial(item.pkg) >= 0) {
				status = R.string.ed_sales_status_wait;
			} else {
				// NULL key means deleted, EXIST goes on to the version comparison, and any other
				// status shows "error".
				ConfigDatabase.KeyStatus keyStatus = ConfigDatabase.getInstance().querySecretKeyStatus(item.pkg);
				
				if (keyStatus == ConfigDatabase.KeyStatus.NULL) {
					status = R.string.ed_sales_status_deleted;
				} else if (keyStatus == ConfigDatabase.KeyStatus.EXIST) {
					long version = 0;
					
					try {
						version = Sys.d.pkgsVersion.get(item.pkg).longValue();
					} catch (NullPointerException e) {
					}
					if (version != 0 && version < item.version) {
						status = R.string.ed_sales_status_upgrade;
					} else {
						status = R.string.ed_sales_status_good;
					}
				} else {
					status = R.string.ed_sales_status_error;
				}
			}
		}
		
		boolean bChecked = false;
		// Bounds check guards against a list that grew after mmChecked was allocated.
		if (mmEnableCheckbox && mmChecked != null && position < mmChecked.length)
			bChecked = mmChecked[position];
		
		// text2 carries the formatted status, text3 the order number after a line break, and text4
		// the size.
		bindView(view, position, item,
				item.name,
				String.format(Sys.d.str(R.string.ed_sales_status_format), Sys.d.str(status)),
				String.format(Sys.d.str(R.string.ed_sales_order_format), "\n"+item.order),
				item.size,
				mmEnableCheckbox,
				bChecked
				);
	}

	private void bindPaidView(View view, int position, ListBundle item) {
		// Sale and free rows never show a checkbox; the price goes through item.display.
		bindView(view, position, item,
				item.name, item.display(item.price), item.getIntroduction(), item.size,
				false, false
				);
	}

	private void setTextView(View parent, int id, String text) {
		TextView textView = (TextView) parent.findViewById(id);
		if (text == null) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			// Only text1 is wrapped in bold, and text1 and text2 are parsed as HTML; text3 and
			// text4 are set as plain text.
			if (id == R.id.ed_sales_text1)
				text = "<b>"+text+"</b>";
			if (id == R.id.ed_sales_text1 || id == R.id.ed_sales_text2) {
				textView.setText(Html.fromHtml(text));
			} else {
				textView.setText(text);
			}
			
		}
	}
	private void bindView(View view, int position, ListBundle item, String text1, String text2, String text3, String text4, boolean enableCheckbox, boolean checked) {
		TextView tv = (TextView) view.findViewById(R.id.ed_sales_item_title);
		// Row 0 always gets a header; the "has update" title is used there only when the first
		// item offers an upgrade.
		if (position == 0) {
			// This is a First Item
			tv.setVisibility(View.VISIBLE);
			if (item.isUpgradeAvailable) {
				tv.setText(R.string.ed_sales_item_title_has_update);
			} else {
				tv.setText(getTitleName(item.pkg));
			}
		} else if (!mmItems.isEmpty() && position > 0 && !isSameType(mmItems.get(position-1), mmItems.get(position))) {
			// This item starts a different group than the previous one
			tv.setVisibility(View.VISIBLE);
			tv.setText(getTitleName(item.pkg));
		} else {
			// Same group as the previous row, no title
			tv.setVisibility(View.GONE);
		}
		setTextView(view, R.id.ed_sales_text1, text1);
		setTextView(view, R.id.ed_sales_text2, text2);
		setTextView(view, R.id.ed_sales_text3, text3);
		setTextView(view, R.id.ed_sales_text4, text4);
		TextView statusText = (TextView) view.findViewById(R.id.ed_sales_status);
		statusText.setVisibility(View.GONE);
		
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.ed_sales_checkbox);
		if (enableCheckbox) {
			// tag carries the row position, offset by 1000
			checkbox.setTag(position + 1000);
			checkbox.setChecked(checked);
			checkbox.setOnCheckedChangeListener(this);
		}
		checkbox.setVisibility(enableCheckbox ? View.VISIBLE : View.GONE);
		
        Bitmap bitmap = item.getBitmap();
        ImageView imageView = (ImageView) view.findViewById(R.id.ed_sales_photo);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.ed_sales_loading);
        imageView.setVisibility(View.VISIBLE);
        // With a bitmap it is shown; with no bitmap but a picture reference the spinner shows
        // while it loads; with neither, both image and spinner are hidden.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
        } else {
        	if (item.picture == null) {
        		imageView.setVisibility(View.GONE);
        		progressBar.setVisibility(View.GONE);
        	} else {
        		progressBar.setVisibility(View.VISIBLE);
        	}
        	imageView.setImageBitmap(null);
        }
	}
	protected void showFunctionBar(View view) {
		TextView statusText = (TextView) view.findViewById(R.id.ed_sales_status);
		statusText.setVisibility(View.VISIBLE);
		TextView tv = (TextView) view.findViewById(R.id.ed_sales_item_title);
		tv.setVisibility(View.GONE);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.ed_sales_loading);
		// The bar text tracks the parent's isLoading flag, switching between the loading and
		// start-to-load messages.
		if (mmAlist.isLoading) {
			progressBar.setVisibility(View.VISIBLE);
	        statusText.setText(R.string.ed_sales_loading_menu);
		} else {
    		progressBar.setVisibility(View.GONE);
	        statusText.setText(R.string.ed_sales_start_to_load_menu);
		}
		((CheckBox) view.findViewById(R.id.ed_sales_checkbox)).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.ed_sales_text1)).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.ed_sales_text3)).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.ed_sales_text4)).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.ed_sales_text2)).setVisibility(View.GONE);
		((CheckBox) view.findViewById(R.id.ed_sales_checkbox)).setVisibility(View.GONE);
		((ImageView) view.findViewById(R.id.ed_sales_photo)).setImageBitmap(null);
	}
	
	/**
	 * Decides whether dest continues src's header group. Packages with fewer than four dotted
	 * parts, or whose four-part group is not in PKG_PREFIX, count as the same group. Differing
	 * upgrade flags split groups, and two upgradable items always share one. Example: src
	 * "a.b.c.d.x" with "a.b.c.d" listed and dest "a.b.c.e.y" gives false, so a header is drawn.
	 */
	protected boolean isSameType(ListBundle src, ListBundle dest) {
		String[] srcGroup = src.pkg.split("\\.");
		if (srcGroup.length < 4)
			return true;
		if (src.isUpgradeAvailable != dest.isUpgradeAvailable)
			return false;
		if (src.isUpgradeAvailable && dest.isUpgradeAvailable)
			return true;
		String groupID = srcGroup[0]+"."+srcGroup[1]+"."+srcGroup[2]+"."+srcGroup[3];
		int i;
		for (i = 0;i < PKG_PREFIX.length; i ++) {
			if (groupID.equals(PKG_PREFIX[i]))
				break;
		}
		if (i == PKG_PREFIX.length) {// Not found
			return true;
		}
		
		if (dest.pkg.startsWith(groupID))
			return true;
		else
			return false;
	}
	
	protected String getTitleName(String pkg) {
		int i;
		// Linear search; the first prefix that pkg starts with wins.
		for (i = 0; i < PKG_PREFIX.length; i ++) {
			if (pkg.startsWith(PKG_PREFIX[i]))
				break;
		}
		return PKG_TYPE_TITLE[i];
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Object obj = buttonView.getTag();
		if (obj == null)
			return;
		// Undoes the 1000 offset added in bindView to recover the row index.
		int idx = (Integer) obj - 1000;
		mmChecked[idx] = isChecked;
	}

	public void enableFunctionBar(boolean boo) {
		mmEnableFunctionBar = boo;
	}

	public void setAllChecked(boolean boo) {
		// Does nothing until enableCheckBox has allocated the array.
		if (mmChecked == null)
			return;
		Arrays.fill(mmChecked, boo);
		this.notifyDataSetChanged();
	}

	public void enableCheckBox(boolean boo) {
		// Reallocating clears every selection, even when checkboxes are being turned off.
		mmChecked = new boolean[mmItems.size()];
		mmEnableCheckbox = boo;
		this.notifyDataSetChanged();
	}

	public ArrayList<ListBundle> getSelectedItems() {
		ArrayList<ListBundle> al = new ArrayList<ListBundle>(0);
		if (mmChecked == null){
			return al;
		}
		int i;
		// Selected bundles are returned in row order.
		for (i = 0; i < mmChecked.length; i ++) {
			if (mmChecked[i] == true) {
				al.add(mmItems.get(i));
			}
		}
		return al;
	}

}
