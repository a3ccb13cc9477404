/*
 * Shows one conversation with a contact, read from the local messages table, and lets the user
 * send text, captured images, video and audio to that contact. On creation it reads the contact's
 * chat id and name from the arguments. setupViews then resolves chat permissions from the login
 * table, loads the contact photo and fills the shared messages list that each ChatMessageAdapter
 * built here wraps. Outgoing items are inserted by saveMessage and handed on by local broadcast,
 * to a sender for text or to an upload step for media, and the list is reloaded from the database
 * after changes. Received-message, upload and socket-connectivity broadcasts drive reloads and the
 * network indicator, with registrations paired across onCreate/onDestroy, onResume/onPause and
 * onStart/onStop.
 */
package com.zenrano.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenrano.adapters.ChatMessageAdapter;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AChatMessage;
import com.zenrano.entity.AMessage;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.MediaFileOpener;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.ui.fragments.MediaAttachFragment;
import com.zenrano.services.ServiceMessaging;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DocumentDownloadTask;
import com.zenrano.util.FileDownloader;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.RemoteFileChecker;
import com.zenrano.util.VideoUploadTask;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Besides the fragment lifecycle, the class serves as the text watcher for the input field, the
 * click listener for the send button and the row click listener for the chat list, so these
 * callbacks are all wired to this instance in setupViews.
 */
