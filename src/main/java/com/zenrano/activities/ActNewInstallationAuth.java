/*
 * Asks for an authentication password on a new installation, posts it with the session's stadium
 * id and the device id to the URL built from the auth path resource, and moves on once the server
 * accepts it. Both the Authenticate button and the keyboard action on the password field lead to
 * authenticate(). Its Volley callbacks dismiss the loading dialog if it is showing, then either
 * clear the field with an error or mark the session as no longer a new installation and call
 * openNextScreen(). That method reads the stored device_server_id for the session's device type to
 * choose between data download and device selection. A network receiver registered in onCreate and
 * unregistered in onDestroy rebroadcasts connectivity changes locally.
 */
package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActNewInstallationAuth extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private ImageView logoView;
    private EditText passwordField;

    /**
     * Turns each system connectivity or Wi-Fi state change into a local "netWorkStatusChange"
     * broadcast sent through receiverRegistry, so in-app listeners react to one action instead of
     * the two system ones.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiverRegistry.sendBroadcast(new Intent("netWorkStatusChange"));
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_new_installation_auth);

        initViews();

        // Both actions are needed because Wi-Fi being switched on or off and general connectivity
        // changes arrive as separate broadcasts; the registration is undone in onDestroy.
        IntentFilter networkStatusIntentFilter = new IntentFilter();
        networkStatusIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStatusIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(this.networkReceiver, networkStatusIntentFilter);
    }

    private void initViews() {

        setActionBarTitle(getResources().getString(R.string.act_title_new_install_authentication));
        actionBar.setDisplayShowHomeEnabled(false);

        passwordField = (EditText) findViewById(R.id.edtAuthenticationPassword);
        passwordField.setOnEditorActionListener(this);
        findViewById(R.id.btnAuthenticate).setOnClickListener(this);

        logoView = (ImageView) findViewById(R.id.imgLogo);
        logoView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnAuthenticate:
                // The checks run in order: an empty field shows the password-required message
                // before connectivity is tested, and the request is built only when both checks
                // pass.
                if (isPasswordEntered()) {
                    if (AppUtils.isNetworkConnected(this)) {
                        authenticate();
                    } else {
                        AppUtils.postItem(this, getResources().getString(R.string.app_name), getResources().getString(R.string.connection_error_internet));
                    }
                } else {
                    AppUtils.postItem(this, getResources().getString(R.string.app_name), getResources().getString(R.string.password_required));
                }
                break;
        }
    }

    /**
     * The untrimmed text is tested, so a field holding only spaces counts as entered, while
     * authenticate() sends the trimmed value.
     */
    private boolean isPasswordEntered() {
        if (!TextUtils.isEmpty(passwordField.getText().toString())) {
            return true;
        }
        return false;
    }

    private boolean authenticate() {

        final LoadingDialog loadingDialog = new LoadingDialog(this, getResources().getString(R.string.validating_credentials));
        final String password = passwordField.getText().toString().trim();

        String authUrl = "https://api.ops-portal.example" + getResources().getString(R.string.url_app_auth);

        // Holds the stadium id from the session, the trimmed password and the device id. A
        // separate copy is logged with the password replaced.
        Map params = new HashMap<>();
        params.put("stadium_id", userSession.getStadiumId());
        params.put("authentication_password", password);
        params.put("udid", AppUtils.getDeviceId((Context) this));

        // the password is masked before the parameters are logged
        Map logParams = new HashMap<>(params);
        logParams.put("authentication_password", "***");
        Logger2.info("authentication", "auth ip:-" + logParams.toString());

        // Volley delivers both listeners on the main thread, so they can touch views and start
        // activities directly.
        NetworkStatusJsonRequest jsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, authUrl, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject object) {
                try {

                    Logger2.info("test", "Application auth response:-" + object.toString());

                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismissSafely();
                    }

                    // Only a statuscode of exactly "1000" counts as accepted; any other code
                    // clears the field and shows the invalid-password message. A missing
                    // statuscode key throws JSONException, which is only printed, leaving the user
                    // on this screen with the dialog already dismissed.
                    if (TextUtils.equals(object.getString("statuscode"), "1000")) {

                        // The new-installation flag is cleared before openNextScreen(), so it
                        // stays cleared even if no login row is found and no screen is opened.
                        userSession.setNewInstallation(false);
                        openNextScreen();

                    } else {
                        passwordField.setText("");
                        AppUtils.postItem(ActNewInstallationAuth.this, getResources().getString(R.string.app_name), getResources().getString(R.string.invalid_authentication_password));
                    }

                } catch (Resources.NotFoundException | JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismissSafely();
                }

                // Every Volley failure, including server error responses, is reported with the
                // same internet-connection message.
                Toast.makeText(ActNewInstallationAuth.this, getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            }
        });

        jsonRequest.setContext(this);

        // Connectivity is checked here as well because the keyboard-action path calls
        // authenticate() without checking first.
        if (AppUtils.isNetworkConnected(this)) {
            RequestQueues.getRequestQueue(this).add(jsonRequest);
        } else {
            AppUtils.postItem(this, getString(R.string.app_name), getString(R.string.connection_error_internet));
        }

        return false;
    }

    private void openNextScreen() {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The device type is passed as a string bind argument to match the login table's
        // device_type column.
        Cursor cursor = database.rawQuery("select device_server_id from login where device_type=?", new String[]{String.valueOf(userSession.getDeviceType())});

        // When no login row matches, no screen is started and this activity stays open. The cursor
        // and database are still closed below.
        if (cursor.moveToFirst()) {

            // Goes to data download only when a non-empty server id is stored and the selection
            // mode is not 1. For example, a stored id with mode 2 opens ActDataDownLoad, while the
            // same id with mode 1, or an empty id, opens ActDeviceSelection.
            if (!TextUtils.isEmpty(cursor.getString(0)) && userSession.getDeviceSelectionMode() != 1) {

                Intent intent = new Intent(this, ActDataDownLoad.class);
                intent.putExtra("is_from_device_selection_screen", true);
                startActivity(intent);

            } else {
                startActivity(new Intent(this, ActDeviceSelection.class));
            }

            finish();
        }

        cursor.close();
        // Balances the openDatabase() call above on the shared DatabaseManager instance.
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item returns to the login screen and removes this one from the back stack.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, ActLogin.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        // Any editor action on the password field, whatever its actionId, runs the same check and
        // request, and returning true consumes the event.
        switch (textView.getId()) {

            case R.id.edtAuthenticationPassword:

                if (isPasswordEntered()) {
                    authenticate();
                } else {
                    AppUtils.postItem(this, getString(R.string.app_name), getString(R.string.password_required));
                }

                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling first, then opens the login screen and finishes, so back
        // always leads to ActLogin.
        super.onBackPressed();
        startActivity(new Intent(this, ActLogin.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here to balance its registration in onCreate.
        CleanupHelper.cleanup();
        unregisterReceiver(this.networkReceiver);
    }
}
