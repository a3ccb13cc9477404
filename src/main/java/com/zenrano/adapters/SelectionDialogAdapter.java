/*
 * Adapts Entity objects for a selection dialog, each row being a selection_dialog_row layout whose
 * textvw shows the entity's getValue().
 */
package com.zenrano.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrano.entity.Entity;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class SelectionDialogAdapter extends ArrayAdapter<Entity>{
	Context context;
    private LayoutInflater inflater;

    public SelectionDialogAdapter(
            Context context, ArrayList<Entity> objects) {
        super(context, 0, objects);
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
       Entity	 entity = getItem(position);
        TextView textView ;
        if (view  == null) {
            view = View.inflate(context, R.layout.selection_dialog_row, null);
            // The row stores itself as its own tag, so the recycling branch below gets back the
            // same view it was passed.
            view.setTag(view);
        } else {
            view = (View) view.getTag();
        }
        textView = (TextView) view.findViewById(R.id.textvw);
        textView.setText(entity.getValue());
        return view;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ids equal positions, so a stable id here names a position, not a particular entity.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
