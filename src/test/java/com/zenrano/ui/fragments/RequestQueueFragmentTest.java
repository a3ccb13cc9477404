package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.zenrano.activities.ActRequestQueueTemp;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueFragmentTest {

    @Test
    public void queueListsARequestOfTheCurrentEvent() {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.initializeInstance2(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setStadiumId("3");
        prefs.setEventId("61");
        ContentValues v = new ContentValues();
        v.put("account_id", "3");
        v.put("event_id", "61");
        v.put("strike", "0");
        v.put("status_id", "0");
        v.put("is_draft", "0");
        v.put("for_whom", "Bo Chan");
        DatabaseManager.getInstance().openDatabase().insert("request", null, v);
        DatabaseManager.getInstance().closeDatabase();

        ActRequestQueueTemp act = Robolectric.buildActivity(ActRequestQueueTemp.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) act.findViewById(R.id.pull_to_refresh_listview);
        assertEquals(1, list.getAdapter().getCount());
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("Bo Chan", row.getString(row.getColumnIndex("for_whom")));
    }
}
