/*
 * Puts up confirmation and password dialogs for menu actions such as refreshing data, resetting
 * the device, logging out, clearing messages and changing the device id, and opens a few screens.
 * Each public entry point checks its preconditions (network, unsynced records, login type) and
 * then builds a MessageDialog or AlertDialog whose positive callback does the actual work. The
 * last MessageDialog built is kept in the shared dialog field. Every public boolean method returns
 * true whatever happens, and failures inside the try blocks are printed or dropped rather than
 * reported to the caller.
 */
package com.zenrano.helpers;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.activities.ActDataDownLoad;
import com.zenrano.activities.ActLogin;
import com.zenrano.activities.ActSelectRunningEvent;
import com.zenrano.activities.ISSLanguageManager;
import com.zenrano.activities.ItemsToSync;
import com.zenrano.entity.AMessage;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.UnsyncedDataChecker;

import java.io.Serializable;

public class ConfirmDialogs {

    private static ConfirmDialogs instance;
    /**
     * Holds the MessageDialog built by the most recent call; each new dialog replaces it.
     */
    public MessageDialog dialog;

    public static ConfirmDialogs getInstance() {
        if (instance == null) {
            instance = new ConfirmDialogs();
        }
        return instance;
    }

    public void resetInstance() {
        instance = null;
    }

