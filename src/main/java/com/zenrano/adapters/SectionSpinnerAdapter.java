/*
 * Shows SectionEntity names in a spinner through the app's spinner_item layout, hiding its header
 * text view and filling the item text view with getSection_name. There is no getDropDownView
 * override, so BaseAdapter uses getView for the drop-down rows as well and both lists look the
 * same.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenrano.entity.SectionEntity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class SectionSpinnerAdapter extends BaseAdapter implements
		SpinnerAdapter {

	private Context context;
	private ArrayList<SectionEntity> sections;
	private LayoutInflater inflater;
	private TextView itemView;
	private TextView headerView;
	/**
	 * Read on each getView call: true turns the item text black, while false leaves whatever color
	 * the row already has.
	 */
	public boolean useDarkText=false;

	public SectionSpinnerAdapter(Context context, ArrayList<SectionEntity> sections) {
		this.context = context;
		this.sections = sections;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.sections.size();
	}

	@Override
	public Object getItem(int position) {
		return this.sections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_item, null);
		}
		// These fields hold only the views of the row bound last, and they are looked up again on
		// every call.
		headerView = (TextView) convertView.findViewById(R.id.spinnerheader);
		itemView = (TextView) convertView.findViewById(R.id.spinneritem);

			headerView.setVisibility(View.GONE);
			if(useDarkText){
				itemView.setTextColor(Color.BLACK);
			}
			itemView.setText(this.sections.get(position).getSection_name());

		return convertView;
	}

}
