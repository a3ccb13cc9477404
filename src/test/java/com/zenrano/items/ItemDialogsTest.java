package com.zenrano.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zenrano.entity.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ItemDialogsTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void confirmDialog2ReportsTheButtonPressed() {
        final StringBuilder got = new StringBuilder();
        new ConfirmDialog2(activity, "Delete", "Cancel", "Delete this?", 0, new ConfirmDialog2.ConfirmListener() {
            public void onPositive() { got.append("yes"); }
            public void onNegative() { got.append("no"); }
        });
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("yes", got.toString());
    }

    @Test
    public void entityListDialogReturnsTheCheckedEntities() {
        ArrayList<Entity> items = new ArrayList<Entity>(Arrays.asList(item("1", "Gate A"), item("2", "Gate B"), item("3", "Gate C")));
        final ArrayList<Entity> chosen = new ArrayList<Entity>();
        EntityListDialog dialog = new EntityListDialog(activity);
        dialog.setItems(items, new ArrayList<Entity>(Arrays.asList(item("3", "x"), item("1", "y"))));
        dialog.setPositiveButton("OK", new EntitySelectionListener() {
            public void onEntitiesSelected(Dialog d, ArrayList<Entity> selected) { chosen.addAll(selected); }
        });
        dialog.build();
        dialog.showDialog();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(items.get(0), items.get(2)), chosen);
    }

    @Test
    public void timePickerSpinnerSetsAndResetsTheTime() {
        TimePickerSpinner picker = new TimePickerSpinner(activity);
        final StringBuilder got = new StringBuilder();
        picker.setOnTimePickerListener(new TimePickerSpinner.OnTimePickerListener() {
            public void onTimeSet(int hour, int minute) { got.append(hour + ":" + minute + ";"); }
            public void onTimeReset() { got.append("reset;"); }
        });
        picker.setTimeFormat(1);
        picker.setTime(9, 30);
        assertEquals("09:30", picker.getSelectedItem());
        picker.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        picker.performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("9:30;reset;", got.toString());
        assertTrue(picker.getHour() == -1 && picker.getMinute() == -1);
    }

    private static Entity item(final String key, final String value) {
        return new Entity() {
            boolean selected;
            public void setSelected(boolean s) { selected = s; }
            public boolean getSelected() { return selected; }
            public String getKey() { return key; }
            public String getValue() { return value; }
        };
    }
}
