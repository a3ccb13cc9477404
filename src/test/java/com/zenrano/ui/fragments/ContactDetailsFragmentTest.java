/*
 * Seeds the shared database with one login row and one contact, opens the contact details screen
 * for that contact, and checks the name it shows and the screen the web action starts. The login
 * row's username holds the AesCipher-encrypted form of the same user name that is set in
 * PrefsStore.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zenrano.activities.ActContactDetails;
import com.zenrano.activities.ActMessageThread;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsFragmentTest {

    @Test
    public void showsContactAndChatOpensWebThread() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test re-initialises the DatabaseManager singleton on the Robolectric application,
        // so rows inserted here are what the activity later reads.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        new PrefsStore(app).setUserName("details-op");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues login = new ContentValues();
        login.put("username", AesCipher.encrypt("details-op"));
        // The operator's login row has chat_with_web_operator set to "1", and the last part of the
        // test expects the web action to open a message thread.
        login.put("chat_with_web_operator", "1");
        db.insert("login", null, login);
        ContentValues contact = new ContentValues();
        contact.put("contact_id", "31");
        contact.put("firstname", "Ann");
        contact.put("lastname", "Lee");
        contact.put("contact", "U_31");
        // The email and phone columns are stored as empty strings rather than left out, so the row
        // has a value in every contact column the test touches.
        contact.put("email", "");
        contact.put("cell_phone", "");
        contact.put("work_phone", "");
        db.insert("contact", null, contact);
        // Each openDatabase is paired with a closeDatabase before the activity is built, so the
        // screen opens its own handle.
        DatabaseManager.getInstance().closeDatabase();

        // contact_id "31" must match the inserted row, or the screen would have no contact to
        // show.
        Intent intent = new Intent(app, ActContactDetails.class).putExtra("contact_id", "31")
                .putExtra("device_id", "0").putExtra("is_contact", "contact");
        ActContactDetails screen = Robolectric.buildActivity(ActContactDetails.class, intent).setup().get();
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.name_txvw)).getText().toString());

        // The click must start an activity; otherwise getNextStartedActivity returns null and the
        // following getComponent call throws.
        screen.findViewById(R.id.web_action).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMessageThread.class.getName(), next.getComponent().getClassName());
        // The sender name is expected to be the first and last names joined by one space, the same
        // text the name view shows.
        assertEquals("Ann Lee", next.getStringExtra("SENDER_NAME"));
    }
}
