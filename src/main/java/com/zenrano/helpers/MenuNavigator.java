/*
 * Opens the main feature screens (dispatch queues, departments, messages, contacts, requests)
 * after checking the device's stored permissions. A single shared instance is bound to the first
 * Context and PrefsStore it is created with. Each open method reads a permission, shows a toast on
 * denial, or else may hide a badge view, update read or seen state, and start the target activity.
 * Errors are printed and swallowed.
 */
package com.zenrano.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.zenrano.activities.ActContactList;
import com.zenrano.activities.ActDispatchQueueNew;
import com.zenrano.activities.ActDispatchQueueUsherNew;
import com.zenrano.activities.ActMessageInbox;
import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.activities.ActRequestQueueTemp;
import com.zenrano.activities.ActRequestQueueUsherTemp;
import com.zenrano.activities.Departments;
import com.zenrano.entity.AIncident;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

public class MenuNavigator {

    private static MenuNavigator instance;
    private Context context;
    private PrefsStore settings;

    /**
     * Context and settings are fixed at first creation; later calls with another context still use
     * the first one until resetInstance is called.
     */
    public static MenuNavigator getInstance(Context context) {
        if (instance == null) {
            instance = new MenuNavigator();
            instance.context = context;
            instance.settings = new PrefsStore(context);
        }
        return instance;
    }

    public void resetInstance() {
        instance = null;
    }

    public void openDispatchQueue(View view) {
        try {
            // A zero permission blocks access. On success the passed badge view is hidden and
            // incidents are marked seen before the queue opens, so the badge does not reappear on
            // return.
            if (settings.getDeviceCanCreateIncident() == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
            } else {
                view.setVisibility(View.GONE);
                AIncident.changeSeenStatus(context);
                final Intent intent = new Intent(context, ActDispatchQueueNew.class);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDepartments() {
        try {

            if (settings.getDeviceCanCreateIncident() != 0) {
                final Intent intent = new Intent(context, Departments.class);
                ((AppCompatActivity) context).startActivityForResult(intent, 100);

            } else {
                Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openDispatchQueueUsher  () {
        try {
            // The login type is compared case-sensitively. An admin needs the device permission to
            // be exactly 1, while any other login is blocked only when its own incident permission
            // is 0.
            if (settings.getCurrentLoginType().equals("admin")) {
                if (settings.getDeviceCanCreateIncident() == 1) {
                    context.startActivity(new Intent(context, ActDispatchQueueUsherNew.class));
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (settings.getMyIncidentPermission() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(new Intent(context, ActDispatchQueueUsherNew.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The badge is hidden before the inbox opens, whether or not the activity starts.
     */
    public void openMessageInbox  (View view) {
        try {
            view.setVisibility(View.GONE);
            context.startActivity(new Intent(context, ActMessageInbox.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openContactList() {
        try {
            context.startActivity(new Intent(context, ActContactList.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openNewRequest () {
        try {
            // Request screens are gated on the device's request permission but show the same
            // incident-permission message on denial.
            if (settings.getDeviceCanCreateRequest() == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
            } else {
                context.startActivity(new Intent(context, ActNewRequestTemp.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openRequestQueue(View view) {
        try {
            if (settings.getDeviceCanCreateRequest() == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
            } else {
                view.setVisibility(View.GONE);
                // All requests are marked read before the queue opens, so the next request badge
                // update finds no unread count and hides.
                AppUtils.markAllRequestsRead();
                context.startActivity(new Intent(context, ActRequestQueueTemp.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openRequestQueueUsher() {
        try {
            // As for the dispatch queue: an admin needs exactly 1, while other logins are blocked
            // only by a zero request permission.
            if (settings.getCurrentLoginType().equals("admin")) {
                if (settings.getDeviceCanCreateRequest() == 1) {
                    context.startActivity(new Intent(context, ActRequestQueueUsherTemp.class));
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (settings.getMyRequestPermission() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.message_new_incident_permission), Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(new Intent(context, ActRequestQueueUsherTemp.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
