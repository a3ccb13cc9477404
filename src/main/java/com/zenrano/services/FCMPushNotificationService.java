/*
 * Filters incoming FCM data messages by account and event, records each accepted one, and then
 * alerts the user in a way that depends on whether the app is in the foreground. onMessageReceived
 * builds the shared PrefsStore session and calls handleDataMessage, which flattens the payload
 * into JSON and passes accepted messages to processPushMessage. processPushMessage saves a
 * push_notifications row first, because its row id is reused by every later step: the chat-message
 * copy, the alert activity extras, the PendingIntent request code and the notification id. In the
 * background, buildIntentForMessage picks the screen to open and createNotificationBuilder picks
 * the channel and group, both keyed on the comm_message_type value. onNewToken stores the
 * refreshed registration token and starts AwsEndpointService.
 */
package com.zenrano.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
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
 * Receives FCM data messages for the current account and event.
 * Each message is saved in the push_notifications table of the local database and then processed.
 * If app is foreground then activity ActPushNotificationAlert will pop up with notification message.
 * If app is background then a notification is shown to the user.
 */
public class FCMPushNotificationService extends FirebaseMessagingService {

    /**
     * JSON key that holds the numeric message type; every routing decision below reads it, either
     * as an int through optInt or as a string when the row is saved.
     */
    private String messageTypeKey = "comm_message_type";


    /**
     * Assigned in onMessageReceived before any handling starts; every private method reads it for
     * the account, event, device id and login state, so none of them may run before a message has
     * arrived.
     */
    private PrefsStore sessionManager;

