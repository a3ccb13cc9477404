package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.models.RequestFieldSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewRequestFragmentTest {

    private Application app;

    @Before
    public void openDatabase() {
        app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance2(new DatabaseHelper(app, "IMSDB", null, 64));
        // DatabaseManager keeps its first helper for the whole run, so rows of other tests stay.
        DatabaseManager.getInstance().openDatabase().delete("request_field_settings", null, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void saveWritesTheRequestRow() {
        ActNewRequestTemp act = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        ((EditText) act.findViewById(R.id.edtFromWhomNewRequest)).setText("Ann Lee");
        shadowOf(act).clickMenuItem(R.id.save);
        Cursor c = DatabaseManager.getInstance().openDatabase()
                .rawQuery("select status, is_draft from request where for_whom=?", new String[]{"Ann Lee"});
        c.moveToFirst();
        assertEquals("New", c.getString(0));
        assertEquals("0", c.getString(1));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void missingMandatoryTypeShowsTheCodesMessage() {
        new Gson().fromJson("{\"body\":[{\"id\":\"1\",\"field_type\":\"WHAT\",\"field_name_key\":\"WHAT_REQ_TYPE\","
                + "\"field_name\":\"Request type\",\"show_on_device\":\"YES\",\"is_mandatory\":\"YES\",\"is_delete\":\"0\"}]}",
                RequestFieldSettings.class).insertIntoDb();
        ActNewRequestTemp act = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        shadowOf(act).clickMenuItem(R.id.save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(act.getString(R.string.validation_please_select) + "Request type", message.getText().toString());
    }
}
