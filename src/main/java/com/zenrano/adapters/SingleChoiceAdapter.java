/*
 * Backs a filterable single-choice list of Entity items. setItems supplies the full list, and
 * getView shows each visible item's value with a radio button checked from its selected flag. The
 * filter narrows the visible list by a case-insensitive substring match. After setItems, items and
 * filteredItems are the same list until publishResults swaps in the filter's result.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

/**
 * Adapter class for single choice dropdown.
 */
public class SingleChoiceAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Entity> items = new ArrayList<Entity>();
	private ArrayList<Entity> filteredItems = new ArrayList<Entity>();

	public SingleChoiceAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The list is held by reference, and assigning it to filteredItems as well drops any filter
	 * that was active.
	 */
	public void setItems(ArrayList<Entity> items) {
		this.items = items;
		this.filteredItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public Object getItem(int location) {
		return filteredItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		// Each key must parse as a long, or parseLong throws NumberFormatException. An empty list
		// yields 0.
		if (filteredItems.size() > 0) {
			return Long.parseLong(filteredItems.get(position).getKey());
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// A row is inflated only when no recycled view is offered. The holder stored in the tag
		// avoids repeated findViewById calls when a row is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_single_choice_row,
					parent, false);

			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.textvw);
			viewHolder.radioButton = (RadioButton) convertView
					.findViewById(R.id.radSingleChoiceItem);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// setting data to fields
		viewHolder.label.setText(filteredItems.get(position).getValue());

		// Both checked states are set because a recycled row may still show the previous item's
		// radio state.
		if (filteredItems.get(position).getSelected()) {
			viewHolder.radioButton.setChecked(true);
		} else {
			viewHolder.radioButton.setChecked(false);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView label;
		RadioButton radioButton;
	}

	@Override
	public Filter getFilter() {

		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// publishResults runs on the UI thread, so this is where the visible rows are
				// replaced and redrawn.
				filteredItems = (ArrayList<Entity>) results.values;
				notifyDataSetChanged();
			}

			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Entity> filteredArrList = new ArrayList<Entity>();

				// A null or empty constraint restores the full item list itself. Otherwise the
				// trimmed, lowercased text is matched anywhere in each lowercased value, so "ab"
				// matches "Cable".
				if (constraint == null || constraint.length() == 0) {
					results.count = items.size();
					results.values = items;
				} else {
					constraint = constraint.toString().trim().toLowerCase();
					for (int i = 0; i < items.size(); i++) {
						if ((items.get(i).getValue().toLowerCase())
								.contains(constraint)) {
							filteredArrList.add(items.get(i));
						}
					}
					results.count = filteredArrList.size();
					results.values = filteredArrList;
				}

				return results;
			}
		};
	}
}
