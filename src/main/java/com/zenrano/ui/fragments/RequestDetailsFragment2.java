/*
 * Shows one locally stored request in three swipeable tabs and saves edits to its notes and
 * attachments, either as a draft or as a final save, against the local SQLite tables request and
 * request_media. onCreateView reads the arguments, then either loads the request row directly or,
 * when opened from a notification without a local id, first fetches the request over the network
 * and stores it. Once the request id is known, setupTabs builds the tabs and calls loadRequest,
 * which reads the request and its media into memory. The AttachmentListener callbacks at the end
 * store the changed flags, notes text, attachment list and deleted media ids that saveDraft,
 * saveRequest and resetDeletedMedia later read. Leaving with pending changes goes through
 * showSaveDraftDialog, whose answers lead to saving a draft or discarding the changes before
 * navigating away.
 */
package com.zenrano.ui.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActRequestDetailsPage;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.RequestPagerAdapter;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.callback.NavigationListener;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.RequestMediaEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog;
import com.zenrano.items.LoadingDialog;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.models.request.Request;
import com.zenrano.models.request.RequestMedia;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.ThreadFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the tab listener, the pager listener and the attachment listener, so tab
 * clicks, page swipes and the attachment callbacks all act on this one instance's fields.
 */
public class RequestDetailsFragment2 extends BaseFragment implements TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener, AttachmentListener {

    /**
     * Local _id of the request row, used as the key for request and as request_map_id for
     * request_media; 0 means no id was passed, and the notification path then replaces it with the
     * id returned after storing the fetched request.
     */
    private long requestId = 0L;
    private String deviceRequestUniqueId;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    Fragment detailsTab = new RequestDetailsFragment();
    Fragment notesTab = new NotesFragment2();
    Fragment attachmentsTab = new AttachmentFragment();
    /**
     * Static, so every instance of this fragment shares it; onPageSelected overwrites it with the
     * pager position each time a page is selected.
     */
    static int selectedTab;

    /**
     * Set from the "notification" argument; the value 1 together with a zero requestId selects the
     * network fetch path in onCreateView.
     */
    private int openedFromNotification = 0;
    private long localNotificationId;
    private String extraParams;
    private String notes;
    private String requestServerId, requestNumber;
    /**
     * originalRequest keeps the state as loaded, while editedRequest is a deep copy that saveDraft
     * modifies, so the is_draft and id checks in saveDraft and finalizeDrafts still see the values
     * from before the edit.
     */
    private Request originalRequest, editedRequest;

    private AlertDialog confirmDialog;
    private RequestPagerAdapter pagerAdapter;
    private ConfirmDialog saveDraftDialog;

    private RequestMediaEntity mediaEntity;
    /**
     * Holds request_media _id values added by onMessageShown; resetDeletedMedia sets is_deleted
     * and is_updated back to "0" on exactly these rows when the user declines to save a draft.
     */
    private ArrayList<String> deletedMediaIds = new ArrayList<>();

    /**
     * These two flags decide whether leaving the screen goes straight back or first asks about
     * saving a draft; hasUnsavedChanges, handleBackPressed and the home menu item all read them.
     */
    private boolean attachmentsChanged = false;
    private boolean notesChanged = false;
    private ArrayList<ARequestAttachment> attachments = new ArrayList<>();
    /**
     * Assigned only in onAttach when AppHelper.isAppReady reports false, and the code here calls
     * finish on it only in branches guarded by that same false check.
     */
    private ActRequestDetailsPage activity;
    /**
     * When true, saveDraft rebuilds editedRequest from the database instead of using the copy made
     * in loadRequest.
     */
    private boolean reloadRequest = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call the menu callbacks would never run for this fragment, so neither the
        // save item nor the home button would be handled here.
        setHasOptionsMenu(true);
        View view = View.inflate(getActivity(), R.layout.frag_request_details_page, null);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        readArguments();

        // A notification that carries no local id can only be shown after the request has been
        // fetched and stored, so tab setup is deferred to the network response in
        // refreshRequestDetails.
        if (openedFromNotification == 1 && requestId == 0) {

            refreshRequestDetails(extraParams, view);

            //Reset the flag of the local notification
            clearNotificationFlag(localNotificationId);

        } else {

            // Must run before setupTabs because the title built there reads requestNumber, which
            // only loadRequestFields assigns.
            loadRequestFields();
            setupTabs(view);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to ActRequestDetailsPage only in this case; when the app is ready the
        // fragment may sit in another activity, such as ActTabletDashboard.
        if (!AppHelper.isAppReady(getActivity())) {
            activity = (ActRequestDetailsPage) context;
        }
    }

