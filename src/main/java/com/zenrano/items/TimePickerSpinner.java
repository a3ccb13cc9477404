package com.zenrano.items;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.zenrano.imsapp.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Spinner whose single entry shows the chosen time. A tap opens TimeSelectDialog; Set keeps the
 * hour and minute, Reset clears them to -1. setTime, from the dialog or the form, calls onTimeSet,
 * or onTimeReset for a cleared time. Time
 * format 1 shows 24-hour time ("14:05"), any other value 12-hour time ("2:05 PM").
 */
public class TimePickerSpinner extends AppCompatSpinner {

	public interface OnTimePickerListener {
		void onTimeSet(int hour, int minute);

		void onTimeReset();
	}

	private OnTimePickerListener listener;
	private ArrayAdapter<String> adapter;
	private int hour = -1;
	private int minute = -1;
	private int timeFormat;

	public TimePickerSpinner(Context context) {
		super(context);
		init();
	}

	public TimePickerSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
		adapter.add(getTimeText());
		super.setAdapter(adapter);
	}

	public void setOnTimePickerListener(OnTimePickerListener listener) {
		this.listener = listener;
	}

	public void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
		refreshText();
	}

	/**
	 * (-1, -1) clears the time.
	 */
	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		refreshText();
		if (listener != null && (hour < 0 || minute < 0)) {
			listener.onTimeReset();
		} else if (listener != null) {
			listener.onTimeSet(hour, minute);
		}
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	private void refreshText() {
		adapter.clear();
		adapter.add(getTimeText());
		setSelection(0);
	}

	private String getTimeText() {
		if (hour < 0 || minute < 0) {
			return getContext().getString(R.string.label_time_not_set);
		}
		if (timeFormat == 1) {
			return String.format(Locale.US, "%02d:%02d", hour, minute);
		}
		return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute, hour < 12 ? "AM" : "PM");
	}

	/**
	 * Opens the time dialog at the chosen time, or at the current time when none is set.
	 */
	@Override
	public boolean performClick() {
		Calendar now = Calendar.getInstance();
		TimeSelectDialog dialog = new TimeSelectDialog(getContext(),
				hour < 0 ? now.get(Calendar.HOUR_OF_DAY) : hour,
				minute < 0 ? now.get(Calendar.MINUTE) : minute,
				new TimeSelectDialog.TimeSetListener() {
					@Override
					public void onTimeSet(int hour, int minute) {
						setTime(hour, minute);
					}

					@Override
					public void onReset() {
						setTime(-1, -1);
					}
				});
		dialog.set24HourMode(timeFormat == 1);
		dialog.attachPicker();
		dialog.show();
		return true;
	}
}
