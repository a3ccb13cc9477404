/*
 * Feeds a spinner with LocationEntity names, using the spinner_item layout with its header text
 * hidden and its item text showing getLocation(). No separate drop-down view is defined, so
 * BaseAdapter's default getDropDownView renders the open list with this same getView.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenrano.entity.LocationEntity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class LocationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter{

	private ArrayList<LocationEntity> locations = new ArrayList<LocationEntity>();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * These fields hold only the views from the latest getView call; each call looks them up again
	 * on the row being bound.
	 */
	private TextView headerText,itemText;
	
	public LocationSpinnerAdapter(Context context, ArrayList<LocationEntity> locations) {
		super();
		this.context = context;
		this.locations = locations;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		if(view==null)
		{
			view = inflater.inflate(R.layout.spinner_item, null);
		}		
		headerText = (TextView) view.findViewById(R.id.spinnerheader);
		headerText.setVisibility(View.GONE);
		itemText = (TextView) view.findViewById(R.id.spinneritem);
		if(position==0)
		{
			itemText.setText(locations.get(position).getLocation());
		}
		else
		{
			itemText.setText(locations.get(position).getLocation());
		}
		return view;
	}
}
