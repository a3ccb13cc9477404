/*
 * Shows or hides the unread-count badges for requests, incidents, messages and tasks, and can
 * announce a change to the rest of the app. A single shared instance keeps the first Context it is
 * given. Each update method reads or receives a count, shows the badge with that number when it is
 * positive, and hides it otherwise. Broadcasts go out through the Context's sendBroadcast, so they
 * reach receivers registered for the app-wide actions. All failures are printed and swallowed, so
 * a badge simply keeps its previous state.
 */
package com.zenrano.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenrano.entity.AIncident;
import com.zenrano.entity.AMessage;
import com.zenrano.util.AppUtils;

public class BadgeCounter {
    private static BadgeCounter instance;
    private static Context appContext;

    /**
     * Only the first call stores its context; later calls ignore the argument until resetInstance
     * clears the instance and the next call replaces appContext.
     */
    public static BadgeCounter getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeCounter();
            appContext = context;
        }
        return instance;
    }

    /**
     * Clears only the instance; appContext keeps the old context until the next getInstance call.
     */
    public void resetInstance() {
        instance = null;
    }

    //Updates total unread requests count
    public void updateRequestBadge(TextView txtView, int broadCast) {
        try {
            int requestCount = AppUtils.getUnreadRequestCount(appContext);
            // A count of 3 makes the badge visible with the text "3"; zero or a negative count
            // hides it with GONE, so it takes up no layout space.
            if (requestCount > 0) {
                txtView.setVisibility(View.VISIBLE);
                txtView.setText("" + requestCount);
                // Only a flag of exactly 1 sends the broadcast, and only when the count is
                // positive, so a drop to zero announces nothing.
                if (broadCast == 1) {
                    Intent intent = new Intent();
                    intent.setAction("REQUEST_UPDATED");
                    appContext.sendBroadcast(intent);
                }
            } else {
                txtView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Updates total incidents count
    public void updateIncidentBadge(TextView txtView, int broadCast) {
        try {
            int incidentCount = AIncident.getIncidentCount(appContext);
            if (incidentCount > 0) {
                txtView.setVisibility(View.VISIBLE);
                txtView.setText("" + incidentCount);
                if (broadCast == 1) {
                    Intent intent = new Intent();
                    intent.setAction("INCIDENT_UPDATE_INDICATOR");
                    appContext.sendBroadcast(intent);
                }
            } else {
                txtView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Updates total unread messages count
    public void updateMessageBadge(TextView txtView, int broadCast) {
        try {
            int msgCount = AMessage.getNewMsgCount(appContext);
            if (msgCount > 0) {
                txtView.setVisibility(View.VISIBLE);
                txtView.setText("" + msgCount);
                if (broadCast == 1) {
                    Intent intent = new Intent();
                    intent.setAction("NEW_MESSAGE");
                    appContext.sendBroadcast(intent);
                }
            } else {
                txtView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Updates total tasks count
    public void updateTaskBadge(TextView txtView, boolean broadCast, int totalCount) {
        try {
            // The count comes from the caller rather than a store, and only exactly zero hides the
            // badge, so a negative total would be shown. Unlike the other methods, the broadcast
            // here goes out before the view is updated.
            if (totalCount == 0) {
                txtView.setVisibility(View.GONE);
            } else {
                if (broadCast) {
                    Intent intent = new Intent();
                    intent.setAction("TASK_UPDATED");
                    appContext.sendBroadcast(intent);
                }
                txtView.setVisibility(View.VISIBLE);
                txtView.setText("" + totalCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