    /**
     * Builds one details tab and two configurable tabs, binds them to the pager in both
     * directions, and then loads the request data.
     */
    private void setupTabs(View view) {

        // Guards the asynchronous call from the network response, which can arrive after the
        // fragment has been detached, when getResources would fail.
        if (isAdded()) {

            // If no request row was found, requestNumber is still null and the title reads
            // "Request #null" by string concatenation.
            setTitleText("Request #" + requestNumber);
            HashMap<String, ARequestTrackerFieldSettingsEntity> hashMap_AdditionalDetails = new
                    RequestFieldSettings("ADD_DETAIL").getFieldSettings();

            tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.label_tab_details)));

            ARequestTrackerFieldSettingsEntity entity_notes = hashMap_AdditionalDetails.get("ADD_DETAIL_NOTES");
            ARequestTrackerFieldSettingsEntity entity_attachments = hashMap_AdditionalDetails.get("ADD_DETAIL_ATTACHMT");

            // A field setting overrides the default title; for example a displayable label of
            // "Notes" gives the tab title "NOTES", while a missing entry falls back to the string
            // resource.
            String notesTabTitle = (entity_notes == null) ? getString(R.string.label_tab_notes)
                    : entity_notes.getDisplayableLable().toUpperCase();
            String attachmentsTabTitle = (entity_attachments == null) ? getString(R.string.label_tab_attachment)
                    : entity_attachments.getDisplayableLable().toUpperCase();

            tabLayout.addTab(tabLayout.newTab().setText(notesTabTitle));
            tabLayout.addTab(tabLayout.newTab().setText(attachmentsTabTitle));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            viewPager = (ViewPager) view.findViewById(R.id.pager);

            // The adapter is given the activity's fragment manager rather than this fragment's
            // child manager, so its page fragments belong to the activity; onDestroyView removes
            // them for that reason.
            pagerAdapter = new RequestPagerAdapter(getActivity().getSupportFragmentManager(), requestId);

            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);

            // Pager swipes select the matching tab and tab clicks move the pager; selecting a tab
            // that is already selected reports a reselect rather than a new selection, so the two
            // listeners do not call each other endlessly.
            tabLayout.setOnTabSelectedListener(this);
            // Called last so that requestId is final, which matters on the notification path where
            // it is only set once the network response arrives.
            loadRequest();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_menu, menu);
        // The save item is inflated but hidden; a read-only request drops every item, including
        // any the superclass added.
        menu.findItem(R.id.save).setVisible(false);

        if (settings.isRequestReadOnly()) {
            menu.clear();
        }
    }

    @Override
    public void onDestroyView() {

        // Removes every page fragment of the three tab types from the activity's manager, because
        // they were added there by the adapter and would otherwise outlive this fragment's view.
        try {
            setHasOptionsMenu(false);

            FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();

            List<Fragment> fragmentList = mFragmentManager.getFragments();

            for (int i = 0; i < fragmentList.size(); i++) {
                Fragment fragment = fragmentList.get(i);

                if (fragment instanceof AttachmentFragment || fragment instanceof RequestDetailsFragment
                        || fragment instanceof NotesFragment2) {
                    mFragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        } catch (Exception e) {
            // Any failure here, such as getActivity returning null, is only logged so that
            // super.onDestroyView still runs.
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                // With no pending note or attachment change the screen closes at once; otherwise
                // the draft prompt decides what happens, with no listener so the prompt's default
                // navigation applies.
                if (!attachmentsChanged && !notesChanged) {
                    if (!AppHelper.isAppReady(getActivity())) {
                        activity.finish();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } else {
                    showSaveDraftDialog((NavigationListener) null);
                }
                break;

            case R.id.save:

                saveRequest();
                break;
        }
        // The superclass result is returned even when the item was handled above.
        return super.onOptionsItemSelected(item);
    }

    private void readArguments() {

        // Missing keys fall back to their defaults (0 for the ids and the flag, null for the extra
        // params); a null arguments bundle throws, is caught, and leaves every field at its
        // initial value.
        try {
            Bundle arguments = getArguments();

            requestId = arguments.getLong("REQUEST_ID", 0);
            openedFromNotification = arguments.getInt("notification", 0);
            extraParams = arguments.getString("extra_params");
            localNotificationId = arguments.getLong("local_notification_id", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the draft confirmation: Yes saves a draft and navigates through the given listener,
     * No discards the pending deletions and navigates away without saving, and Cancel just closes
     * the dialog so editing continues.
     */
    private void showSaveDraftDialog(final NavigationListener listener) {

        try {
            new AppUtils().hideKeyboard(getActivity());

            // Uses the base fragment's context field for the dialog and its message rather than
            // getActivity.
            saveDraftDialog = new ConfirmDialog(context,
                    context.getString(R.string.msg_save_draft_request), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onYes(Dialog dialog) {
                    dialog.dismiss();
                    // saveDraft receives the same listener, so it performs the same navigation
                    // after the draft is written.
                    saveDraft(listener);
                }

                @Override
                public void onNo(Dialog dialog) {
                    dialog.dismiss();
                    // Restores the media rows marked deleted during this edit before leaving,
                    // because no draft will keep those deletions.
                    resetDeletedMedia();

                    // Navigation order: finish the standalone activity when the app is not ready;
                    // when online, open the request queue through the listener or the tablet
                    // dashboard; when offline, either notify the listener or pop the back stack.
                    if (!AppHelper.isAppReady(getActivity())) {
                        activity.finish();
                    } else if (isNetworkAvailable()) {
                        if (listener == null && getActivity() instanceof ActTabletDashboard) {

                            ((ActTabletDashboard) getActivity()).onFragmentSelected
                                    (new RequestQueueFragment2(), R.id.linearLayoutTabletNavigationMyRequests);
                        } else if (listener != null) {
                            listener.onFragmentSelected(new RequestQueueFragment2(), R.id.linearLayoutTabletNavigationMyRequests);
                        }
                    } else if (listener != null) {
                        listener.onDismiss();
                    } else if (RequestDetailsFragment2.this.fragmentManager.getBackStackEntryCount() > 0
                            && !isNetworkAvailable()) {

                        // Reached only when offline, without a listener, and with at least one
                        // back stack entry; otherwise the dialog closes and nothing else happens.
                        RequestDetailsFragment2.this.fragmentManager.popBackStackImmediate();
                    }
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRequest() {

        try {
            // Loads the full request for the local id; the copy below is made by Java
            // serialization, so Request and everything it holds must be Serializable for the clone
            // to succeed.
            originalRequest = Request.getAllDataFromId(requestId);
            // A deep copy, so later changes to editedRequest, such as new notes, media or
            // is_draft, never alter originalRequest.
            editedRequest = org.apache.commons.lang3.SerializationUtils.clone(originalRequest);
            // Fills mediaEntity from request_media rows that are not marked deleted.
            loadMediaLists();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the edited notes and attachments as a draft copy of the request, then navigates away
     * the same way the No answer of the draft prompt does.
     */
    public void saveDraft(NavigationListener listener) {

        try {
            // Opened before the early return; the finally block closes it on every path, including
            // that return.
            SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();

            if (!attachmentsChanged && !notesChanged)
                return;

            // A request that already has a server id and is not yet a draft keeps its original
            // rows but has them marked is_draft 2; finalizeDrafts later deletes the rows marked 2
            // once the draft is saved for real.
            if (!TextUtils.isEmpty(originalRequest.id) && originalRequest.is_draft == 0) {

                ContentValues value = new ContentValues();
                value.put("is_draft", 2);
                mDatabase.update("request", value, "_id=" + requestId, null);
                mDatabase.update("request_media", value, "request_map_id=" + requestId, null);
            }

            if (reloadRequest) {
                // Rereads the stored request when reloadRequest is set, so the notes and media
                // below are applied on top of the database state instead of the in-memory copy.
                editedRequest = Request.getAllDataFromId(requestId);
            }

            //Notes
            if (notesChanged) {
                editedRequest.setNotes(notes);
            }

            // Rebuilds the whole media list from the attachment list received through
            // onRequestAttachmentsSet, one RequestMedia per attachment.
            if (attachmentsChanged) {

                ArrayList<ARequestAttachment> attachmentsList = this.attachments;
                ArrayList<RequestMedia> mediaList = new ArrayList<>();

                for (int i = 0; i < attachmentsList.size(); i++) {

                    RequestMedia media = new RequestMedia();

                    media.setRequestId(requestServerId);
                    media.setRequestDeviceUniqueId(deviceRequestUniqueId);
                    media.setRequestMapId(requestId);
                    media.setAttachment(attachmentsList.get(i).getName());
                    media.setAttachmentOriginalName(attachmentsList.get(i).getMediaServerName());
                    media.setAttachmentType(attachmentsList.get(i).getType());
                    media.setPath(attachmentsList.get(i).getPath());

                    // Only a request that is already a draft keeps each attachment's sync and new
                    // flags; any other request starts every media item at "0".
                    if (editedRequest.is_draft == 1) {
                        media.setIsSync(attachmentsList.get(i).getIs_sync());
                        media.setIsNew(attachmentsList.get(i).getIs_new());
                    } else {
                        media.setIsSync("0");
                        media.setIsNew("0");
                    }
                    media.setMediaStatus("0");
                    media.setUploadStatus("0");

                    // A media id of "-1" marks an attachment with no request_media row yet, the
                    // same marker insertNewMedia checks; such items get an empty request number
                    // and server id and are flagged as new and to be synced.
                    if (TextUtils.equals(attachmentsList.get(i).getMediaId(), "-1")) {

                        media.setRequestNo("");
                        media.setMediaServerID("");
                        media.setIsSync("1");
                        media.setIsNew("1");
                        media.setIsDeleted("0");
                        media.setIsUpdated("0");
                    } else {
                        media.setRequestNo(attachmentsList.get(i).getRequestNumber());
                        media.setMediaServerID(attachmentsList.get(i).getMediaServerId());
                        media.setIsDeleted(attachmentsList.get(i).getIs_deleted());
                        media.setIsUpdated(attachmentsList.get(i).getIs_updated());
                    }
                    mediaList.add(media);
                }

                // When every attachment was removed, the rows marked deleted but not yet updated
                // are stored instead, so the copy still records those deletions.
                if (mediaList.isEmpty()) {
                    mediaList = getDeletedMedia();
                }

                editedRequest.setMedia(mediaList);
            }

            // Example: an original with id "55" and is_draft 0 is copied as a new draft; an edited
            // request already at is_draft 1 replaces its own rows; a local-only request (empty id)
            // at is_draft 0 has its rows replaced by a draft copy.
            if (!TextUtils.isEmpty(editedRequest.id) && originalRequest.is_draft == 0) {

                editedRequest.is_draft = 1;
                editedRequest.saveCopyOfRequestDetails(editedRequest);

            } else if (editedRequest.is_draft == 1) {

                // Deletes the old draft row first and, only if a row was removed, its related
                // mapping tables, so the copy saved next does not sit beside a stale one.
                int count = mDatabase.delete("request", "_id=" + requestId, null);

                if (count > 0) {
                    new Request().deleteRequestMappingTables(requestId, mDatabase);
                }
                editedRequest.saveCopyOfRequestDetails(editedRequest);

            } else if (TextUtils.isEmpty(editedRequest.id) && originalRequest.is_draft == 0) {

                // A request never sent to the server has no original rows to keep, so they are
                // deleted rather than marked is_draft 2.
                int count = mDatabase.delete("request", "_id=" + requestId, null);
                if (count > 0) {
                    new Request().deleteRequestMappingTables(requestId, mDatabase);
                }
                editedRequest.is_draft = 1;
                editedRequest.saveCopyOfRequestDetails(editedRequest);
            }

            Toast.makeText(context, getResources().getString(R.string.
                    request_draft_saved_successfully), Toast.LENGTH_SHORT).show();

            // Notifies in-app receivers through the base fragment's broadcastManager that request
            // data changed.
            broadcastManager.sendBroadcast(new Intent("requset_updated"));

            // Same navigation order as the No answer in showSaveDraftDialog, with the passed
            // listener taking the place of the tablet dashboard.
            if (!AppHelper.isAppReady(getActivity())) {
                activity.finish();
            } else if (isNetworkAvailable()) {
                if (listener == null && getActivity() instanceof ActTabletDashboard) {

                    ((ActTabletDashboard) getActivity()).onFragmentSelected(
                            new RequestQueueFragment2(), R.id.linearLayoutTabletNavigationMyRequests);

                } else if (listener != null) {

                    listener.onFragmentSelected(new RequestQueueFragment2(), R.id.linearLayoutTabletNavigationMyRequests);
                }

            } else if (listener != null) {
                listener.onDismiss();
            } else if (fragmentManager.getBackStackEntryCount() > 0
                    && !isNetworkAvailable()) {

                fragmentManager.popBackStackImmediate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Order matters: new media rows are inserted before markMediaUpdated so they are also stamped
     * with the request number, and draft rows are merged back last.
     */
    public void saveRequest() {
        if (!attachments.isEmpty()) {
            // Only attachments whose media id is "-1" are written; existing ones already have
            // rows.
            insertNewMedia();
        }

        markMediaUpdated();
        // Does nothing unless the original request was a draft.
        finalizeDrafts();

        if (notesChanged) {
            // Notes are handed to ThreadFragment with both the local and server identifiers rather
            // than being written to the request table here.
            new ThreadFragment(getActivity(), requestId, requestNumber, requestServerId, notes).submit();
        }

        if (notesChanged || attachmentsChanged) {
            ContentValues values = new ContentValues();
            // Stamps the request row with this device's id, and only when notes or attachments
            // actually changed.
            values.put("updated_by", settings.getDeviceId());
            SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
            mDatabase.update("request", values,
                    "_id=" + requestId, null);

            DatabaseManager.getInstance().closeDatabase();
        }

        Toast.makeText(getActivity(), getResources().getString(
                R.string.request_saved_successfully), Toast.LENGTH_SHORT).show();

        // The system broadcast is sent on every save, and finalizeDrafts sends the same one again
        // after promoting a draft.
        getActivity().sendBroadcast(new Intent("com.iss.action.START_REQUEST_SAVE_TASK"));

        broadcastManager.sendBroadcast(new Intent("requset_updated"));

        // When the app is ready and online, only the tablet dashboard navigates to the request
        // queue; when it is not ready, the standalone activity is finished.
        if (AppHelper.isAppReady(getActivity())) {
            if (isNetworkAvailable()) {
                if (getActivity() instanceof ActTabletDashboard) {
                    ((ActTabletDashboard) getActivity()).onFragmentSelected(
                            new RequestQueueFragment2(), R.id.linearLayoutTabletNavigationMyRequests);
                }
            } else {
                fragmentManager.popBackStackImmediate();
            }
        } else {
            activity.finish();
        }
    }

    /**
     * Example with a server request: id "55", is_draft 1, and a kept original at local _id "12"
     * with is_draft 2; the media of row 12 and row 12 itself are deleted, then every row with
     * request_id "55" is set to is_draft 0.
     */
    private void finalizeDrafts() {
        if (originalRequest.is_draft == 1 && !TextUtils.isEmpty(originalRequest.id)) {

            try {
                SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
                // All deletes and updates in this branch commit together: setTransactionSuccessful
                // must come before endTransaction, or everything is rolled back.
                mDatabase.beginTransaction();

                String selectQuery = "select _id from request where request_id=?"
                        + " AND is_draft=2";

                String _id = "";
                Cursor cursor = mDatabase.rawQuery(selectQuery, new String[]{originalRequest.id});
                if (cursor.moveToFirst()) {
                    // Takes only the first matching row; if none is found _id stays empty and no
                    // media rows are deleted.
                    _id = cursor.getString(0);
                }
                cursor.close();

                if (!TextUtils.isEmpty(_id)) {
                    mDatabase.delete("request_media", "request_map_id=?", new String[]{_id});
                }

                String whereClause = "request_id=? AND is_draft=2";
                mDatabase.delete("request", whereClause, new String[]{originalRequest.id});

                ContentValues value = new ContentValues();
                value.put("is_draft", 0);
                // Matches by server id rather than local _id, so the draft row written by
                // saveDraft is promoted whatever local _id it was given.
                mDatabase.update("request", value, "request_id=?", new String[]{editedRequest.id});
                mDatabase.update("request_media", value, "request_map_id=" + requestId, null);

                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
                getActivity().sendBroadcast(new Intent("com.iss.action.START_REQUEST_SAVE_TASK"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

        } else if (originalRequest.is_draft == 1 && TextUtils.isEmpty(originalRequest.id)) {

            // A local-only draft has no kept original to delete, so its own rows are simply set
            // back to is_draft 0 by local id.
            try {
                SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
                mDatabase.beginTransaction();

                ContentValues value = new ContentValues();
                value.put("is_draft", 0);

                mDatabase.update("request", value, "_id=" + requestId, null);
                mDatabase.update("request_media", value, "request_map_id=" + requestId, null);

                mDatabase.setTransactionSuccessful();
                mDatabase.endTransaction();
                getActivity().sendBroadcast(new Intent("com.iss.action.START_REQUEST_SAVE_TASK"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    private void resetDeletedMedia() {

        // Reverts each id collected by onMessageShown one update at a time; an empty list leaves
        // the table untouched.
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            if (!deletedMediaIds.isEmpty()) {
                for (int i = 0; i < deletedMediaIds.size(); i++) {

                    ContentValues cv = new ContentValues();
                    cv.put("is_deleted", "0");
                    cv.put("is_updated", "0");

                    String whereClause = "_id=?";
                    mDatabase.update("request_media", cv, whereClause, new String[]{deletedMediaIds.get(i)});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Closes a dialog still on screen so it does not outlive the fragment's window.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        CleanupHelper.cleanup();
    }

    /**
     * Reads the server id, request number and device unique id of the local row; if no row
     * matches, the three fields keep their previous values.
     */
    private void loadRequestFields() {
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();

        try {
            String selectQuery = "select * from request where _id=" + requestId;
            Cursor cursor = mDatabase.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {

                requestServerId = cursor.getString(cursor.getColumnIndex("request_id"));
                requestNumber = cursor.getString(cursor.getColumnIndex("request_number"));
                deviceRequestUniqueId = cursor.getString(cursor.getColumnIndex("device_request_uniq_id"));
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    @Override
    public boolean handleEvent(NavigationListener listener) {
        // Always reports the event as handled, even when handleBackPressed only shows the draft
        // prompt.
        handleBackPressed();
        return true;
    }

    private void handleBackPressed() {
        if (!attachmentsChanged && !notesChanged) {
            if (!AppHelper.isAppReady(getActivity())) {
                activity.finish();
            } else if (fragmentManager.getBackStackEntryCount() > 0 && !isNetworkAvailable()) {
                fragmentManager.popBackStackImmediate();
            } else {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back
                    // stack.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // commitAllowingStateLoss lets the replacement go through even if the activity has
                // already saved its state, where commit would throw.
                fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments,
                        new RequestQueueFragment2()).commitAllowingStateLoss();
            }
        } else {
            showSaveDraftDialog((NavigationListener) null);
        }
    }

    /**
     * Fetches the request described by the notification's JSON, stores it, and only then builds
     * the tabs; on any network failure the host activity is finished.
     */
    private void refreshRequestDetails(String requestDetails, final View view) {
        String url;
        final LoadingDialog loadingDialog = new LoadingDialog(
                getActivity(), getResources().getString(R.string.label_loading_request_details));
        loadingDialog.show();
        url = "https://api.service.example" + getResources().getString(R.string.url_refresh_request_details);

        try {
            JSONObject obj = new JSONObject(requestDetails);
            Map<String, String> params = new HashMap<>();
            // Example: extra params {"account_id":7,"to_id":3,"req_id":42} give stadium_id "7",
            // device_id "3" and ref_req_id "42"; a missing key gives "0" because optLong returns
            // 0.
            params.put("stadium_id", "" + obj.optLong("account_id"));
            params.put("access_token", settings.getAccessToken());
            params.put("device_id", "" + obj.optLong("to_id"));
            params.put("ref_req_id", "" + obj.optLong("req_id"));

            Logger2.debug("request", " refresh request I/p:-" + url);
            NetworkStatusJsonRequest jsonRequest = new NetworkStatusJsonRequest(
                    Method.POST, url, params, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    Logger2.info("request",
                            "Request details refresh response:-" + response.toString());

                    if (getActivity() != null) {

                        SyncDataWriter writer = new SyncDataWriter(getActivity().getApplicationContext());
                        // The local id of the stored request replaces the zero requestId, which
                        // every later query here depends on.
                        requestId = writer.saveRequests(response, 0, false);
                    }

                    // Runs even if the activity is gone; setupTabs then does nothing because of
                    // its isAdded check.
                    loadRequestFields();
                    setupTabs(view);

                    loadingDialog.dismissSafely();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    loadingDialog.dismissSafely();
                    Logger2.info("request",
                            "Request details refresh response:-" + error.toString());

                    // Without a usable response the request cannot be shown, so the activity is
                    // closed after the message.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error_internet),
                                Toast.LENGTH_SHORT).show();

                        getActivity().finish();
                    }
                }
            });
            jsonRequest.setContext(getActivity());

            // The request object is built first, but it is only queued when the device reports a
            // connection; otherwise the dialog is dismissed and the activity finishes.
            if (AppUtils.isNetworkConnected(getActivity().getApplicationContext())) {

                RequestQueues.getRequestQueue(getActivity().getApplicationContext()).add(jsonRequest);
            } else {

                loadingDialog.dismissSafely();
                Toast.makeText(getActivity(), getResources().getString(R.string.connection_error_internet),
                        Toast.LENGTH_SHORT).show();

                getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets is_sceen to 0 on the push_notifications row with the given _id; with the default id 0
     * it updates only a row whose _id is 0.
     */
    private void clearNotificationFlag(long id) {

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();

        ContentValues cv = new ContentValues();
        cv.put("is_sceen", 0);

        mDatabase.update("push_notifications", cv, "_id=" + id, null);

        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Stored in the static field so the last chosen page is shared by every instance.
        selectedTab = position;
        tabLayout.getTabAt(position).select();
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Moves the pager to the tab's index; tab and page positions line up because the tabs were
        // added in the adapter's order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // The casts below assume adapter position 0 is a RequestDetailsFragment, 1 a
        // NotesFragment2 and 2 an AttachmentFragment.
        Fragment attachmentFragment = pagerAdapter.getItem(tab.getPosition());

        switch (tab.getPosition()) {
            case 0:

                detailsTab = (RequestDetailsFragment) attachmentFragment;
                ft.show(detailsTab);

                break;

            case 1:

                notesTab = (NotesFragment2) attachmentFragment;
                ft.show(notesTab);

                break;

            case 2:

                attachmentsTab = (AttachmentFragment) attachmentFragment;
                ft.show(attachmentsTab);

                break;

            default:
                break;
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onConnectionChanged() {

        // On a connection change any open prompt is closed and a draft is written directly;
        // saveDraft returns early when nothing changed.
        if (saveDraftDialog != null) {
            saveDraftDialog.dismissIfShowing();
        }

        if (getActivity() != null) {
            saveDraft((NavigationListener) null);
        }
    }

    public boolean hasUnsavedChanges() {
        // isAdded keeps a detached fragment from reporting stale flags.
        return isAdded() && (attachmentsChanged || notesChanged);
    }

    @Override
    public boolean dispatchEvent(NavigationListener listener) {

        // Returning true tells the caller the prompt took over the navigation; false lets it
        // continue on its own.
        if (hasUnsavedChanges()) {
            showSaveDraftDialog(listener);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {

        super.onPause();
        new AppUtils().hideKeyboard(getActivity());
    }

    /******
     * Marks all saved media of the request as is_updated = '1'
     * and sets their request number.
     */
    private void markMediaUpdated() {
        // Because every row of the request gets is_updated "1", including rows marked deleted,
        // getDeletedMedia no longer returns them afterwards, since it requires is_updated 0.
        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("is_updated", "1");
            values.put("request_no", requestNumber);

            mDatabase.update("request_media", values,
                    "request_map_id=" + requestId, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds RequestMedia items for this request's rows that are marked deleted but not yet
     * updated; returns an empty list when there are none or the query fails.
     */
    private ArrayList<RequestMedia> getDeletedMedia() {

        ArrayList<RequestMedia> mediaList = new ArrayList<>();

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            Cursor cursor = mDatabase.rawQuery("select * from request_media where "
                    + "is_deleted=1 AND is_updated=0 AND "
                    + "request_map_id = " + requestId, null);

            if (cursor.moveToFirst()) {
                do {

                    RequestMedia media = new RequestMedia();

                    media.setRequestId(cursor.getString(cursor.getColumnIndex("request_id")));
                    media.setRequestNo(cursor.getString(cursor.getColumnIndex("request_no")));
                    // The local media id is cleared, unlike loadMediaLists, which keeps the row's
                    // _id.
                    media.setMediaId("");
                    media.setRequestDeviceUniqueId(cursor.getString(cursor
                            .getColumnIndex("request_device_unique_id")));

                    media.setRequestMapId(requestId);
                    media.setAttachment(cursor.getString(cursor.getColumnIndex("media_name")));
                    media.setAttachmentOriginalName(cursor.getString(cursor
                            .getColumnIndex("media_server_name")));
                    media.setAttachmentType(cursor.getString(cursor.getColumnIndex("media_type")));
                    media.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    media.setIsSync(cursor.getString(cursor.getColumnIndex("is_sync")));
                    media.setIsNew(cursor.getString(cursor.getColumnIndex("is_new")));
                    media.setIsDeleted(cursor.getString(cursor.getColumnIndex("is_deleted")));
                    media.setIsUpdated(cursor.getString(cursor.getColumnIndex("is_updated")));
                    media.setUploadStatus(cursor.getString(cursor.getColumnIndex("upload_status")));
                    media.setMediaStatus(cursor.getString(cursor.getColumnIndex("media_status")));
                    media.setIsDraft(cursor.getString(cursor.getColumnIndex("is_draft")));

                    mediaList.add(media);

                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return mediaList;
    }

    @Override
    public ArrayList<AttachmentEntity> getAttachments() {
        return null;
    }

    /**
     * Replaces mediaEntity with a fresh one filled from this request's non-deleted request_media
     * rows, sorted into audio, image and video lists by media_type.
     */
    private void loadMediaLists() {

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        mediaEntity = new RequestMediaEntity();

        mediaEntity.images.clear();
        mediaEntity.videos.clear();
        mediaEntity.audios.clear();

        try {
            Cursor cursor = mDatabase.rawQuery("select * from request_media"
                    + " where is_deleted=0" + " AND " + "request_map_id = " + requestId, null);
            // moveToFirst is checked through getCount instead of its return value; zero rows skip
            // the loop and only close the cursor.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {

                do {
                    ARequestAttachment attachment = new ARequestAttachment();

                    attachment.setRequest_id(cursor.getString(cursor.getColumnIndex("request_id")));
                    attachment.setRequestNumber(cursor.getString(cursor.getColumnIndex("request_no")));
                    attachment.setMediaServerId(cursor.getString(cursor.getColumnIndex("media_server_id")));
                    attachment.setDevice_uniq_id(cursor.getString(cursor
                            .getColumnIndex("request_device_unique_id")));

                    attachment.setName(cursor.getString(cursor.getColumnIndex("media_name")));
                    attachment.setMediaServerName(cursor.getString(cursor
                            .getColumnIndex("media_server_name")));
                    attachment.setType(cursor.getString(cursor.getColumnIndex("media_type")));
                    attachment.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    attachment.setMediaId(cursor.getString(cursor.getColumnIndex("_id")));
                    attachment.setIs_sync(cursor.getString(cursor.getColumnIndex("is_sync")));
                    attachment.setIs_new(cursor.getString(cursor.getColumnIndex("is_new")));
                    attachment.setUploadStatus(cursor.getString(cursor.getColumnIndex("upload_status")));
                    attachment.setIs_updated(cursor.getString(cursor.getColumnIndex("is_updated")));
                    attachment.setIs_deleted(cursor.getString(cursor.getColumnIndex("is_deleted")));

                    if ("audio".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("media_type")))) {
                        // An empty or null path is rebuilt from the type's directory plus the
                        // media name. A null media_type matches no type, so the row is skipped.
                        if (TextUtils.isEmpty(attachment.getPath())) {
                            attachment.setPath(AppConstants.audioDir + attachment.getName());
                        }
                        mediaEntity.audios.add(attachment);
                    } else if ("image".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("media_type")))) {
                        // Example: an image row with an empty path and media name "a.jpg" gets the
                        // path AppConstants.imagesDir + "a.jpg".
                        if (TextUtils.isEmpty(attachment.getPath())) {
                            attachment.setPath(AppConstants.imagesDir + attachment.getName());
                        }
                        mediaEntity.images.add(attachment);
                    } else if ("video".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("media_type")))) {
                        if (TextUtils.isEmpty(attachment.getPath())) {
                            attachment.setPath(AppConstants.videosDir + attachment.getName());
                        }
                        mediaEntity.videos.add(attachment);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Inserts a request_media row for each attachment still marked with media id "-1", taking the
     * device unique id freshly from the request row.
     */
    private void insertNewMedia() {

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            if (!attachments.isEmpty()) {
                for (int i = 0; i < attachments.size(); i++) {

                    if (attachments.get(i).getMediaId().equalsIgnoreCase("-1")) {

                        ContentValues values = new ContentValues();

                        values.put("request_id", requestServerId);
                        values.put("request_no", "");
                        values.put("media_server_id", "");
                        values.put("request_device_unique_id", getDeviceRequestUniqueId());
                        values.put("request_map_id", requestId);
                        values.put("media_name", attachments.get(i).getName());
                        values.put("media_server_name", attachments.get(i).getMediaServerName());
                        values.put("media_type", attachments.get(i).getType());
                        values.put("path", attachments.get(i).getPath());
                        // New rows start as not deleted, not updated and not uploaded, with
                        // is_sync and is_new "1", the same values saveDraft gives "-1"
                        // attachments.
                        values.put("is_sync", "1");
                        values.put("is_new", "1");
                        values.put("is_deleted", "0");
                        values.put("is_updated", "0");
                        values.put("upload_status", "0");
                        values.put("media_status", "0");

                        // replace inserts a new row or, on a unique key conflict, replaces the
                        // existing row.
                        mDatabase.replace("request_media", null, values);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Queries the request row each time instead of using the deviceRequestUniqueId field; returns
     * "" when no row matches or the query fails.
     */
    private String getDeviceRequestUniqueId() {

        String deviceRequestId = "";

        SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
        try {
            String selectQuery = "select device_request_uniq_id"
                    + " from request"
                    + " where _id=" + requestId;

            Cursor cursor = mDatabase.rawQuery(selectQuery, null);
            cursor.moveToFirst();

            if (cursor.getCount() > 0) {

                deviceRequestId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        return deviceRequestId;
    }

    @Override
    public void onMessageShown(String s) {
        // Each value is kept for resetDeletedMedia, which uses it as a request_media _id; the same
        // value can be added more than once.
        deletedMediaIds.add(s);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // The boolean is stored as the attachments-changed flag, so a later false clears any
        // pending attachment change.
        attachmentsChanged = isVisible;
    }

    @Override
    public void onMediaSelected(RequestMediaEntity attachments) {
        // Replaces the media set that loadMediaLists built; getMedia returns whichever was stored
        // last.
        mediaEntity = attachments;
    }

    @Override
    public RequestMediaEntity getMedia() {
        return mediaEntity;
    }

    @Override
    public void onRequestAttachmentsSet(ArrayList<ARequestAttachment> mList) {
        // Stores the list itself, not a copy, so later changes to it are seen by saveDraft and
        // insertNewMedia.
        attachments = mList;
    }

    @Override
    public void onAttachmentsLoaded(ArrayList<AttachmentEntity> attachments) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The boolean is stored as the notes-changed flag read by the save and navigation paths.
        notesChanged = isLoading;
    }

    @Override
    public void onUrlSet(String url) {
        // The string is stored as the notes text that saveDraft applies and saveRequest submits.
        notes = url;
    }

    @Override
    public void onEnabledChanged(boolean isChanged) {
        // The boolean is stored in reloadRequest, which makes saveDraft reread the request from
        // the database.
        reloadRequest = isChanged;
    }
}
