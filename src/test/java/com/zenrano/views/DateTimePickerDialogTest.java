/*
 * Checks that DateTimePickerDialog keeps the starting date, takes the hour and minute from its
 * time picker and drops the seconds. The dialog starts at 2026-03-04 10:20:45 and the picker is
 * set to 17:05. Pressing the positive button must then deliver 2026-03-04 17:05:00 to the
 * listener.
 */
package com.zenrano.views;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TimePicker;

import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerDialogTest {

    @Test
    public void setReturnsThePickedTimeToTheMinute() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A one-element array lets the anonymous listener hand its result back to the test.
        final Date[] got = new Date[1];
        AlertDialog dialog = new DateTimePickerDialog(activity, format.parse("2026-03-04 10:20:45"),
                new DateTimePickerDialog.DateTimeResultListener() {
                    public void onDateTimeSelected(Date date, String text) { got[0] = date; }
                    public void onCancelled() { }
                }).show();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(17);
        picker.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the button posted, so the listener has been called before the
        // assertion.
        ShadowLooper.idleMainLooper();
        // Worked through: the date 2026-03-04 is kept, 10:20 becomes the picked 17:05, and the 45
        // seconds become 00.
        assertEquals("2026-03-04 17:05:00", format.format(got[0]));
    }
}
