/*
 * Shows a string list in the platform select-dialog row layout, putting a start-side icon from a
 * parallel array of drawable resource ids before each row's text, with a fixed text size and icon
 * gap.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Dialog item adapter showing an icon before each item
 */
public class IconArrayAdapter extends ArrayAdapter<String> {

    private List<Integer> icons;
    private Context context;
    /**
     * icons must have at least as many entries as items, because getView looks up the icon at the
     * same position as the text.
     */
    public IconArrayAdapter(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = Arrays.asList(icons);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view =  super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // On API 17 and up the relative variant puts the icon on the start edge, which becomes the
        // right edge in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icons.get(position),0,0,0);
        else
            textView.setCompoundDrawablesWithIntrinsicBounds(icons.get(position),0,0,0);
        // 12 dp is converted to pixels by screen density, so at density 2.0 the gap is 24 px.
        textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));

        return view;
    }
}
