/*
 * Handles incoming push messages. The extras are turned into a JSON object and filtered by account
 * and event. Accepted messages are saved as a row in push_notifications and may be copied as a
 * chat row into messages. They are then shown as a full-screen alert while the app is in the
 * foreground, or as a status-bar notification while it is in the background. onReceive must run
 * first because it sets the context and prefs fields that every other method reads. The saved row
 * id is reused as the PendingIntent request code, the notification id and the intent extra that
 * links the opened screen back to the stored row.
 */
package com.zenrano.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.Html;
import android.text.TextUtils;

import com.zenrano.activities.ActLogin;
import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActPushDraft;
import com.zenrano.activities.ActPushNotificationAlert;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AMessage;
import com.zenrano.entity.APushNoticationMessage;
import com.zenrano.entity.ContactDetails;
import com.zenrano.entity.DevicesEntity;
import com.zenrano.entity.TrackPadDevicesEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * All work, including the database writes and posting the notification, runs synchronously inside
 * onReceive.
 */
public class PushNotificationReceiver extends WakefulBroadcastReceiver {

    /**
     * Replaced on every onReceive call and used by all helpers for resources, system services and
     * starting activities.
     */
    private Context context;
    /**
     * Rebuilt on every broadcast, so each message is checked against the account, event, device
     * and login state stored at that moment.
     */
    private PrefsStore sessionPrefs;
    /**
     * Standard Android vibrate pattern: no delay, then 300 ms on, 200 ms off, 300 ms on, 500 ms
     * off.
     */
    private long vibratePattern[] = new long[]{0, 300, 200, 300, 500};
    /**
     * Key in the flattened message JSON that holds the numeric message type used by every branch
     * below.
     */
    private String messageTypeKey="message_type";


    @Override
    public void onReceive(Context listenerContext, Intent intent) {
        // Must be assigned before processExtras, because the helpers it calls read these fields
        // instead of taking parameters.
        context = listenerContext;
        sessionPrefs = new PrefsStore(context);

        processExtras(intent,context);
    }


