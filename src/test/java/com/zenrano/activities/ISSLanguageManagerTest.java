package com.zenrano.activities;

import static com.zenrano.services.ServiceTasksTest.signIn;
import static com.zenrano.services.ServiceTasksTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.entity.LoginDataEntity;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubbackend.StubBackend;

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

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity current;

    /** The screen on top: each activity the app starts is built as the system would build it. */
    private Activity follow() {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return current;
    }

    private static String title(Activity screen) {
        return ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString().trim();
    }

    @Test
    public void francaisAtSignInShowsTheDashboardAndTheLoginInFrench() throws Exception {
        StubBackend.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        current = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        waitFor(() -> follow() instanceof ActLogin, 15);
        ((TextView) current.findViewById(R.id.edtActLoginUsername)).setText("officer1");
        ((TextView) current.findViewById(R.id.edtActLoginPassword)).setText("secret1");
        ((TextView) current.findViewById(R.id.edtNameActLogin)).setText("Gate A");
        current.findViewById(R.id.btnActLoginLogin).performClick();
        waitFor(() -> follow() instanceof ISSLanguageManager, 15);
        shadowOf((ListView) current.findViewById(R.id.listLanguages)).performItemClick(1);
        current.findViewById(R.id.btnLanguageContinue).performClick();
        waitFor(() -> follow() instanceof ActDeviceSelection && ((ListView) current.findViewById(R.id.listview)).getCount() == 2, 15);
        pick(R.id.listview);
        waitFor(() -> follow() instanceof ActSelectRunningEvent && ((ListView) current.findViewById(R.id.lstEventSelection)).getCount() == 2, 15);
        pick(R.id.lstEventSelection);
        waitFor(() -> follow() instanceof ActAdminDashBoard, 15);
        assertEquals("Tableau de bord", title(current));
        shadowOf(current).clickMenuItem(R.id.menu_logout_admin_dashboard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> follow() instanceof ActLogin, 5);
        assertEquals("Connexion", title(current));
        assertEquals("Se connecter", ((TextView) current.findViewById(R.id.btnActLoginLogin)).getText().toString());
    }

    @Test
    public void dashboardMenuSwitchesToFrenchAndBackToEnglish() throws Exception {
        signIn(app);
        ActivityController<ActAdminDashBoard> dashboard = Robolectric.buildActivity(ActAdminDashBoard.class).setup();
        List<String> titles = new ArrayList<>();
        for (int language : new int[] {1, 0}) {
            shadowOf(dashboard.get()).clickMenuItem(R.id.menu_change_language);
            Intent asked = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
            ISSLanguageManager screen = Robolectric.buildActivity(ISSLanguageManager.class, asked).setup().get();
            shadowOf((ListView) screen.findViewById(R.id.listLanguages)).performItemClick(language);
            screen.findViewById(R.id.btnLanguageContinue).performClick();
            shadowOf(dashboard.get()).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            titles.add(title(dashboard.get()));
        }
        assertEquals(Arrays.asList("Tableau de bord", "Dashboard"), titles);
    }

    private void pick(int listId) {
        ListView list = (ListView) current.findViewById(listId);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(current).clickMenuItem(R.id.menu_save_event);
    }
}