    /**
     * On API 26 and later the service posts a minimal notification and calls startForeground with
     * id 1; on older versions only the superclass setup runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // From API 26 the service calls startForeground with id 1 and a minimal notification on its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                // The channel uses IMPORTANCE_MIN and takes the app label as its visible name, so
                // this service notification stays as unobtrusive as the platform allows; the
                // channel must exist before the builder below refers to it.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(new NotificationChannel("FCM_SERVICE_NOTIFICATION_CHANNEL_ID", getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN));
                Notification notification = new NotificationCompat.Builder(this, "FCM_SERVICE_NOTIFICATION_CHANNEL_ID")
                        .setSmallIcon(R.drawable.ic_app_logo_silhoutee).build();
                startForeground(1, notification);
            }

        }


    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // A new PrefsStore is built for every message, so each message is checked against the
        // account, event and device id that are current when it arrives.
        sessionManager = new PrefsStore(getApplicationContext());

        Log.d("FCM Service", "From: " + message.getFrom());

        handleDataMessage(message);

    }


    /**
     * Called by Firebase when the registration token changes.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        Log.d("FCM Service", "Refreshed token: " + refreshedToken);

        PrefsStore prefsStore = new PrefsStore(getApplicationContext());
        // The token is written to preferences before AwsEndpointService is started, so it is
        // already stored when that service runs.
        prefsStore.setFcmRegistrationId(refreshedToken);
        Intent intent = new Intent(getApplicationContext(), AwsEndpointService.class);
        startService(intent);
    }

    /**
     * It will be called when a data message is received.
     * The data is copied into a json object, whose extra params contain the information
     * according to message type.
     * */
    private void handleDataMessage(RemoteMessage message) {


        // A message with an empty data map is ignored completely: nothing is saved and nothing is
        // shown.
        if (!message.getData().isEmpty()) {

            JSONObject remoteMessageJson = new JSONObject();
            Set<String> setOfKeys = message.getData().keySet();
            String key;
            // Copies every data entry into a flat JSON object except google.sent_time and
            // google.ttl; all values stay strings, so extra_param is itself a JSON text that is
            // parsed again later.
            for (String s : setOfKeys) {
                key = s;
                try {
                    if ((!TextUtils.equals("google.sent_time", key)) && (!TextUtils.equals("google.ttl", key)))
                        remoteMessageJson.put(key, message.getData().get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger2.debug("aws", "Messages:-" + remoteMessageJson.toString());


            /*
            push message events should be rejected if user login to different account or event than configured during login
            */
            try {

                // getString throws JSONException when extra_param is missing, and the catch below
                // then drops the message silently.
                JSONObject msgParam = new JSONObject(remoteMessageJson.getString("extra_param"));
                // A message is accepted only if extra_param carries account_id, the top level
                // carries the type key, and account_id equals the stored stadium id, ignoring
                // case; for example "12" matches a stored "12", and a missing account_id drops the
                // message.
                if (msgParam.has("account_id") && remoteMessageJson.has(messageTypeKey) && msgParam.getString("account_id").equalsIgnoreCase(sessionManager.getStadiumId())) {
                    // optInt falls back to 0 when the type is not numeric, and type 0 then takes
                    // the event check below.
                    int msgType = remoteMessageJson.optInt(messageTypeKey, 0);

                    //these notification types are processed regardless of the event
                    if (msgType == 9 || msgType == 10 || msgType == 12 || msgType == 13) {
                        processPushMessage(remoteMessageJson);
                    } else if (msgParam.getString("event_id").equalsIgnoreCase(sessionManager.getEventId())){

                        processPushMessage(remoteMessageJson);
                    }
                }





            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * call for each data message to process application depended action
     * @param remoteMessageJson json object which contains all information related to message
     */
    private void processPushMessage(JSONObject remoteMessageJson) {


        try {

            // The row id returned here keys every later step; it is 0 when nothing was saved and
            // -1 when SQLite rejects the insert.
            long lastNotificationID = saveNotificationRecord(remoteMessageJson);

            // The wrapper is built from the saved row id, not from the JSON, so the type and extra
            // params read below come from that object.
            APushNoticationMessage pushObj = new APushNoticationMessage(lastNotificationID);

            // Types 11 and 12 are not copied into the messages table; every other type goes to
            // saveChatMessage, which inserts only for types that have a label text.
            if (pushObj.getMessageType() != 11 && pushObj.getMessageType() != 12)
                saveChatMessage(pushObj);
            // In the foreground the alert activity opens only when it is not already visible; if
            // it is visible, neither branch runs and the message stays saved but is not shown.
            if (MyApplication.isAppInForeground() && (!ActPushNotificationAlert.isVisible)) {
                Logger2.info("FCM Service", "processPushMessage: Application is foreground");
                showForegroundAlert(remoteMessageJson, lastNotificationID); // if app in foreground
            } else if (!MyApplication.isAppInForeground()) {
                Logger2.info("FCM Service", "processPushMessage: Application is background");
                showNotification(remoteMessageJson, lastNotificationID); // if app in background
            }

            // Runs whatever branch was taken above, so type 12 rows always end with is_sceen set
            // to 0.
            if(pushObj.getMessageType() == 12)
                markNotificationSeen(lastNotificationID);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save notification data as row in push_notifications table on local sqlite database
     * this method parses the json object and inserts its data.
     *
     * @param remoteMessageJson json object which contains all information related to message
     * @return id of the inserted row, or 0 if nothing was inserted
     */
    private long saveNotificationRecord(JSONObject remoteMessageJson) {


        // Stays 0 when the type key is absent or extra_param does not parse, which is how callers
        // can tell that no row was written.
        long lastNotificationID = 0;

        // Each openDatabase is paired with closeDatabase in the finally block, so the connection
        // is released even when parsing fails.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            if (remoteMessageJson.has(messageTypeKey)) {

                ContentValues dataContentValues = new ContentValues();
                dataContentValues.put("message_type", remoteMessageJson.optString(messageTypeKey));
                dataContentValues.put("message", remoteMessageJson.optString("alert"));
                dataContentValues.put("badge", remoteMessageJson.optString("badge"));
                // sound is always stored as 0 and is_sceen as 1, whatever the payload says.
                dataContentValues.put("sound", 0);
                dataContentValues.put("extra_param", remoteMessageJson.optString("extra_param"));
                JSONObject msgParam = new JSONObject(remoteMessageJson.optString("extra_param"));
                // optInt stores 0 when account_id is missing or not numeric.
                dataContentValues.put("account_id", msgParam.optInt("account_id"));
                dataContentValues.put("to_id", msgParam.optString("to_id"));
                dataContentValues.put("to_name", msgParam.optString("to_name"));
                dataContentValues.put("is_sceen", 1);

                // This is a string comparison, so only the exact text "6" counts; is_due_seen is 1
                // only for a type 6 message whose to_id equals this device id, ignoring case, and
                // 0 in every other case.
                if (remoteMessageJson.optString(messageTypeKey).equals("6")) {
                    if (msgParam.optString("to_id").equalsIgnoreCase(sessionManager.getDeviceId()))
                        dataContentValues.put("is_due_seen", 1);
                    else
                        dataContentValues.put("is_due_seen", 0);
                } else
                    dataContentValues.put("is_due_seen", 0);


                // The server's req_id is stored as web_id; optInt gives 0 when it is absent.
                dataContentValues.put("web_id", msgParam.optInt("req_id"));

                // insert returns the new row id, or -1 on failure, and that value goes straight
                // back to the caller.
                lastNotificationID = db.insert("push_notifications", null, dataContentValues);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return lastNotificationID;
    }

    /**
     * Stores the notification as a chat message in the messages table, if its type has a message text,
     * and tells listeners about it.
     */
    private void saveChatMessage(APushNoticationMessage pushObj) {
        try {
            String fromId="";
            String fromName="";

            // from_type picks where the sender is looked up: 1 means a trackpad device, 2 or 3 a
            // registered device, and anything else, including a missing value (0), a contact.
            int fromType=pushObj.getExtraParams().optInt("from_type",0);
            if(fromType == 1) {
                TrackPadDevicesEntity device=TrackPadDevicesEntity.getTrackPadDevice(String.valueOf(pushObj.getExtraParams().optInt("from_id")));
                if(device != null)fromName = device.getDevice_name();
                // For example, stadium id 5 and from_id 12 give "device_5_ipad_12"; if the device
                // is not found, the name stays empty but the id is still built.
                fromId= "device_"+sessionManager.getStadiumId()+"_ipad_"+pushObj.getExtraParams().optInt("from_id");

            }else if (fromType == 2 || fromType == 3) {
                DevicesEntity device=new DevicesEntity(pushObj.getExtraParams().optLong("from_id",0));
                fromName = device.getDevice_id();
                // Only the exact value "ANDROID" gives the _android_ infix; any other device type,
                // including null, gives _iphone_.
                String device_type=TextUtils.equals(device.getDevice_type(),"ANDROID") ? "_android_": "_iphone_";
                fromId= "device_"+sessionManager.getStadiumId()+ device_type +pushObj.getExtraParams().optInt("from_id");

            }else {
                ContactDetails contact= new ContactDetails(pushObj.getExtraParams().optInt("from_id" ));
                fromName = contact.getValue();
                // For contact senders the chat id comes from AppUtils.getWebUserName and the name
                // from the contact's value.
                fromId = AppUtils.getWebUserName(getApplicationContext(),pushObj.getExtraParams().optInt("from_id") );
            }

            // The recipient's device record is used only to fill user_type below.
            DevicesEntity device=new DevicesEntity(pushObj.getToId());

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues dataContentValues = new ContentValues();

            // Only types 1, 6, 7, 10 and 14 get a text; for every other type the message stays
            // empty and no row is inserted further down.
            String message = "";
            if (pushObj.getMessageType() == 1) {
                message = getApplicationContext().getString(R.string.label_push_notify_new_incident);
            }else if (pushObj.getMessageType() == 7) {
                message = getApplicationContext().getString(R.string.label_push_notify_group_manager);
            } else if (pushObj.getMessageType() == 6) {
                message = getApplicationContext().getString(R.string.label_push_notify_new_request);
            } else if (pushObj.getMessageType() == 10) {
                // Announcements append the pushed message to the label and replace the sender id
                // with a fixed announcement chat id, so all announcements share one sender
                // whatever from_type said.
                message = getApplicationContext().getString(R.string.label_push_notify_new_announcement)  + pushObj.getMessage();
                fromId="announcement_chat_id_constant";
            }else if (pushObj.getMessageType() == 14) {
                message = getApplicationContext().getString(R.string.label_push_notify_request_due);
            }


            // to_id stores the device tag built from the recipient id, while device_id stores the
            // raw recipient id.
            dataContentValues.put("to_id", AppUtils.buildDeviceTag(getApplicationContext(),"device", pushObj.getToId()+""  ));
            dataContentValues.put("from_id",fromId);
            dataContentValues.put("message_text", message);
            dataContentValues.put("mode", "private");
            dataContentValues.put("from_name", fromName);
            // New rows start unread, not synced and without media, and are flagged as push
            // notifications linked to the saved push row through push_notification_id.
            dataContentValues.put("time_stamp", AMessage.getNewMessageDate());
            dataContentValues.put("read_status", "0");
            dataContentValues.put("sync_to_server", "0");
            dataContentValues.put("to_name",pushObj.getToName());
            dataContentValues.put("file_name", "");
            dataContentValues.put("file_path", "");
            dataContentValues.put("attachment_type", "");
            dataContentValues.put("is_media_sync", 0);
            dataContentValues.put("device_id", pushObj.getToId());
            dataContentValues.put("user_type", device.getAdministratorString());
            dataContentValues.put("push_notification_id", pushObj.get_id());
            dataContentValues.put("is_push_notification", 1);
            // Before login this stores a fixed fallback event id rather than a session value.
            dataContentValues.put("event_id", getEventId());
            dataContentValues.put("deleted", 0);


            // The insert and the broadcast happen together, so listeners are only told about rows
            // that were actually written.
            if(!TextUtils.isEmpty(message)) {

                db.insert("messages", null, dataContentValues);

                Intent intent = new Intent("send_message");
                // Listeners for the local "send_message" action get event_key 2 to tell them a
                // push-generated message was added.
                intent.putExtra("event_key", 2);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the session event id after login, otherwise a fixed fallback string.
     */
    private String getEventId(){
        if(sessionManager.isLoginDone())
            return sessionManager.getEventId();
        else
            return "007";
    }

    /**
     * show alert dialog with requested message when application is active
     * and the message is addressed to this device.
     * @param remoteMessageJson json object which contains all information related to message
     * @param lastNotificationID unique id of message
     */
    private void showForegroundAlert(JSONObject remoteMessageJson, long lastNotificationID) {
        try {
            // The foreground alert opens only when to_id matches this device id, ignoring case;
            // messages addressed elsewhere are saved but not shown.
            JSONObject message = new JSONObject(remoteMessageJson.getString("extra_param"));
            if (message.getString("to_id").equalsIgnoreCase(sessionManager.getDeviceId())) {


                Intent intent = new Intent(getApplicationContext(), ActPushNotificationAlert.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, outside any activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The alert receives the whole flattened message and the local row id, so it can
                // read the payload and refer back to the saved row.
                intent.putExtra("message_data", remoteMessageJson.toString());
                intent.putExtra("notification_id", lastNotificationID);
                getApplicationContext().startActivity(intent);
                Log.d("devlog", "FCM data : " + remoteMessageJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * call to show notification on device
     * each notification has unique id and redirects to particular screen according to message type
     * @param remoteMessageJson json object which contains all information related to message
     * @param lastNotificationID unique id of message
     */
    private void showNotification(JSONObject remoteMessageJson, long lastNotificationID) {
        // A null intent means nothing is shown: the message is not addressed to this device, the
        // type is 0, or it is a type 12 or 13 message while chat is connected.
        Intent intent =buildIntentForMessage(remoteMessageJson,lastNotificationID );

        Logger2.info("FCM Service","showNotification: "+ lastNotificationID);

        if(intent == null) return;
        try {
            String msgExtraParamString = remoteMessageJson.optString("extra_param");

            JSONObject msgExtraParam=new JSONObject(msgExtraParamString);

            PendingIntent pendingIntent;

            // Using the row id as the request code keeps the PendingIntents of different rows
            // apart; for example, row 42 gets request code 42, so FLAG_UPDATE_CURRENT does not
            // overwrite the extras of row 41's notification.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) lastNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // The channels are created before building so the channel id chosen next exists on API
            // 26 and later.
            AppUtils.createNotificationChannels(getApplicationContext() , notificationManager);

            // For a type with no case in createNotificationBuilder the builder is null; the next
            // call on it throws, and the catch at the end swallows that, so no notification is
            // posted.
            NotificationCompat.Builder notificationBuilder= createNotificationBuilder(remoteMessageJson.optInt(messageTypeKey));

            // Before Lollipop the full-colour logo serves as both small and large icon; later
            // versions use the silhouette icon tinted with the notification colour.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {


                notificationBuilder.setSmallIcon(R.drawable.app_logo_2);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.app_logo_2));

            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_app_logo_silhoutee);
                notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(),R.color.notification_icon_color));
            }

            // The title is the recipient name from extra_param, the info text is the badge, and
            // the alert text is rendered from HTML, so markup in the alert is shown as formatting.
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(msgExtraParam.optString("to_name")).setContentInfo(remoteMessageJson.optString("badge"))
                    .setContentText(Html.fromHtml(remoteMessageJson.optString("alert")));

            // Sound and vibration follow the app settings; the pattern waits 0 ms, then vibrates
            // 300 ms, pauses 200 ms, vibrates 300 ms and pauses 500 ms.
            if(AppUtils.isSoundEnabled(getApplicationContext()))
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if(AppUtils.shouldVibrate(getApplicationContext()))
                notificationBuilder.setVibrate(new long[]{0, 300, 200, 300, 500});
            notificationBuilder.setAutoCancel(true);
            // setDefaults(0) turns off all default sound, vibration and lights, leaving only what
            // was set explicitly above.
            notificationBuilder.setDefaults(0);

            notificationBuilder.setContentIntent(pendingIntent);

            Notification notification = notificationBuilder.build();

            // Type 12 always posts with id 0, so each new mass message replaces the previous one;
            // every other type uses its row id, so each row gets its own notification, for example
            // id 42 for row 42.
            long nId=lastNotificationID;
            if(remoteMessageJson.optInt(messageTypeKey) == 12) nId=0;
            notificationManager.notify((int) nId, notification);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Chooses the screen a background notification opens, or returns null when no notification
     * should be shown.
     */
    private Intent  buildIntentForMessage(JSONObject remoteMessageJson, long lastNotificationID) {
        Intent intent = null;



        // Without login the notification opens the login screen, whatever the message type.
        if(!sessionManager.isLoggedIn()) {
            //App not loged In
            intent = new Intent(getApplicationContext(), ActLogin.class);
            Logger2.info("FCM Service","getIntentAction: Service is not running");

            sessionManager.setLoggedIn(false);

            // Type 11 messages received while logged out are marked through markNotificationSeen
            // straight away.
            if (remoteMessageJson.optInt(messageTypeKey) == 11)
               markNotificationSeen(lastNotificationID);


        } else {

            JSONObject msgExtraParam = null;
            String msgExtraParamString = "";

            try {
                msgExtraParamString = remoteMessageJson.optString("extra_param");
                msgExtraParam = new JSONObject(msgExtraParamString);
                // This check is exact and case-sensitive through TextUtils.equals, unlike the
                // case-insensitive check used for foreground alerts, so a message for another
                // device gets no notification.
                if (!TextUtils.equals(msgExtraParam.optString("to_id"), sessionManager.getDeviceId())) {
                    Logger2.info("FCM Service","getIntentAction: Not assigned to current user");
                    return null;
                }


                // Type 0 leaves the intent null, so no notification is posted; for the cases that
                // check AppHelper.isAppReady, a not-ready app gets the type as an extra, while a
                // ready app gets the tablet view flag and a fragment code.
                switch (remoteMessageJson.optInt(messageTypeKey)) {

                    case 0:
                        break;

                    case 1:
                        intent = new Intent(getApplicationContext(), ActPushDraft.class);

                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 1);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE",901);
                        }
                        intent.putExtra("extra_params", msgExtraParam.toString());
                        intent.putExtra("notification", 1);
                        intent.putExtra("local_notification_id", lastNotificationID);
                        // For types 1 and 7 the incident id is passed as _ID; optLong gives 0 when
                        // inc_id is missing.
                        intent.putExtra("_ID", msgExtraParam.optLong("inc_id"));

                        break;

                    case 2:
                        intent = new Intent(getApplicationContext(), ActPushDraft.class);

                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 2);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE", 903);
                        }
                        intent.putExtra("is_mobile", "yes");
                        intent.putExtra("extra_params", msgExtraParam.toString());
                        intent.putExtra("local_notification_id", lastNotificationID);
                        intent.putExtra("notification", 1);

                        break;

                    case 3:
                    // Types 3 and 4 share this branch, and type 4 is sent on with type value 3
                    // when the app is not ready.
                    case 4:

                        intent = new Intent(getApplicationContext(), ActPushDraft.class);

                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 3);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE", 903);
                        }
                        intent.putExtra("is_mobile", "yes");
                        intent.putExtra("extra_params", msgExtraParam.toString());
                        intent.putExtra("local_notification_id", lastNotificationID);
                        intent.putExtra("notification", 1);

                        break;

                    case 6:

                        intent = new Intent(getApplicationContext(), ActPushDraft.class);

                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 6);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE",902);
                        }
                        intent.putExtra("extra_params", msgExtraParam.toString());
                        intent.putExtra("local_notification_id", lastNotificationID);
                        intent.putExtra("notification", 1);

                        break;

                    case 7:
                        intent = new Intent(getApplicationContext(), ActPushDraft.class);

                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 7);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE", 901);
                        }
                        intent.putExtra("extra_params", msgExtraParam.toString());
                        intent.putExtra("notification", 1);
                        intent.putExtra("local_notification_id", lastNotificationID);
                        intent.putExtra("_ID", msgExtraParam.optLong("inc_id"));

                        break;

                    case 9:
                        intent = new Intent(getApplicationContext(), ActPushDraft.class);
                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 9);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE",904);
                        }
                        intent.putExtra("push_message", remoteMessageJson.toString());
                        // getString throws when facility_id is missing, and the catch at the end
                        // then returns an empty Intent.
                        intent.putExtra("task_facility_id", msgExtraParam.getString("facility_id"));
                        intent.putExtra("local_notification_id", lastNotificationID);
                        // TASK_ID is always 0 here.
                        intent.putExtra("TASK_ID", Long.parseLong("0"));
                        break;

                    case 10:
                        intent = new Intent(getApplicationContext(), ActPushDraft.class);
                        // Types 10 and 11 always pass the type and full payload to ActPushDraft,
                        // with no app-ready check, using the same extra names as the foreground
                        // alert.
                        intent.putExtra(messageTypeKey, 10);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("message_data", remoteMessageJson.toString());
                        intent.putExtra("notification_id", lastNotificationID);
                        break;

                    case 11:
                        intent = new Intent(getApplicationContext(), ActPushDraft.class);
                        intent.putExtra(messageTypeKey, 11);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("message_data", remoteMessageJson.toString());
                        intent.putExtra("notification_id", lastNotificationID);
                        break;

                    case 12:
                    case 13:
                        // Mass and chat messages open a screen only while chat is disconnected;
                        // when connected the intent stays null and no notification is posted.
                        if(!sessionManager.isChatConnected()) {
                            Logger2.info("FCM Service","getIntentAction: Inside PUSH_TYPE_MASS_MESSAGE");

                            if(!AppHelper.isAppReady(getApplicationContext())) {
                                intent=new Intent(getApplicationContext(), ActMessageThread.class);
                            }else {
                                intent= new Intent(getApplicationContext(), ActTabletDashboard.class);
                                intent.putExtra("FRAGMENT_TO_REPLACE",905);
                            }
                            // The sender chat id and name come from the from and from_name fields
                            // of extra_param.
                            intent.putExtra("SENDER_CHAT_ID", msgExtraParam.optString("from"));
                            intent.putExtra("SENDER_NAME", msgExtraParam.optString("from_name"));
                        }
                        break;

                    case 14:

                        intent = new Intent(getApplicationContext(), ActPushDraft.class);

                        if(!AppHelper.isAppReady(getApplicationContext())) {
                            intent.putExtra(messageTypeKey, 14);
                        }else {
                            intent.putExtra("is_talet_view",true);
                            intent.putExtra("FRAGMENT_TO_REPLACE", 902);
                        }
                        intent.putExtra("extra_params", msgExtraParam.toString());
                        intent.putExtra("local_notification_id", lastNotificationID);
                        intent.putExtra("notification", 1);

                        break;

                    default:
                        // Unknown types get an empty Intent, which has no target component, rather
                        // than null, so the notification step still runs for them.
                        intent= new Intent();
                        break;
                }
            } catch (JSONException e) {
                // Any JSON error in a branch likewise gives an empty Intent.
                intent=new Intent();
                e.printStackTrace();
            }

        }

        return intent;
    }