    /**
     * Reads the push message from the intent extras and processes it when it belongs to the current account
     *
     * @param _intent The push message data is sent through intent extras
     */
    private void processExtras(Intent _intent,Context context) {
        // Reading the bundle unparcels it, so the later keySet call sees all keys.
        if (!_intent.getExtras().isEmpty()) {  // has effect of unparcelling Bundle

            Bundle extras = _intent.getExtras();
            JSONObject info = new JSONObject();
            Set<String> setKeys = extras.keySet();
            for (String key : setKeys) {

                try {
                    // The two delivery metadata keys are left out, so the saved JSON holds only
                    // the payload fields.
                    if (!TextUtils.equals("google.sent_time", key) && !TextUtils.equals("google.ttl", key)) {
                        // Every value is read as a String; an extra that is not a String reads as
                        // null, and JSONObject.put with a null value leaves that key out.
                        info.put(key, extras.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Logger2.debug("aws", "Messages:-" + info.toString());

            try {
                // extra_param arrives as a JSON string nested inside the payload; if it is missing
                // or malformed, the JSONException drops the whole message.
                JSONObject jsonObject = new JSONObject(info.getString("extra_param"));
                if (jsonObject.has("account_id") && info.has(messageTypeKey)) {
                    // The message is accepted only if its account_id matches the stored stadium
                    // id, ignoring case.
                    if (jsonObject.getString("account_id").equalsIgnoreCase(sessionPrefs.getStadiumId()))
                    {
                        // optInt parses numeric strings, so "12" gives 12, and a non-numeric value
                        // gives 0.
                        int pushType = info.optInt(messageTypeKey, 0);
                        // Types 9, 10, 12 and 13 are processed for any event. Every other type
                        // also needs event_id to match the current event, so type 1 with event "5"
                        // while the app is on event "6" is ignored. If event_id is absent,
                        // getString throws and the message is dropped.
                        if (pushType == 9 || pushType == 10 ||
                                pushType == 12
                                || pushType == 13)
                        {

                                processPushMessage(info);

                        } else if (jsonObject.getString("event_id").equalsIgnoreCase(sessionPrefs.getEventId())) {
                                processPushMessage(info);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a push into the messages table as an incoming private chat row, so it appears in the
     * chat list. Only types 1, 6, 7, 10 and 14 produce text; for other types no row is written.
     */
    private void saveChatMessage(APushNoticationMessage message) {
        try {
            String senderName = "";
            String senderChatId = "";
            // from_type picks how the sender is resolved: 1 is an iPad device, 2 or 3 is a phone
            // device, and any other value is a contact.
            int fromType = message.getExtraParams().optInt("from_type", 0);
            if (fromType == 1) {
                TrackPadDevicesEntity ipadDevice = TrackPadDevicesEntity.
                        getTrackPadDevice(String.valueOf(message.getExtraParams().optInt("from_id")));
                if (ipadDevice != null) {
                    senderName = ipadDevice.getDevice_name();
                }
                // Builds an id such as "device_42_ipad_7" for stadium 42 and sender 7. The name
                // stays empty if no matching device is found.
                senderChatId = "device_" + sessionPrefs.getStadiumId() + "_"
                        + "ipad" + "_" + message.getExtraParams().optInt("from_id");
            } else if (fromType == 2 || fromType == 3) {
                DevicesEntity device = new DevicesEntity(message.getExtraParams().optLong("from_id", 0));
                senderName = device.getDevice_id();
                // Any device type other than exactly "ANDROID" is written as an iPhone id, for
                // example "device_42_iphone_7".
                String db_device_type = (TextUtils.equals(device.getDevice_type(), "ANDROID")) ? "_android_" : "_iphone_";
                senderChatId = "device_" + sessionPrefs.getStadiumId() + db_device_type + message.getExtraParams().optInt("from_id");
            } else {
                ContactDetails contactDetails = new ContactDetails(message.getExtraParams().optInt("from_id"));
                senderName = contactDetails.getValue();
                senderChatId = AppUtils.getWebUserName(context, message.getExtraParams().optInt("from_id"));
            }
            // Looked up only so its administrator string can fill the user_type column.
            DevicesEntity toDevice = new DevicesEntity(message.getToId());


            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            String messageTextValue = "";
            if (message.getMessageType() == 1) {
                messageTextValue = context.getString(R.string.label_push_notify_new_incident);
            } else if (message.getMessageType() == 7) {
                messageTextValue = context.getString(R.string.label_push_notify_group_manager);
            } else if (message.getMessageType() == 6) {
                messageTextValue = context.getString(R.string.label_push_notify_new_request);
            } else if (message.getMessageType() == 10) {
                // Announcements append the pushed message text to the label and use one fixed
                // sender id, so all announcements land in a single thread.
                messageTextValue = context.getString(R.string.label_push_notify_new_announcement) + message.getMessage();
                senderChatId = "announcement_chat_id_constant";
            } else if (message.getMessageType() == 14) {
                messageTextValue = context.getString(R.string.label_push_notify_request_due);

            }

            // The recipient chat id is built from the push's to_id, and the raw to_id is also
            // stored in device_id.
            String deviceChatId = AppUtils.buildDeviceTag(context, "device", message.getToId() + "");

            values.put("to_id", deviceChatId);
            values.put("from_id", senderChatId);
            values.put("message_text", messageTextValue);
            values.put("mode", "private");
            values.put("from_name", senderName);
            // Rows are inserted as unread and not synced, and is_push_notification links them to
            // the push_notifications row by its id.
            values.put("time_stamp", AMessage.getNewMessageDate());
            values.put("read_status", "0");
            values.put("sync_to_server", "0");
            values.put("to_name", message.getToName());
            values.put("file_name", "");
            values.put("file_path", "");
            values.put("attachment_type", "");
            values.put("is_media_sync", 0);
            values.put("device_id", message.getToId());
            values.put("user_type", toDevice.getAdministratorString());
            values.put("push_notification_id", message.get_id());
            values.put("is_push_notification", 1);
            values.put("event_id", getEventId());
            values.put("deleted", 0);

            // An empty text marks a type with no chat representation, so nothing is inserted and
            // no refresh is broadcast.
            if (!TextUtils.isEmpty(messageTextValue)) {
                db.insert("messages", null, values);
                // The local broadcast with event_key 2 tells listeners in this process that the
                // messages table changed.
                Intent i = new Intent("send_message");
                i.putExtra("event_key", 2);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when saving fails, so each call to openDatabase is balanced by a call to
            // closeDatabase.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the stored event id once login is done; otherwise it returns a fixed fallback string
     * for the event_id column.
     */
    private String getEventId() {
        if (sessionPrefs.isLoginDone()) {
            return sessionPrefs.getEventId();
        } else {
            return "007";
        }
    }
    /**
     * This method will show the notification alert on screen while application is in foreground
     *
     * @param _message The json message sent through notification
     * @param dbId Row id of the saved push notification
     */
    private void showForegroundAlert(JSONObject _message, long dbId) {


        try {
            // A missing extra_param or to_id throws here, and no alert is shown.
            JSONObject extraParams = new JSONObject(_message.getString("extra_param"));
            String toId = extraParams.getString("to_id");
            // The alert opens only when the push is addressed to this device (ignoring case);
            // other devices on the same account get the saved row but no alert.
            if (toId.equalsIgnoreCase(sessionPrefs.getDeviceId())) {
                Intent intent = new Intent(context, ActPushNotificationAlert.class);
                // A new-task flag is required because the context comes from a receiver, not an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("message_data", _message.toString());
                intent.putExtra("notification_id", dbId);
                context.startActivity(intent);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }




    }


    /**
     * This method will show the notification alert on phone's notification bar while application is in background
     *
     * @param _message The json message sent through notification to notification builder that will build notification on
     *                 notification bar
     * @param dbId Row id of the saved push notification
     */
    private void showBackgroundNotification(JSONObject _message, long dbId) {
        // The target intent decides whether anything is posted: null means the login, device or
        // chat checks chose not to notify.
        Intent intent = buildTargetIntent(_message, dbId);
        Logger2.info("PushNotificationReceive", "showNotification: " + dbId);

        if (intent == null) {
            return;
        }
        try {


            String extraParams = _message.optString("extra_param");

            JSONObject extraParamsJSON = new JSONObject(extraParams);

            // Using the row id as the request code gives each push its own PendingIntent;
            // FLAG_UPDATE_CURRENT replaces the extras if a code repeats.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) dbId, intent,
                   PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels are created before the builder because the builder is bound to a channel
            // id.
            AppUtils.createNotificationChannels(context, mNotificationManager);

            // Type numbers not handled in createNotificationBuilder produce a null builder, and
            // the next call then throws into the catch below, so nothing is posted.
            NotificationCompat.Builder mBuilder = createNotificationBuilder(_message.optInt(messageTypeKey));

            // Before Lollipop the full-colour logo serves as both icons; later versions use a
            // silhouette small icon tinted with the app colour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                mBuilder.setSmallIcon(R.drawable.app_logo_2);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.app_logo_2));
            } else {
                //Small icon used on the status bar
                mBuilder.setSmallIcon(R.drawable.ic_app_logo_silhoutee);
                //Color of notification icon
                mBuilder.setColor(ContextCompat.getColor(context,R.color.notification_icon_color));
            }



            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            // The title is the recipient name from extra_param, and the alert body is rendered
            // from HTML.
            mBuilder.setContentTitle(extraParamsJSON.optString("to_name"));
            mBuilder.setContentInfo(_message.optString("badge"));
            mBuilder.setContentText(Html.fromHtml(_message.optString("alert")));

            if (AppUtils.isSoundEnabled(context)) {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSound(soundUri);
            }
            if (AppUtils.shouldVibrate(context)) {
                mBuilder.setVibrate(vibratePattern);
            }

            mBuilder.setAutoCancel(true);
            // No system defaults are applied, so sound and vibration come only from the two
            // settings checks above.
            mBuilder.setDefaults(0);
            mBuilder.setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();

            // The id is the database row id truncated to int, so separate pushes stay as separate
            // entries.
            long notificationID = dbId;


            //Type 12 messages always use notification id 0
            if(_message.optInt(messageTypeKey) == 12)
            {
                // Type 12 always reuses id 0, so each new one replaces the previous type 12
                // notification instead of stacking.
                notificationID = 0;
            }
            mNotificationManager.notify((int)notificationID, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a message type to its notification channel and group: 1, 2 and 9, and 6 go to their
     * assigned channels; 3 and 4, and 14 go to reminders; 7, 10, 12 and 13 go to messaging
     * channels; 11 goes to events, with no group. Any other type returns null.
     */
    private NotificationCompat.Builder createNotificationBuilder(int messageType)
    {

        NotificationCompat.Builder mBuilder = null;

        switch (messageType)
        {
            case 1:
                mBuilder = new NotificationCompat.Builder(context, "ASSIGNED_TO_INCIDENT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("ASSIGNED_TO_INCIDENT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("ASSIGNED_TO_NOTIFICATION_GROUP_ID");

                break;

            case 2:
            case 9:

                //Use these channel IDs for Assigned To Task Notifications

                mBuilder = new NotificationCompat.Builder(context, "ASSIGNED_TO_TASK_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("ASSIGNED_TO_TASK_NOTIFICATION_CHANNEL_ID");

                mBuilder.setGroup("ASSIGNED_TO_NOTIFICATION_GROUP_ID");

                break;

            case 3:
            case 4:
                mBuilder = new NotificationCompat.Builder(context, "TASK_REMINDERS_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("TASK_REMINDERS_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("REMINDERS_NOTIFICATION_GROUP_ID");

                break;

            case 6:
                mBuilder = new NotificationCompat.Builder(context, "ASSIGNED_TO_REQUEST_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("ASSIGNED_TO_REQUEST_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("ASSIGNED_TO_NOTIFICATION_GROUP_ID");

                break;

            case 7:
                mBuilder = new NotificationCompat.Builder(context, "GROUP_MANAGER_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("GROUP_MANAGER_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("MESSAGE_NOTIFICATION_GROUP_ID");

                break;

            case 14:
                mBuilder = new NotificationCompat.Builder(context, "REQUEST_REMINDERS_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("REQUEST_REMINDERS_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("REMINDERS_NOTIFICATION_GROUP_ID");

                break;

            case 12:
            case 13:
                mBuilder = new NotificationCompat.Builder(context, "CHAT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("CHAT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("MESSAGE_NOTIFICATION_GROUP_ID");

                break;

            case 10:
                mBuilder = new NotificationCompat.Builder(context, "ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setGroup("MESSAGE_NOTIFICATION_GROUP_ID");

                break;

            case 11:
                mBuilder = new NotificationCompat.Builder(context, "EVENT_NOTIFICATION_CHANNEL_ID");
                mBuilder.setChannelId("EVENT_NOTIFICATION_CHANNEL_ID");
                break;


        }

        return  mBuilder;
    }
    /**
     * This method returns the intent to be open on clicking the notification from notification bar
     *
     * @param _message The json message sent through notification to notification builder that will build notification on
     *                 @param dbId Row id of the saved push notification
     * @return null when no notification should be shown
     */
    private Intent buildTargetIntent(JSONObject _message, long dbId) {
        //Check for login first
        if (!sessionPrefs.isLoggedIn()) {
            // A logged-out user always gets a notification that opens the login screen, whatever
            // the message type.
            Intent intent = new Intent(context, ActLogin.class);
            Logger2.info("PushNotificationReceive", "getIntentAction: Service is not running");
            sessionPrefs.setLoggedIn(false);
            if(_message.optInt(messageTypeKey)==11){
                // Event pushes (type 11) that reach a logged-out user are marked unseen again
                // after being saved as seen.
                markNotificationUnseen(dbId);
            }
            return intent;
        }

        Intent targetIntent = null;
        try
        {
            String extraParams = _message.optString("extra_param");
            JSONObject extraParamsJSON = new JSONObject(extraParams);

            //Make sure that the assigned doc is for this device
            if(!TextUtils.equals(extraParamsJSON.optString("to_id"), sessionPrefs.getDeviceId()))
            {
                Logger2.info("PushNotificationReceive", "getIntentAction: Not assigned to current user");
                return null;
            }

            switch (_message.optInt(messageTypeKey))
            {
                case 0:

                    // Type 0 leaves the intent null, so no notification is posted.
                    break;

                case 1:


                    targetIntent = new Intent(context, ActPushDraft.class);
                    // When the app is not ready, the type is passed so ActPushDraft can route
                    // after startup. When it is ready, a fragment code is passed instead: 901 for
                    // types 1 and 7, 902 for 6 and 14, 903 for 2, 3 and 4, and 904 for 9.
                    if (!AppHelper.isAppReady(context)) {

                        targetIntent.putExtra(messageTypeKey, 1);
                    } else {
                        targetIntent.putExtra("is_talet_view", true);

                        targetIntent.putExtra("FRAGMENT_TO_REPLACE",901);

                    }

                    targetIntent.putExtra("extra_params", extraParamsJSON.toString());
                    targetIntent.putExtra("notification", 1);
                    targetIntent.putExtra("local_notification_id",dbId);

                    targetIntent.putExtra("_ID", extraParamsJSON.optLong("inc_id"));
                    break;

                case 2:

                    targetIntent = new Intent(context, ActPushDraft.class);

                    if (!AppHelper.isAppReady(context)) {
                        targetIntent.putExtra(messageTypeKey, 2);
                    } else {
                        targetIntent.putExtra("is_talet_view", true);

                        targetIntent.putExtra("FRAGMENT_TO_REPLACE",903);

                    }
                    targetIntent.putExtra("is_mobile", "yes");
                    targetIntent.putExtra("extra_params", extraParamsJSON.toString());
                    targetIntent.putExtra("local_notification_id",dbId);
                    targetIntent.putExtra("notification", 1);

                    break;

                case 6:

                    targetIntent = new Intent(context, ActPushDraft.class);
                    if (!AppHelper.isAppReady(context)) {

                        targetIntent.putExtra(messageTypeKey, 6);
                    } else {
                        targetIntent.putExtra("is_talet_view", true);

                        targetIntent.putExtra("FRAGMENT_TO_REPLACE",902);

                    }
                    targetIntent.putExtra("extra_params", extraParamsJSON.toString());
                    targetIntent.putExtra("local_notification_id",dbId);

                    targetIntent.putExtra("notification", 1);


                    break;

                case 7:


                    targetIntent = new Intent(context, ActPushDraft.class);
                    if (!AppHelper.isAppReady(context)) {

                        targetIntent.putExtra(messageTypeKey, 7);
                    } else {
                        targetIntent.putExtra("is_talet_view", true);

                        targetIntent.putExtra("FRAGMENT_TO_REPLACE",901);

                    }
                    targetIntent.putExtra("extra_params", extraParamsJSON.toString());
                    targetIntent.putExtra("notification", 1);
                    targetIntent.putExtra("local_notification_id",dbId);

                    targetIntent.putExtra("_ID", extraParamsJSON.optLong("inc_id"));
                    break;

                case 14:

                    targetIntent = new Intent(context, ActPushDraft.class);
                    if (!AppHelper.isAppReady(context)) {
                        targetIntent.putExtra(messageTypeKey, 14);
                    } else {
                        targetIntent.putExtra("is_talet_view", true);
                        targetIntent.putExtra("FRAGMENT_TO_REPLACE",902);
                    }

                    targetIntent.putExtra("extra_params", extraParamsJSON.toString());
                    targetIntent.putExtra("local_notification_id",dbId);

                    targetIntent.putExtra("notification", 1);
                    break;
                case 3:
                case 4:


                    targetIntent = new Intent(context, ActPushDraft.class);

                    if (!AppHelper.isAppReady(context)) {

                        // Types 3 and 4 both pass 3, so the draft screen handles them the same
                        // way.
                        targetIntent.putExtra(messageTypeKey, 3);
                    } else {
                        targetIntent.putExtra("is_talet_view", true);

                        targetIntent.putExtra("FRAGMENT_TO_REPLACE",903);

                    }
                    targetIntent.putExtra("is_mobile", "yes");
                    targetIntent.putExtra("extra_params", extraParamsJSON.toString());
                    targetIntent.putExtra("local_notification_id",dbId);
                    targetIntent.putExtra("notification", 1);

                    break;

                case 9:


                    targetIntent = new Intent(context, ActPushDraft.class);

                    if (!AppHelper.isAppReady(context)) {
                        targetIntent.putExtra(messageTypeKey, 9);

                    } else {
                        targetIntent.putExtra("is_talet_view", true);
                        targetIntent.putExtra("FRAGMENT_TO_REPLACE", 904);


                    }
                    targetIntent.putExtra("push_message", _message.toString());
                    // getString requires facility_id; if it is missing, the catch below returns an
                    // empty intent rather than null.
                    targetIntent.putExtra("task_facility_id", extraParamsJSON.getString("facility_id"));
                    targetIntent.putExtra("local_notification_id",dbId);
                    targetIntent.putExtra("TASK_ID", Long.parseLong("0"));

                    break;

                case 10:
                    targetIntent = new Intent(context, ActPushDraft.class);
                    // Announcement and event pushes always pass their type and the full message,
                    // whether or not the app is ready.
                    targetIntent.putExtra(messageTypeKey, 10);

                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.putExtra("message_data", _message.toString());
                    targetIntent.putExtra("notification_id", dbId);

                    break;

                case 11:

                    targetIntent = new Intent(context, ActPushDraft.class);
                    targetIntent.putExtra(messageTypeKey, 11);
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.putExtra("message_data", _message.toString());
                    targetIntent.putExtra("notification_id", dbId);

                    break;


                case 12:
                case 13:

                    //Do not notify if the chat is already connected
                    if(!sessionPrefs.isChatConnected())
                    {
                        Logger2.info("PushNotificationReceive", "getIntentAction: Inside PUSH_TYPE_MASS_MESSAGE");

                        if (!AppHelper.isAppReady(context))
                        {
                            targetIntent = new Intent(context, ActMessageThread.class);
                        }
                        else
                        {
                            targetIntent = new Intent(context,ActTabletDashboard.class);
                            targetIntent.putExtra("FRAGMENT_TO_REPLACE",905);
                        }

                        // The opened thread is chosen by the sender's chat id and display name
                        // taken from extra_param.
                        targetIntent.putExtra("SENDER_CHAT_ID", extraParamsJSON.optString("from"));
                        targetIntent.putExtra("SENDER_NAME", extraParamsJSON.optString("from_name"));
                    }



                    break;
                default:
                    // Unlisted types get an intent with no target, so a notification is still
                    // posted.
                    targetIntent = new Intent();

            }

        } catch (JSONException e)
        {
            // A parse failure also yields a non-null empty intent, which still lets the
            // notification post.
            targetIntent = new Intent();
            e.printStackTrace();
        }


        return targetIntent;

    }

    /**
     * Clears the is_sceen flag on one push_notifications row, found by its _id.
     */
    private void markNotificationUnseen(long index) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_sceen", 0);
        db.update("push_notifications", values, "_id=" + index, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * This method will save the push message to the push_notifications table
     *
     * @param _message The notification messages in form of json object
     * @return The row id, or 0 when the extra params can't be parsed
     */
    private long savePushNotification(JSONObject _message) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        long index = 0;
        try {
            if (_message.has(messageTypeKey)) {
                ContentValues values = new ContentValues();
                values.put("message_type", _message.optString(messageTypeKey));
                values.put("message", _message.optString("alert"));
                values.put("badge",  _message.optString("badge"));
                values.put("sound", 0);
                values.put("extra_param", _message.optString("extra_param"));
                JSONObject _extraParam = new JSONObject(_message.optString("extra_param"));

                // optInt and optString store 0 or an empty string for missing fields instead of
                // failing.
                values.put("account_id", _extraParam.optInt("account_id"));
                values.put("to_id", _extraParam.optString("to_id"));
                values.put("to_name", _extraParam.optString("to_name"));
                values.put("is_sceen", 1);
                if (_message.optString(messageTypeKey).equals("6")) {
                    if (_extraParam.optString("to_id").equalsIgnoreCase(sessionPrefs.getDeviceId())) {
                        values.put("is_due_seen", 1);
                    } else {
                        values.put("is_due_seen", 0);

                    }
                } else {
                    values.put("is_due_seen", 0);
                }
                values.put("web_id", _extraParam.optInt("req_id"));
                index = db.insert("push_notifications", null, values);  // add message to db
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns 0 on a parse failure; the finally block still closes the database before the
            // method returns.
            return 0;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return index;
    }


    /**
     * This method will process the push notification based on available conditions
     *
     * @param message The push message in form of json object
     */
    private void processPushMessage(JSONObject message) {
        // The push row is saved first, because its id feeds the chat row, the alert, the
        // notification and the unseen flag.
        try {
            long insertedIndex = savePushNotification(message);
            APushNoticationMessage data = new APushNoticationMessage(insertedIndex);
            // Types 11 and 12 skip the chat copy; other types go through saveChatMessage, which
            // inserts a row only for types that have chat text.
            if(data.getMessageType()!= 11&& data.getMessageType()!= 12){
                saveChatMessage(data);
            }

            // In the foreground, nothing is shown while the alert activity is already visible; a
            // background notification is used only when the app is not in the foreground.
            if (MyApplication.isInForeground() && !ActPushNotificationAlert.isVisible) {
                Logger2.info("PushNotificationReceive", "processPushMessage: Application is foreground");
                showForegroundAlert(message, insertedIndex);
            } else if (!MyApplication.isInForeground())
            {
                Logger2.info("PushNotificationReceive", "processPushMessage: Application is background");
                showBackgroundNotification(message, insertedIndex);
            }

            //Mark type 12 messages as unseen
            if(data.getMessageType()== 12)
            {
                // Type 12 rows stay unseen after display, whether or not anything was shown.
                markNotificationUnseen(insertedIndex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
