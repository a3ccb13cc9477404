package com.zenrano.ui.fragments;

import static com.zenrano.services.ServiceTasksTest.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.activities.SignInTest;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;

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
        DatabaseManager.getInstance().openDatabase().delete("request", null, null); // unsynced, it would stop a sign-in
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
    public void signedInFormChecksTheSeededMandatoryFieldAndSavesWithAPhone() throws Exception {
        SignInTest.signIn("officer1", "secret1");
        ActNewRequestTemp act = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        ((EditText) act.findViewById(R.id.edtPhoneNewRequest)).setText("5550100199");
        shadowOf(act).clickMenuItem(R.id.save);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(act.getString(R.string.validation_please_select) + "Request type", message.getText().toString());
        ((Spinner) act.findViewById(R.id.spnRequestTypeNewRequest)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) act.findViewById(R.id.edtFromWhomNewRequest)).setText("Bo Chen");
        shadowOf(act).clickMenuItem(R.id.save);
        assertEquals("5550100199", value("select phone_no from request where for_whom='Bo Chen'"));
    }
}
