/*
 * Saves a request through the new-request form and checks that the queue lists it and that its
 * details page shows the entered name. Server-style field settings are inserted first so the
 * details page has a "Requested by" field to show. The queue's item click only records an intent,
 * so the test builds the details page from that intent itself. shows then searches the page's view
 * tree for the text.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.activities.ActRequestDetailsPage;
import com.zenrano.activities.ActRequestQueueTemp;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueFragmentTest {

    @Test
    public void requestSavedOnTheDeviceIsListedAndOpens() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        // The venue and event ids are set before the form is built and saved.
        prefs.setStadiumId("3");
        prefs.setEventId("61");
        // The details page shows the fields the server's settings name.
        new Gson().fromJson("{\"body\":[{\"id\":\"3\",\"field_type\":\"WHAT\",\"field_name_key\":\"WHAT_REQ_BY\","
                + "\"field_name\":\"Requested by\",\"show_on_device\":\"YES\",\"is_mandatory\":\"NO\",\"is_delete\":\"0\"}]}",
                RequestFieldSettings.class).insertIntoDb();
        // The form is built only after the field settings are in the database.
        ActNewRequestTemp form = Robolectric.buildActivity(ActNewRequestTemp.class).setup().get();
        ((EditText) form.findViewById(R.id.edtFromWhomNewRequest)).setText("Bo Chan");
        // Saving goes through the form's save menu item, as a user's tap would.
        shadowOf(form).clickMenuItem(R.id.save);

        ActRequestQueueTemp act = Robolectric.buildActivity(ActRequestQueueTemp.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) act.findViewById(R.id.pull_to_refresh_listview);
        // Exactly one row: the request saved just above.
        assertEquals(1, list.getAdapter().getCount());
        // A null view is enough here because only the position reaches the click listener, which
        // starts the details screen.
        list.performItemClick(null, 0, 0);
        // Robolectric records the started intent rather than running it, so the page is built here
        // from getNextStartedActivity.
        ActRequestDetailsPage page = Robolectric.buildActivity(ActRequestDetailsPage.class,
                shadowOf(act).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(page.getWindow().getDecorView(), "Bo Chan"));
    }

    /**
     * Depth-first search. A TextView matches when its text equals the given string exactly, and
     * the search stops at the first match. For example, "Bo Chan" matches a view showing "Bo Chan"
     * but not one showing "Bo Chan (visitor)".
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        // The instanceof test in the loop condition ends the loop at once for leaf views, so only
        // ViewGroups have their children searched.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