public class ThreadFragment extends MediaAttachFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * senderChatId is split on "_" throughout: the first segment selects "web" or "device", the
     * last segment is the id looked up in the contact or devices table, and the third segment is
     * tested for "ipad". The three permission strings and chatFromWebToDevice are filled by
     * loadPermissions from the matching login row and stay null if no row matches.
     */
    private String senderChatId,
            senderName,
            profilePhotoPath,
            devicePermission,
            webOperatorPermission,
            deviceAdminPermission,
            chatFromWebToDevice;

    private EditText messageInput;
    /**
     * Sending and media capture are allowed only when this equals 1. It starts at 0 and is raised
     * only by resolveChatPermission or checkDevicePermission.
     */
    private int chatPermissionLevel = 0;
    private ChatMessageAdapter chatAdapter;
    private AlertDialog deleteDialog;
    private ServiceMessaging messagingService;
    /**
     * Set by hideSendBarIfIpad during setupViews and read later in onCreateOptionsMenu to drop the
     * media menu, so view setup must run before the menu is built.
     */
    private boolean isIpadClient = false;
    /**
     * Prefix shown by showPermissionDenied; it stays empty when no specific reason was recorded,
     * so the denial then shows only the generic contact-administrator text.
     */
    private String permissionMessage = "";
    private ListView chatListView;
    /**
     * One list instance is kept for the fragment's life: loadMessages clears and refills it in
     * place, and every adapter created in onCreate and refreshAdapter wraps this same list.
     */
    private ArrayList<AChatMessage> messages = new ArrayList<>();


    /**
     * When the fragment is already visible, it broadcasts NEW_MESSAGE_RECEIVED with ALERT_USER 0.
     * newMessageReceiver, registered earlier in onCreate, also listens for that action, so this
     * fragment reloads its own list and runs the visible-only read update too.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isVisible()) {
            Intent intent = new Intent();
            intent.setAction("NEW_MESSAGE_RECEIVED");
            intent.putExtra("ALERT_USER", 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * The receiver registered here stays active until onDestroy, so new-message broadcasts reload
     * the list even while the fragment is paused or stopped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitleText(getString(R.string.label_frag_message_thread));
        notifyDashboard(R.id.linearLayoutTabletNavigationMessages);
        broadcastManager.registerReceiver(newMessageReceiver,
                new IntentFilter("NEW_MESSAGE_RECEIVED"));
        // Arguments must be read before the adapter and the views are built, because senderChatId
        // feeds every query and check that follows.
        readArguments();
        chatAdapter = new ChatMessageAdapter(getActivity(), messages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.frag_messaging_thread, null);
        setTitleFromContact();
        setupViews(view);
        return view;
    }

    /**
     * Order matters: hideSendBarIfIpad sets isIpadClient, and loadPermissions and loadContactPhoto
     * must finish before loadMessages, because loaded rows copy profilePhotoPath onto incoming
     * messages.
     */
    private void setupViews(View view) {
        hideSendBarIfIpad(view);
        loadPermissions();
        loadContactPhoto();
        chatListView = (ListView) view.findViewById(R.id.chatListView);
        chatListView.setOnItemClickListener(this);
        // loadMessages ends in refreshAdapter, which swaps in a fresh adapter after a 100 ms
        // delay. The setAdapter just below therefore shows the onCreate adapter only until that
        // posted swap runs.
        loadMessages();
        try {
            chatListView.setAdapter(chatAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageInput = (EditText) view.findViewById(R.id.input);
        ImageView sendButton = (ImageView) view.findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        messageInput.addTextChangedListener(this);
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        hideSendBarForAnnouncement(view);
    }

    /**
     * Example: an id "device_x_ipad_7" splits into four segments whose third is "ipad", so the
     * send bar is hidden and the media menu is later removed. An id with fewer than three segments
     * throws ArrayIndexOutOfBoundsException, which is caught, and the bar stays visible.
     */
    private void hideSendBarIfIpad(View view) {
        try {
            String[] divices = senderChatId.split("_");
            if (divices[2].equalsIgnoreCase("ipad")) {
                isIpadClient = true;
                LinearLayout hideBar = (LinearLayout) view.findViewById(R.id.laySendMessage);
                hideBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The send bar is hidden when the contact id equals the fixed announcement id, so that thread
     * can be read but not answered. A null id throws here and is caught, leaving the bar shown.
     */
    private void hideSendBarForAnnouncement(View view) {
        try {
            if (senderChatId.equals("announcement_chat_id_constant")) {
                LinearLayout hideBar = (LinearLayout) view.findViewById(R.id.laySendMessage);
                hideBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole list from the database on every call, rather than appending. Only rows
     * not flagged deleted, for the current login type, this device id and either direction with
     * the contact, are loaded.
     */
    private void loadMessages() {
        if (messages != null) {
            messages.clear();
        }
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<String> queryArgs = new ArrayList<>();
        StringBuilder messagesQuery = new StringBuilder(
                "select message_text,file_name,message_text,from_id,attachment_type,file_path," +
                        "sync_to_server,is_media_sync,time_stamp,device_id,push_notification_id,is_push_notification  from messages" +
                        " where user_type=?" +
                        " and (to_id=? or from_id=?) " +
                        "and device_id=?" +
                        " and deleted=0"
        );
        queryArgs.add(String.valueOf(settings.getCurrentLoginType()));
        queryArgs.add(String.valueOf(senderChatId));
        queryArgs.add(String.valueOf(senderChatId));
        queryArgs.add(String.valueOf(settings.getDeviceId()));
        // When the clear-message setting is "1", rows are further limited to the current event id,
        // so threads from other events drop out of view.
        if ("1".equals(settings.getClearMessagePermission())) {
            messagesQuery.append(" AND event_id=?");
            queryArgs.add(String.valueOf(settings.getEventId()));
        }
        Cursor cursor = database.rawQuery(messagesQuery.toString(), queryArgs.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                AChatMessage aChatMessage = new AChatMessage();
                aChatMessage.setContactID(senderChatId);
                aChatMessage.setMessage(cursor.getString(cursor
                        .getColumnIndex("message_text")));
                aChatMessage.setIsPushNotification(cursor.getInt(cursor
                        .getColumnIndex("is_push_notification")));
                aChatMessage.setPushNotificationId(cursor.getLong(cursor
                        .getColumnIndex("push_notification_id")));
                String mediaName = cursor.getString(cursor
                        .getColumnIndex("file_name"));
                if (!TextUtils.isEmpty(mediaName)) {
                    aChatMessage.setHasMedia(true);
                    aChatMessage.setMediaName(mediaName);
                    aChatMessage.setMediaPath(cursor.getString(cursor
                            .getColumnIndex("file_path")));
                }
                // A row counts as the user's own only when both the sender chat id and the device
                // id match the current settings. Any other row, including one sent from the same
                // chat id on another device, gets the contact's photo path instead.
                if (TextUtils.equals(cursor.getString(cursor.getColumnIndex("from_id")), settings.getChatId())
                        && TextUtils.equals(cursor.getString(cursor.getColumnIndex("device_id")), settings.getDeviceId())) {
                    aChatMessage.setMine(true);
                } else {
                    aChatMessage.setProfilePath(profilePhotoPath);
                }
                aChatMessage.setSelected(true);
                String type = cursor.getString(cursor.getColumnIndex
                        ("attachment_type"));
                // Rows with no attachment type are treated as "text", which onItemClick ignores,
                // so tapping a plain message does nothing.
                if (TextUtils.isEmpty(type)) {
                    aChatMessage.setType("text");
                } else {
                    aChatMessage.setType(type);
                }
                aChatMessage.setDate(cursor.getString(cursor.getColumnIndex("time_stamp")));
                // The media-sync flag is stored as text and parsed to an int here.
                aChatMessage.setSync(Integer.parseInt(cursor.getString
                        (cursor.getColumnIndex("is_media_sync"))));
                if (messages != null) {
                    messages.add(aChatMessage);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // Called after the cursor and database are closed, so the adapter swap sees the fully
        // reloaded list.
        refreshAdapter();
    }

    /**
     * The menu shape depends on permissions: iPad threads lose the media entry entirely, and image
     * and video count as permitted only when the device has a camera.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_media_menu, menu);
        try {
            if (isIpadClient) {
                menu.removeItem(R.id.media);
                return;
            }
            int chatImage, chatVideo, chatAudio;
            chatImage = settings.hasCamera() ? settings.getImagePermission() : 0;
            chatVideo = settings.hasCamera() ? settings.getVideoPermission() : 0;
            chatAudio = settings.getAudioPermission();
            // Example: image 1, video 0, audio 0 gives a sum of 1, so the image action is added
            // directly to the bar. A sum of 0 removes the media entry and adds nothing. The added
            // items reuse the submenu ids, so onOptionsItemSelected handles both shapes alike.
            if (chatImage + chatVideo + chatAudio <= 1) {
                // With at most one media option, show it directly instead of the submenu
                menu.removeItem(R.id.media);
                MenuItem imageMedia = null,
                        videoMedia = null,
                        audioMedia = null;
                if (chatImage == 1) {
                    imageMedia =
                            menu.add(0, R.id.image, Menu.NONE, getString(R.string.menu_assoc_take_image));
                    imageMedia.setIcon(R.drawable.ic_action_camera);
                    MenuItemCompat.setShowAsAction(imageMedia, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (chatVideo == 1) {
                    videoMedia = menu.add(0, R.id.video, Menu.NONE, getString(R.string.menu_assoc_take_video));
                    videoMedia.setIcon(R.drawable.ic_action_video);
                    MenuItemCompat.setShowAsAction(videoMedia, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                if (chatAudio == 1) {
                    audioMedia = menu.add(0, R.id.audio, Menu.NONE, getString(R.string.menu_assoc_take_audio));
                    audioMedia.setIcon(R.drawable.audio4);
                    MenuItemCompat.setShowAsAction(audioMedia, MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

            } else {
                // With two or more options, the submenu from the menu resource is kept and each
                // entry is shown only when its permission is nonzero.
                MenuItem mediaItem = menu.findItem(R.id.media);
                SubMenu subMenu = mediaItem.getSubMenu();
                MenuItem imageMedia = subMenu.findItem(R.id.image);
                MenuItem videoMedia = subMenu.findItem(R.id.video);
                MenuItem audioMedia = subMenu.findItem(R.id.audio);
                imageMedia.setVisible(chatImage != 0);
                videoMedia.setVisible(chatVideo != 0);
                audioMedia.setVisible(chatAudio != 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each media action repeats one check order: a "1" web-to-device restriction denies first, and
     * then only permission level 1 allows the action. If no login row matched, chatFromWebToDevice
     * is null, equalsIgnoreCase throws, and the catch also shows the denial.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.image:
                try {
                    if (chatFromWebToDevice.equalsIgnoreCase("1")) {
                        showPermissionDenied();
                    } else if (chatPermissionLevel == 1) {
                        showImageChoiceDialog(getActivity());
                    } else {
                        showPermissionDenied();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showPermissionDenied();
                }
                break;
            case R.id.video:
                try {
                    if (chatFromWebToDevice.equalsIgnoreCase("1")) {
                        showPermissionDenied();
                    } else if (chatPermissionLevel == 1) {
                        showVideoChoiceDialog(getActivity());
                    } else {
                        showPermissionDenied();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showPermissionDenied();
                }

                break;
            case R.id.audio:
                try {
                    if (chatFromWebToDevice.equalsIgnoreCase("1")) {
                        showPermissionDenied();
                    } else if (chatPermissionLevel == 1) {
                        // The recorded file path is kept in the inherited capturedFilePath, which
                        // onActivityResult reads when the recording result returns.
                        capturedFilePath = recordAudio(getActivity());
                    } else {
                        showPermissionDenied();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showPermissionDenied();
                }

                break;
            case R.id.delete:
                // The dialog returns at once, so this reload sees the thread before any deletion.
                // The dialog's positive button deletes and reloads again.
                confirmDeleteThread();
                loadMessages();
                break;

            default:
                break;
        }
        // Returns false for every item, so selection is not reported as consumed here.
        return false;
    }

    /**
     * The fragment must be created with an arguments bundle holding SENDER_CHAT_ID and
     * SENDER_NAME; without a bundle getArguments returns null and this throws.
     */
    private void readArguments() {
        Bundle args = getArguments();
        senderChatId = args.getString("SENDER_CHAT_ID");
        senderName = args.getString("SENDER_NAME");
    }

    /**
     * getContactName resolves only "device" ids, so web contacts, and device ids with no contact
     * row, fall back to the name passed in the arguments.
     */
    private void setTitleFromContact() {
        String name = getContactName(senderChatId);
        if (name != null) {
            setTitleText(name);
        } else {
            setTitleText(senderName);
        }
    }

    /**
     * Example: "web_12" looks up contact_id "12" and "device_5" looks up device_id "5", each using
     * the last segment. When a row is found, profilePhotoPath is the images directory constant
     * followed by the photo column; otherwise it stays null.
     */
    private void loadContactPhoto() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            String query = "";
            String[] queryArgs = null;
            String[] subs = senderChatId.split("_");
            if (subs[0].equalsIgnoreCase("web")) {
                query = "select photo from contact  where contact_id=?";
                queryArgs = new String[]{subs[subs.length - 1]};
            } else if (subs[0].equalsIgnoreCase("device")) {
                query = "select photo from contact  where device_id=?";
                queryArgs = new String[]{subs[subs.length - 1]};
            }
            Cursor cursor = database.rawQuery(query, queryArgs);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                profilePhotoPath = AppConstants.appDataImagesDirAlt + cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Each branch rebuilds a message of the user's own from a captured file and saves it, then
     * reloads so the new row appears. Request 11004 expects result code 1000, not RESULT_OK, and
     * turns capturedFilePath into an audio message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11004 &&
                resultCode == 1000) {
            if (capturedFilePath != null) {
                File audioFile = new File(capturedFilePath);
                AChatMessage aChatMessage = new AChatMessage();
                aChatMessage.setContactID(senderChatId);
                aChatMessage.setHasMedia(true);
                aChatMessage.setMediaName(audioFile.getName());
                aChatMessage.setMediaPath(capturedFilePath);
                aChatMessage.setMessage("");
                aChatMessage.setMine(true);
                aChatMessage.setSelected(true);
                aChatMessage.setType("audio");
                aChatMessage.setDate(AMessage.getNewMessageDate());
                aChatMessage.setSync(1);
                saveMessage(aChatMessage);
                loadMessages();
            }
        }
        // Request 11002 turns capturedFilePath into an image message; a null path, for example
        // when nothing was captured, saves nothing.
        if (requestCode == 11002 &&
                resultCode == Activity.RESULT_OK) {
            if (capturedFilePath != null) {
                File audioFile = new File(capturedFilePath);
                AChatMessage aChatMessage = new AChatMessage();
                aChatMessage.setContactID(senderChatId);
                aChatMessage.setHasMedia(true);
                aChatMessage.setMediaName(audioFile.getName());
                aChatMessage.setMediaPath(capturedFilePath);
                aChatMessage.setMessage("");
                aChatMessage.setMine(true);
                aChatMessage.setSelected(true);
                aChatMessage.setType("image");
                aChatMessage.setDate(AMessage.getNewMessageDate());
                aChatMessage.setSync(1);
                saveMessage(aChatMessage);
                loadMessages();
            }
        }

        // Request 11003 passes the returned content Uri to VideoUploadTask and saves a video
        // message only when its callback reports a non-null file path. A null data intent throws
        // on getData and is caught, and errors reported to onError are ignored.
        if (requestCode == 11003 &&
                resultCode == Activity.RESULT_OK) {
            try {
                new VideoUploadTask(getActivity(), data.getData(), new ResultCallback() {
                    @Override
                    public void onSuccess(String result, String description) {
                        if (result != null) {
                            File audioFile = new File(result);
                            AChatMessage aChatMessage = new AChatMessage();
                            aChatMessage.setContactID(senderChatId);
                            aChatMessage.setHasMedia(true);
                            aChatMessage.setMediaName(audioFile.getName());
                            aChatMessage.setMediaPath(result);
                            aChatMessage.setMessage("");
                            aChatMessage.setMine(true);
                            aChatMessage.setSelected(true);
                            aChatMessage.setType("video");
                            aChatMessage.setDate(AMessage.getNewMessageDate());
                            aChatMessage.setSync(1);
                            saveMessage(aChatMessage);
                            loadMessages();
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called back with the path of a finished image; it saves an image row marked for media sync,
     * and saveMessage then broadcasts the upload trigger.
     */
    @Override
    protected void onImageReady(String result, String description) {
        if (result != null) {
            File audioFile = new File(result);
            AChatMessage aChatMessage = new AChatMessage();
            aChatMessage.setContactID(senderChatId);
            aChatMessage.setHasMedia(true);
            aChatMessage.setMediaName(audioFile.getName());
            aChatMessage.setMediaPath(result);
            aChatMessage.setMessage("");
            aChatMessage.setMine(true);
            aChatMessage.setSelected(true);
            aChatMessage.setType("image");
            aChatMessage.setDate(AMessage.getNewMessageDate());
            aChatMessage.setSync(1);
            saveMessage(aChatMessage);
            loadMessages();
        }
    }

    /**
     * Same as onImageReady but typed "video"; a null result saves nothing.
     */
    @Override
    protected void onVideoReady(String result, String description) {
        if (result != null) {
            File audioFile = new File(result);
            AChatMessage aChatMessage = new AChatMessage();
            aChatMessage.setContactID(senderChatId);
            aChatMessage.setHasMedia(true);
            aChatMessage.setMediaName(audioFile.getName());
            aChatMessage.setMediaPath(result);
            aChatMessage.setMessage("");
            aChatMessage.setMine(true);
            aChatMessage.setSelected(true);
            aChatMessage.setType("video");
            aChatMessage.setDate(AMessage.getNewMessageDate());
            aChatMessage.setSync(1);
            saveMessage(aChatMessage);
            loadMessages();
        }
    }


    /**
     * Uses the same permission check order as the menu actions: the web-to-device restriction,
     * then level 1, with a null permission string ending in the catch and a denial.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            try {
                if (chatFromWebToDevice.equalsIgnoreCase("1")) {
                    showPermissionDenied();
                } else if (chatPermissionLevel == 1) {
                    String typedMessage = messageInput.getText().toString().trim();
                    // Clearing the field triggers beforeTextChanged, so each send also broadcasts
                    // a typing event. Empty or whitespace-only input is cleared but not saved,
                    // because saveMessage skips rows with no text and no media.
                    messageInput.setText("");
                    AChatMessage aChatMessage = new AChatMessage();
                    aChatMessage.setMessage("" + typedMessage);
                    aChatMessage.setMediaName("");
                    aChatMessage.setMediaPath("");
                    // An empty type marks plain text; saveMessage relies on it to choose the
                    // immediate-send broadcast instead of the media upload.
                    aChatMessage.setType("");
                    aChatMessage.setSync(0);
                    saveMessage(aChatMessage);
                } else {
                    showPermissionDenied();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showPermissionDenied();
            }
        }
    }

    /**
     * The row's sender, recipient, timestamp, device, login type and event come from settings and
     * the fragment, not from the message object, so only text, media name, path, type and sync
     * flag are taken from the argument.
     */
    private void saveMessage(AChatMessage aChatMessage) {
        // Nothing is written unless there is text or an attached file, so an empty send produces
        // no row and no broadcast.
        if (!TextUtils.isEmpty(aChatMessage.getMessage()) || aChatMessage.isHasMedia()) {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("from_id", settings.getChatId());
            contentValues.put("to_id", senderChatId);
            contentValues.put("message_text", aChatMessage.getMessage());
            contentValues.put("mode", "private");
            contentValues.put("from_name", settings.getDeviceName());
            // The stored timestamp is generated afresh here, so the date set on the message object
            // is not what gets saved.
            contentValues.put("time_stamp", AMessage.getNewMessageDate());
            contentValues.put("read_status", "0");
            contentValues.put("sync_to_server", "1");
            contentValues.put("to_name", senderName);
            contentValues.put("file_name", aChatMessage.getMediaName());
            contentValues.put("file_path", aChatMessage.getMediaPath());
            contentValues.put("attachment_type", aChatMessage.getType());
            // Text messages pass 0 here and media messages pass 1, which loadMessages later parses
            // back into the message's sync value.
            contentValues.put("is_media_sync", aChatMessage.isSync());
            contentValues.put("device_id", settings.getDeviceId());
            contentValues.put("user_type", settings.getCurrentLoginType());
            contentValues.put("event_id", settings.getEventId());
            contentValues.put("deleted", 0);
            database.insert("messages", null, contentValues);
            if (aChatMessage.getType().equalsIgnoreCase("")) {
                // Plain text goes out right away; media is sent by the upload service
                Intent nitoToSend = new Intent("send_message");
                nitoToSend.putExtra("event_key", 2);
                broadcastManager.sendBroadcast(nitoToSend);
                loadMessages();
            } else {
                // Media rows only trigger the upload step; the callers reload the list themselves
                // after this returns.
                Intent intent = new Intent();
                intent.setAction("START_MESSAGE_MEDIA_UPLOADING");
                broadcastManager.sendBroadcast(intent);
            }
            // Pairs with the openDatabase at the top of this block. On the text path, loadMessages
            // opens and closes the database once more before this runs.
            DatabaseManager.getInstance().closeDatabase();
        }

    }


    /**
     * Returns early once the fragment is detached, since the adapter needs an Activity context.
     * The 100 ms post defers the swap and scroll until after the current layout pass.
     */
    private void refreshAdapter() {
        if (getActivity() == null) return;
        chatAdapter = new ChatMessageAdapter(getActivity(), messages);
        chatListView.postDelayed(new Runnable() {
            public void run() {
                try {
                    int dataSize = messages.size();
                    chatListView.setAdapter(chatAdapter);
                    // Both jumps and scrolls to the last row so the newest message is in view; the
                    // position is count minus one.
                    chatListView.setSelection(chatAdapter.getCount() - 1);
                    chatListView.smoothScrollToPosition(chatAdapter.getCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }, 100);
    }

    /**
     * Dispatches on the tapped row's type. Media with a stored path is opened locally, and media
     * with no path is fetched from, or played from, the server URL built from the url_server
     * string, the stadium id, a type folder and the file name.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            if (messages.get(position).getType().equalsIgnoreCase("image")) {
                // With a stored path whose file is missing, nothing happens; the download branch
                // runs only when the path is null.
                if (messages.get(position).getMediaPath() != null) {
                    File mediaFile = new File(messages.get(position).getMediaPath());
                    if (mediaFile.exists()) {
                        new ImageOpener(getActivity(), messages.get(position).getMediaPath(),
                                2, new ImageOpener.FinishListener() {
                            @Override
                            public void onFinished() {
                            }
                        });
                    }
                } else {
                    try {
                        String mediaFileName = messages.get(position).getMediaName();
                        // Example: a file named "a.jpg" gives the base URL, then url_server, then
                        // the stadium id, then "/Ims/Message/Image/a.jpg". The server is checked
                        // for the file before any download starts.
                        final String serverUrl = "https://api.example" + getResources().getString(R.string.url_server) +
                                settings.getStadiumId() + "/Ims/Message/Image/" + mediaFileName;
                        if (AppUtils.isNetworkConnected(getActivity())) {
                            new RemoteFileChecker(getActivity(), serverUrl, new RemoteFileChecker.FileCheckCallback() {
                                @Override
                                public void onResult(boolean exists) {
                                    if (exists) {
                                        try {
                                            URL url = new URL(serverUrl);
                                            // The download callbacks read messages at the captured
                                            // position after network round trips, so they rely on
                                            // the list still holding the same row at that index.
                                            new FileDownloader(getActivity(), url, messages.get(position).getMediaName(), true, new FileDownloader.DownloadCallback() {
                                                @Override
                                                public void onDownloaded(String filePath) {

                                                }

                                                @Override
                                                public void onPreviewReady(String filePath) {
                                                    // The downloaded path is stored on the row in memory
                                                    // and in the database, and the list is reloaded so
                                                    // later taps open the local file.
                                                    messages.get(position).setMediaPath(filePath);
                                                    updateMediaPath(messages.get(position));
                                                    loadMessages();
                                                }

                                                @Override
                                                public void onFailed() {
                                                    AppUtils.postItem(getActivity(),
                                                            getResources().getString(R.string.app_name), getResources().getString(R.string.media_preview_failed));
                                                }
                                            }).execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    } else {
                                        AppUtils.postItem(getActivity(),
                                                getResources().getString(R.string.app_name),
                                                messages.get(position).getMediaName() + getString(R.string.error_label_not_found_at_server));
                                    }
                                }
                            }).execute();
                        } else {
                            AppUtils.postItem(getActivity(),
                                    getResources().getString(R.string.app_name), getString(R.string.error_label_no_internet_connection_available));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (messages.get(position).getType().equalsIgnoreCase("document")) {

                openMessageDocument(messages.get(position));
            }
            // Unlike images, video with no stored path is not downloaded; once the server reports
            // the file, it is played from the URL.
            if (messages.get(position).getType().equalsIgnoreCase("video")) {
                if (messages.get(position).getMediaPath() != null) {
                    MediaUtils.openVideo(getActivity(), messages.get(position).getMediaPath());
                } else {
                    String mediaFileName = messages.get(position).getMediaName();
                    final String serverUrl =
                            "https://api.example" + getResources().getString(R.string.url_server) +
                                    settings.getStadiumId() + "/Ims/Message/Video/" + mediaFileName;
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        new RemoteFileChecker(getActivity(),
                                serverUrl, new RemoteFileChecker.FileCheckCallback() {
                            @Override
                            public void onResult(boolean exists) {
                                if (exists) {
                                    // The server URL is passed directly to the video opener for
                                    // playback from the server.
                                    MediaUtils.openVideoInBackground(getActivity(), serverUrl);
                                } else {
                                    AppUtils.postItem(getActivity(),
                                            getResources().getString(R.string.app_name), messages.get(position).getMediaName() +
                                                    getString(R.string.error_label_not_found_at_server));
                                }
                            }
                        }).execute();

                    } else {
                        AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.error_no_connection_to_play));
                    }
                }
            }
            // Audio is opened with mode 2 for a stored local path and mode 1 for the server URL
            // when no path is stored.
            if (messages.get(position).getType().equalsIgnoreCase("audio")) {
                if (messages.get(position).getMediaPath() != null) {
                    MediaUtils.openMedia(getActivity(), 2, messages.get(position).getMediaPath());
                } else {
                    final String mediaFileName = messages.get(position).getMediaName();
                    final String serverUrl =
                            "https://api.example" + getResources().getString(R.string.url_server) +
                                    settings.getStadiumId() + "/Ims/Message/Audio/" + mediaFileName;
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        new RemoteFileChecker(getActivity(),
                                serverUrl, new RemoteFileChecker.FileCheckCallback() {
                            @Override
                            public void onResult(boolean exists) {
                                if (exists) {
                                    MediaUtils.openMedia(getActivity(), 1, serverUrl);
                                } else {
                                    AppUtils.postItem(getActivity(),
                                            getResources().getString(R.string.app_name), messages.get(position).getMediaName() +
                                                    getString(R.string.error_label_not_found_at_server));
                                }
                            }
                        }).execute();

                    } else {
                        AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.error_no_connection_to_play));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignores rows whose type is not "document". With a stored path, the file opens only if it
     * exists. With no path, the file is checked on the server, downloaded and opened, and then the
     * path is persisted.
     */
    public void openMessageDocument(final AChatMessage aChatMessage) {
        if (aChatMessage.getType().equalsIgnoreCase("document")) {
            if (aChatMessage.getMediaPath() != null) {
                File documentFile = new File(aChatMessage.getMediaPath());
                if (documentFile.exists()) {
                    openFile(aChatMessage);
                }
            } else {
                final String mediaFileName = aChatMessage.getMediaName();
                final String serverUrl = "https://api.example" + getResources().getString(R.string.url_server) +
                        settings.getStadiumId() + "/Ims/Message/Document/" + mediaFileName;
                if (AppUtils.isNetworkConnected(getActivity())) {
                    new RemoteFileChecker(getActivity(), serverUrl, new RemoteFileChecker.FileCheckCallback() {
                        @Override
                        public void onResult(boolean exists) {
                            if (exists) {
                                try {
                                    URL url = new URL(serverUrl);
                                    // The local name is the last path segment of the URL, which
                                    // matches the media name when that name contains no slash; for
                                    // example ".../Document/report.pdf" gives "report.pdf".
                                    new DocumentDownloadTask(getActivity(), url, new File(serverUrl).getName(), true, new DocumentDownloadTask.DownloadCallback() {
                                        @Override
                                        public void onDownloadComplete(String message) {

                                        }

                                        @Override
                                        public void onDownloadCompleteAndOpen(String filePath) {
                                            // The path is set before openFile because openFile
                                            // reads it from the message. Unlike the image branch,
                                            // the list is not reloaded afterwards.
                                            aChatMessage.setMediaPath(filePath);
                                            openFile(aChatMessage);
                                            updateMediaPath(aChatMessage);
                                        }

                                        @Override
                                        public void onDownloadFailed() {
                                            AppUtils.postItem(getActivity(),
                                                    getResources().getString(R.string.app_name), getResources().getString(R.string.media_preview_failed));
                                        }
                                    }).execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                AppUtils.postItem(getActivity(),
                                        getResources().getString(R.string.app_name), aChatMessage.getMediaName() + getString(R.string.error_label_not_found_at_server));
                            }
                        }
                    }).execute();

                } else {
                    AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.error_label_no_internet_connection_available));
                }
            }
        }

    }

    /**
     * The MIME type is derived from the stored path and passed to MediaFileOpener with mode 2 and
     * an empty callback.
     */
    private void openFile(AChatMessage aChatMessage) {
        String fileTypeMime = AppUtils.getMimeType(aChatMessage.getMediaPath(), getActivity());
        new MediaFileOpener(getActivity(), aChatMessage.getMediaPath(),
                2, fileTypeMime, new MediaFileOpener.OpenCallback() {
        });
    }


    /**
     * The upload receiver is active only while resumed, so uploads that finish while paused do not
     * reload the list until another reload happens.
     */
    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(messageUploadedReceiver,
                new IntentFilter("MESSAGE_MEDIA_UPLOADED"));
        // The focus flag is set to "TRUE" on every resume but reset to "FALSE" only in onDestroy,
        // not in onPause.
        settings.putString("IS_MESSAGES_IN_FOCUS", "TRUE");
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(messageUploadedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        settings.putString("IS_MESSAGES_IN_FOCUS", "FALSE");
        // newMessageReceiver pairs with its registration in onCreate.
        broadcastManager.unregisterReceiver(newMessageReceiver);
        // Runs the read-status update for the contact's incoming rows as the thread closes. The
        // mobile-view broadcast is sent only when AppHelper reports the app is not ready.
        markMessagesRead();
        if (!AppHelper.isAppReady(getContext())) {
            notifyMobileView();
        }
        CleanupHelper.cleanup();
    }

    /**
     * Updates every row with the same file name, not just one message, so duplicate file names all
     * get the new path. A null media name becomes the string "null" through String.valueOf.
     */
    private void updateMediaPath(AChatMessage aChatMessage) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("file_path", aChatMessage
                    .getMediaPath());
            database.update("messages", updateValues,
                    "file_name=?", new String[]{String.valueOf(aChatMessage
                            .getMediaName())});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Fires after a media upload, reloading from the database so the row's stored sync state is
     * shown.
     */
    private BroadcastReceiver messageUploadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();

        }
    };
    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Broadcasts a typing event before each edit, including the clear done by onClick, so a send
     * also emits one.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        sendTypingStatus();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Event key 3 carries the contact's chat id as its data, while text sends use key 2 with no
     * data.
     */
    private void sendTypingStatus() {
        Intent nitoToSend = new Intent("send_message");
        nitoToSend.putExtra("event_key", 3);
        nitoToSend.putExtra("event_data", senderChatId);
        broadcastManager.sendBroadcast(nitoToSend);
    }

    /**
     * Sets read_status to "0" on rows sent by this contact, limited by whatever event clause
     * AppUtils.appendEventClause adds; only senderChatId is bound as an argument.
     */
    private void markMessagesRead() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put("read_status", "0");
            StringBuilder query = new StringBuilder("from_id=?");
            database.update("messages", updateValues, AppUtils.appendEventClause(query, settings),
                    new String[]{senderChatId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Scans every login row and decrypts each username to find the current user. If several rows
     * match, the last one's values win. If none match, chatFromWebToDevice stays null, the check
     * below throws, the catch swallows it, and the permission level stays 0.
     */
    private void loadPermissions() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = database
                    .rawQuery(
                            "select username,device_clear_message_task,chat_with_device_operator,chat_with_device_admin," +
                                    "chat_with_web_operator,chat_from_web_to_device from login",
                            null);
            if (cursor.moveToFirst()) {
                do {
                    String username = AesCipher
                            .decrypt(cursor.getString(cursor
                                    .getColumnIndex("username")));
                    if (username.equals(settings.getUserName())) {
                        devicePermission = cursor
                                .getString(cursor
                                        .getColumnIndex("chat_with_device_operator"));
                        webOperatorPermission = cursor
                                .getString(cursor
                                        .getColumnIndex("chat_with_web_operator"));
                        deviceAdminPermission = cursor
                                .getString(cursor
                                        .getColumnIndex("chat_with_device_admin"));
                        chatFromWebToDevice = cursor
                                .getString(cursor
                                        .getColumnIndex("chat_from_web_to_device"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // A "1" web-to-device restriction skips contact-type checks entirely and records the
            // no-chat message, so the level stays 0.
            if (!chatFromWebToDevice.equalsIgnoreCase("1")) {
                resolveChatPermission();
            } else {
                permissionMessage = getString(R.string.validation_no_chat_permission);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Only "web" and "device" prefixes are checked; any other prefix leaves the level at 0 and the
     * denial message empty.
     */
    private void resolveChatPermission() {
        try {
            String[] divices = senderChatId.split("_");
            if (divices[0].equalsIgnoreCase("web")) {
                if (webOperatorPermission.equalsIgnoreCase("1")) {
                    chatPermissionLevel = 1;
                } else {
                    permissionMessage = getString(R.string.validation_no_permission_to_chat_with_web);
                }

            } else if (divices[0].equalsIgnoreCase("device")) {
                // The last segment of a device id is looked up as the _id of the devices table;
                // for example "device_5" looks up 5.
                checkDevicePermission(divices[divices.length - 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs while loadPermissions still holds its own database handle, so openDatabase and
     * closeDatabase are nested here. If no devices row is found, or administrator is neither "1"
     * nor "0", nothing changes and sending stays denied.
     */
    private void checkDevicePermission(String senderId) {
        String query = "select administrator from devices where _id=?";
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = database.rawQuery(query, new String[]{senderId});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // Administrator devices need the chat-with-device-admin permission, and ordinary
                // devices ("0") need the chat-with-device-operator permission.
                if (cursor.getString(cursor.getColumnIndex("administrator")).equalsIgnoreCase("1")) {
                    if (deviceAdminPermission.equalsIgnoreCase("1")) {
                        chatPermissionLevel = 1;
                    } else {
                        permissionMessage = getString(R.string.validation_no_chat_permission_with_device_super);
                    }
                } else if (cursor.getString(cursor.getColumnIndex("administrator")).equalsIgnoreCase("0")) {
                    if (devicePermission.equalsIgnoreCase("1")) {
                        chatPermissionLevel = 1;
                    } else {
                        permissionMessage = getString(R.string.validation_no_chat_permission_with_device_operators);
                    }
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
     * Appends the generic contact-administrator text to the recorded reason, which may be empty.
     */
    private void showPermissionDenied() {
        String message = permissionMessage + getString(R.string.validation_please_contact_to_administrator_for_permission);
        AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), message);
    }

    /**
     * Soft-deletes by setting the deleted flag, which loadMessages filters out. Unlike
     * loadMessages it has no device_id condition, so it flags this contact's rows in both
     * directions under the current login type, plus any event clause.
     */
    private void deleteThreadMessages() {
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            String type = new PrefsStore(getActivity()).getCurrentLoginType();
            ContentValues values = new ContentValues();
            values.put("deleted", "1");
            StringBuilder query = new StringBuilder("user_type=?" + " AND (to_id=? or from_id=?)");
            database.update("messages", values, AppUtils.appendEventClause(query, settings),
                    new String[]{type, senderChatId, senderChatId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The dialog is kept in deleteDialog so onDestroyView can dismiss it if it is still showing;
     * the cancel button does nothing.
     */
    private void confirmDeleteThread() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getString(R.string.menu_label_delete_thread));
            builder.setPositiveButton(getString(R.string.menu_label_delete_all), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteThreadMessages();
                    loadMessages();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            deleteDialog = builder.create();
            deleteDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any id not starting with "device" and for ids with no contact row. Example:
     * "device_5" looks up device_id "5" and joins first and last name with a space; a null part
     * becomes "null" through string concatenation.
     */
    private String getContactName(String contactId) {
        String name = null;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            String[] divices = contactId.split("_");
            if (divices[0].equalsIgnoreCase("device")) {
                Cursor cursor = database.rawQuery("select firstname,lastname from contact where device_id=?", new String[]{divices[divices.length - 1]});
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    name = cursor.getString(cursor.getColumnIndex("firstname")) + " " + cursor.getString(cursor.getColumnIndex("lastname"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return name;
    }

    /**
     * Binding auto-creates the messaging service. The connectivity receiver and the binding are
     * both undone in onStop, so each start is matched by one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), ServiceMessaging.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        broadcastManager.registerReceiver(connectivityReceiver,
                new IntentFilter("SOCKET_CONNECTIVITY_CHANGED"));

    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unbindService(serviceConnection);
        broadcastManager.unregisterReceiver(connectivityReceiver);

    }

    /**
     * Once bound, the indicator reflects the service's current socket state; a lost service
     * connection marks it offline.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceMessaging.LocalBinder binder = (ServiceMessaging.LocalBinder) service;
            messagingService = binder.getService();
            if (messagingService.isConnected()) {
                updateNetworkIndicator(true);

            } else {
                updateNetworkIndicator(false);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            updateNetworkIndicator(false);
        }

    };

    /**
     * Until the service is bound, messagingService is null and connectivity broadcasts show
     * offline. The isAdded checks skip indicator updates once the fragment is detached.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (messagingService != null && messagingService.isConnected()) {
                if (isAdded()) {
                    updateNetworkIndicator(true);

                }
            } else {
                if (isAdded()) {
                    updateNetworkIndicator(false);

                }
            }

        }
    };
    /**
     * Dismisses a delete dialog that is still showing so it does not outlive the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }

    }
    /**
     * Tells the mobile thread view, with ALERT_USER 0, that the list changed; onDestroy calls it
     * only when the app is not ready.
     */
    private void notifyMobileView() {
        Intent nitoToSend = new Intent();
        nitoToSend.setAction("NEW_MESSAGE_RECEIVED_MESSAGE_THREAD_MOBILE_VIEW");
        nitoToSend.putExtra("ALERT_USER",
                0);
        broadcastManager.sendBroadcast(nitoToSend);
    }
    /**
     * Each new-message broadcast reloads the list. Only while the fragment is visible does it also
     * run the read-status update and rebroadcast under the thread action with ALERT_USER 0.
     */
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
            if (isVisible()) {
                markMessagesRead();
                Intent intentNew = new Intent();
                intentNew.setAction("NEW_MESSAGE_RECEIVED_MESSAGE_THREAD");
                intentNew.putExtra("ALERT_USER",
                        0);
                broadcastManager.sendBroadcast(intentNew);
            }
        }
    };

}
