/*
 * Drives the language picker under Robolectric in three settings: opened for a result, opened from
 * sign-in with login data, and reached from the dashboard menu. After each pick it checks the
 * returned code and saved preference, the next screen, or the localized action bar titles. The
 * assertions show that list position 1 gives French titles and position 0 gives English ones.
 * Sign-in and backend state come from the SignInTest and ServiceTasksTest helpers, so those run
 * before any screen is read.
 */
package com.zenrano.activities;

import static com.zenrano.services.ServiceTasksTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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


@RunWith(RobolectricTestRunner.class)
public class ISSLanguageManagerTest {

    @Test
    public void pickedLanguageIsSavedAndReturnedAsLangCode() {
        // Opened for a result, as from the settings screen (no LOGIN_DATA).
        ISSLanguageManager screen = Robolectric.buildActivity(ISSLanguageManager.class).setup().get();
        // Clicking row 1 selects the second language. Continue then finishes the screen with
        // RESULT_OK and LANG_CODE 1, and it also stores 1 in the preferences. The default of -1
        // makes a missing extra fail the check instead of matching.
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
        // An empty LoginDataEntity plus the from-login flag puts the screen on its sign-in path.
        // Fresh test preferences hold no device, so Continue starts device selection rather than
        // finishing with a result.
        intent.putExtra("LOGIN_DATA", new LoginDataEntity());
        intent.putExtra("is_from_login_screen", true);
        ISSLanguageManager screen = Robolectric.buildActivity(ISSLanguageManager.class, intent).setup().get();
        screen.findViewById(R.id.btnLanguageContinue).performClick();
        assertEquals(ActDeviceSelection.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The application instance is created per test and is only used to seed sign-in preferences
     * for the dashboard test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private static String title(Activity screen) {
        // The title is read from the support action bar, so this only works for AppCompat screens.
        // Trimming makes padding in the translated strings irrelevant.
        return ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString().trim();
    }

    @Test
    public void francaisAtSignInShowsTheDashboardAndTheLoginInFrench() throws Exception {
        // login returns the language screen shown after sign-in, and row 1 picks French before
        // continuing.
        shadowOf((ListView) SignInTest.login("officer1", "secret1").findViewById(R.id.listLanguages)).performItemClick(1);
        Activity dashboard = SignInTest.continueFromLanguage();
        assertEquals("Tableau de bord", title(dashboard));
        shadowOf(dashboard).clickMenuItem(R.id.menu_logout_admin_dashboard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity login = SignInTest.next(ActLogin.class);
        assertEquals("Connexion", title(login));
        assertEquals("Se connecter", ((TextView) login.findViewById(R.id.btnActLoginLogin)).getText().toString());
    }

    @Test
    public void dashboardMenuSwitchesToFrenchAndBackToEnglish() throws Exception {
        signIn(app);
        ActivityController<ActAdminDashBoard> dashboard = Robolectric.buildActivity(ActAdminDashBoard.class).setup();
        List<String> titles = new ArrayList<>();
        // The loop picks 1 and then 0, so one run checks the switch to French and the switch back.
        // The titles list records the dashboard title after each switch, in that order.
        for (int language : new int[] {1, 0}) {
            shadowOf(dashboard.get()).clickMenuItem(R.id.menu_change_language);
            // The dashboard starts the picker for a result. That same intent both builds the
            // picker and is handed back with receiveResult, so the request matches what the
            // dashboard is waiting for.
            Intent asked = shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
            ISSLanguageManager screen = Robolectric.buildActivity(ISSLanguageManager.class, asked).setup().get();
            shadowOf((ListView) screen.findViewById(R.id.listLanguages)).performItemClick(language);
            screen.findViewById(R.id.btnLanguageContinue).performClick();
            // Robolectric does not pass results between separately built activities, so the
            // picker's code and intent are delivered to the dashboard by hand.
            shadowOf(dashboard.get()).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // Idling the main looper runs any work the dashboard posted on receiving the result
            // before its title is read.
            shadowOf(Looper.getMainLooper()).idle();
            titles.add(title(dashboard.get()));
        }
        assertEquals(Arrays.asList("Tableau de bord", "Dashboard"), titles);
    }

}
