/*
 * Builds and reconfigures the rows of the account table from one shared cell layout. create
 * inflates the layout once, registers its five child views under the item index constants, and
 * then calls setType. setType shows only the views that one row type needs, so the same cell can
 * be switched between username, password, info and action rows when it is recycled. Callers read
 * the child views back with getView and the same index constants.
 */
package com.fennoria.BibleReader.DataEngine.Cloud;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.eazi.EZTableViewCell;

public class AccountCellFactory {

	private static final String ACCOUNT_CELL_GROUP = "Account Cell";

	public static final String  ACCOUNT_UNDEFINED = "Undefined";
	public static final String  ACCOUNT_USERNAME = "Username";
	public static final String  ACCOUNT_PASSWORD = "Password";
	public static final String  ACCOUNT_INFO = "Info";
	public static final String  ACCOUNT_ACTION = "Action";

	/**
	 * Keys for the views stored with putView; callers pass them to getView, and AccountController
	 * also uses the bare numbers 1 to 4 for the same views.
	 */
	public static final int itemName 		= 0;
	public static final int itemInfo 		= 1;
	public static final int itemEntry 		= 2;
	public static final int itemSwitch 		= 3;
	public static final int itemProgress 	= 4;

	
	/**
	 * The listener is only attached when type is ACCOUNT_ACTION; for every other type it is
	 * ignored.
	 */
	public static EZTableViewCell create(Context context, String type, CompoundButton.OnCheckedChangeListener entry) {
		EZTableViewCell cell = EZTableViewCell.fromContentView(context, R.layout.ed_account_cell);
		cell.putView(itemName, cell.findViewById(R.id.ed_account_cell_label));
		cell.putView(itemInfo, cell.findViewById(R.id.ed_account_cell_info));
		cell.putView(itemEntry, cell.findViewById(R.id.ed_account_cell_entry));
		cell.putView(itemSwitch, cell.findViewById(R.id.ed_account_cell_toggle));
		cell.putView(itemProgress, cell.findViewById(R.id.ed_account_cell_progress));
		
		setType(cell, type, entry);
		
		return cell;
	}
	
	/**
	 * type must not be null, because equals is called on it; an unknown value such as "Foo" tags
	 * the cell ACCOUNT_UNDEFINED and leaves every child view's visibility as it was.
	 */
	public static void setType(EZTableViewCell cell, String type, CompoundButton.OnCheckedChangeListener entry) {
		
		cell.setTag(type);
		
		if (type.equals(ACCOUNT_PASSWORD)) {
			cell.getView(itemInfo).setVisibility(View.GONE);
			cell.getView(itemSwitch).setVisibility(View.GONE);
			cell.getView(itemProgress).setVisibility(View.GONE);
			EditText edit = (EditText)cell.getView(itemEntry);
			edit.setVisibility(View.VISIBLE);
			edit.setTag(type);
			// Masks the typed characters; the username branch clears this again, so a recycled
			// password cell shows plain text once it becomes a username row.
			edit.setTransformationMethod(PasswordTransformationMethod.getInstance()); 
		}
		else if (type.equals(ACCOUNT_USERNAME)) {
			cell.getView(itemInfo).setVisibility(View.GONE);
			cell.getView(itemSwitch).setVisibility(View.GONE);
			cell.getView(itemProgress).setVisibility(View.GONE);
			EditText edit = (EditText)cell.getView(itemEntry);
			edit.setVisibility(View.VISIBLE); 
			edit.setTag(type);
			edit.setTransformationMethod(null); 
		}
		else if (type.equals(ACCOUNT_INFO)) {
			cell.getView(itemInfo).setVisibility(View.VISIBLE);
			cell.getView(itemSwitch).setVisibility(View.GONE);
			cell.getView(itemEntry).setVisibility(View.GONE);
			cell.getView(itemProgress).setVisibility(View.GONE);
		}
		else if (type.equals(ACCOUNT_ACTION)) {
			cell.getView(itemInfo).setVisibility(View.GONE);
			cell.getView(itemEntry).setVisibility(View.GONE);
			cell.getView(itemProgress).setVisibility(View.GONE);
			CompoundButton check = (CompoundButton)cell.getView(itemSwitch);
			check.setVisibility(View.VISIBLE);
			// Hides the text entry and shows the switch; the switch's own tag is not set here,
			// which leaves tagging to the caller.
			check.setOnCheckedChangeListener(entry);
		}
		else {
			cell.setTag(ACCOUNT_UNDEFINED);
			}

	}

}
