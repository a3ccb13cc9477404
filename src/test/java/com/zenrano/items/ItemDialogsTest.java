/*
 * Exercises the item widgets through their dialogs under Robolectric. Each test builds a widget on
 * a bare AppCompatActivity, opens its dialog, presses buttons on the most recently shown
 * AlertDialog and records listener callbacks in local buffers. The entity stubs keep Object
 * identity for equality, so the list assertions check that a widget hands back the very objects it
 * was given.
 */
package com.zenrano.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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

    /**
     * JUnit creates a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Presses a button on whichever dialog was shown last, then runs the main looper so that
     * callbacks posted by the click finish before the assertions.
     */
    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void confirmDialog2ReportsTheButtonPressed() {
        final StringBuilder got = new StringBuilder();
        // Only the constructor is called, with no show call, before the button is pressed.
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
        // The preselection entries share keys 3 and 1 with the items but have other values and
        // come in reverse order. The expected result is items 0 and 2 in list order, as the
        // original objects.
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
        // The label is zero-padded to 09:30, while the listener receives the raw ints 9 and 30.
        picker.setTime(9, 30);
        assertEquals("09:30", picker.getSelectedItem());
        picker.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        picker.performClick();
        // The negative button resets the picker: onTimeReset fires and both hour and minute read
        // -1 afterwards.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("9:30;9:30;reset;", got.toString()); // setTime tells the listener too
        assertTrue(picker.getHour() == -1 && picker.getMinute() == -1);
    }

    @Test
    public void multiSelectSpinnerKeepsTheCheckedSetOnOkAndRestoresItOnCancel() {
        final int[] changes = {0};
        MultiSelectSpinner spinner = new MultiSelectSpinner(activity, (android.util.AttributeSet) null);
        spinner.setOnMultiSelectionDialogListener(new MultiSelectSpinner.OnMultiSelectionDialogListener() {
            public void onDataChanged() { changes[0]++; }
        });
        Entity ann = item("1", "Ann");
        ann.setSelected(true);
        // The first entry arrives already selected, so the label shows it before any dialog is
        // opened.
        spinner.setItems(new ArrayList<Entity>(Arrays.asList(ann, item("2", "Bob"), item("3", "Cy"))), 0);
        assertEquals("Ann", spinner.getSelectedItem());
        spinner.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Position 2 checks the third entry; OK keeps two checked entries and fires onDataChanged
        // exactly once.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ann, Cy", spinner.getSelectedItem());
        assertEquals(1, changes[0]);
        spinner.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Position 0 unchecks the first entry, but Cancel rolls the checked set back to indices 0
        // and 2.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(0, 2), spinner.getSelectedIndicies());
    }

    @Test
    public void multiSelectSpinnerRefilledReturnsTheNewListsEntities() {
        MultiSelectSpinner spinner = new MultiSelectSpinner(activity, (android.util.AttributeSet) null);
        spinner.setItems(new ArrayList<Entity>(Arrays.asList(item("1", "Ann"), item("2", "Bob"))), 0);
        Entity cy = item("3", "Cy");
        cy.setSelected(true);
        // The second setItems replaces the first list: only the entry marked selected on entry is
        // returned, and nothing from the earlier list remains.
        spinner.setItems(new ArrayList<Entity>(Arrays.asList(cy, item("4", "Dee"))), 0);
        assertEquals(Arrays.asList(cy), spinner.getmSelectedEntitiesList());
    }

    @Test
    public void entitySelectionDialogResetShowsAllAndOkReturnsTheChecked() {
        ArrayList<Entity> all = new ArrayList<Entity>(Arrays.asList(item("1", "Gate A"), item("2", "Gate B"), item("3", "Gate C")));
        final ArrayList<Entity> filtered = new ArrayList<Entity>(Arrays.asList(all.get(1)));
        final StringBuilder got = new StringBuilder();
        // The preselection holds key 3; filtered starts as just Gate B and is emptied by onReset.
        EntitySelectionDialog dialog = new EntitySelectionDialog(activity, all, new ArrayList<Entity>(Arrays.asList(item("3", "x"))), filtered,
                new EntitySelectionDialog.Listener() {
                    public void onSelected(ArrayList<Entity> list, String text) { got.append(list.size() + "|" + text + ";"); }
                    public void onReset() { filtered.clear(); got.append("reset;"); }
                    public void onDismiss() { got.append("dismiss;"); }
                });
        dialog.show();
        // The neutral button triggers the reset, after which the list shows all three items
        // instead of the single filtered one.
        click(DialogInterface.BUTTON_NEUTRAL);
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(3, list.getCount());
        // Checking Gate A adds to the key-3 choice that survived the reset, so OK reports two
        // items with their values joined by a comma, followed by the dismiss callback.
        list.performItemClick(null, 0, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("reset;2|Gate A, Gate C;dismiss;", got.toString());
    }

    /**
     * Depth-first search for the first ListView in a view tree. The loop's instanceof test stops
     * at leaf views, and null means no list was found.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Entity stub with a fixed key and value and a mutable selected flag.
     */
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
