/*
 * Builds a dialog of checkbox rows for choosing several Entity objects, with the app name as a
 * custom title and OK and Cancel buttons. The constructor copies the given lists, and the rows
 * shown come from displayedItems, which defaults to all items when the displayed list passed in is
 * empty. selectedItems records the choice: row clicks add or remove entries, and the adapter
 * re-applies check marks from it whenever a row is drawn. OK sorts it and hands it to the
 * SelectionListener together with its values joined into one string.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.entity.Entity;
import com.zenrano.entity.LocationEntity;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class MultiSelectDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	private final Context context;
	private final ArrayList<Entity> selectedItems = new ArrayList<>();
	private ArrayList<Entity> allItems = new ArrayList<>();
	private ArrayList<Entity> displayedItems = new ArrayList<>();
	private AlertDialog dialog;
	private ListView listView;
	private int itemLayoutId;
	private final SelectionListener callback;
	private String title;
	private TextView titleView;
	private String emptyMessage;

	public MultiSelectDialogBuilder(Context context,ArrayList<Entity> allItems, ArrayList<Entity> selectedItems, ArrayList<Entity> displayedItems,SelectionListener callback) {
		super(context);

		this.context = context;

		if(!displayedItems.isEmpty())
			this.displayedItems.addAll(displayedItems);
		else
			this.displayedItems.addAll(allItems);
		this.allItems.addAll(allItems);
		this.selectedItems.addAll(selectedItems);
		this.callback = callback;
		setupTitle();
		setupList();
	}

	@SuppressWarnings("deprecation")
	private void setupTitle() {
		titleView = new TextView(context);
		title = context.getString(R.string.app_name);
		titleView.setText(title);

		titleView.setTextColor(ContextCompat.getColor(context,R.color.black));
		titleView.setTextSize(20);
		Typeface font = Typeface.DEFAULT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			titleView.setTypeface(font, Typeface.BOLD);
		else
			titleView.setTypeface(font);

		titleView.setPadding(AppUtils.dpToPx(26,context), AppUtils.dpToPx(14,context),AppUtils.dpToPx(26,context), AppUtils.dpToPx(14,context));
		this.setCustomTitle(titleView);
		emptyMessage = "No data found";
		this.setPositiveButton("OK",this);
		this.setNegativeButton("Cancel",this);
	}

	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	private void setupList() {
		TypedArray listStyledAttributes = context.obtainStyledAttributes(null,
		        android.support.v7.appcompat.R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);

		// get id for item layout
		itemLayoutId = listStyledAttributes.getResourceId(4, 0);
		// The Android API requires the TypedArray to be recycled once it has been read.
		listStyledAttributes.recycle();
		listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setDivider(null);

		// create checkbox adapter
		listView.setAdapter(new CheckboxAdapter(context, itemLayoutId));

		if(selectedItems.size() > 0)
		{
			// A selection one smaller than the displayed count counts as complete and checks rows
			// 0 and 1, for example 5 displayed rows with 4 selected items. Other rows take their
			// marks from getView.
			if(displayedItems.size() - 1 == selectedItems.size()) {
				listView.setItemChecked(0,true);
				listView.setItemChecked(1,true);
			}
		}

		listView.setOnItemClickListener(this);
		this.setView(listView);

	}

	@Override
	public AlertDialog show() {
		// A new dialog is created on each call. When nothing is displayed, only a short toast with
		// emptyMessage appears, and the unshown dialog is still returned.
		dialog = this.create();
		if(!displayedItems.isEmpty()) {
			//Display the dialog
			dialog.show();
		} else {
			Toast.makeText(context,emptyMessage,Toast.LENGTH_SHORT).show();
		}
		return dialog;
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		this.title = String.valueOf(title);
		titleView.setText(this.title);
		return this;
	}

	/**
	 * Interface that allows implementing class to be called back on multi-item selection.
	 */
	public interface SelectionListener {

		void onConfirm(ArrayList<Entity> selectedItems, String selectedItemsString);

		void onCancel();

		void onSelectAll();
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_POSITIVE) {
			// Sorting with LocationEntity's name comparator reorders selectedItems itself, so the
			// list passed to onConfirm matches the order of the text.
			Collections.sort(selectedItems, LocationEntity.LocationsNameComparator);
			StringBuffer spaceList = new StringBuffer();
			int idx = 0;
			for(idx = 0;idx<selectedItems.size();idx++)
				spaceList.append(selectedItems.get(idx).getValue()+", ");
			// Each value is appended with ", " and everything from the last comma onward is cut.
			// Values Aisle and Bay give "Aisle, Bay", and an empty selection gives "".
			if(selectedItems.size()>0)
				spaceList.delete(spaceList.lastIndexOf(","),spaceList.length());
			callback.onConfirm(selectedItems,spaceList.toString());
		}
		else {
			// Cancel, or any button other than OK, dismisses the dialog and reports the cancel.
			dialog.dismiss();
			callback.onCancel();
		}
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// On those versions the row is toggled here by hand; otherwise its checked state is read
		// as the ListView left it.
		if (Build.VERSION.SDK_INT   <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) /*API 15 and below*/ {
			((AppCompatCheckedTextView) view).toggle();
		}

		boolean isChecked = ((AppCompatCheckedTextView) view).isChecked();
		//Position 0 with id -1 is the "Select All" item
		if(position == 0 && id ==  -1)
		{
			//If select all is checked
			if(isChecked) {
				// Checking this row shows every item again and notifies onSelectAll. selectedItems
				// is not changed here, and in both states the adapter is invalidated so rows
				// redraw their marks from selectedItems.
				displayedItems.clear();
				displayedItems.addAll(allItems);
				callback.onSelectAll();
			}
			((CheckboxAdapter)listView.getAdapter()).notifyDataSetInvalidated();
		}else {
			// Entries are matched with equals. A checked row adds its entity or replaces the equal
			// entry, and reaching the displayed count minus one also checks row 0. Unchecking
			// removes the entity if present and always unchecks row 0.
			int itemIndex = selectedItems.indexOf(displayedItems.get(position));
			if(isChecked) {
				if(itemIndex < 0) {
					selectedItems.add(displayedItems.get(position));
				} else {
					selectedItems.set(itemIndex,displayedItems.get(position));
				}
				if(selectedItems.size() == (displayedItems.size() - 1))
					listView.setItemChecked(0,true);

			} else {
				if(itemIndex >-1) {
					selectedItems.remove(itemIndex);
				}
				listView.setItemChecked(0,false);
			}
		}
	}

	/**
	 * Simple list adapter to populate single items in a list as checkbox items.
	 */
	private class CheckboxAdapter extends ArrayAdapter {
		CheckboxAdapter(Context context, int resourceId) {
			super(context, resourceId);
		}
		@Override
		public Object getItem(int position) {
			return getEntity(position);
		}
		/**
		 * Rows come straight from displayedItems, not from the ArrayAdapter's own storage, so
		 * edits to that list appear once the adapter is notified.
		 */
		public Entity getEntity(int position) { return displayedItems.get(position); }
		@Override
		public int getCount() {
            return displayedItems.size();
		}
		@Override
		public long getItemId(int position) {
			// Keys are parsed as longs, so each must be a numeric string or NumberFormatException
			// is thrown.
			return Long.valueOf((displayedItems.get(position).getKey()));
		}
		@Override
		public boolean hasStableIds() {
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppCompatCheckedTextView view = (AppCompatCheckedTextView) convertView;
			if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (AppCompatCheckedTextView) inflater.inflate(com.zenrano.imsapp.R.layout.custom_list_multiselect_dialog_adapter, null);
			}

			// Every bind resets the row's check from selectedItems, so recycled rows show the
			// current choice.
			boolean isChecked = selectedItems.contains(displayedItems.get(position));
			listView.setItemChecked(position,isChecked);
			view.setSelected(isChecked);
			//Display item name
			view.setText(displayedItems.get(position).getValue());
			view.refreshDrawableState();
			return view;
		}
	}
}
