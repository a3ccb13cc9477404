package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrano.activities.ActCreateNewDailyTask;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailFragmentTest {

    @Test
    public void savingADailyMarkerTaskWritesItsRow() {
        Application app = RuntimeEnvironment.getApplication();
        TaskListFragmentTest.seedReferenceData(app);
        ActCreateNewDailyTask screen = Robolectric.buildActivity(ActCreateNewDailyTask.class).setup().get();
        ((EditText) screen.findViewById(R.id.editxtTaskName)).setText("Check lights");
        ((Spinner) screen.findViewById(R.id.taskSpinnerAssinedTo)).setSelection(1);
        screen.findViewById(R.id.radBtnTaskEventMarker).performClick();
        ((Spinner) screen.findViewById(R.id.taskSpinnerEventMarker)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.save);

        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select assign_to, task_type, is_sync from daily_task where task='Check lights'", null);
        assertTrue(c.moveToFirst());
        assertEquals("5", c.getString(0));
        assertEquals("1", c.getString(1));
        assertEquals("1", c.getString(2));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
