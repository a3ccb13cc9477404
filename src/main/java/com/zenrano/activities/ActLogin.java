/*
 * Signs a user in against the server, or offline against stored login rows when there is no
 * network, and then moves to the language screen. A click on login, or the keyboard action of the
 * device name field, calls login, which validates the inputs, saves the remembered username and
 * posts the credentials. A success reply is parsed into a LoginDataEntity whose values go to the
 * database and to the userSession inherited from BaseActivity. Network changes start the
 * certificate download fragment again through a receiver that initViews registers and onDestroy
 * unregisters.
 */
package com.zenrano.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database.IncidentDbQueries;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.ui.fragments.CertDownloadFragment;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.services.DeviceTokenUpdateTask;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.sync.DeviceInfoTask;
import com.zenrano.tasks.AppVersionUpdater;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.UnsyncedDataChecker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActLogin extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Set in initViews. login, loginOffline and onLoginSuccess read them, so they must exist
     * before any of those runs.
     */
    private EditText usernameField, passwordField, deviceNameField;
    private CheckBox rememberCheckBox;

    /**
     * Fires on each connectivity or Wi-Fi state broadcast. When a network is up and the screen is
     * not closing, it calls CertDownloadFragment.newInstance again with this activity's fragment
     * manager.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.isNetworkConnected(context) && !isFinishing()) {
                CertDownloadFragment.newInstance(getSupportFragmentManager());
            }
        }
    };

    /**
     * Overrides the base class hook with no body, so status changes do nothing on this screen.
     */
    @Override
    protected void onStatusChanged(boolean status) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The certificate download fragment is started at creation too, not only when the receiver
        // sees a network change.
        CertDownloadFragment.newInstance(getSupportFragmentManager());
        setContentView(R.layout.login);
        initViews();
    }

    /**
     * Prepares the screen: it marks the session logged out, shows the version, wires the
     * listeners, restores the remembered username and registers the network receiver. Any
     * exception is only printed, and the steps after it are skipped.
     */
    private void initViews() {
        try {
            actionBar.setDisplayShowHomeEnabled(false);
            setScreenTitle(getResources().getString(R.string.act_title_login));
            // Each visit to this screen clears the logged-in flag, so that only onLoginSuccess or
            // loginOffline sets it again.
            userSession.setLoggedIn(false);

            TextView txtVersionNumber = (TextView) findViewById(R.id.txtVersionNumber);
            // The label and the version name are joined with no separator, so any spacing has to
            // be in the label string.
            String appVersion = getString(R.string.label_app_version).concat(getString(R.string.version_name));
            txtVersionNumber.setText(appVersion);

            usernameField = (EditText) findViewById(R.id.edtActLoginUsername);
            passwordField = (EditText) findViewById(R.id.edtActLoginPassword);
            deviceNameField = (EditText) findViewById(R.id.edtNameActLogin);
            Button loginButton = (Button) findViewById(R.id.btnActLoginLogin);
            loginButton.setOnClickListener(this);

            rememberCheckBox = (CheckBox) findViewById(R.id.chkRememberUserName);
            // Only the device name field gets the editor listener, so its keyboard action starts
            // login while the other fields keep their default behaviour.
            deviceNameField.setOnEditorActionListener(this);

            String username = userSession.getRememberUsername();

            usernameField.setText(username);

            // A non-empty remembered name ticks the checkbox and puts the cursor after the trimmed
            // name; the same cursor placement is repeated just below for any value.
            if (!TextUtils.isEmpty(username)) {
                rememberCheckBox.setChecked(true);
                usernameField.setSelection(username.trim().length());
            }
            usernameField.setSelection(userSession.getRememberUsername().trim().length());

            // With a remembered name, focus goes straight to the password field.
            if (!TextUtils.isEmpty(userSession.getRememberUsername())) {
                passwordField.requestFocus();
            }

            ImageView imageView = (ImageView) findViewById(R.id.imgvw_logo);
            imageView.setBackgroundColor(Color.WHITE);

            // Both actions are registered, so the receiver fires on either a connectivity change
            // or a Wi-Fi state change.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(networkReceiver, intentFilter);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login button is handled; other ids do nothing.
        switch (v.getId()) {
            case R.id.btnActLoginLogin:
                login(v.getContext());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home item finishes the screen, though initViews hides the home icon.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the inputs, saves the remembered username and posts the trimmed credentials with
     * the device ids; the Volley listeners handle the reply or the error. With no network the
     * request is never queued, and loginOffline checks the stored rows instead. The loading dialog
     * is dismissed on each of these paths before any message appears.
     */
    private void login(final Context context) {
        if (!validateInputs()) {
            return;
        }
        saveUsername();
        final LoadingDialog loadingDialog = new LoadingDialog(context, getResources().getString(R.string.validating_credentials));
        // The username is trimmed and lowercased, so " Guard1 " is sent as "guard1"; the password
        // is only trimmed and keeps its case.
        final String username = usernameField.getText().toString().trim().toLowerCase();
        final String password = passwordField.getText().toString().trim();
        final String url = "https://api.isscommand.com" + getString(R.string.url_login);//login url

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("udid", AppUtils.getDeviceId(context));
        params.put("android_id", AppUtils.getAndroidId(context));
        params.put("is_migrated", "1");
        // Only the parameter names are logged, not their values.
        Logger2.info("Login", url + " Params : " + params.keySet());
        NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loadingDialog.dismissSafely();
                        try {
                            Logger2.info("test", "Login statuscode:-" + response.optString("statuscode"));
                            // Only statuscode 1000 parses the body. 1001, 1002 and every other
                            // code show the reply's errormessage in the same way.
                            String statuscode = response.optString("statuscode");
                            if (statuscode.equals("1000")) {
                                // getJSONObject, getString and getJSONArray throw when a key is
                                // missing, and parseInt throws on a non-numeric
                                // advance_note_editor. Any of these lands in the outer catch,
                                // which shows the connection error toast and does not log in.
                                JSONObject body = response.getJSONObject("body");//fetching Body JSON Object
                                JSONObject device_permission = body.getJSONObject("device_permission");//fetching Device Permission JSON Object

                                LoginDataEntity loginDataEntity = new LoginDataEntity();
                                //body
                                loginDataEntity.setUsername(username.toLowerCase());
                                loginDataEntity.setPassword(password);
                                loginDataEntity.setStadium_id(body.optString("stadium_id"));
                                //device permission

                                loginDataEntity.setLocation(device_permission.optString("location"));
                                loginDataEntity.setSection(device_permission.optString("section"));
                                loginDataEntity.setRow_seat(device_permission.optString("row_seat"));
                                loginDataEntity.setVideo(device_permission.optString("video"));
                                loginDataEntity.setAudio(device_permission.optString("audio"));
                                loginDataEntity.setPhoto(device_permission.optString("photo"));
                                loginDataEntity.setNote(device_permission.optString("note"));
                                loginDataEntity.setSignature(device_permission.optString("device_signature_uploading"));
                                loginDataEntity.setAdmin_device_detail(device_permission.optString("administrator_device_incident_details"));
                                loginDataEntity.setDevice_clear_message_task(device_permission.optString("device_clear_message_task"));
                                loginDataEntity.setChat_with_device_operator(device_permission.optString("chat_with_device_operator"));
                                loginDataEntity.setChat_with_device_admin(device_permission.optString("chat_with_device_admin"));
                                loginDataEntity.setChat_with_web_operator(device_permission.optString("chat_with_web_operator"));
                                loginDataEntity.setChat_from_web_to_device(device_permission.optString("chat_from_web_to_device"));
                                loginDataEntity.setDate_format(device_permission.optString("date_format"));
                                loginDataEntity.setTime_format(device_permission.optString("time_format"));
                                loginDataEntity.setDevice_type(body.optString("device_type"));
                                loginDataEntity.setDevice_status(body.optString("device_status"));
                                loginDataEntity.setDevice_auto_approve(body.optString("device_auto_approve"));
                                loginDataEntity.setAuto_approve_inc(body.optString("auto_approve_inc"));
                                loginDataEntity.setDevice_server_id(body.optString("device_server_id"));
                                loginDataEntity.setDevice_name(body.optString("device_name"));
                                loginDataEntity.setAccess_token(body.optString("access_token"));
                                loginDataEntity.setDeviceAdmin(device_permission.optString("device_admin_username"));
                                loginDataEntity.setDevicePass(device_permission.optString("device_admin_password"));
                                loginDataEntity.setAuthentication_password(device_permission.optString("authentication_password"));
                                // optInt gives 0 for a missing or non-numeric value; grab_and_go
                                // and the view flags only state that default explicitly.
                                loginDataEntity.setAuto_approve_requests(device_permission.optInt("auto_approve_requests"));
                                loginDataEntity.setGrab_and_go(device_permission.optInt("grab_and_go", 0));
                                loginDataEntity.setAuthFlag(body.optString("authentication_flag"));
                                loginDataEntity.setDevice_can_create_incident(body.optInt("device_can_create_incident"));
                                loginDataEntity.setDevice_can_create_request(body.optInt("device_can_create_request"));
                                loginDataEntity.setDevice_auto_approve_request(body.optInt("device_auto_approve_request"));
                                loginDataEntity.setCan_view_incident(body.optInt("can_view_incident", 0));
                                loginDataEntity.setCan_view_request(body.optInt("can_view_request", 0));
                                loginDataEntity.approved_app_version = body.getString("version_detail");
                                loginDataEntity.can_use_advance_editor = Integer.parseInt(body.getString("advance_note_editor"));
                                loginDataEntity.setDevice_24_7_event_mode(device_permission.optString("device_24_7_event_mode"));
                                loginDataEntity.setDevice_event_mode(device_permission.optString("device_event_mode"));
                                // A missing mapping falls back to "0", the same default used when
                                // it is compared and stored below.
                                loginDataEntity.setLocation_section_mapping(device_permission.optString("location_section_mapping", "0"));
                                // Disclaimers default to an empty string and are trimmed, so a
                                // missing key and a blank one end up the same.
                                loginDataEntity.setDisclaimer(body.optString("disclaimer", "").trim());
                                loginDataEntity.setInc_signature_disclaimer(body.optString("inc_signature_disclaimer", "").trim());
                                loginDataEntity.setMedical_details_disclaimer(body.optString("medical_details_disclaimer", "").trim());
                                loginDataEntity.setPolice_details_disclaimer(body.optString("police_details_disclaimer", "").trim());
                                loginDataEntity.setWitness_details_disclaimer(body.optString("witness_details_disclaimer", "").trim());
                                // Joins the facility_id values with commas. isNull on the index
                                // past the end is true, so no comma trails:
                                // [{facility_id:3},{facility_id:7}] gives "3,7", and an empty
                                // array gives an empty string.
                                JSONArray facilityArray = body.getJSONArray("facility");
                                StringBuilder facilityBldr = new StringBuilder();
                                for (int i = 0, len = facilityArray.length(); i < len; i++) {
                                    facilityBldr.append(facilityArray.getJSONObject(i).optString("facility_id"));
                                    if (!facilityArray.isNull(i + 1)) {
                                        facilityBldr.append(",");
                                    }
                                }
                                loginDataEntity.setFacility(facilityBldr.toString());
                                loginDataEntity.setAuto_approve_inc(body.optString("auto_approve_inc"));
                                try {
                                    AppHelper helper = new AppHelper(context);
                                    String locationMappingStatus = userSession.getLinkedLocationSectionMapping();
                                    // The location tables are cleared only when a mapping was
                                    // stored before and differs from the server's, for example a
                                    // stored "1" against a reply of "0". An empty stored value, as
                                    // on a first login, clears nothing.
                                    if (!TextUtils.isEmpty(locationMappingStatus) && !locationMappingStatus.equalsIgnoreCase(device_permission.optString("location_section_mapping", "0"))) {
                                        helper.clearLocationTables();
                                    }
                                    // The new value is stored after the comparison, so the next
                                    // login compares against this one.
                                    userSession.setLinkedLocationSectionMapping(device_permission.optString("location_section_mapping", "0"));
                                    userSession.setUserType(device_permission.optInt("user_type"));
                                    userSession.setEditMode(device_permission.optInt("edit_mode"));
                                    userSession.setIncidentEditAccess(device_permission.optInt("incident_edit_access"));
                                    userSession.setPrefilledSectionsMode(device_permission.optInt("prefilled_sections_mode"));
                                    userSession.setRequestQueueSetting(device_permission.optInt("request_queue_setting"));
                                    // When no login exists for this stadium id, unsynced records
                                    // block the switch: the message is shown and the user stays on
                                    // this screen. With nothing unsynced, all incident tables are
                                    // emptied before the login is saved.
                                    if (!helper.hasLogin(body.optString("stadium_id"))) {
                                        if (new UnsyncedDataChecker().hasUnsyncedRecords()) {
                                            helper.showMessage(getResources().getString(R.string.unsynced_data_found_message));
                                        } else {
                                            //Remove old data from database when a new stadium is selected and there is no unsynced data
                                            IncidentDbQueries.clearAllTables();
                                            onLoginSuccess(loginDataEntity);
                                        }
                                    } else {
                                        onLoginSuccess(loginDataEntity);
                                    }
                                } catch (Exception e) {
                                    // A failure in these steps only prints the trace and shows a
                                    // generic error toast.
                                    e.printStackTrace();
                                    Toast.makeText(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                                }
                            } else if (statuscode.equals("1001")) {

                                String errormessage = response.optString("errormessage");
                                AppUtils.postItem(context, getResources().getString(R.string.app_name), errormessage);
                            } else if (statuscode.equals("1002")) {

                                String errormessage = response.optString("errormessage");
                                AppUtils.postItem(context, getResources().getString(R.string.app_name), errormessage);
                            } else {//any other status code
                                String errormessage = response.optString("errormessage");
                                AppUtils.postItem(context, getResources().getString(R.string.app_name), errormessage);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Any Volley error, a missing connection included, ends with the same connection error
            // toast; the offline check is not tried from here.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.warn("actLogin", "Login Error:-" + error.toString());
                boolean auhFail = error instanceof NoConnectionError;
                loadingDialog.dismissSafely();
                Toast.makeText(context, getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            }
        });
        request.setContext(this);
        if (AppUtils.isNetworkConnected(context)) {
            RequestQueues.reset();
            RequestQueues.getRequestQueue(getApplicationContext()).add(request);
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The username passed here is already trimmed and lowercased, so the stored names are
            // compared in that form.
            loginOffline(context, username, password);
        }
    }

    /**
     * When the box is ticked, stores the raw field text, neither trimmed nor lowercased; otherwise
     * stores an empty string, which initViews treats as no remembered name. It runs in login and
     * again in onLoginSuccess.
     */
    private void saveUsername() {
        if (rememberCheckBox.isChecked()) {
            userSession.setRememberUsername(usernameField.getText().toString());
        } else {
            userSession.setRememberUsername("");
        }
    }

    /**
     * Used when needsAuthentication is true. Unlike openMainScreen, it sends no
     * is_from_login_screen extra; FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
     * language screen in the task.
     */
    private void openNextScreen(LoginDataEntity loginDataEntity) {
        Intent intent = new Intent(this, ISSLanguageManager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LOGIN_DATA", loginDataEntity);
        startActivity(intent);
        closeScreen();
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Checks the typed credentials against login rows with a non-blank device_server_id,
     * decrypting the stored username and password with AesCipher. Nothing is compared unless
     * offline login is enabled in the session and at least one such row exists; otherwise the
     * connection error toast is shown. A full match fills the session from that row, opens the
     * language screen with an empty LoginDataEntity and stops the scan.
     */
    private void loginOffline(Context context, String username, String password) {
        DatabaseManager db = DatabaseManager.getInstance();
        String query = "select * from  login where device_server_id IS NOT NULL AND trim(device_server_id) != ''";
        Cursor result = db.openDatabase().rawQuery(query, null);

        if (result.moveToFirst() && userSession.isOfflineLoginEnabled()) {
            do {
                String storedUserName = AesCipher.decrypt(result.getString(result.getColumnIndex("username")));
                // A matching name with a wrong password shows the invalid password message and the
                // scan goes on. When the last row holds a different name, the connection error
                // toast is shown.
                if (storedUserName.equals(username)) {
                    String storedPassword = AesCipher.decrypt(result.getString(result.getColumnIndex("password")));
                    if (storedPassword.equals(password)) {
                        userSession.setLoggedIn(true);
                        String device_type = result.getString(result.getColumnIndex("device_type"));
                        userSession.setUserName(username);
                        userSession.setDeviceType(device_type);
                        userSession.setDeviceName(result.getString(result.getColumnIndex("device_name")));
                        userSession.setStadiumId(result.getString(result.getColumnIndex("stadium_id")));
                        userSession.setDeviceId(result.getString(result.getColumnIndex("device_server_id")));
                        userSession.setDeviceUsername(deviceNameField.getText().toString().trim());
                        userSession.setAccessToken(result.getString(result.getColumnIndex("access_token")));
                        Intent intent = new Intent(context, ISSLanguageManager.class);
                        LoginDataEntity loginDataEntity = new LoginDataEntity();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("is_from_login_screen", true);
                        intent.putExtra("LOGIN_DATA", loginDataEntity);
                        // closeScreen runs before startActivity here, the reverse of the order in
                        // openMainScreen.
                        closeScreen();
                        startActivity(intent);
                        break;
                    } else {
                        AppUtils.postItem(context, getResources().getString(R.string.app_name), getResources().getString(R.string.invalid_password));
                    }
                } else if (result.isLast()) {
                    Toast.makeText(context, getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
                }
            } while (result.moveToNext());
        } else {
            Toast.makeText(context, getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
        }
        // The cursor and the DatabaseManager database are closed once the scan ends.
        result.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Posts a message and focuses the first empty field, then returns false. The username is
     * tested trimmed and the password untrimmed, so a password of only spaces passes and is sent
     * as an empty string.
     */
    private boolean validateInputs() {
        if (usernameField.getText().toString().trim().length() <= 0) {
            AppUtils.postItem(this, getResources().getString(R.string.app_name), getResources().getString(R.string.username_required));
            usernameField.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(passwordField.getText())) {
            AppUtils.postItem(this, getResources().getString(R.string.app_name), getResources().getString(R.string.password_required));
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the device name field's editor action starts login and consumes the event; any
        // other view returns false and gets the default handling.
        switch (v.getId()) {
            case R.id.edtNameActLogin:
                login(v.getContext());
                return true;
        }
        return false;
    }

    /**
     * True only when the reply's authentication flag equals "1" and the session reports not
     * authenticated; in that case the flag is written as false.
     */
    private boolean needsAuthentication(LoginDataEntity entity) {
        if (TextUtils.equals("1", entity.getAuthFlag()) && !userSession.isAuthenticated()) {
            userSession.setAuthenticated(false);
            return true;
        }
        return false;
    }

    /**
     * Used when no extra authentication is needed. It passes the login data, marks
     * is_from_login_screen as true and finishes this screen.
     */
    private void openMainScreen(LoginDataEntity loginDataEntity) {
        Intent intent = new Intent(this, ISSLanguageManager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LOGIN_DATA", loginDataEntity);
        intent.putExtra("is_from_login_screen", true);
        startActivity(intent);
        finish();
    }

    /**
     * Saves the login row, copies its values into the session, opens the next screen and starts
     * follow-up work. The entity built from the device_type column and value decides the write: a
     * non-empty username on it updates the row matched by device_type, and otherwise a new row is
     * inserted. Session values are set before navigation, and the device username is the trimmed
     * text of the device name field.
     */
    private void onLoginSuccess(LoginDataEntity loginDataEntity) {
        userSession.setLoggedIn(true);
        saveUsername();
        LoginDataEntity otherLoginEntity = new LoginDataEntity("device_type", loginDataEntity.getDevice_type());
        if (!TextUtils.isEmpty(otherLoginEntity.getUsername())) {
            // sqlEscapeString quotes the device type, so ab'c becomes 'ab''c' in the where clause.
            loginDataEntity.updateIntoDb("device_type=" + DatabaseUtils.sqlEscapeString(loginDataEntity.getDevice_type()));
        } else {
            loginDataEntity.insertIntoDb();
        }
        userSession.setStadiumId(loginDataEntity.getStadium_id());
        userSession.setUserName(loginDataEntity.getUsername());
        userSession.setDeviceType(loginDataEntity.getDevice_type());
        userSession.setDeviceName(loginDataEntity.getDevice_name());
        userSession.setDeviceId(loginDataEntity.getDevice_server_id());
        userSession.setDeviceUsername(deviceNameField.getText().toString().trim());
        userSession.setAccessToken(loginDataEntity.getAccess_token());
        userSession.setGrabAndGo(loginDataEntity.getGrab_and_go());
        userSession.setClearMessagePermission(loginDataEntity.getDevice_clear_message_task());

        if (needsAuthentication(loginDataEntity)) {
            openNextScreen(loginDataEntity);
        } else {
            openMainScreen(loginDataEntity);
        }
        // All of the app's notifications are cancelled after the next screen has been started.
        cancelNotifications();

        //start device token update task
        if (!TextUtils.isEmpty(userSession.getFcmRegistrationId())) {
            // The task runs at once on a new thread, off the main thread.
            new Thread(new DeviceTokenUpdateTask(getApplicationContext())).start();
        }

        // Needs both an FCM registration id and a session that says the app version has not been
        // updated yet; it is handed this activity, which is already finishing.
        if (!TextUtils.isEmpty(userSession.getFcmRegistrationId()) && !userSession.isAppVersionUpdated()) {
            new AppVersionUpdater(this, loginDataEntity).execute();
        }

        if (!TextUtils.isEmpty(userSession.getFcmRegistrationId())) {
            // DeviceInfoTask gets an empty string as its second argument and runs on its own
            // thread, like the token task.
            new Thread(new DeviceInfoTask(getApplicationContext(), "")).start();
        }
    }

    private void cancelNotifications() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Unregisters the receiver added in initViews and then runs CleanupHelper.cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
        CleanupHelper.cleanup();
    }


}
