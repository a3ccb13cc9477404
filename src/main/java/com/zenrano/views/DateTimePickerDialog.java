/*
 * Builds an alert dialog that lets the user pick a date on one tab and a time on another, keeping
 * the choice in one Date field. Both pickers start from the given date, or from the current time
 * when none is given. Each picker's change handler copies its fields into that Date and refreshes
 * the custom title. The Set button passes the Date and a device-formatted string to the result
 * listener, and Cancel calls onCancelled. The constructor only configures the builder; the caller
 * still has to create and show the dialog.
 */
package com.zenrano.views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenrano.entity.ApplicationSettings;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends AlertDialog.Builder {
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Holds the chosen moment in one place. Both picker handlers rebuild it from its previous
     * value, so changing the date keeps the time and changing the time keeps the date.
     */
    private Date selectedDate;
    private TextView titleView;
    private Context context;
    /**
     * Fixed 24-hour pattern; selectedDate is formatted with it before ApplicationSettings builds
     * the string that is shown and returned.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private DateTimeResultListener listener;

    public interface DateTimeResultListener {
        void onDateTimeSelected(Date date, String formattedDateString);

        void onCancelled();
    }

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reads selectedDate at click time, so it reflects the last picker change rather than
            // the value at construction.
            listener.onDateTimeSelected(
                    selectedDate,
                    ApplicationSettings.getDateTimeByDeviceSettings(
                            context,
                            dateFormat.format(selectedDate),
                            dateFormat.format(selectedDate)
                    )
            );
        }
    };

    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            listener.onCancelled();
        }
    };

    public DateTimePickerDialog(Context context, Date theDate, final DateTimeResultListener listener) {
        super(context);

        // A null date falls back to now, so selectedDate is not null when the pickers are
        // initialised.
        if (theDate == null) {
            theDate = new Date();
        }

        this.context = context;
        this.selectedDate = theDate;
        this.listener = listener;
        View dateTimeSelectionView = LayoutInflater.from(context).inflate(
                R.layout.calender_dlg,
                null
        );
        this.setView(dateTimeSelectionView);
        datePicker = (DatePicker) dateTimeSelectionView.findViewById(R.id.date_picker);
        timePicker = (TimePicker) dateTimeSelectionView.findViewById(R.id.time_picker);

        // A custom TextView title is used so that updateTitle can rewrite it as the selection
        // changes.
        titleView = new TextView(context);
        titleView.setText(this.context.getString(R.string.label_date_time_dialog));
        int padding = AppUtils.dpToPx(20.0F, context);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        this.setCustomTitle(titleView);

        // setup must run before tabs are added, because this TabHost comes from an inflated layout
        // and not from a TabActivity.
        TabHost theTabHost = (TabHost) dateTimeSelectionView.findViewById(android.R.id.tabhost);
        theTabHost.setup();
        TabHost.TabSpec dateTab = theTabHost.newTabSpec(this.context.getString(R.string.label_date_time_tab1));
        dateTab.setIndicator(this.context.getString(R.string.label_date_tab));
        dateTab.setContent(R.id.tab1);
        theTabHost.addTab(dateTab);
        TabHost.TabSpec timeTab = theTabHost.newTabSpec(this.context.getString(R.string.label_date_time_tab2));
        timeTab.setIndicator(this.context.getString(R.string.label_time_tab));
        timeTab.setContent(R.id.tab2);
        theTabHost.addTab(timeTab);
        // Index 1 is the second tab added, so the dialog opens on the time picker.
        theTabHost.setCurrentTab(1);
        
        
        this.setPositiveButton(this.context.getString(R.string.label_btn_set), positiveListener);
        this.setNegativeButton(this.context.getString(R.string.cancel_btn), negativeListener);

        // Order matters: the pickers and titleView must already exist, because these two calls
        // read and write them.
        syncPickers();
        updateTitle();
    }

    private void syncPickers() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);

        // Calendar.MONTH is zero-based, which matches what DatePicker.init expects, so the month
        // is passed without adjustment.
        final int year = calendar.get(Calendar.YEAR),
                month = calendar.get(Calendar.MONTH),
                day = calendar.get(Calendar.DATE),
                hour = calendar.get(Calendar.HOUR_OF_DAY),
                minute = calendar.get(Calendar.MINUTE);

        datePicker.init(
                year,
                month,
                day,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int yearOfPicker, int monthOfYear, int dayOfMonth) {
                        // on date change when new date is set
                        Calendar dateTimeCalendar = Calendar.getInstance();
                        // first setting old date
                        dateTimeCalendar.setTime(selectedDate);

                        // over writing date fields with newly selected values
                        dateTimeCalendar.set(Calendar.YEAR, yearOfPicker);
                        dateTimeCalendar.set(Calendar.MONTH, monthOfYear);
                        dateTimeCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // updating the date field
                        selectedDate = dateTimeCalendar.getTime();
                        updateTitle();
                    }
                }
        );

        // The values are set before the listener is attached, so this initial sync does not run
        // the change handler.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Calendar dateTimeCalendar = Calendar.getInstance();
                // first setting old date
                dateTimeCalendar.setTime(selectedDate);

                // over writing time fields with newly selected values
                dateTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateTimeCalendar.set(Calendar.MINUTE, minute);
                // Seconds and milliseconds are cleared only here. A date-only change keeps
                // whatever seconds the starting Date had, such as those of the current time.
                dateTimeCalendar.set(Calendar.SECOND, 0);
                dateTimeCalendar.set(Calendar.MILLISECOND, 0);

                // updating the date field
                selectedDate = dateTimeCalendar.getTime();
                updateTitle();
            }
        });

    }

    private void updateTitle() {
        if (selectedDate != null) {
            // The title shows the same text that the Set button would deliver.
            titleView.setText(ApplicationSettings.getDateTimeByDeviceSettings(
                            context,
                            dateFormat.format(selectedDate),
                            dateFormat.format(selectedDate)
                    )
            );
        }
    }
}
