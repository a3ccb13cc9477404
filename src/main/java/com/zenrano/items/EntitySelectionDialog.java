/*
 * Built once with its lists and listener, then given a title and header before show builds the
 * views. shownItems is the list behind the rows, so a row position indexes it both when checks are
 * set and when they are read back. The selected list is only read here.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;

/**
 * Multi-choice dialog over entities. It lists the filtered entities, or all of them while the
 * filtered list is empty, with those whose key is in the selected list checked. OK passes the
 * checked entities and their values joined by ", " to onSelected; Reset calls onReset (the caller
 * clears its filter) and lists the entities again; closing the dialog in any way calls onDismiss.
 */
public class EntitySelectionDialog {

	/**
	 * onDismiss follows OK and Cancel as well as back or outside taps; Reset does not close the
	 * dialog.
	 */
	public interface Listener {
		void onSelected(ArrayList<Entity> selected, String text);

		void onReset();

		void onDismiss();
	}

	private Context context;
	private ArrayList<Entity> allItems;
	private ArrayList<Entity> selectedItems;
	private ArrayList<Entity> filteredItems;
	private Listener listener;
	/**
	 * Replaced, not emptied, on each bind, so positions always refer to the rows currently in the
	 * adapter.
	 */
	private ArrayList<Entity> shownItems = new ArrayList<Entity>();
	private String title;
	private String headerText;
	private ListView listView;
	private AlertDialog dialog;

	public EntitySelectionDialog(Context context, ArrayList<Entity> allItems, ArrayList<Entity> selectedItems,
			ArrayList<Entity> filteredItems, Listener listener) {
		this.context = context;
		this.allItems = allItems;
		this.selectedItems = selectedItems;
		this.filteredItems = filteredItems;
		this.listener = listener;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void show() {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = AppUtils.dpToPx(16, context);
		if (headerText != null) {
			TextView header = new TextView(context);
			header.setText(headerText);
			header.setPadding(padding, padding, padding, 0);
			content.addView(header);
		}
		listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		content.addView(listView);
		bindItems();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(content);
		builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// Read inside the click handler, before the dialog dismisses and onDismiss runs.
				ArrayList<Entity> checked = getCheckedItems();
				listener.onSelected(checked, joinValues(checked));
			}
		});
		builder.setNeutralButton(context.getString(R.string.label_btn_reset), null);
		builder.setNegativeButton(context.getString(R.string.cancel_btn), null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.onDismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
		// Set after show() so that Reset keeps the dialog open.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onReset comes first so bindItems sees the caller's change; bindItems reads the
				// list object passed in, so the filter clears only if the caller empties that same
				// list.
				listener.onReset();
				bindItems();
			}
		});
	}

	private void bindItems() {
		// Copies the filtered list, or all items when it is null or empty; e.g. three items with
		// an empty filter show all three rows.
		shownItems = new ArrayList<Entity>(filteredItems == null || filteredItems.isEmpty() ? allItems : filteredItems);
		ArrayList<String> values = new ArrayList<String>();
		for (Entity entity : shownItems) {
			values.add(entity.getValue());
		}
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, values));
		// Checks come from the selected list every time, so after Reset any ticks the user made
		// but did not confirm are lost.
		for (int i = 0; i < shownItems.size(); i++) {
			listView.setItemChecked(i, isSelected(shownItems.get(i)));
		}
	}

	private boolean isSelected(Entity entity) {
		for (Entity selected : selectedItems) {
			// Matches by key text; a selected entity with a null key never matches.
			if (selected.getKey() != null && selected.getKey().equals(entity.getKey())) {
				return true;
			}
		}
		return false;
	}

	private ArrayList<Entity> getCheckedItems() {
		ArrayList<Entity> checked = new ArrayList<Entity>();
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		for (int i = 0; i < shownItems.size(); i++) {
			// get returns false for positions never touched, so only ticked rows are added.
			if (positions.get(i)) {
				checked.add(shownItems.get(i));
			}
		}
		return checked;
	}

	/**
	 * Values in list order with ", " between, e.g. Gate and Bar give "Gate, Bar"; no entities give
	 * an empty string.
	 */
	private static String joinValues(ArrayList<Entity> entities) {
		StringBuilder sb = new StringBuilder();
		for (Entity entity : entities) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(entity.getValue());
		}
		return sb.toString();
	}
}
