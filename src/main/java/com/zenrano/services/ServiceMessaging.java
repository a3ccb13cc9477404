/*
 * Runs the app's chat connection as an Android service: it keeps a Socket.IO link to the messaging
 * server, stores incoming messages in the local SQLite messages table, acknowledges them, and
 * raises notifications or a popup. onCreate reads the preferences, registers the local broadcast
 * receivers, connects the socket and takes a wake lock. The connect event leads to join_room, and
 * the server's join reply sends out queued outgoing rows and asks for missed messages. Replies to
 * that request pass through saveIncomingMessage and then a batched update_message_status. Separate
 * local broadcasts trigger sending of queued rows and multipart HTTP uploads of pending media,
 * which share uploadInProgress and pendingMedia across the receiver thread and a Timer thread.
 */
package com.zenrano.services;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActMessagingReply;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.ActivitySplash;
import com.zenrano.activities.MessagePopup;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AChatMedia;
import com.zenrano.entity.AMessage;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.MyApplication;
import com.zenrano.imsapp.R;
import com.zenrano.net.RequestQueues;
import com.zenrano.net.SecureHttpStack;
import com.zenrano.net.TrustAllHttpClients;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.receiver.NotificationBroadcastReceiver;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceMessaging extends BaseService {
    /**
     * Key under which RemoteInput stores the reply typed into the notification. showNotification
     * builds the action with it and getReplyText reads the result back with it, so both sides stay
     * in step through this one field.
     */
    private static String replyKey = "key_reply_message";
    /**
     * Guard that lets mediaUploadReceiver start only one upload pass at a time. It is set true
     * when a pass starts and reset on the paths that end a pass, on network regain and in
     * onDestroy.
     */
    private boolean uploadInProgress = false;
    /**
     * Filled by loadPendingMedia on the broadcast thread and drained by uploadPendingMedia on a
     * Timer thread. loadPendingMedia appends without clearing, so each pass must clear the list
     * when it ends.
     */
    private ArrayList<AChatMedia> pendingMedia = new ArrayList<AChatMedia>();
    /**
     * Handed out by onBind so that clients in the same process can reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null until the first connectSocket call, then replaced by each later call. The listeners and
     * the sync code emit on whichever socket is current.
     */
    private Socket socket;
    private PrefsStore preferences;
    private NotificationManager notificationManager;
    /**
     * sessionId, accountId, deviceId and accessToken are a snapshot taken once by loadSessionInfo
     * in onCreate. accountId, deviceId and accessToken feed the media upload parameters.
     */
    private String sessionId;
    private String accountId;
    private String deviceId;
    private String accessToken;
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, so the CPU stays awake for as
     * long as the service lives.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * The chat flag is set before the broadcast, so receivers of SOCKET_CONNECTIVITY_CHANGED read
     * the new value. The room join then starts the rest of the session, which continues in
     * joinRoomListener.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Logger2.info("socketio", "connected");
            preferences.setChatConnected(true);
            Intent intent = new Intent("SOCKET_CONNECTIVITY_CHANGED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            joinRoom();
        }

    };
    /**
     * Marks the chat as disconnected and notifies listeners. Reconnecting is left to the socket's
     * own reconnection option set in connectSocket.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Intent intent = new Intent("SOCKET_CONNECTIVITY_CHANGED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            preferences.setChatConnected(false);
            Logger2.info("socketio", "Dis connected");
        }
    };

    /**
     * Every connection error marks the chat as disconnected. Only a TLS handshake failure rebuilds
     * the socket, this time with the keystore-based TLS setup; other errors wait for the socket's
     * built-in reconnection.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            Intent intent = new Intent("SOCKET_CONNECTIVITY_CHANGED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            preferences.setChatConnected(false);
            Logger2.info("socketio", "Error Occurred - " + args[0]);
            // Only an EngineIOException whose cause is SSLHandshakeException takes the rebuild
            // path.
            if (args.length > 0 && args[0] instanceof EngineIOException) {
                if (((EngineIOException) args[0]).getCause() instanceof SSLHandshakeException) {
                    // off() removes this socket's listeners first, so its disconnect does not call
                    // back into this service. The retry sits in finally so that it runs even when
                    // the teardown throws.
                    try {
                        if (socket != null) {
                            socket.off();
                            socket.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Retry with the bundled keystore
                        connectSocket(true);
                    }
                }
            }

        }

    };

    /**
     * Handles a live message: aggressive mode is passed, so an alert may show while the app is in
     * the background. The message is then reported as delivered. A JSON parse error skips both the
     * save and the acknowledgement.
     */
    private Emitter.Listener chatMessageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());
                saveIncomingMessage(true, data);
                markMessageDelivered(data);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    };
    /**
     * args[0] carries the server's list of online tags; updateOnlineStatus parses it.
     */
    private Emitter.Listener onlineClientsListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            updateOnlineStatus(args);
        }
    };

    /**
     * The server confirms the disconnect, so the service stops itself; onDestroy then runs its
     * cleanup.
     */
    private Emitter.Listener disconnectSuccessListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            //Disconnect success
            stopSelf();
        }
    };

    private Emitter.Listener userTypingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Ignored
        }
    };
    private Emitter.Listener userIdleListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Ignored
        }
    };

    /**
     * Reply to the unread_messages request. Each message is saved non-aggressively, so a
     * backgrounded app is alerted only while the keyguard is locked. One {id, message_status "D",
     * account_id} entry is collected per message and sent in a single emit after the loop. An
     * exception partway through drops that emit, although the rows already saved stay stored.
     */
    private Emitter.Listener unreadMessagesListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONArray unreadMessages = new JSONArray(args[0].toString());
                JSONArray messages = new JSONArray();
                for (int i = 0; i < unreadMessages.length(); i++) {
                    JSONObject data = new JSONObject(unreadMessages.get(i).toString());
                    saveIncomingMessage(false, data);
                    JSONObject dataUpdateObj = new JSONObject();
                    dataUpdateObj.put("id", data.optString("id"));
                    dataUpdateObj.put("message_status", "D");
                    dataUpdateObj.put("account_id", preferences.getStadiumId());
                    messages.put(dataUpdateObj);
                }
                socket.emit("update_message_status", messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reply to the updated_messages request, with the same shape as the unread handler, except
     * that each status entry is built before its message is saved.
     */
    private Emitter.Listener updatedMessagesListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONArray unreadMessages = new JSONArray(args[0].toString());
                JSONArray messages = new JSONArray();
                for (int i = 0; i < unreadMessages.length(); i++) {
                    JSONObject data = new JSONObject(unreadMessages.get(i).toString());
                    JSONObject dataUpdateObj = new JSONObject();
                    dataUpdateObj.put("id", data.optString("id"));
                    dataUpdateObj.put("message_status", "D");
                    dataUpdateObj.put("account_id", preferences.getStadiumId());
                    messages.put(dataUpdateObj);
                    saveIncomingMessage(false, data);
                }
                socket.emit("update_message_status", messages);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs once the server confirms the room join. Queued outgoing messages are sent first, then
     * missed messages are requested: with no stored time, unread_messages gets [account id, device
     * id, chat tag]; otherwise the time and "YES" are appended and updated_messages is asked
     * instead.
     */
    private Emitter.Listener joinRoomListener = new Emitter.Listener() {

        @Override
        @SuppressLint("WrongConstant")
        public void call(Object... objects) {
            Logger2.info("socketio", "onSuccessfulConnection");
            syncPendingMessages();
            // saveIncomingMessage writes this from the created_on of each message it stores.
            String lastSaveTime = preferences.getMessageLastUpdatedDate();
            if (!TextUtils.isEmpty(preferences.getStadiumId())) {
                JSONArray roomObj = new JSONArray();
                // Account and device ids go out as integers, so both must parse. A
                // NumberFormatException here is raised before the try below and escapes the
                // listener.
                roomObj.put(Integer.parseInt(preferences.getStadiumId()));
                roomObj.put(Integer.parseInt(preferences.getDeviceId()));
                roomObj.put(preferences.getChatId());
                try {
                    if (TextUtils.isEmpty(lastSaveTime)) {
                        socket.emit("unread_messages", roomObj);
                    } else {
                        roomObj.put(lastSaveTime);
                        roomObj.put("YES");
                        socket.emit("updated_messages", roomObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A missing account id is treated as logged out: listeners get the logout
                // broadcast and the splash screen starts over a cleared task.
                localBroadcastManager.sendBroadcast(new Intent("COM.ISS247.LOGOUT"));
                Intent act_splash = new Intent(getApplicationContext(), ActivitySplash.class);
                // CLEAR_TASK only takes effect together with NEW_TASK, and NEW_TASK is needed to
                // start an activity from a service context.
                act_splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act_splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(act_splash);
            }
        }

    };

    /**
     * Listens for netWorkStatusChange; intents that carry IS_REACHABLE are ignored. When the
     * network is lost, the destroyed flag is written, presence markers are cleared and lists are
     * told to refresh. When it returns, only uploadInProgress is cleared so the next media
     * broadcast can start a pass; the socket reconnects by itself.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("IS_REACHABLE")) {
                if (!AppUtils.isNetworkConnected(context)) {
                    preferences.putString("IS_MESSAGING_SERVICE_DESTROYED", "TRUE");
                    markContactsOffline();
                    sendOnlineUsersBroadcast();
                } else if (AppUtils.isNetworkConnected(context)) {
                    uploadInProgress = false;
                }
            }
        }
    };

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it. All setup
     * happens in onCreate, so repeated start commands only log.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger2.info("ServiceMessaging", "onStartCommand: ");
        return START_NOT_STICKY;
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyWakelockTag");
        wakeLock.acquire();
    }

    /**
     * Lets in-process clients that bind to the service call its public methods directly, for
     * example isConnected.
     */
    public class LocalBinder extends Binder {
        public ServiceMessaging getService() {
            return ServiceMessaging.this;
        }
    }

    /**
     * preferences must exist before the receivers, loadSessionInfo and connectSocket, because all
     * of them read it. The receivers are registered on the inherited localBroadcastManager, and
     * the same four are unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new PrefsStore(getApplicationContext());
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        localBroadcastManager.registerReceiver(networkReceiver, new IntentFilter("netWorkStatusChange"));
        localBroadcastManager.registerReceiver(sendMessageReceiver, new IntentFilter("send_message"));
        localBroadcastManager.registerReceiver(mediaUploadReceiver, new IntentFilter("START_MESSAGE_MEDIA_UPLOADING"));
        localBroadcastManager.registerReceiver(templateUpdateReceiver, new IntentFilter("template_updated_action"));
        loadSessionInfo();
        connectSocket(false);
        acquireWakeLock();
        Logger2.info("ServiceMessaging", "onCreate: ");
    }

    /**
     * Restarts the service after a template change: stopService runs onDestroy (socket teardown,
     * receiver removal) and startService runs onCreate again with freshly read preferences. The
     * stop only destroys the service when no client keeps it bound.
     */
    BroadcastReceiver templateUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent messageReplyService = new Intent(getApplicationContext(), ServiceMessaging.class);
            stopService(messageReplyService);
            startService(messageReplyService);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The null check covers calls made before connectSocket has created a socket.
     */
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    /**
     * All cleanup runs inside one try, so a throw at any step skips the steps after it. The catch
     * only resets uploadInProgress.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info("ServiceMessaging", "onDestroy: ");
        try {
            preferences.putString("IS_MESSAGING_SERVICE_DESTROYED", "TRUE");
            localBroadcastManager.unregisterReceiver(networkReceiver);
            localBroadcastManager.unregisterReceiver(sendMessageReceiver);
            localBroadcastManager.unregisterReceiver(mediaUploadReceiver);
            localBroadcastManager.unregisterReceiver(templateUpdateReceiver);
            preferences.setChatConnected(false);
            // The disconnect runs on a pool thread, so the socket may still be open when onDestroy
            // returns.
            disconnectSocket();
            markContactsOffline();
            uploadInProgress = false;
            wakeLock.release();
        } catch (Exception e) {
            uploadInProgress = false;
        }
    }

    /**
     * off() comes before disconnect so that the disconnect events do not reach listeners that
     * touch preferences or call stopSelf.
     */
    private void disconnectSocket() {
        TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {
            @Override
            public void run() {
                if (socket != null) {
                    try {
                        socket.off();
                        socket.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * An empty where clause updates each row of contact and devices. Setting is_online to an empty
     * string is the offline marker that updateOnlineStatus also uses.
     */
    private void markContactsOffline() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_online", "");
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.update("contact", cv, "", null);
            database.update("devices", cv, "", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase sits in finally to pair with openDatabase on DatabaseManager even when
            // an update throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Rebuilds the chat tag with the "device" prefix from the current device id. It runs before
     * every connect, so join_room and the to_id of saved rows use the current tag.
     */
    private void refreshDevice() {
        this.preferences.setChatId(AppUtils.buildDeviceTag(getApplicationContext(),
                "device", preferences.getDeviceId()));
    }

    /**
     * Synchronized because it is called from onCreate and again from the socket's error callback
     * thread. A timeout of -1 removes the connect timeout. forceNew makes a fresh manager instead
     * of reusing a cached one for the same URL, so a rebuild picks up new TLS factories;
     * reconnection lets the client retry after a drop.
     */
    private synchronized void connectSocket(boolean forceTrust) {
        refreshDevice();
        try {
            IO.Options opts = new IO.Options();
            opts.timeout = -1;
            opts.forceNew = true;
            opts.secure = true;
            opts.reconnection = true;
            // The custom TLS setup is used when forced by a handshake failure, or on API levels
            // below 21.
            if (forceTrust || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {

                // Trust the certificates of the bundled BKS keystore
                SSLContext sslContext = RequestQueues.createBksSslContext(this.getApplicationContext());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // If the keystore stream is null, the method returns before creating any socket,
                // so the previous socket stays in place. A failed password decryption
                // (NullPointerException) or any other load error is swallowed. keyStore stays null
                // only if getInstance fails, and init(null) then uses the platform default trust
                // store.
                KeyStore keyStore = null;
                try {
                    keyStore = KeyStore.getInstance("BKS");
                    InputStream in = RequestQueues.openKeystoreFile(getApplicationContext());
                    if (in == null) {
                        return;
                    }
                    try {
                        keyStore.load(in,
                                SecureHttpStack.decryptPassword(this.getApplicationContext()).toCharArray());
                    } catch (NullPointerException ignored) {
                    } finally {
                        // Closing in finally releases the stream even when load throws.
                        in.close();
                    }
                } catch (Exception ignored) {
                }
                tmf.init(keyStore);
                final TrustManager[] trustManagers = tmf.getTrustManagers();
                // OkHttp's sslSocketFactory overload needs exactly one X509TrustManager. Any other
                // shape throws, which lands in the outer catch and leaves the socket unchanged.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                // Delegates to OkHttp's own default hostname verifier, so host checks match
                // OkHttp's standard behaviour.
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return okhttp3.internal.tls.OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                    }
                };

                OkHttpClient.Builder builder = new OkHttpClient.Builder().hostnameVerifier(hostnameVerifier).sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                OkHttpClient okHttpClient = builder.build();
                // These calls set process-wide defaults, so later sockets built without explicit
                // factories also use this client. The same client is also set on opts for this
                // socket.
                IO.setDefaultOkHttpWebSocketFactory((WebSocket.Factory) okHttpClient);
                IO.setDefaultOkHttpCallFactory((Call.Factory) okHttpClient);
                opts.callFactory = okHttpClient;
                opts.webSocketFactory = okHttpClient;
            }
            // All listeners are registered before connect so that no early event such as connect
            // or connect_error is missed.
            socket = IO.socket(getResources().getString(R.string.url_new_messaging_app), opts);
            socket.on("connect", connectListener);
            socket.on("connect_error", connectErrorListener);
            socket.on("disconnect", disconnectListener);
            socket.on("online_clients", onlineClientsListener);
            socket.on("chat_message", chatMessageListener);
            socket.on("android_disconnect_success", disconnectSuccessListener);
            socket.on("user_typing", userTypingListener);
            socket.on("user_idle", userIdleListener);
            // Event names must match the server's exactly as spelled, including "responce_" and
            // "sucess_join_room".
            socket.on("responce_unread_messages", unreadMessagesListener);
            socket.on("responce_updated_messages", updatedMessagesListener);
            socket.on("sucess_join_room", joinRoomListener);
            socket.on("reconnect", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger2.info("socketio", "On reconnect called");
                }
            });
            socket.on("reconnect_attempt", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger2.info("socketio", "On EVENT_RECONNECT_ATTEMPT");
                }
            });
            socket.on("reconnect_failed", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger2.info("socketio", "On EVENT_RECONNECT_FAILED");
                }
            });
            if (socket.connected()) {
                socket.disconnect();
            }
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same array-of-status-objects shape as the batched handlers, but with one entry. A
     * JSONException from put goes to the caller; a failed emit is only logged.
     */
    private void markMessageDelivered(JSONObject obj) throws JSONException {
        JSONArray messages = new JSONArray();
        JSONObject dataUpdateObj = new JSONObject();
        dataUpdateObj.put("id", obj.optString("id"));
        dataUpdateObj.put("message_status", "D");
        dataUpdateObj.put("account_id", preferences.getStadiumId());
        messages.put(dataUpdateObj);
        try {
            socket.emit("update_message_status", messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read once per service instance; later preference changes only take effect after the service
     * is recreated, for example through templateUpdateReceiver. A null device contact id becomes
     * "-1".
     */
    private void loadSessionInfo() {

        accountId = preferences.getStadiumId();
        deviceId = preferences.getDeviceId();
        accessToken = preferences.getAccessToken();
        sessionId = preferences.getDeviceContactId();
        if (sessionId == null)
            sessionId = "-1";
    }

    /**
     * Emits ["messaging", account id as a string, chat tag]. The server answers with
     * sucess_join_room, which joinRoomListener handles.
     */
    private synchronized void joinRoom() {
        JSONArray data = new JSONArray();
        data.put("messaging");
        data.put(preferences.getStadiumId());
        data.put(preferences.getChatId());
        try {
            socket.emit("join_room", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a server message to messages rows by updating on message_id first and inserting only
     * when no row matched, so a replayed message updates rather than duplicates. aggresive decides
     * whether a backgrounded app is alerted. After an update, insertedId holds the count of
     * changed rows; after an insert, it holds the new row id or -1. There is no catch here, so
     * errors reach the caller while finally still closes the database.
     */
    private void saveIncomingMessage(boolean aggresive, JSONObject json) {
        long insertedId = -1;
        try {
            ContentValues cv = new ContentValues();
            String messageText = "";
            String fileName = "";
            String attachmentType = "";
            if (AppUtils.hasValue(json.optString("message")))
                messageText = json.optString("message");
            if (AppUtils.hasValue(json.optString("filename")))
                fileName = json.optString("filename");
            if (AppUtils.hasValue(json.optString("attachment")))
                attachmentType = json.optString("attachment");


            String messageId = json.optString("id", "-1");
            cv.put("message_id", messageId);
            cv.put("message_text", messageText);
            cv.put("file_name", fileName);
            // to_id is this device's own chat tag; from_id keeps the sender's tag as received.
            cv.put("to_id", preferences.getChatId());
            cv.put("from_id", json.optString("from"));
            cv.put("from_name", json.optString("from_name"));
            cv.put("mode", json.optString("mode"));
            cv.put("attachment_type", attachmentType);
            // time_stamp comes from the local clock, while last_updated_on keeps the server's
            // created_on.
            cv.put("time_stamp", AMessage.getNewMessageDate());
            // sync_to_server "0" keeps incoming rows out of syncPendingMessages, which selects
            // '1'. is_media_sync "0" keeps them out of loadPendingMedia, which selects 1.
            cv.put("sync_to_server", "0");
            cv.put("is_media_sync", "0");
            // getMessageTexts selects read_status=1, so new rows show up in the notification's
            // inbox lines.
            cv.put("read_status", "1");
            cv.put("device_id", this.preferences.getDeviceId());
            cv.put("user_type",
                    this.preferences.getCurrentLoginType());
            cv.put("last_updated_on", json.optString("created_on"));
            // Each saved message overwrites the stored date, so after a batch it holds the
            // created_on of the last message processed.
            preferences.setMessageLastUpdatedDate(json.optString("created_on", ""));
            cv.put("event_id",
                    this.preferences.getEventId());
            cv.put("deleted", 0);
            String sender_chat_id = json.optString("from");
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Document attachments, and messages missing either text or a file name, stay one row.
            // A message with both text and a non-document file is split into two rows that share
            // message_id. Example: {id "7", message "hi", filename "a.jpg", attachment "image"}
            // gives a media row (text "", a.jpg, image) and a text row ("hi", file "", type "").
            if ("document".equalsIgnoreCase(attachmentType) || TextUtils.isEmpty(messageText) || TextUtils.isEmpty(fileName)) {

                insertedId = db
                        .update("messages", cv,
                                "message_id=?", new String[]{messageId});
                if (insertedId == 0) {
                    insertedId = db.insert("messages",
                            null, cv);
                }
            } else {
                // Store the media part as a row without text
                cv.put("message_text", "");
                // Matches only the empty-text row for this message_id, so the media row is
                // upserted without touching its text sibling.
                insertedId = db
                        .update("messages", cv,
                                "message_id=? AND (message_text is null or message_text='')",
                                new String[]{messageId});

                if (insertedId == 0) {
                    insertedId = db.insert("messages",
                            null, cv);
                }


                // Store the text part as a row without media
                cv.put("message_text", messageText);
                cv.put("file_name", "");
                cv.put("attachment_type", "");
                // Matches only the row with text; afterwards insertedId reflects this text row
                // alone.
                insertedId = db
                        .update("messages", cv,
                                "message_id=? AND (message_text is not null and message_text!='')",
                                new String[]{messageId});
                if (insertedId == 0) {
                    insertedId = db.insert("messages",
                            null, cv);
                }
            }

            // The broadcast and the alert follow only when a row was inserted or changed. The same
            // values feed both the NEW_MESSAGE_RECEIVED listeners and showMessageAlert.
            if (insertedId > 0) {

                Intent intent = new Intent();
                intent.putExtra("ALERT_USER", 1);
                intent.putExtra("MESSAGE_LOCAL_ID", insertedId);
                intent.putExtra("SENDER_NAME", json.optString("from_name"));
                intent.putExtra("SENDER_CHAT_ID", sender_chat_id);
                intent.putExtra("MESSAGE", messageText);
                intent.putExtra("MESSAGE_MEDIA_NAME", fileName);
                intent.putExtra("ATTACHMENT_TYPE", attachmentType);
                intent.setAction("NEW_MESSAGE_RECEIVED");
                localBroadcastManager.sendBroadcast(intent);
                showMessageAlert(aggresive, insertedId, json.optString("from_name"),
                        messageText, fileName, sender_chat_id, attachmentType);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * args[0] is a JSON array of tags split on "_"; tags with fewer than four parts are skipped.
     * devices.is_online is cleared up front, then each listed tag is written back. contact rows
     * are cleared only later, for ids the list does not name.
     */
    private void updateOnlineStatus(Object[] objects) {
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues updateOnlineValues = new ContentValues();
            updateOnlineValues.put("is_online", "");
            database.update("devices", updateOnlineValues,
                    null, null);
            StringBuilder devices = new StringBuilder();
            StringBuilder contacts = new StringBuilder();
            try {
                JSONArray jsonArray = new JSONArray(objects[0].toString());
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    String onlineTag = jsonArray.getString(i);
                    // A "web" tag's fourth part is a contact_id; a "device" tag's fourth part is a
                    // devices _id.
                    String[] parts = onlineTag.split("_");
                    if (parts.length >= 4) {
                        if (TextUtils.equals(parts[0], "web")) {
                            // Each id is SQL-quoted and followed by a space; the spaces later
                            // become commas. Example: '3' '8' ends up as '3','8' inside the NOT IN
                            // list.
                            contacts.append(DatabaseUtils.sqlEscapeString(parts[3]) + " ");
                            updateOnlineValues = new ContentValues();
                            updateOnlineValues.put("is_online", onlineTag);
                            database.update("contact", updateOnlineValues, "contact_id=?", new String[]{parts[3]});
                        } else if (TextUtils.equals(parts[0], "device")) {
                            devices.append(DatabaseUtils.sqlEscapeString(parts[3]) + " ");
                            updateOnlineValues = new ContentValues();
                            updateOnlineValues.put("is_online", onlineTag);
                            database.update("devices", updateOnlineValues, "_id=?", new String[]{parts[3]});
                            // Message rows still holding either platform variant of this device's
                            // tag are rewritten to the current tag. Example: "device_5_android_9"
                            // changes from_id and to_id values "device_5_iphone_9" or
                            // "device_5_android_9" to "device_5_android_9".
                            String[] deviceTags = new String[]{"device_" + parts[1] + "_android_" + parts[3],
                                    "device_" + parts[1] + "_iphone_" + parts[3]};
                            //Update messages with latest 'from_id' values
                            String whereClause = "from_id=? OR from_id=?";
                            updateOnlineValues = new ContentValues();
                            updateOnlineValues.put("from_id", onlineTag);
                            database.update("messages", updateOnlineValues, whereClause, deviceTags);
                            //Update messages with latest 'to_id' values
                            whereClause = "to_id=? OR to_id=?";
                            updateOnlineValues = new ContentValues();
                            updateOnlineValues.put("to_id", onlineTag);
                            database.update("messages", updateOnlineValues, whereClause, deviceTags);
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            //Clear the is_online values for all offline devices and contact

            if (!TextUtils.isEmpty(contacts) || !TextUtils.isEmpty(devices)) {
                updateOnlineValues = new ContentValues();
                updateOnlineValues.put("is_online", "");
                updateOnlineValues.put("is_online", "");
                database.update("contact", updateOnlineValues, "device_id not in(" + devices.toString().trim().replace(" ", ",") + ")" + " and " + "contact_id not in(" + contacts.toString().trim().replace(" ", ",") + ")", null);
            }
            sendOnlineUsersBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Carries no data; receivers re-read presence from the database.
     */
    private void sendOnlineUsersBroadcast() {
        Intent onlineUsersIntent = new Intent("action_online_users");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(onlineUsersIntent);
    }

    /**
     * Sends queued outgoing rows (sync_to_server='1') in _id order, but only while the socket is
     * connected; otherwise the rows stay queued for the next room join. Each payload has "to" as a
     * one-element array, and receiverInfo as the string form of an [{id, name}] array. filename
     * and attachment are added only when file_name is not empty.
     */
    private void syncPendingMessages() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            cursor = database
                    .rawQuery(
                            "select from_id,to_id,message_text,mode,from_name,to_name,file_name,attachment_type from messages where sync_to_server='1' order by _id  asc",
                            null);

            if (cursor.moveToFirst()) {
                if (socket != null && socket.connected()) {
                    do {
                        final String to_id = cursor.getString(cursor
                                .getColumnIndex("to_id"));
                        final JSONObject message = new JSONObject();

                        try {
                            message.put("from",
                                    cursor.getString(cursor.getColumnIndex("from_id")));
                            JSONArray receivers = new JSONArray();
                            receivers.put(to_id);
                            message.put("to", receivers);
                            message.put("message", cursor.getString(cursor.getColumnIndex("message_text")));
                            message.put("mode", cursor.getString(cursor.getColumnIndex("mode")));
                            message.put("from_name", cursor.getString(cursor.getColumnIndex("from_name")));
                            if (!TextUtils.isEmpty(cursor.getString(cursor
                                    .getColumnIndex("file_name")))) {
                                message.put("filename",
                                        cursor.getString(cursor
                                                .getColumnIndex("file_name")));
                                message.put("attachment",
                                        cursor.getString(cursor
                                                .getColumnIndex("attachment_type")));
                            }
                            JSONArray receiverInfoArray = new JSONArray();
                            JSONObject receiverObject = new JSONObject();
                            receiverObject.put("id", to_id);
                            receiverObject.put("name", cursor.getString(cursor.getColumnIndex("to_name")));
                            receiverInfoArray.put(receiverObject);
                            message.put("receiverInfo", receiverInfoArray.toString());
                            // Emits are handed to the thread pool, so the loop does not wait for
                            // them or for the server's ack, which is only logged.
                            TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {
                                @Override
                                public void run() {
                                    try {
                                        socket.emit("chat_message", message, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                                Logger2.info("socketio", "Message ack:-" + args[0]);
                                            }
                                        });
                                        Logger2.info("socketio", "Message iP:-" + message.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } while (cursor.moveToNext());

                    // The empty where clause resets sync_to_server on every row of messages once
                    // the loop has queued the emits, whatever the acks later report.
                    ContentValues values = new ContentValues();
                    values.put("sync_to_server", "0");
                    database.update("messages", values, "",
                            null);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Loads rows still flagged is_media_sync=1 that were sent from this device's chat tag. Only
     * audio, image and video rows are queued; the row's _id becomes the media id that
     * markMediaSynced later parses back. An empty result clears uploadInProgress here. Rows that
     * exist but are all of other types leave pendingMedia empty, and the receiver then clears the
     * flag.
     */
    private void loadPendingMedia() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            String sql = "select * from messages where is_media_sync=1 AND from_id='" + this.preferences.getChatId() + "'";
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    String type = cursor.getString(cursor
                            .getColumnIndex("attachment_type"));
                    if (type.equalsIgnoreCase("audio")
                            || type.equalsIgnoreCase("image")
                            || type.equalsIgnoreCase("video")) {
                        AChatMedia mediaItem = new AChatMedia();
                        mediaItem.setAccess_token(accessToken);
                        mediaItem.setStadiumId(accountId);
                        mediaItem.setDevice_id(deviceId);
                        mediaItem.setMy_device_id(deviceId);
                        // Stamped with the current local time; uploadPendingMedia sends a fresh
                        // time again in its own parameters.
                        mediaItem.setCurrent_device_date(currentDeviceDate());
                        mediaItem.setMediaId(cursor.getString(cursor
                                .getColumnIndex("_id")));
                        mediaItem.setMediaName(cursor.getString(cursor
                                .getColumnIndex("file_name")));
                        mediaItem.setMediaPath(cursor.getString(cursor
                                .getColumnIndex("file_path")));
                        mediaItem.setMediaType(cursor.getString(cursor
                                .getColumnIndex("attachment_type")));
                        pendingMedia.add(mediaItem);
                    }
                } while (cursor.moveToNext());
            } else {
                uploadInProgress = false;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Runs on the Timer thread and uploads each queued item in order. i survives the loop, so the
     * success check needs every item processed and the last response's status to be 200, after
     * which queued messages are sent. Every outcome clears pendingMedia and uploadInProgress. A
     * null response from a failed upload throws at the status check and ends in a catch. Rows
     * still flagged is_media_sync=1 are picked up again on the next upload broadcast.
     */
    private void uploadPendingMedia() {
        HttpResponse response = null;
        int i;
        try {
            for (i = 0; i < pendingMedia.size(); i++) {
                AChatMedia mediaItem = pendingMedia.get(i);
                Map<String, String> params = new HashMap<String, String>();
                params.put("stadium_id", mediaItem.getStadiumId());
                params.put("access_token", mediaItem.getAccess_token());
                params.put("device_id", mediaItem.getDevice_id());
                params.put("my_device_id", mediaItem.getMy_device_id());
                params.put("current_device_date", currentDeviceDate());
                params.put("media_id", mediaItem.getMediaId());
                params.put("media_file_name", mediaItem.getMediaName());
                params.put("type", mediaItem.getMediaType());
                response = uploadMedia(mediaItem, params);
                response.getStatusLine().getStatusCode();
            }
            try {
                if (i == pendingMedia.size()
                        && response.getStatusLine().getStatusCode() == 200) {
                    syncPendingMessages();
                    pendingMedia.clear();
                    uploadInProgress = false;
                } else {
                    pendingMedia.clear();
                    uploadInProgress = false;
                }
            } catch (Exception e) {
                pendingMedia.clear();
                uploadInProgress = false;
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pendingMedia.clear();
            uploadInProgress = false;
        }
    }

    /**
     * Posts a multipart body: the file as "additional_file", plus each parameter as a UTF-8 string
     * part, with null values sent as "". On status 200 the row's media flag is cleared and
     * MESSAGE_MEDIA_UPLOADED is broadcast. On an exception the error is logged, uploadInProgress
     * is reset and null is returned.
     */
    private HttpResponse uploadMedia(AChatMedia mediaItem, Map<String, String> params) {
        HttpResponse response = null;
        try {
            File upload = new File(mediaItem.getMediaPath());
            cz.msebera.android.httpclient.client.HttpClient httpclient = TrustAllHttpClients.createTrustAllClient(new DefaultHttpClient());
            String url = "https://api.service.example" + getResources().getString(R.string.url_message_media);

            HttpPost httppost = new HttpPost(url);
            cz.msebera.android.httpclient.entity.mime.MultipartEntity builder = new cz.msebera.android.httpclient.entity.mime.MultipartEntity();
            builder.addPart("additional_file", new cz.msebera.android.httpclient.entity.mime.content.FileBody(upload));
            for(String key : params.keySet()){
                String value = params.get(key) == null ? "" : params.get(key);
                builder.addPart(key, new cz.msebera.android.httpclient.entity.mime.content.StringBody(value, Charset.forName("UTF-8")));
            }
            httppost.setEntity(builder);
            // The connection manager shuts down right after execute, even if execute throws; only
            // the status line is read afterwards.
            try {
            response = httpclient.execute(httppost);
            } finally {
            httpclient.getConnectionManager().shutdown();
            }
            if (response.getStatusLine().getStatusCode() == 200) {
                markMediaSynced(mediaItem);
                Intent intent = new Intent();
                intent.setAction("MESSAGE_MEDIA_UPLOADED");
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uploadInProgress = false;
        }

        return response;
    }

    /**
     * Timer task that moves uploadPendingMedia off the broadcast receiver's thread.
     */
    protected class MediaUploadTask extends TimerTask {
        @Override
        public void run() {
            uploadPendingMedia();
        }
    }

    /**
     * Local time formatted as yyyy-MM-dd HH:mm:ss. Locale.US keeps the digits ASCII whatever the
     * device locale, and a new formatter per call avoids sharing SimpleDateFormat between the
     * broadcast and Timer threads.
     */
    private String currentDeviceDate() {
        final Calendar c = Calendar.getInstance();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String currentDeviceDateTime = df.format(c.getTime());
        return currentDeviceDateTime;
    }

    /**
     * The media id is the local _id as a string. Parsing it to long before building the where
     * clause leaves only digits in the SQL, and a parse failure is caught and logged.
     */
    private void markMediaSynced(AChatMedia mediaItem) {
        try {
            long messageId = Long.parseLong(mediaItem.getMediaId());
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("is_media_sync", "0");
            database.update("messages", values,
                    "_id=" + messageId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Three cases are tried in order. If the keyguard is locked, or the app is in the background
     * and aggresive is set, the notification is replaced. Otherwise, when the messages screen is
     * not in focus and the user is logged in, a popup opens, but only in the foreground with
     * aggresive set, and a failed popup falls back to a notification. Otherwise the notification
     * is cancelled. Example: a non-aggressive unread message with the app in the foreground and
     * unfocused shows nothing and cancels nothing.
     */
    private void showMessageAlert(boolean aggresive, long messageId,
                                  String senderName, String message, String fileName,
                                  String senderChatId, String attachment) {
        try {
            if (isKeyguardLocked() || (!MyApplication.isAppInForeground() && aggresive)) {
                try {
                    // Removes the current notification with id 1500 before a new one is posted
                    // under the same id.
                    notificationManager.cancel(1500);
                    showNotification(messageId, senderName, message, senderChatId,
                            fileName, attachment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (this.preferences.getString("IS_MESSAGES_IN_FOCUS").equalsIgnoreCase("FALSE")
                    && this.preferences.isLoggedIn()) {
                try {
                    if (MyApplication.isAppInForeground() && aggresive) {
                        Intent i = new Intent(getApplicationContext(), MessagePopup.class);
                        i.putExtra("MESSAGE_LOCAL_ID", messageId);
                        i.putExtra("MESSAGE_FROM", senderName);
                        i.putExtra("MESSAGE_FROM_ID", senderChatId);
                        i.putExtra("MESSAGE", message);
                        i.putExtra("MESSAGE_MEDIA_NAME", fileName);
                        i.putExtra("ATTACHMENT_TYPE", attachment);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notificationManager.cancel(1500);
                    showNotification(messageId, senderName, message, senderChatId,
                            fileName, attachment);
                }
            } else {
                notificationManager.cancel(1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the keyguard's restricted input mode as locked; any failure counts as unlocked.
     */
    private boolean isKeyguardLocked() {
        try {
            KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            return km.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the single chat notification, id 1500, on CHAT_NOTIFICATION_CHANNEL_ID after AppUtils
     * creates the channels. A tap opens ActMessageThread when the app is not ready, otherwise the
     * dashboard with FRAGMENT_TO_REPLACE 905, carrying the sender extras either way. The reply
     * action goes to a broadcast on API 24 and above, or to ActMessagingReply below that.
     */
    private void showNotification(long messageId, String senderName,
                                  String message, String senderChatId, String fileName,
                                  String attachment) {
        AppUtils.createNotificationChannels(this.getApplicationContext(),
                notificationManager);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this.getApplicationContext(), "CHAT_NOTIFICATION_CHANNEL_ID");
        notification.setTicker(senderName + " : " + message);
        notification.setAutoCancel(true);
        notification.setWhen(System.currentTimeMillis());
        // Below API 21 the full app logo is the small icon; from 21 a silhouette icon tinted with
        // notification_icon_color is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(R.drawable.app_logo_2);
        } else {
            notification.setSmallIcon(R.drawable.ic_app_logo_silhoutee);
            notification.setColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.notification_icon_color));
        }
        notification.setLargeIcon(BitmapFactory.decodeResource(
                this.getApplicationContext().getResources(),
                R.drawable.app_logo_2));
        Intent intent;
        PendingIntent contentIntent;
        if(!AppHelper.isAppReady(getApplicationContext())) {
            intent = new Intent(getApplicationContext(), ActMessageThread.class);
        } else {
            intent = new Intent(getApplicationContext(), ActTabletDashboard.class);
            intent.putExtra("FRAGMENT_TO_REPLACE", 905);
        }

        intent.putExtra("SENDER_CHAT_ID", senderChatId);
        intent.putExtra("SENDER_NAME", senderName);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
        // notification overwrites the extras the previous one carried.
        contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if(AppHelper.isAppReady(getApplicationContext())) {
            localBroadcastManager.sendBroadcast(new Intent("PUSH_NOTIFICATION_RECEIVED"));
        }


        PendingIntent replyIntent;
        // From API 24 the inline reply is delivered to the broadcast receiver, where getReplyText
        // reads it with replyKey. Earlier versions open an activity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Use BroadcastReceiver to handle reply
            Intent replyHandler = NotificationBroadcastReceiver.buildIntent(
                    getApplicationContext(),
                    1500,
                    this.localBroadcastManager,
                    this.preferences);

            replyHandler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            replyHandler.putExtra("MESSAGE_LOCAL_ID", messageId);
            replyHandler.putExtra("SENDER_NAME", senderName);
            replyHandler.putExtra("SENDER_CHAT_ID", senderChatId);
            replyHandler.putExtra("MESSAGE", message);
            replyHandler.putExtra("MESSAGE_MEDIA_NAME", fileName);
            replyHandler.putExtra("ATTACHMENT_TYPE", attachment);
            replyIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, replyHandler,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent replyHandler = ActMessagingReply.createIntent(getApplicationContext());
            replyHandler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            replyHandler.putExtra("MESSAGE_LOCAL_ID", messageId);
            replyHandler.putExtra("SENDER_NAME", senderName);
            replyHandler.putExtra("SENDER_CHAT_ID", senderChatId);
            replyHandler.putExtra("MESSAGE", message);
            replyHandler.putExtra("MESSAGE_MEDIA_NAME", fileName);
            replyHandler.putExtra("ATTACHMENT_TYPE", attachment);
            replyIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    replyHandler, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String replyLabel = "Reply";
        RemoteInput remoteInput = new RemoteInput.Builder(replyKey)
                .setLabel(replyLabel)
                .build();

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.ic_notification_reply_action,
                replyLabel, replyIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .build();

        if (AppUtils.isSoundEnabled(this.getApplicationContext())) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notification.setSound(defaultSoundUri);
        }
        if (AppUtils.shouldVibrate(this.getApplicationContext())) {
            // Standard vibrate pattern in milliseconds: wait 0, vibrate 300, pause 200, vibrate
            // 300, pause 500.
            long[] pattern = {0, 300, 200, 300, 500};
            notification.setVibrate(pattern);
        }
        notification.setPriority(NotificationCompat.PRIORITY_MAX);
        notification.addAction(action);
        notification.setAutoCancel(true);
        // Clears the default sound, vibration and light flags, so only the sound and vibration set
        // explicitly above apply.
        notification.setDefaults(0);
        notification.setContentTitle(senderName);
        // An empty message shows a fixed label for image, video, audio or document; any other
        // attachment type leaves the content text unset.
        if (message.equals("")) {
            if (attachment.equals("image")) {
                notification.setContentText("\ud83d\udcf7 Photo");
            } else if (attachment.equals("video")) {
                notification.setContentText("\ud83d\udcf9 Video");
            } else if (attachment.equals("audio")) {
                notification.setContentText("\ud83c\udfb5 Audio");
            } else if (attachment.equals("document")) {
                notification.setContentText("\ud83d\udcd5 Document");
            }
        } else {
            notification.setContentText(message);
        }
        notification.setContentIntent(contentIntent);
        // With more than one stored message from this sender, the inbox style lists each one,
        // including empty texts from media-only rows. A single message falls back to big-text
        // style.
        String[] messages = getMessageTexts(senderChatId);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        if (messages.length > 1) {
            for (int i = 0; i < messages.length; i++) {
                inboxStyle.addLine(messages[i]);
            }
            notification.setStyle(inboxStyle);
        } else {
            setNotificationStyle(message, attachment, notification);
        }
        Notification notificationToUse;
        notificationToUse = notification.build();
        // Sets auto-cancel on the built notification as well, in addition to the builder setting.
        notificationToUse.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1500, notificationToUse);
    }

    /**
     * Chooses the expanded big-text the same way the content text is chosen: the message itself,
     * or the attachment label when the message is empty.
     */
    public void setNotificationStyle(String message, String attachment,
                                     NotificationCompat.Builder notification) {
        if (message.equals("")) {
            if (attachment.equals("image")) {
                notification.setStyle(new NotificationCompat.BigTextStyle().bigText("\ud83d\udcf7 Photo"));
            } else if (attachment.equals("video")) {
                notification.setStyle(new NotificationCompat.BigTextStyle().bigText("\ud83d\udcf9 Video"));
            } else if (attachment.equals("audio")) {
                notification.setStyle(new NotificationCompat.BigTextStyle().bigText("\ud83c\udfb5 Audio"));
            } else if (attachment.equals("document")) {
                notification.setStyle(new NotificationCompat.BigTextStyle().bigText("\ud83d\udcd5 Document"));
            }
        } else {
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
    }

    /**
     * Returns the texts of stored messages from this sender for the current device and event, with
     * deleted=0 and read_status=1. Only from_id is bound as a parameter; the device and event ids
     * are joined into the SQL from preferences. The array has one slot per cursor row, in the
     * order SQLite returns them, since there is no ORDER BY, and the method opens and closes the
     * database itself.
     */
    public String[] getMessageTexts(String senderChatId) {
        Cursor c;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String query = "select message_text from messages where from_id=? and device_id='"
                + this.preferences.getDeviceId()
                + "' and event_id='"
                + this.preferences.getEventId()
                + "' and deleted=0 and read_status=1";

        c = db.rawQuery(query.toString(), new String[]{String.valueOf(senderChatId)});

        int size = c.getCount();
        String[] messageTexts = new String[size];
        int i = 0;
        c.moveToFirst();
        while (i < size) {
            String txt = c
                    .getString(c
                            .getColumnIndex("message_text"));
            messageTexts[i] = txt;
            c.moveToNext();
            i++;
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return messageTexts;
    }

    /**
     * Reads the inline reply text stored under replyKey. It returns an empty string when the
     * intent carries no RemoteInput results.
     */
    public static CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(replyKey);
        }
        return "";
    }


    private int retryCount = 0;
    private Handler handler = new Handler();
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            scheduleRetry();
        }
    };

    /**
     * Handles START_MESSAGE_MEDIA_UPLOADING by starting one upload pass if none is running: the
     * flag is set, rows are loaded and MediaUploadTask is scheduled at once on a new Timer thread.
     * Broadcasts that arrive during a pass are dropped, so media queued meanwhile waits for the
     * next broadcast.
     */
    private BroadcastReceiver mediaUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!uploadInProgress) {
                uploadInProgress = true;
                loadPendingMedia();
                if (pendingMedia.size() > 0) {
                    Timer timer = new Timer();
                    long delay = 0;
                    timer.schedule(new MediaUploadTask(), delay);
                } else {
                    uploadInProgress = false;
                }
            }
        }
    };

    /**
     * Only event_key 2 acts; a missing key reads as 0 and is ignored. It sends queued messages
     * when the device reports network, and syncPendingMessages itself also requires a connected
     * socket.
     */
    private BroadcastReceiver sendMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int phraseId = intent.getIntExtra("event_key", 0);
            switch (phraseId) {
                case 2:

                    if (AppUtils.isNetworkConnected(getApplicationContext())) {
                        syncPendingMessages();
                    }
                    break;
            }
        }
    };

    private void scheduleRetry() {
        if (retryCount < 15) {
            handler.postDelayed(retryRunnable, 1000);
        } else {
            retryCount = 0;
            handler.removeCallbacks(retryRunnable);
            preferences.putString("IS_MESSAGING_SERVICE_DESTROYED", "FALSE");
        }
    }
}
