/*
 * Lets the user pick a time with a TimePicker inside an AlertDialog and reports it, or a reset, to
 * a TimeSetListener. The constructor seeds the picker and adds Set and Reset buttons. The picker
 * appears in the dialog only after attachPicker(), which must be called before the dialog is first
 * shown. set24HourMode only changes how the picker displays hours.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TimePicker;

import com.zenrano.imsapp.R;

public class TimeSelectDialog extends AlertDialog
{
    public interface TimeSetListener
    {
        void onTimeSet(int hour, int minutes);
        void onReset();
    }
    private TimeSetListener listener;
    private Context context;
    public TimeSelectDialog(Context context,int hour, int minute, TimeSetListener listener)
    {
        super(context);
        this.context=context;
        this.listener=listener;
        timePicker=new TimePicker(context);
        // setCurrentHour takes a value from 0 to 23 whatever the display mode, and onTimeSet
        // reports the hour the same way.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        setTitle(context.getString(R.string.label_select_time));
        setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(R.string.label_btn_set), new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The picker keeps its values after dismiss, so they can still be read afterwards.
                dialog.dismiss();
                timePicker.getCurrentHour();
                TimeSelectDialog.this.listener.onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(R.string.label_btn_reset), new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
        	timePicker.clearFocus();
                // The listener is called without a null check here and for Set, so it must be
                // non-null.
                TimeSelectDialog.this.listener.onReset();
                dialog.dismiss();
            }
        });
    }

    private TimePicker timePicker;
    public void set24HourMode(boolean mode)
    {
        timePicker.setIs24HourView(mode);
    }
    public void attachPicker()
    {
        setView(timePicker);
    }


}
