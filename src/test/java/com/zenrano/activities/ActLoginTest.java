/*
 * Robolectric test of the login screen. With only a password typed, tapping login must show a
 * dialog whose message text is the username_required string. The text is read from the latest
 * dialog's platform message view.
 */
package com.zenrano.activities;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActLoginTest {

    @Test
    public void emptyUsernameShowsTheCodesMessage() {
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((TextView) login.findViewById(R.id.edtActLoginPassword)).setText("secret");
        login.findViewById(R.id.btnActLoginLogin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.username_required), message.getText().toString());
    }
}
