/*
 * Tests the contact list screen by seeding a login row, contacts and contact-to-facility links,
 * building ActContactList and counting the rows in its ListView adapter. The insert helper turns
 * alternating column and value arguments into one row. The first test also taps the remaining row
 * and checks the details intent. The second checks that a contact stored with only a first name
 * still appears.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.zenrano.activities.ActContactDetails;
import com.zenrano.activities.ActContactList;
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
public class ContactsFragmentTest {

    /**
     * Reads the arguments two at a time as column then value; for example ("contact_id", "9",
     * "facility_id", "2") becomes a row with two columns. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last key. The row id returned by insert is ignored, so
     * a failed insert shows up only as a wrong count later.
     */
    private static void insert(SQLiteDatabase db, String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        db.insert(table, null, values);
    }

    @Test
    public void listsFacilityContactsOnlyAndOpensTheTappedOne() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        new PrefsStore(app).setUserName("contacts-op");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The login row gives the user facility "2". Contact 9 is linked to facility 2 and contact
        // 10 to facility 5, so only contact 9 should be listed.
        insert(db, "login", "username", AesCipher.encrypt("contacts-op"), "device_server_id", "4", "facilities", "2");
        // Both contacts are flagged for display, available and not deleted, so the facility link
        // is the only difference between them.
        insert(db, "contact", "contact_id", "9", "device_id", "0", "firstname", "Ann", "lastname", "Lee",
                "display_on_device", "1", "available_status", "1", "deleted", "0");
        insert(db, "contact", "contact_id", "10", "device_id", "0", "firstname", "Bob", "lastname", "Ray",
                "display_on_device", "1", "available_status", "1", "deleted", "0");
        insert(db, "contact_facility_map", "contact_id", "9", "facility_id", "2");
        insert(db, "contact_facility_map", "contact_id", "10", "facility_id", "5");
        DatabaseManager.getInstance().closeDatabase();

        ActContactList screen = Robolectric.buildActivity(ActContactList.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pull_to_refresh_listview_contacts);
        // One row rather than two shows that the contact linked only to facility 5 was filtered
        // out.
        assertEquals(1, list.getAdapter().getCount());

        // Position 0 is the only row in the list. The test then checks the intent by the
        // contact_id extra, "9", and not by the id argument passed to the click.
        list.performItemClick(null, 0, 1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActContactDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("contact_id"));
        // The is_contact extra is expected to be "contact", the same value
        // ContactDetailsFragmentTest passes when it opens the details screen directly.
        assertEquals("contact", next.getStringExtra("is_contact"));
    }

    /** A contact stored with a first name only, and no title, is listed like any other (issue 36). */
    @Test
    public void listsAContactWithoutLastNameOrTitle() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        new PrefsStore(app).setUserName("contacts-first");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Facility "6" here matches the single facility link inserted below.
        insert(db, "login", "username", AesCipher.encrypt("contacts-first"), "device_server_id", "4", "facilities", "6");
        // No lastname or title column is given, so both are null in the stored row.
        insert(db, "contact", "contact_id", "21", "device_id", "0", "firstname", "Cher",
                "display_on_device", "1", "available_status", "1", "deleted", "0");
        insert(db, "contact_facility_map", "contact_id", "21", "facility_id", "6");
        DatabaseManager.getInstance().closeDatabase();

        ActContactList screen = Robolectric.buildActivity(ActContactList.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.pull_to_refresh_listview_contacts);
        // A count of one means the null last name and title did not keep the contact out of the
        // adapter.
        assertEquals(1, list.getAdapter().getCount());
    }
}
