package com.zenrano.activities;

import android.app.Dialog;
import android.os.Bundle;

import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog;

/**
 * Shown when the server answers status 1043: this device was reset or released on the server.
 * OK resets the device here as well (AppHelper.resetDevice), which ends on the splash screen;
 * cancel only closes the alert.
 */
public class ActDeviceResetAlert extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.app_name));
        new MessageDialog(this, getString(R.string.msg_device_reset_by_server), new MessageDialog.MessageListener() {
            @Override
            public void onPositive(Dialog dialog) {
                dialog.dismiss();
                AppHelper.resetDevice(ActDeviceResetAlert.this);
            }

            @Override
            public void onNegative() {
                finish();
            }
        }, false);
    }
}