    /**
     * Sets is_sceen to 0 on the push_notifications row with the given id; an id of 0 or -1 matches
     * no row written by saveNotificationRecord.
     */
    private void markNotificationSeen(long lastNotificationID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues cv = new ContentValues();
        cv.put("is_sceen", 0);
        // The id is joined into the where clause as a number, for example "_id=42".
        db.update("push_notifications", cv, "_id=" + lastNotificationID, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Creates a notification builder on the channel and group of the message type,
     * or returns null for other message types.
     */
    private NotificationCompat.Builder createNotificationBuilder(int messageTypeID){

        NotificationCompat.Builder notificationBuilder=null;

        switch (messageTypeID){
            case 1:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ASSIGNED_TO_INCIDENT_NOTIFICATION_CHANNEL_ID");
                // setChannelId repeats the channel already given to the constructor, so the two
                // values are the same.
                notificationBuilder.setChannelId("ASSIGNED_TO_INCIDENT_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("ASSIGNED_TO_NOTIFICATION_GROUP_ID");
                break;

            case 2:
            case 9:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ASSIGNED_TO_TASK_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("ASSIGNED_TO_TASK_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("ASSIGNED_TO_NOTIFICATION_GROUP_ID");
                break;

            case 3:
            case 4:

                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "TASK_REMINDERS_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("TASK_REMINDERS_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("REMINDERS_NOTIFICATION_GROUP_ID");

                break;

            case 6:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ASSIGNED_TO_REQUEST_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("ASSIGNED_TO_REQUEST_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("ASSIGNED_TO_NOTIFICATION_GROUP_ID");
                break;

            case 7:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "GROUP_MANAGER_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("GROUP_MANAGER_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("MESSAGE_NOTIFICATION_GROUP_ID");

                break;

            case 10:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("ANNOUNCEMENT_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("MESSAGE_NOTIFICATION_GROUP_ID");

                break;

            case 11:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "EVENT_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("EVENT_NOTIFICATION_CHANNEL_ID");
                break;

            case 12:
            case 13:
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "CHAT_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("CHAT_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("MESSAGE_NOTIFICATION_GROUP_ID");
                break;

            case 14:

                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "REQUEST_REMINDERS_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setChannelId("REQUEST_REMINDERS_NOTIFICATION_CHANNEL_ID");
                notificationBuilder.setGroup("REMINDERS_NOTIFICATION_GROUP_ID");

                break;
        }


        return notificationBuilder;
    }
    /**
     * Called when Firebase reports that pending messages were deleted; only the superclass
     * handling runs.
     */
    @Override
    public void onDeleteMessages() {
        super.onDeleteMessages();


    }
}
