/*
 * Launcher screen. On create it requests an FCM token if none is stored, attaches the
 * certificate-download fragment, finishes extra launcher instances, opens the local database at
 * version 64 and records camera presence and the saved locale. Navigation happens through a
 * handler message sent two seconds after permissions are settled: from onCreate below API 23,
 * otherwise from onResume once requestMissingPermissions finds nothing missing. The handler sends
 * the user to a dashboard when the stored login flag and a running ServiceIncident both hold, and
 * to login otherwise. Denied permissions show a dialog that offers the app settings or exit.
 */
package com.zenrano.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenrano.config.MediaFolders;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ALanguage;
import com.zenrano.ui.fragments.CertDownloadFragment;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceIncident;
import com.zenrano.sync.DeviceInfoTask;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivitySplash extends AppCompatActivity {

    private PrefsStore prefs;

    /**
     * If ServiceIncident is not running, the stored login flag is cleared first, so the dashboard
     * branch needs both a running service and a stored login. Both login-type branches open
     * ActTabletDashboard when AppHelper.isAppReady is true and ActAdminDashBoard otherwise.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!navigated) {
                boolean serviceRunning = AppUtils.isServiceRunning(ActivitySplash.this, ServiceIncident.class);
                if (!serviceRunning) prefs.setLoggedIn(serviceRunning);
                if (prefs.isLoggedIn() && serviceRunning) {
                    if (prefs.getCurrentLoginType().equals("admin")) {
                        Intent i = AppHelper.isAppReady(getApplicationContext()) ?
                                new Intent(getApplicationContext(), ActTabletDashboard.class) :
                                new Intent(getApplicationContext(), ActAdminDashBoard.class);
                        startActivity(i);
                    } else {
                        Intent i = AppHelper.isAppReady(getApplicationContext()) ?
                                new Intent(getApplicationContext(), ActTabletDashboard.class) :
                                new Intent(getApplicationContext(), ActAdminDashBoard.class);
                        startActivity(i);
                    }
                } else {
                    // DeviceInfoTask runs once, immediately, on its own thread while login opens.
                    new Thread(new DeviceInfoTask(getApplicationContext(), "")).start();
                    Intent i = new Intent(ActivitySplash.this, ActLogin.class);

                    startActivity(i);
                }
                // navigated is set after the first trip, so a second queued message, for example
                // one sent by a later onResume, does nothing.
                finish();
                navigated = true;
            }
            return true;
        }
    });

    private ImageView logoAnim;//app logo image
    /**
     * permissionDenied skips one permission request right after a result. permissionAsked is true
     * while the denied-permission dialog is up, so onResume does not request again behind it.
     */
    private boolean permissionDenied, permissionAsked, navigated;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        // The token arrives asynchronously and is stored only on success; a failure leaves it
        // empty, so the next launch asks again.
        if (TextUtils.isEmpty(prefs.getFcmRegistrationId())) {
            requestFirebaseToken();
        }

        CertDownloadFragment.newInstance(getSupportFragmentManager());

        // When the splash would start on top of an existing task from the launcher, it finishes
        // before setContentView, so none of the setup below runs for that instance.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return; //Do not activate if it's not root and the intent is  a MAIN action
            }
        }

        // Portrait is locked only while the app is not ready; once ready, the orientation is left
        // free.
        if (!AppHelper.isAppReady(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.splash);
        logoAnim = (ImageView) findViewById(R.id.app_logo);
        logoAnim.setBackgroundColor(Color.WHITE);
        permissionDenied = false;
        permissionAsked = false;
        navigated = false;

        // Runtime permissions do not exist below API 23, so navigation is scheduled here directly,
        // the same way requestMissingPermissions does when nothing is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            MediaFolders mediaFolders = new MediaFolders();
            handler.sendEmptyMessageDelayed(0, 2000);
        }

        // DatabaseManager must be initialized with this helper before any getInstance call
        // elsewhere. getWritableDatabase makes SQLiteOpenHelper run its create or upgrade step now
        // rather than on first use.
        DatabaseHelper myDbHelper = new DatabaseHelper(this, "IMSDB", null, 64);
        DatabaseManager.initializeInstance(myDbHelper);

        SQLiteDatabase db = myDbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select * from login", null);
        c.close();
        db.close();
        saveCameraAvailability();
        /*language*/
        applySavedLanguage();
    }

    private void requestFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                prefs.setFcmRegistrationId(instanceIdResult.getToken());
            }
        });
    }

    /**
     * FEATURE_CAMERA covers a back-facing camera and FEATURE_CAMERA_ANY covers any camera, so a
     * device with only a front camera still stores true.
     */
    private void saveCameraAvailability() {
        try {
            PackageManager packageManager = getPackageManager();
            boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean hasCameraFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            if (hasCamera || hasCameraFeature)
                prefs.setHasCamera(true);
            else
                prefs.setHasCamera(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only when a language was chosen earlier. Language and country both come from one code,
     * so "fr" becomes fr_FR, and the base context's resources are updated with it.
     */
    private void applySavedLanguage() {
        if (prefs.isLangSet()) {
            String langcode = new ALanguage().getLanguageCode(prefs.getLanguageCode());
            prefs.setLangSet(true);
            Resources res = getBaseContext().getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(langcode, langcode.toUpperCase());
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * The request code 123 must match the case in onRequestPermissionsResult. When
     * permissionDenied is true the request is skipped once and the flag is reset.
     */
    private void requestMissingPermissions() {
        List<String> missingPermissions = collectMissingPermissions();
        if (!missingPermissions.isEmpty()) {
            String[] permissionList = new String[missingPermissions.size()];
            permissionList = missingPermissions.toArray(permissionList);
            if (!permissionDenied)
                ActivityCompat.requestPermissions(ActivitySplash.this, permissionList, 123);
            permissionDenied = false;
        } else {
            MediaFolders mediaFolders = new MediaFolders();
            handler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    /**
     * Checks four permissions: phone state, external storage write, camera and audio recording;
     * only the ungranted ones are returned.
     */
    private List<String> collectMissingPermissions () {
        List<String> missingPermissions = new ArrayList<>();
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.CAMERA);
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        return missingPermissions;
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", ActivitySplash.this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Pending delayed messages are removed so navigation cannot fire after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        navigated = false;
        CleanupHelper.cleanup();
    }

    /**
     * The system dialog pauses the activity, and the result arrives before onResume. Setting
     * permissionDenied here makes that resume skip a new request if permissions are still missing,
     * or navigate if all were granted. An empty result array, from an interrupted request, shows
     * the denied dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0)
                    checkGrantResults(grantResults);
                else
                    showPermissionDeniedDialog();
                permissionDenied = true;
        }
    }

    /**
     * Counts the granted entries; any shortfall, such as 3 of 4 granted, shows the denied dialog.
     */
    private void checkGrantResults(int[] grantResults) {
        int permissionCount = 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionCount++;
            }
        }
        if (permissionCount != grantResults.length) showPermissionDeniedDialog();
    }

    /**
     * Both choices clear permissionAsked. Positive opens the app settings, and the onResume after
     * returning checks permissions again; negative finishes the splash.
     */
    private void showPermissionDeniedDialog() {
        new MessageDialog(ActivitySplash.this, getResources().getString(R.string.permission_msg), new MessageDialog.MessageListener() {
            @Override
            public void onPositive(Dialog dialog) {
                openAppSettings();
                permissionAsked = false;
            }

            @Override
            public void onNegative() {
                permissionAsked = false;
                finish();
            }
        }, false);
        permissionAsked = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks again on each resume unless the denied dialog is still pending.
            if (!permissionAsked) requestMissingPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Clearing the flag on pause means the skip set by a permission result lasts only
            // until the next pause.
            permissionDenied = false;
        }
    }
}
