package com.zenrano.items;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * Radio button for list rows: it shows the row's checked state but takes neither focus nor
 * clicks, so a tap goes to the list row.
 */
public class IRadioButton extends AppCompatRadioButton {

	public IRadioButton(Context context) {
		super(context);
		init();
	}

	public IRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFocusable(false);
		setClickable(false);
	}
}
