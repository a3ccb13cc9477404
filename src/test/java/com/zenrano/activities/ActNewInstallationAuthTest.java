/*
 * Robolectric test: tapping Authenticate with no password entered must raise a dialog whose
 * message equals password_required. The text is read from the latest dialog's standard message
 * view.
 */
package com.zenrano.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zenrano.imsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActNewInstallationAuthTest {

    @Test
    public void emptyPasswordShowsTheCodesMessage() {
        ActNewInstallationAuth auth = Robolectric.buildActivity(ActNewInstallationAuth.class).setup().get();
        auth.findViewById(R.id.btnAuthenticate).performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(auth.getString(R.string.password_required), message.getText().toString());
    }
}