    //#REFRESH_DATA
    public boolean refreshData(final Context context) {
        try {

            if (AppUtils.isNetworkConnected(context)) {
                showRefreshConfirm(context);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void showRefreshConfirm(final Context context) {
        try {
            dialog = new MessageDialog(context, context.getResources().getString(R.string.alert_refresh_data)
                    , new MessageDialog.MessageListener() {
                @Override
                public void onPositive(Dialog dialog) {
                    // Confirming starts the download screen; cancelling does nothing.
                    Intent intent = new Intent(context, ActDataDownLoad.class);
                    context.startActivity(intent);
                }

                @Override
                public void onNegative() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //#DEVICE_RESET
    public boolean confirmReset(final Context context) {
        try {
            final PrefsStore settings = new PrefsStore(context);
            UnsyncedDataChecker ps = new UnsyncedDataChecker();
            if (!ps.hasUnsyncedRecords()) {
                if (AppUtils.isNetworkConnected(context)) {
                    if (settings.getCurrentLoginType().equalsIgnoreCase("admin")) {
                        showResetDeviceDialog(context);
                    } else {
                        showPasswordDialog(context);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
                }
            } else {
                AppUtils.postItem(context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.incident_delete_alert));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //#LOGOUT
    public boolean logout(final Context context) {
        try {
            showLogoutDialog(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //Logout
    private void showLogoutDialog(final Context context) {
        try {
            dialog = new MessageDialog(context, context.getResources().getString(R.string.alert_logout)
                    , new MessageDialog.MessageListener() {
                @Override
                public void onPositive(Dialog dialog) {

                    // All of the app's notifications are cancelled before leaving, so none remain
                    // tied to the logged-out session.
                    NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nManager.cancelAll();

                    // The logout broadcast goes through LocalBroadcastManager, so only receivers
                    // registered in this process hear it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
                    final Intent intent = new Intent(context, ActLogin.class);
                    context.startActivity(intent);
                    ((AppCompatActivity) context).finish();

                }

                @Override
                public void onNegative() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showResetDeviceDialog(final Context context) {
        try {
            dialog = new MessageDialog(context, context.getResources().getString(R.string.alert_reset_device)
                    , new MessageDialog.MessageListener() {
                @Override
                public void onPositive(Dialog dialog) {
                    // The network is checked again on confirm because the connection may have
                    // dropped while the dialog was open.
                    if (AppUtils.isNetworkConnected(context)) {
                        AppHelper.resetDevice(context);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNegative() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPasswordDialog(final Context context) {
        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getResources().getString(R.string.app_name));

            LayoutInflater inflater = LayoutInflater.from(context);
            final View layout = inflater.inflate(R.layout.dialog_usher_authentication, null);
            TextView ttl = (TextView) layout.findViewById(R.id.txtvw_title);
            TextView msg = (TextView) layout.findViewById(R.id.txtvw_msg);
            // Title and message text are set to black only above HONEYCOMB.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                ttl.setTextColor(context.getResources().getColor(R.color.black));
                msg.setTextColor(context.getResources().getColor(R.color.black));
            }
            final EditText passwordField = (EditText) (layout.findViewById(R.id.edtPasswprdAuthDialog));
            alert.setView(layout);

            alert.setPositiveButton(context.getResources().getString(R.string.dialog_ok), new DialogInterface
                    .OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // The entry is trimmed, so a password of only spaces counts as empty and is
                    // rejected without being checked.
                    String value = passwordField.getText().toString().trim();
                    if (value.length() > 0) {
                        // Only a result of exactly 1 counts as a match; any other value shows the
                        // invalid-password message and clears the field for another try.
                        int pass = AppUtils.checkAdminPassword(context, value);
                        if (pass == 1) {
                            // Even after a correct password, the reset runs only with a
                            // connection.
                            if (AppUtils.isNetworkConnected(context)) {
                                AppHelper.resetDevice(context);
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            AppUtils.postItem(context, context.getResources().getString(R.string.app_name), context.getResources
                                    ().getString(R.string.invalid_password));
                            passwordField.setText("");
                        }
                    } else {
                        AppUtils.postItem(context, context.getResources().getString(R.string.app_name), context.getResources()
                                .getString(R.string.invalid_password));
                        passwordField.setText("");
                    }
                }
            });

            alert.setNegativeButton(context.getResources().getString(R.string.cancel_btn), new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.create();
            alert.show();

        } catch (Exception e) {

        }
    }

    //CLEAR_MESSAGES
    public boolean clearMessages(final Context context) {
        try {

            dialog = new MessageDialog(context, context.getResources().getString(R.string.alert_clear_messages)
                    , new MessageDialog.MessageListener() {
                @Override
                public void onPositive(Dialog dialog) {

                    // Messages are cleared before the broadcast so that listeners that reload see
                    // the empty store. The broadcast is sent only when the app is ready, and
                    // ALERT_USER 0 lets receivers refresh without alerting the user.
                    AMessage.clearDeviceMessages(context);
                    if(AppHelper.isAppReady(context)) {
                        final Intent intent = new Intent();
                        intent.setAction("NEW_MESSAGE_RECEIVED");
                        intent.putExtra("ALERT_USER", 0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

                @Override
                public void onNegative() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // #OPEN_RUNNING_EVENTS
    public boolean openRunningEvents(final Context context) {
        try {
            if (AppUtils.isNetworkConnected(context)) {

                final Intent intent = new Intent(context, ActSelectRunningEvent.class);
                // The calling activity must be an AppCompatActivity and must handle request code
                // 150 in onActivityResult; the extra call_from_dash 1 is passed along to the
                // opened screen.
                intent.putExtra("call_from_dash", 1);
                ((AppCompatActivity) context).startActivityForResult(intent, 150);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // #SETTINGS
    //Sound
    public boolean setOptionOne(final Context context, boolean value) {
        try {

            final PrefsStore settings = new PrefsStore(context);
            // The stored flag is the negation of the argument: passing true disables sound and
            // passing false enables it. The same inversion holds for vibrate and note
            // auto-correction below.
            settings.setSoundEnabled(!value);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //Vibrate
    public boolean setOptionTwo(final Context context, boolean value) {
        try {

            final PrefsStore settings = new PrefsStore(context);
            settings.setVibrateEnabled(!value);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //Notes Auto correction
    public boolean setOptionThree(final Context context, boolean value) {
        try {

            final PrefsStore settings = new PrefsStore(context);
            settings.setNoteAutoCorrection(!value);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //Change DeviceId
    public boolean confirmChangeDeviceId(final Context context) {
        try {
            if (AppUtils.isNetworkConnected(context)) {
                showChangeDeviceIdDialog(context);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.connection_error_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    //Change DeviceId Popup
    private void showChangeDeviceIdDialog(Context context) {
        try {
            String message = context.getResources().getString(R.string.change_device_id_alert);
            dialog = new MessageDialog(context, message
                    , new MessageDialog.MessageListener() {
                @Override
                public void onPositive(Dialog dialog) {
                    // The dialog is dismissed before the device status reset starts.
                    dialog.dismiss();
                    AppHelper.resetDeviceStatus(context);
                }

                @Override
                public void onNegative() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean openItemsToSync(Context context) {
        try {
            Intent intent = new Intent(context, ItemsToSync.class);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean openLanguageSelector(Context context) {
        try {
            Intent intent = new Intent(context, ISSLanguageManager.class);
            // The null is cast to Serializable to select that putExtra overload; the result
            // arrives with request code 5000, so the caller must be an AppCompatActivity.
            intent.putExtra("LOGIN_DATA",(Serializable)null);
            ((AppCompatActivity) context).startActivityForResult(intent, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


}
