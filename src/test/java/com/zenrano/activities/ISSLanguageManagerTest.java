package com.zenrano.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zenrano.entity.LoginDataEntity;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ISSLanguageManagerTest {

    @Test
    public void pickedLanguageIsSavedAndReturnedAsLangCode() {
        // Opened for a result, as from the settings screen (no LOGIN_DATA).
        ISSLanguageManager screen = Robolectric.buildActivity(ISSLanguageManager.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listLanguages);
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.btnLanguageContinue).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("LANG_CODE", -1));
        assertEquals(1, new PrefsStore(screen).getLanguageCode());
    }

    @Test
    public void fromLoginWithoutAStoredDeviceGoesOnToDeviceSelection() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ISSLanguageManager.class);
        intent.putExtra("LOGIN_DATA", new LoginDataEntity());
        intent.putExtra("is_from_login_screen", true);
        ISSLanguageManager screen = Robolectric.buildActivity(ISSLanguageManager.class, intent).setup().get();
        screen.findViewById(R.id.btnLanguageContinue).performClick();
        assertEquals(ActDeviceSelection.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
