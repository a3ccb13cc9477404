/*
 * Checks that the quick-reply popup of ActMessagingReply stores a typed reply in the messages
 * table. The reply goes to the sender chat id from the launching intent and comes from the
 * device's own chat id. openReply seeds the preferences and a login row, builds the screen and
 * returns the dialog of the fragment tagged "ReplyMessageFragment". assertReplyStored then reads
 * back the first message to web_3_user_9. The second test first taps send twice on an empty field,
 * and the reply typed after that must still reach the sender.
 */
package com.zenrano.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.zenrano.activities.ActMessagingReply;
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
public class ReplyMessageFragmentTest {

    @Test
    public void quickReplyIsStoredForTheSender() {
        Dialog dialog = openReply();
        ((EditText) dialog.findViewById(R.id.edtReplyMessagingPopUp)).setText("On my way");
        dialog.findViewById(R.id.imgViewSendReplyMessagingPopUp).performClick();
        assertReplyStored();
    }

    @Test
    public void replyAfterEmptySendsStillGoesToTheSender() {
        Dialog dialog = openReply();
        // Two empty sends, each followed by idling the main looper so that whatever the tap posted
        // runs before the next step.
        for (int i = 0; i < 2; i++) {
            dialog.findViewById(R.id.imgViewSendReplyMessagingPopUp).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) dialog.findViewById(R.id.edtReplyMessagingPopUp)).setText("On my way");
        dialog.findViewById(R.id.imgViewSendReplyMessagingPopUp).performClick();
        assertReplyStored();
    }

    private static Dialog openReply() {
        Application app = RuntimeEnvironment.getApplication();
        // The manager must be initialized before any openDatabase call, because the login insert
        // below and the query in assertReplyStored both go through it.
        DatabaseManager.initializeInstance(new DatabaseHelper(app, "IMSDB", null, 64));
        PrefsStore prefs = new PrefsStore(app);
        prefs.setUserName("reply-op");
        prefs.setChatId("device_3_android_12");
        ContentValues login = new ContentValues();
        // The login row holds the user name passed through AesCipher.encrypt, while the
        // preferences hold the same name in plain text.
        login.put("username", AesCipher.encrypt("reply-op"));
        login.put("chat_from_web_to_device", "0");
        login.put("chat_with_web_operator", "1");
        DatabaseManager.getInstance().openDatabase().insert("login", null, login);
        DatabaseManager.getInstance().closeDatabase();

        // SENDER_CHAT_ID becomes the to_id that assertReplyStored queries for; SENDER_NAME and
        // MESSAGE describe the incoming message being answered.
        Intent intent = ActMessagingReply.createIntent(app).putExtra("SENDER_CHAT_ID", "web_3_user_9")
                .putExtra("SENDER_NAME", "Ann Lee").putExtra("MESSAGE", "Status?");
        ActMessagingReply screen = Robolectric.buildActivity(ActMessagingReply.class, intent).setup().get();
        // setup() has already run the screen's lifecycle, so the fragment can be found by its tag
        // and its dialog is the one on screen.
        return ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ReplyMessageFragment")).getDialog();
    }

    private static void assertReplyStored() {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select from_id, message_text from messages where to_id='web_3_user_9'", null);
        // moveToFirst returns false when no row was stored for that recipient, which fails the
        // test.
        assertTrue(c.moveToFirst());
        // from_id must be the chat id set in the preferences, "device_3_android_12", not the
        // sender's.
        assertEquals("device_3_android_12", c.getString(0));
        assertEquals("On my way", c.getString(1));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }
}
