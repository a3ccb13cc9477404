package com.zenrano.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceMessaging;
import com.zenrano.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadFragmentTest {

    @Test
    public void sendStoresTrimmedTextAsOutgoingRow() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance2(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setUserName("thread-op");
        ContentValues login = new ContentValues();
        login.put("username", AesCipher.encrypt("thread-op"));
        login.put("chat_from_web_to_device", "0");
        login.put("chat_with_web_operator", "1");
        DatabaseManager.getInstance().openDatabase().insert("login", null, login);
        DatabaseManager.getInstance().closeDatabase();

        // The screen binds ServiceMessaging; the host hands it the running service's binder.
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServiceMessaging.class), service.onBind(null));
        Intent intent = new Intent(app, ActMessageThread.class)
                .putExtra("SENDER_CHAT_ID", "web_3_user_21").putExtra("SENDER_NAME", "Ann Lee");
        ActMessageThread thread = Robolectric.buildActivity(ActMessageThread.class, intent).setup().get();
        ((EditText) thread.findViewById(R.id.input)).setText("  Gate 4 is open ");
        thread.findViewById(R.id.btnSend).performClick();

        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select message_text, sync_to_server from messages where to_id='web_3_user_21'", null);
        assertTrue(c.moveToFirst());
        assertEquals("Gate 4 is open", c.getString(0));
        assertEquals("1", c.getString(1));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
