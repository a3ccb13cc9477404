/*
 * Shows a list of Entity objects in a spinner, writing each one's getValue text into the
 * platform's built-in spinner row layouts. The closed spinner and the drop-down each inflate their
 * own layout when no recycled view is given. Only drop-down rows get the padding worked out once
 * in the constructor.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrano.entity.Entity;

import java.util.ArrayList;

public class EntitySpinnerAdapter extends ArrayAdapter<Entity> {

	private Context context;
	private int padding;

	public EntitySpinnerAdapter(Context context, int textViewResourceId,
			ArrayList<Entity> objects) {
		super(context, 0, objects);
		this.context = context;

		final float scale = this.context.getResources().getDisplayMetrics().density;
		// Converts 5 density-independent pixels to whole pixels, rounding to nearest: density 2.0
		// gives 10.5, cast to 10, and density 1.5 gives 8.
		padding = (int) (5 * scale + 0.5f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = View.inflate(this.context,
					android.R.layout.simple_spinner_item, null);
		}

		Entity entity = getItem(position);

		TextView itemView = (TextView) view.findViewById(android.R.id.text1);
		itemView.setText(entity.getValue());

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = View.inflate(this.context,
					android.R.layout.simple_spinner_dropdown_item, null);
		}

		Entity entity = getItem(position);

		TextView itemView = (TextView) view.findViewById(android.R.id.text1);
		itemView.setPadding(padding, padding, padding, padding);
		itemView.setText(entity.getValue());

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
