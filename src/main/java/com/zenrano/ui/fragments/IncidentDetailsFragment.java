/*
 * Shows one stored incident in a three-tab pager (details, notes, attachments) and turns reported
 * edits into local database writes. The AttachmentListener callbacks at the end set the edited and
 * notesChanged flags, the notes narrative, the deleted media ids and the attachment list. Three
 * receivers add synced media ids and the incident number. Edits are written through incidentCopy,
 * a deep clone of the loaded incident. Leaving with pending edits asks whether to keep a draft
 * (saveAsDraft) or discard (restoreMediaFlags), while the save item rewrites media rows, runs
 * finalizeDraft and broadcasts a save request. onCreateView must read the arguments before loading
 * the model, and it registers the receivers that onDestroy unregisters.
 */
package com.zenrano.ui.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.IncidentPagerAdapter;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.callback.NavigationListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AComments;
import com.zenrano.entity.ACustomFieldValue;
import com.zenrano.entity.AIncident;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.AWhereSectionData;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.MedicalDetailEntity;
import com.zenrano.entity.PolicePersonEntity;
import com.zenrano.entity.RequestMediaEntity;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.entity.VehicleDetailEntity;
import com.zenrano.entity.WitnessDetailEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.IncidentHelper;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.SerializationUtils;

/**
 * Besides the AttachmentListener callbacks, the overridden hooks handleEvent, dispatchEvent and
 * onConnectionChanged let the hosting activity route back navigation and connectivity changes
 * through the draft logic below.
 */
public class IncidentDetailsFragment extends BaseFragment implements
		AttachmentListener {

    /**
     * incident holds the row as loaded, and incidentCopy is a SerializationUtils deep clone of it,
     * so fields set on the copy before saving leave incident untouched. statusReceiver reloads
     * both from the database.
     */
    private AIncidentData incident, incidentCopy;
    /**
     * A value of 1 selects the notification path in onCreateView: the notification is marked read,
     * the incident is refreshed from extra_params, and the tabs wait for the refresh callback. Any
     * other value builds the tabs at once.
     */
    private int notificationMode;
    /**
     * Local row _id of the incident shown. It is taken from the "_ID" argument and replaced by the
     * id that the refresh callback returns.
     */
    private long incidentId;
    private String incidentTitle;

    private ViewPager viewPager;
    IncidentPagerAdapter pagerAdapter;
    private View rootView;
    private TabLayout tabLayout;

    /**
     * These start as new instances and are replaced by the adapter's fragments as tabs are left.
     */
    Fragment detailsFragment = new DetailsFragment();
    Fragment notesFragment = new NotesFragment();
    Fragment attachmentsFragment = new AttachmentsFragment();
    private ConfirmDialog confirmDialog;
    private boolean hasChanges = false;
    /**
     * edited and notesChanged are the pending-edit flags. Either one makes back navigation show
     * the draft dialog, lets saveAsDraft write anything, and makes the save item mark the incident
     * synced.
     */
    private boolean edited = false;
    private boolean notesChanged = false;
    /**
     * After onCreateView both fields refer to the same list object. onAttachmentsLoaded replaces
     * only attachments; after that, savedAttachments keeps the loaded list and getAttachments
     * returns it.
     */
    private ArrayList<AttachmentEntity> savedAttachments = new ArrayList<>(), attachments = new ArrayList<>();
    /**
     * Media ids reported through onMessageShown. restoreMediaFlags clears is_deleted and
     * is_updated on them when the user discards.
     */
    private ArrayList<String> deletedMediaIds = new ArrayList<>();
    private String notesNarrative;
    /**
     * Names of the original incident's media, each quoted by sqlEscapeString, gathered in
     * finalizeDraft and joined into its NOT IN list.
     */
    private ArrayList<String> newAttachmentNames = new ArrayList<>();
    /**
     * Media ids announced by mediaReceiver. markMediaSynced sets is_sync 0 on saved attachments
     * whose id is in this list.
     */
    private ArrayList<String> syncedMediaIds = new ArrayList<>();
    /**
     * Incident number delivered by incidentIdReceiver. markMediaSynced copies it onto attachments
     * only when it is non-empty, so the empty default writes nothing.
     */
    private String incidentNumber="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the home and save items never reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.incident_details, container, false);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        // readArguments sets incidentId and IncidentHelper.incidentRowId, which the helper calls
        // and the model load below rely on.
        readArguments();
        // IncidentHelper keeps its context and preferences in static fields, and they are assigned
        // here before getIncidentServerId is called for the title.
        IncidentHelper.appContext = getActivity();
        IncidentHelper.preferences = settings = new PrefsStore(getActivity());
        incidentTitle = IncidentHelper.getIncidentServerId(incidentId);

        //Initialise model
        if (AppUtils.hasValue(String.valueOf(incidentId))) {
            // Edits go to the clone, so the loaded incident stays as it was read from the
            // database.
            incident = AIncidentData.getIncident(String.valueOf(incidentId));
            incidentCopy = SerializationUtils.clone(this.incident);
            attachments = savedAttachments = AttachmentEntity.getAttachments(Long.parseLong(String.valueOf(incidentId)));
        }

        if(notificationMode == 1){
            // On this path extra_params carries the id passed to the refresh.
            // local_notification_id, which defaults to 0, names the notification that is marked
            // read.
            String id = getArguments().getString("extra_params");
            IncidentHelper.markPushNotificationRead(getArguments().getLong("local_notification_id", 0L));
            // Tabs are not built here. The refresh callback calls setupTabs once it has the local
            // row id.
            refreshIncident(id);
            String title = getString(R.string.act_title_incident_details);
            // The server id is appended only when it is non-empty; the other branch appends it
            // unconditionally.
            if(!TextUtils.isEmpty(incidentTitle)){
                title += incidentTitle;
            }
            setTitleText(title);
        } else {
            setupTabs();
            setTitleText(getString(R.string.act_title_incident_details) + incidentTitle);
        }

        // statusReceiver listens on the local broadcast manager. The other two are registered with
        // the activity, and their senders must hold the given permission. All three stay
        // registered until onDestroy.
        broadcastManager.registerReceiver(statusReceiver, new IntentFilter("incident_detail_status_updated"));
        getActivity().registerReceiver(mediaReceiver, new IntentFilter("com.action.iss247.UNSYNC_INCIDENT_MEDIA_UPDATED"), "com.zenrano.imsapp.permission.UNSYNC_UPDATES", null);
        getActivity().registerReceiver(incidentIdReceiver, new IntentFilter("com.action.iss247.UNSYNC_INCIDENT_ID_UPDATED"), "com.zenrano.imsapp.permission.UNSYNC_UPDATES", null);
        return rootView;
    }

    /**
     * Reads the row id and the mode from the arguments. getLong returns 0 when "_ID" is absent.
     * With no arguments at all, the exception is printed and incidentId and notificationMode stay
     * 0.
     */
    private void readArguments() {
        try {
            Bundle arguments = getArguments();
            IncidentHelper.incidentRowId = incidentId = arguments.getLong("_ID");
            notificationMode = arguments.getInt("notification", 0);
            // Called only after IncidentHelper.incidentRowId has been assigned in the line above.
            IncidentHelper.loadIncidentIdentifiers();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the pager adapter for incidentId and links tabs and pages in both directions. It is
     * called from onCreateView or from the refresh callback, which can arrive after the fragment
     * is detached, so it returns when the fragment is not added.
     */
    private void setupTabs() {
        if (!isAdded())
            return;
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter receives the network state once, at construction. Later connectivity changes
        // do not reach it through this call.
        pagerAdapter = new IncidentPagerAdapter(getFragmentManager(), incidentId, isNetworkAvailable());
        viewPager.setAdapter(pagerAdapter);
        // Tabs are added in the order 0 details, 1 notes, 2 attachments, which are the positions
        // onTabUnselected switches on.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_view_label_details)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.tab_view_label_notes)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.view_label_attachments)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step when the user swipes. Selecting the tab calls
                // onTabSelected, which asks for the page that is already shown.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // For the tab being left, the adapter's fragment at that position is stored in the
                // matching field, and a detach of it is added to this transaction.
                FragmentTransaction transaction =
                        getFragmentManager().beginTransaction();
                Fragment fragment = pagerAdapter.getItem(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        detailsFragment = fragment;
                        transaction.detach(detailsFragment);
                        break;
                    case 1:
                        notesFragment = fragment;
                        transaction.detach(notesFragment);
                        break;
                    case 2:
                        attachmentsFragment = fragment;
                        transaction.detach(attachmentsFragment);
                        break;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        // The save item starts hidden.
        menu.findItem(R.id.save).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            // Unsaved edits open the draft dialog with no listener. With no edits, the activity
            // finishes only when the app is not ready; otherwise this branch does nothing and the
            // call falls through to super.
            if(edited || notesChanged){
                showSaveDraftDialog(null);
            } else if(!AppHelper.isAppReady(getActivity())) {
                getActivity().finish();
            }
        }else if (i == R.id.save) {
            // Save order: every media row of this incident is deleted, the in-memory attachment
            // flags are updated, savedAttachments is reinserted, and then finalizeDraft clears the
            // draft state. The flags must change before saveMediaList so that the inserted rows
            // carry them.
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.delete("incidentMedia", "incident_map_id=" + incidentId, null);
            markMediaSynced();
            saveMediaList(savedAttachments, incidentCopy);
            finalizeDraft();
            // The narrative is written to the incidents row named by incidentCopy._id. After
            // saveAsDraft has inserted a draft copy, that is the draft row rather than incidentId.
            if(notesChanged){
                ContentValues values = new ContentValues();
                values.put("notes_narrative", notesNarrative);
                database.update("incidents", values, "_id=" + incidentCopy._id, null);
            }
            DatabaseManager.getInstance().closeDatabase();

            // is_syn is set to 1 only when there were edits. An unedited save still sends the
            // save-task broadcast.
            if (notesChanged || edited) {
                markIncidentSynced();
            }
            // App-wide broadcast carrying the incident row to save. A local "incident_updated"
            // broadcast follows for in-process listeners.
            Intent intent = new Intent("com.iss.action.START_INCIDENT_SAVE_TASK");
            intent.putExtra("_id", incidentCopy._id);
            getActivity().sendBroadcast(intent);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("incident_updated"));
            // If the app is ready and online on the tablet dashboard, the dispatch queue opens. If
            // it is ready and offline, the back stack pops at once. If it is not ready, the
            // activity finishes.
            if (AppHelper.isAppReady(getActivity())) {
               if (isNetworkAvailable()) {
                   if (getActivity() instanceof ActTabletDashboard) {
                       ((ActTabletDashboard) getActivity()).onFragmentSelected(new DispatchQueueUsherFragment(), R.id.linearLayoutTabletNavigationMyIncidents);
                   }
               } else {
                   fragmentManager.popBackStackImmediate();
               }
            } else {
                getActivity().finish();
            }
         }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For each saved attachment whose media id mediaReceiver reported, sets is_sync to 0 and fills
     * in the incident number when one has arrived and the attachment has none. Example:
     * syncedMediaIds is ["m7"] and incidentNumber is "42". Attachment m7, with an empty number,
     * gets "42" and is_sync 0, and every other attachment is left as it is.
     */
    private void markMediaSynced() {
        if(!syncedMediaIds.isEmpty()){
            for (int i = 0; i < savedAttachments.size(); i++) {
                if(syncedMediaIds.contains(savedAttachments.get(i).getMediaId())){
                    if(!TextUtils.isEmpty(incidentNumber) &&
                            TextUtils.isEmpty(savedAttachments.get(i).getIncidentNo())) {
                        savedAttachments.get(i).setIncidentNo(incidentNumber);
                    }
                    savedAttachments.get(i).setIs_sync(0);
                }
            }
        }
    }

    /**
     * Replaces the original incident row (is_draft=2) with this edited copy and clears the draft flags.
     */
    private void finalizeDraft() {
        // Both branches require is_draft 1, and nothing happens otherwise. Exceptions anywhere are
        // printed and swallowed, so onOptionsItemSelected goes on with the notes update and the
        // broadcasts.
        try {
            // First branch: incidentCopy is a draft copy of a server incident whose original row
            // was kept with is_draft 2 by saveAsDraft.
            if(incidentCopy.is_draft == 1 && !TextUtils.isEmpty(incidentCopy.id)){
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                database.beginTransaction();
                Cursor cursor = null, mediaCursor = null;
                try {
                String draftIncidentId = "";
                String query = "select _id from incidents where id=" + incidentCopy.id + " AND is_draft='2'";
                cursor = database.rawQuery(query, null);
                // Takes the first matching original row. When there is none, draftIncidentId stays
                // empty and the media step below is skipped.
                if(cursor.moveToFirst()){
                    draftIncidentId = cursor.getString(0);
                }
                cursor.close();
                // The original incident row is removed before its media are read. This still works
                // because the media query uses the _id fetched above.
                database.delete("incidents", "id=" + incidentCopy.id + " AND is_draft='2'" , null);
                if(!TextUtils.isEmpty(draftIncidentId)){
                    // For each of the original's media rows, its creator fields are copied onto
                    // the draft's row with the same attachment name, so a carried-over attachment
                    // keeps its creator.
                    mediaCursor = database.rawQuery("select attachment, created_by_id, created_by from incidentMedia where incident_map_id=" + draftIncidentId, null);
                    if(mediaCursor.moveToFirst()){
                        do {
                            String attachmentName = mediaCursor.getString(mediaCursor.getColumnIndex("attachment"));
                            // Quoted by sqlEscapeString for the NOT IN list in the final media
                            // update. For example, a.jpg becomes 'a.jpg' and O'x.png becomes
                            // 'O''x.png'.
                            newAttachmentNames.add(DatabaseUtils.sqlEscapeString(String.valueOf(attachmentName)));
                            String createdById = mediaCursor.getString(mediaCursor.getColumnIndex("created_by_id"));
                            String createdBy = mediaCursor.getString(mediaCursor.getColumnIndex("created_by"));
                            ContentValues mediaValues = new ContentValues();
                            mediaValues.put("created_by_id", createdById);
                            mediaValues.put("created_by", createdBy);
                            database.update("incidentMedia", mediaValues, "incident_map_id=" + incidentId + " AND attachment=?", new String[]{String.valueOf(attachmentName)});
                        }  while (mediaCursor.moveToNext());
                    }
                    mediaCursor.close();
                    // Once the creator fields have been copied, the original's media rows are
                    // deleted.
                    database.delete("incidentMedia", "incident_map_id=" + draftIncidentId , null);
                }
                // Called with the original row's _id, which is an empty string when no original
                // row was found.
                new AIncident().deleteMappingData(draftIncidentId);

                // The draft row becomes the live incident row, stamped with this device's id and
                // name.
                ContentValues incidentValues = new ContentValues();
                incidentValues.put("is_draft", 0);
                incidentValues.put("updated_by_id", settings.getDeviceId());
                incidentValues.put("updated_by", settings.getDeviceName());
                database.update("incidents", incidentValues, "_id="+incidentId, null);

                // Draft media flagged is_syn 1 that did not come from the original get is_draft 0
                // and this device as creator. Attachments from the original keep the creator
                // copied above.
                ContentValues mediaValues = new ContentValues();
                mediaValues.put("is_draft", 0);
                mediaValues.put("created_by_id", settings.getDeviceId());
                mediaValues.put("created_by", settings.getDeviceName());
                database.update("incidentMedia", mediaValues, "incident_map_id="+incidentId+" AND is_syn=1 AND attachment NOT IN (" + TextUtils.join(",", newAttachmentNames) + ")", null);
                // The transaction commits only when every step above succeeded. Otherwise
                // endTransaction in finally rolls it back, and the cursors are closed in either
                // case.
                database.setTransactionSuccessful();
                } finally {
                    if (cursor != null) cursor.close();
                    if (mediaCursor != null) mediaCursor.close();
                    database.endTransaction();
                    DatabaseManager.getInstance().closeDatabase();
                }
                // Child tables are rewritten after this transaction closes, in their own
                // transaction, with draftSave true.
                saveIncidentRecords(incidentCopy, true);

            }  else if(incidentCopy.is_draft == 1 && TextUtils.isEmpty(incidentCopy.id)){
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                database.beginTransaction();
                try {

                ContentValues incidentValues = new ContentValues();
                incidentValues.put("is_draft", 0);
                incidentValues.put("updated_by_id", settings.getDeviceId());
                incidentValues.put("updated_by", settings.getDeviceName());
                database.update("incidents", incidentValues, "_id="+incidentId, null);

                ContentValues mediaValues = new ContentValues();
                mediaValues.put("is_draft", 0);
                mediaValues.put("created_by_id", settings.getDeviceId());
                mediaValues.put("created_by", settings.getDeviceName());
                database.update("incidentMedia", mediaValues, "incident_map_id="+incidentId, null);
                database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                    DatabaseManager.getInstance().closeDatabase();
                }
                saveIncidentRecords(incidentCopy, true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The receivers were registered in onCreateView and are unregistered here: the local one
        // from broadcastManager, and the other two from the activity.
        if (confirmDialog != null)
            confirmDialog.dismissIfShowing();
        if(statusReceiver!=null){
            broadcastManager.unregisterReceiver(statusReceiver);
        }
        if(mediaReceiver != null){
            getActivity().unregisterReceiver(mediaReceiver);
        }
        if(incidentIdReceiver != null){
            getActivity().unregisterReceiver(incidentIdReceiver);
        }
        CleanupHelper.cleanup();
        super.onDestroy();
    }

    /**
     * Both answers end in the same navigation. If the app is not ready, the activity finishes.
     * Online, a null listener on the tablet dashboard opens the dispatch queue, while a given
     * listener is asked to do it. Offline, a listener is dismissed; otherwise the back-stack
     * branch runs only when fragmentManager.getBackStackEntryCount() is above zero. Exceptions while building the
     * dialog are logged.
     */
    private void showSaveDraftDialog(final NavigationListener navigationListener) {
        // A given listener decides the navigation. handleEvent and onOptionsItemSelected pass
        // null, and dispatchEvent passes its caller's listener.
        try {
            new AppUtils().hideKeyboard(getActivity());
            confirmDialog = new ConfirmDialog(getActivity(),
                    getResources().getString(R.string.msg_save_draft_incident), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onYes(Dialog dialog) {
                    // Keep: the edits are saved as a draft before any navigation.
                    saveAsDraft();
                    if (!AppHelper.isAppReady(getActivity())) {
                        getActivity().finish();
                        // "incident_detail_short_form_saved" goes out on the local broadcast
                        // manager after finish has been requested.
                        broadcastManager.sendBroadcast(new Intent("incident_detail_short_form_saved"));
                    } else if(isNetworkAvailable()){
                        if(navigationListener == null && getActivity() instanceof ActTabletDashboard){
                            ((ActTabletDashboard) getActivity()).onFragmentSelected(new DispatchQueueUsherFragment(), R.id.linearLayoutTabletNavigationMyIncidents);
                        } else if(navigationListener != null){
                            navigationListener.onFragmentSelected(new DispatchQueueUsherFragment(), R.id.linearLayoutTabletNavigationMyIncidents);
                        }
                    } else if(navigationListener != null){
                        navigationListener.onDismiss();
                    } else if(fragmentManager.getBackStackEntryCount() > 0 && !isNetworkAvailable()) {
                        fragmentManager.popBackStackImmediate();
                    }
                }

                @Override
                public void onNo(Dialog dialog) {
                    // Discard: media marked deleted during this visit get their flags reset. The
                    // edits held in incidentCopy are not written.
                    restoreMediaFlags();
                    if (!AppHelper.isAppReady(getActivity())) {
                        getActivity().finish();
                    } else if(isNetworkAvailable()){
                        if(navigationListener == null && getActivity() instanceof ActTabletDashboard){
                            ((ActTabletDashboard) getActivity()).onFragmentSelected(new DispatchQueueUsherFragment(), R.id.linearLayoutTabletNavigationMyIncidents);
                        } else if(navigationListener != null){
                            navigationListener.onFragmentSelected(new DispatchQueueUsherFragment(), R.id.linearLayoutTabletNavigationMyIncidents);
                        }
                    } else if(navigationListener != null){
                        navigationListener.onDismiss();
                    } else if(fragmentManager.getBackStackEntryCount() > 0 && !isNetworkAvailable()) {
                        fragmentManager.popBackStackImmediate();
                    }
                }

                // Cancel leaves the fragment and its pending edits as they were.
                @Override
                public void onCancel(Dialog dialog) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleEvent(NavigationListener navigationListener) {
        // Always returns true, so the caller treats back as handled. Pending edits open the
        // dialog. Otherwise a not-ready app finishes, and otherwise, when offline with entries on
        // the back stack, one entry pops. In every other case the whole back stack is cleared and
        // the dispatch queue replaces the container.
        if(edited || notesChanged){
            showSaveDraftDialog(null);
        } else if(!AppHelper.isAppReady(getActivity())){
            getActivity().finish();
        }else if (fragmentManager.getBackStackEntryCount() > 0 && !isNetworkAvailable()) {
            fragmentManager.popBackStackImmediate();
        } else {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // commitNow applies the replacement before returning. This also runs when the back
            // stack was already empty.
            fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments, new DispatchQueueUsherFragment()).commitNow();
        }
        return true;
    }

    /**
     * Asks IncidentHelper to refresh the incident with this id. The callback receives a local row
     * id and repeats the model loading of onCreateView before building the tabs.
     */
    private void refreshIncident(String id) {
        IncidentHelper.refreshIncident(id, new IncidentHelper.IncidentRefreshListener() {
            @Override
            public void onIncidentRefreshed(long id) {
                // From here on, incidentId names the refreshed row, which every later save uses.
                incidentId = id;
                IncidentHelper.loadIncidentIdentifiers();
                IncidentHelper.appContext = appContext;
                IncidentHelper.preferences = new PrefsStore(appContext);
                incidentTitle = IncidentHelper.getIncidentServerId(incidentId);

                //Initialise model
                if (AppUtils.hasValue(String.valueOf(incidentId))) {
                    incident = AIncidentData.getIncident(String.valueOf(incidentId));
                    incidentCopy = SerializationUtils.clone(incident);
                    attachments = savedAttachments = AttachmentEntity.getAttachments(Long.parseLong(String.valueOf(incidentId)));
                }
                // setupTabs returns early if the fragment is no longer added when the callback
                // arrives.
                setupTabs();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes every details, notes and attachments fragment from the activity's support
        // fragment manager, so none of them outlives this view there. commitAllowingStateLoss lets
        // the removal run after state has been saved. Any exception, such as one from a null
        // activity, is printed, and super still runs.
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment instanceof DetailsFragment ||
                        fragment instanceof NotesFragment ||
                        fragment instanceof AttachmentsFragment) {
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Does nothing without edits, so onConnectionChanged can call it freely. There are three
     * cases. A saved server incident is kept as is_draft 2, and the copy is inserted as a new
     * draft row with its own media. An existing draft, judged by incidentCopy so that this new
     * row counts too, is rewritten in place. A saved incident with no server id is rewritten and
     * then flagged 1 along with its media.
     */
    public void saveAsDraft() {
        try {
            if (edited || notesChanged) {
                // One handle is opened for the whole save and closed after the branches run; the
                // helper methods called below open their own.
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                // This test uses the copy's state as loaded, before it is changed below. The
                // original row and its media get is_draft 2, so they stay as the version before
                // the edit.
                if (!TextUtils.isEmpty(incidentCopy.id) && incidentCopy.is_draft == 0) {
                    ContentValues values = new ContentValues();
                    values.put("is_draft", 2);
                    database.update("incidents", values, "_id=" + incidentId, null);
                    database.update("incidentMedia", values, "incident_map_id=" + incidentId, null);
                }
                // Same test as above, and nothing in between changes the copy, so this branch runs
                // exactly when the original was just flagged 2.
                if (!TextUtils.isEmpty(incidentCopy.id) && incidentCopy.is_draft == 0) {
                    incidentCopy.is_draft = 1;
                    if(notesChanged){
                        incidentCopy.notes_narrative = notesNarrative;
                    }
                    // This local incidentId shadows the field. It is the new draft row's id, while
                    // this.incidentId below still names the original row.
                    long incidentId = incidentCopy.saveIncident(incidentCopy);
                    markMediaSynced();
                    // Copies the attachments into media rows for the new draft row. It passes an
                    // empty device incident id, the server id, and the original row id for the
                    // fallback copy of deleted media.
                    insertMediaRecords(incidentId, "", incidentCopy.id, this.incidentId);
                    // From here on the copy names its new draft row, so later saves rewrite it.
                    incidentCopy._id = "" + incidentId;
                } else if (incidentCopy.is_draft == 1) {
                    if(notesChanged){
                        incidentCopy.notes_narrative = notesNarrative;
                    }
                    // An existing draft is rewritten in place under its own _id.
                    saveIncidentDetails(incidentCopy);
                } else if(TextUtils.isEmpty(incidentCopy.id) && incidentCopy.is_draft == 0){
                    if(notesChanged){
                        incidentCopy.notes_narrative = notesNarrative;
                    }
                    saveIncidentDetails(incidentCopy);
                    ContentValues values = new ContentValues();
                    values.put("is_draft", 1);
                    database.update("incidents", values, "_id=" + incidentId, null);
                    database.update("incidentMedia", values, "incident_map_id=" + incidentId, null);
                }
                DatabaseManager.getInstance().closeDatabase();
                // The local "incident_updated" broadcast and the toast run only when there were
                // edits to save.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("incident_updated"));
                Toast.makeText(getActivity(), getString(R.string.toast_msg_incident_saved_as_draft), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the incident row and all child tables for incident._id in one transaction, then
     * saves media outside it. Any exception makes it return false, and endTransaction in finally
     * rolls back uncommitted work.
     */
    private boolean saveIncidentDetails(AIncidentData incident) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            String where = "_id=" + incident._id;
            db.update("incidents",
                    incident.getContentvalues(), where, null);

            // Location and resolution rows are replaced only for a non-empty list, so an empty
            // list keeps the stored rows. The medical, police, vehicle and witness sections below
            // are skipped only when null, so an empty list there deletes all their stored rows.
            if (incident.whereSectionDatas != null
                    && incident.whereSectionDatas.size() > 0) {
                db.delete("LocationMap",
                        "incident_no="
                                + incident._id, null);
                for (AWhereSectionData whereSectionData : incident.whereSectionDatas) {
                    whereSectionData.incident_no = "" + incident._id;
                    db.insert("LocationMap", null,
                            whereSectionData.getContentValue());
                }
            }
            if (incident.resolutions != null
                    && incident.resolutions.size() > 0) {
                db.delete("IncidentResolutions",
                        "incident_no="
                                + incident._id, null);
                for (ResolutionEntity resolution : incident.resolutions) {
                    db.insert("IncidentResolutions",
                            null,
                            resolution.getContentValue(incident._id + ""));
                }
            }
            // Detail and map rows keyed by the local _id are cleared only for drafts or incidents
            // without a server id. Otherwise the stored rows are kept and new ones are added with
            // incident_no "0".
            if (incident.associatedPersonDatas != null) {

                if( incident.is_draft == 1 || !AppUtils.hasValue(incident.id))
                {
                    db.delete("associated_field_detail","incident_no=?",new String[]{incident._id});

                }
                if( incident.is_draft == 1 || !AppUtils.hasValue(incident.id))
                {
                    db.delete("asso_person_map","incident_no=?",new String[]{incident._id});

                }
                for (AssociatedPersionEntity associatedPersionEntity : incident.associatedPersonDatas) {

                    // A person with a local id is updated in place, and its draft flag is cleared
                    // when the incident is not a draft. A new person is inserted, flagged draft
                    // when the incident is, and given the new row id as its local id.
                    if (AppUtils.hasValue(associatedPersionEntity.assoc_local_id)) {
                        String personWhere = "_id=?";
                        if(incident.is_draft == 0)
                        {
                            associatedPersionEntity.draft=0;
                        }
                        db.update("associated_field_data",associatedPersionEntity.getContentValues(), personWhere, new String[] { associatedPersionEntity.assoc_local_id });
                    } else {
                        //just created.
                        if( incident.is_draft == 1)
                        {
                            associatedPersionEntity.draft=1;
                        }
                        long id = db.insert("associated_field_data", null, associatedPersionEntity.getContentValues());
                        associatedPersionEntity.assoc_local_id = id + "";
                    }

                    // Detail and map rows point at the local _id for drafts and local-only
                    // incidents, and use "0" otherwise. Example: _id "14" with id "900" gives "0"
                    // when is_draft is 0, and "14" when is_draft is 1.
                    if(incident.is_draft == 1 || !AppUtils.hasValue(incident.id))
                    {
                        associatedPersionEntity.detailEntity.incident_no=incident._id+"";
                    }else {
                        associatedPersionEntity.detailEntity.incident_no="0";
                    }
                    if(incident.is_draft == 1 || !AppUtils.hasValue(incident.id))
                    {
                        associatedPersionEntity.mAssociatedPersonMap.incident_no=incident._id+"";
                    }else {
                        associatedPersionEntity.mAssociatedPersonMap.incident_no="0";
                    }

                    // Each child record of the person is linked to the person's local row and to
                    // the server incident id before it is inserted.
                    associatedPersionEntity.detailEntity.associated_db_id = associatedPersionEntity.assoc_local_id;
                    associatedPersionEntity.detailEntity.incident_id = incident.id;
                    associatedPersionEntity.mAssociatedPersonMap.associated_db_id = associatedPersionEntity.assoc_local_id;
                    associatedPersionEntity.mAssociatedPersonMap.incident_id = incident.id;
                    associatedPersionEntity.resolution.incident_id = incident.id;
                    associatedPersionEntity.ticketDetail.associated_db_id = associatedPersionEntity.assoc_local_id;
                    db.insert("associated_field_detail", null, associatedPersionEntity.detailEntity.getContentValues());


                    // The ticket row is updated when hasValidDate accepts its _id and inserted
                    // otherwise. An insert stores the new id on the person map, which is why the
                    // map row is inserted only after this step.
                    if(AppUtils.hasValidDate(associatedPersionEntity.ticketDetail._id)) {
                        db.update("asso_ticket_detail",
                                associatedPersionEntity.ticketDetail.getContentValues(), "_id=?",
                                new String[]{associatedPersionEntity.ticketDetail._id});
                    }else{
                        long ticketId = db.insert("asso_ticket_detail",
                                null, associatedPersionEntity.ticketDetail.getContentValues());
                        associatedPersionEntity.mAssociatedPersonMap.asso_person_ticket_id_local = String.valueOf(ticketId);
                    }

                    db.insert("asso_person_map", null,
                            associatedPersionEntity.mAssociatedPersonMap.getContentValues());

                    // A resolution is inserted only when hasValidDate rejects its
                    // assoc_person_resolution_id and it is not yet linked to this person's local
                    // row. Otherwise the row keyed by that local id is updated.
                    if(!AppUtils.hasValidDate(associatedPersionEntity.resolution.assoc_person_resolution_id)&&(!associatedPersionEntity.assoc_local_id.equalsIgnoreCase(associatedPersionEntity.resolution.associated_db_id))) {
                        associatedPersionEntity.resolution.associated_db_id = associatedPersionEntity.assoc_local_id;
                        db.insert("asso_resolution", null, associatedPersionEntity.resolution.getContentValues());
                    }else
                    {
                        associatedPersionEntity.resolution.associated_db_id = associatedPersionEntity.assoc_local_id;
                        db.update("asso_resolution", associatedPersionEntity.resolution.getContentValues(),"associated_db_id=?",new String[]{associatedPersionEntity.assoc_local_id });
                    }

                }
            }
            // This and the police, vehicle and witness sections each delete by incident_no and
            // reinsert every entity, writing the new row id back into the entity so that it
            // matches the table.
            if (incident.medicalDetailsData != null) {
                db.delete("medical_field_data",
                        "incident_no="
                                + incident._id, null);
                for (MedicalDetailEntity medicalDetailEntity : incident.medicalDetailsData) {
                    medicalDetailEntity.incident_no = incident._id + "";
                    long id = db.insert("medical_field_data", null,
                            medicalDetailEntity.getContentValues());
                    medicalDetailEntity.medical_local_id = id + "";
                }
            }

            if (incident.policeDetailsData != null) {
                db.delete(
                        "police_field_data",
                        "incident_no="
                                + incident._id, null);
                for (PolicePersonEntity policeDetailEntity : incident.policeDetailsData) {
                    policeDetailEntity.incident_no = incident._id + "";
                    long id = db.insert(
                            "police_field_data",
                            null, policeDetailEntity.getContentValues());
                    policeDetailEntity.police_local_id = id + "";
                }
            }
            if (incident.vehicleDetailsData != null) {
                db.delete(
                        "vehicle_detail",
                        "incident_no="
                                + incident._id, null);
                for (VehicleDetailEntity vehicleDetailEntity : incident.vehicleDetailsData) {
                    vehicleDetailEntity.incident_no = incident._id + "";
                    long id = db.insert(
                            "vehicle_detail",
                            null, vehicleDetailEntity.getContentValues());
                    vehicleDetailEntity.vehicle_local_id = id + "";
                }
            }

            if (incident.witneesDetailsData != null) {
                db.delete(
                        "witness_detail",
                        "incident_no="
                                + incident._id, null);
                for (WitnessDetailEntity witnessDetailEntity : incident.witneesDetailsData) {
                    witnessDetailEntity.incident_no = incident._id + "";
                    long id = db
                            .insert("witness_detail",
                                    null, witnessDetailEntity.getContentValues());
                    witnessDetailEntity.witness_local_id = id + "";
                }
            }

            // Comments are inserted or updated one by one, and their ids are collected. Every
            // other comment of this incident is then marked deleted and unsynced rather than
            // removed. The quoted '#ISS#' literal keeps the NOT IN list non-empty: ids 5 and 8
            // give NOT IN('#ISS#',5,8), and with no comments every comment row of the incident is
            // marked.
            if (incident.comments != null) {
                StringBuilder commentId = new StringBuilder();
                commentId.append("'#ISS#'");
                for (AComments aComments : incident.comments) {
                    // Long.parseLong throws for a non-numeric _id, which ends the method with
                    // false.
                    aComments.setIncidentLocalId(Long.parseLong(incident._id));
                    // An _id of 0 marks a comment that is not yet stored, and the value returned
                    // by insertIntoDb becomes its id.
                    if (aComments._id == 0) {
                        aComments._id = aComments.insertIntoDb();
                    } else {
                        aComments.updateIntoDb();
                    }
                    commentId.append("," + aComments._id);
                }

                String staleCommentsWhere = "incident_no="
                        + incident._id + " AND _id"
                        + " NOT IN(" + commentId.toString() + ")";

                ContentValues values = new ContentValues();
                values.put("is_deleted", 1);
                values.put("is_sign_sync", 0);

                db.update("inc_comments", values, staleCommentsWhere, null);
            }
            // Custom values are replaced only for a non-empty list. This delete quotes _id as a
            // string, unlike the other sections.
            if (incident.customFieldValue != null
                    && incident.customFieldValue.size() > 0) {
                db.delete(
                        "custom_field_value",
                        "incident_no='"
                                + incident._id + "'", null);
                for (ACustomFieldValue customFieldValue : incident.customFieldValue) {
                    customFieldValue.incident_no = "" + incident._id;
                    long id = db.insert(
                            "custom_field_value", null,
                            customFieldValue.getContentValues());
                    customFieldValue._id = "" + id;
                }
            }

            // The transaction is ended here so the media calls below run outside it. The
            // inTransaction check in finally then skips a second endTransaction.
            db.setTransactionSuccessful();
            db.endTransaction();

            // Media are saved only when attachments is non-empty.
            // AttachmentEntity.updateAttachments is then called with the same row id.
            saveMediaAttachments(Long.valueOf(incident._id), incident.device_incident_uniq_id);

            AttachmentEntity.updateAttachments(Long.parseLong(incident._id));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return true;
    }

    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the local status broadcast, both model objects are reloaded for incidentId, which
            // drops any changes held only in incidentCopy.
            incident = AIncidentData.getIncident(String.valueOf(incidentId));
            incidentCopy = SerializationUtils.clone(incident);
        }
    };

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each announced media id is added, duplicates included. markMediaSynced only tests
            // membership.
            String mediaId = intent.getStringExtra("DATA_ID");
            if(syncedMediaIds!=null){
                syncedMediaIds.add(mediaId);
            }
        }
    };

    private BroadcastReceiver incidentIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an announcement whose DATA_ID equals this incident's local _id sets
            // incidentNumber. A null bundle is ignored.
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.getString("DATA_ID")
                    .equals(incident._id)) {
                incidentNumber = bundle.getString("DATA_INCIDENT_NUMBER");
            }
        }
    };

    /**
     * Writes one draft media row, with is_draft 1 and is_deleted and is_updated "0", for each
     * current attachment under the new incident row.
     */
    private void insertMediaRecords(long incidentId, String deviceIncidentId, String serverIncidentId, long oldIncidentId) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            for (int i = 0; i < attachments.size(); i++) {
                AttachmentEntity attachment = attachments.get(i);
                ContentValues values = new ContentValues();
                values.put("attachment_type", attachment.getType());
                values.put("server_media_id", attachment.getServerMediaID());
                values.put("attachment", attachment.getName());
                values.put("attachment_original_name", attachment.getOriginalName());
                values.put("incident_no", serverIncidentId);
                values.put("device_incident_uniq_id", deviceIncidentId);
                values.put("incident_map_id", incidentId);
                // A media id of "-1" marks an attachment that is not yet stored, so it is written
                // with is_syn and is_new "1". Other attachments keep their own flags.
                if(TextUtils.equals(attachment.getMediaId(), "-1")){
                    values.put("is_syn", "1");
                    values.put("is_new", "1");
                } else {
                    values.put("is_syn", attachment.getIs_sync());
                    values.put("is_new", attachment.getIs_new());
                }
                values.put("is_deleted", "0");
                values.put("is_updated", "0");
                values.put("is_created", attachment.getIsCreated());
                values.put("created_by_id", attachment.getCreatedById());
                values.put("created_by", attachment.getCreatedBy());
                values.put("is_draft", 1);
                database.insert("incidentMedia", null, values);
            }

            // With no current attachments, the original row's media that are deleted but not
            // updated are copied to the new row with all their flags kept. This carries those
            // deletions over to the draft.
            if(attachments.isEmpty()){
                try {
                    String where = "is_deleted=1 AND is_updated=0 AND incident_map_id=" + oldIncidentId;
                    Cursor cursor = database.rawQuery("select * from incidentMedia where " + where, null);
                    if (cursor.moveToFirst()) {
                        do {
                            ContentValues values = new ContentValues();
                            values.put("attachment_type", cursor.getString(cursor.getColumnIndex("attachment_type")));
                            values.put("server_media_id", cursor.getString(cursor.getColumnIndex("server_media_id")));
                            values.put("attachment", cursor.getString(cursor.getColumnIndex("attachment")));
                            values.put("attachment_original_name", cursor.getString(cursor.getColumnIndex("attachment_original_name")));
                            values.put("incident_no", cursor.getString(cursor.getColumnIndex("incident_no")));
                            values.put("device_incident_uniq_id", deviceIncidentId);
                            values.put("incident_map_id", incidentId);
                            values.put("is_syn", cursor.getString(cursor.getColumnIndex("is_syn")));
                            values.put("is_new", cursor.getString(cursor.getColumnIndex("is_new")));
                            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
                            values.put("is_updated", cursor.getString(cursor.getColumnIndex("is_updated")));
                            values.put("is_created", cursor.getString(cursor.getColumnIndex("is_created")));
                            values.put("is_draft", cursor.getString(cursor.getColumnIndex("is_draft")));
                            database.insert("incidentMedia", null, values);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // The handle is closed in finally on every path, including when the fallback copy
            // throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Does nothing for an empty list. Otherwise each attachment is pointed at the row id and saved
     * through AttachmentEntity.
     */
    private void saveMediaAttachments(long id, String deviceIncidentUniqId) {
        try {
            if(!attachments.isEmpty()) {
                AttachmentEntity.updateInciMapId(Long.toString(id), attachments);
                AttachmentEntity.saveMedia(attachments);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isEditing() {
        // isAdded keeps a detached fragment from reporting edits, so dispatchEvent falls through
        // to the caller.
        return isAdded() && (edited || notesChanged);
    }

    /**
     * Method to update incident records in the database after edit.
     */
    private boolean saveIncidentRecords(AIncidentData incident, boolean draftSave) {
        // Same child-table rules as saveIncidentDetails, in one transaction. It returns false
        // when anything throws.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Unlike saveIncidentDetails, the transaction ends only in finally, and no media are saved
        // here.
        db.beginTransaction();
        try {

            // Setting is_draft to 0 first means every is_draft test below sees 0. In this method
            // the association rules therefore depend only on whether incident.id has a value and
            // on draftSave. The passed model object is changed as well.
            incident.is_draft = 0;
            if (incident.whereSectionDatas != null
                    && incident.whereSectionDatas.size() > 0) {
                db.delete("LocationMap",
                        "incident_no="
                                + incident._id, null);
                for (AWhereSectionData whereSectionData : incident.whereSectionDatas) {
                    whereSectionData.incident_no = "" + incident._id;
                    db.insert("LocationMap", null,
                            whereSectionData.getContentValue());
                }
            }

            if (incident.resolutions != null
                    && incident.resolutions.size() > 0) {
                db.delete("IncidentResolutions",
                        "incident_no="
                                + incident._id, null);
                for (ResolutionEntity resolution : incident.resolutions) {
                    db.insert("IncidentResolutions",
                            null,
                            resolution.getContentValue(incident._id + ""));
                }
            }
            if (incident.associatedPersonDatas != null) {

                if (incident.is_draft == 1 || !AppUtils.hasValue(incident.id)) {
                    db.delete("associated_field_detail", "incident_no=?", new String[]{incident._id});
                }
                if (incident.is_draft == 1 || !AppUtils.hasValue(incident.id)) {
                    db.delete("asso_person_map", "incident_no=?", new String[]{incident._id});
                }
                // With draftSave and a server id, every detail and map row for that server id is
                // removed before reinsertion. Without draftSave, only the rows numbered "0" are
                // removed.
                if (draftSave) {
                    if (incident.is_draft == 2 && AppUtils.hasValue(incident.id)) {
                        db.delete("associated_field_detail", "incident_id=? and incident_no=?", new String[]{incident.id, "0"});
                    } else if (incident.is_draft != 1 && AppUtils.hasValue(incident.id)) {
                        db.delete("associated_field_detail", "incident_id=?", new String[]{incident.id});
                    }
                    if (incident.is_draft == 2 && AppUtils.hasValue(incident.id)) {
                        db.delete("asso_person_map", "incident_id=? and incident_no=?", new String[]{incident.id, "0"});
                    } else if (incident.is_draft != 1 && AppUtils.hasValue(incident.id)) {
                        db.delete("asso_person_map", "incident_id=?", new String[]{incident.id});
                    }
                } else {
                    if (incident.is_draft != 1 && AppUtils.hasValue(incident.id)) {
                        db.delete("associated_field_detail", "incident_id=? and incident_no=?", new String[]{incident.id, "0"});
                    }
                    if (incident.is_draft != 1 && AppUtils.hasValue(incident.id)) {
                        db.delete("asso_person_map", "incident_id=? and incident_no=?", new String[]{incident.id, "0"});
                    }
                }

                for (AssociatedPersionEntity associatedPersionEntity : incident.associatedPersonDatas) {

                    // With draftSave, the non-draft associated rows that share a person's assoc_id
                    // are removed, with their resolution and ticket rows, before that person is
                    // written. GROUP_CONCAT returns their _ids as one string, such as "3,7", which
                    // gives IN (3,7). With no matching rows, the quoted '#ISS247#' literal keeps
                    // the list valid. An empty assoc_id is looked up as "-1".
                    if (draftSave) {
                        String assocId = TextUtils.isEmpty(associatedPersionEntity.assoc_id) ? "-1" : associatedPersionEntity.assoc_id;
                        String where = "assoc_id=? and is_draft=?";
                        String[] selectionArgs = new String[]{assocId, "0"};
                        Cursor cursor = db.rawQuery("SELECT GROUP_CONCAT(_id,\",\") AS asso_db_id from associated_field_data WHERE assoc_id=? AND is_draft=0", new String[]{assocId});
                        String assoc_ids = null;
                        if (cursor.moveToFirst()) {
                            assoc_ids = cursor.getString(cursor.getColumnIndex("asso_db_id"));
                        }
                        cursor.close();
                        if (TextUtils.isEmpty(assoc_ids)) {
                            assoc_ids = "'#ISS247#'";
                        }
                        db.delete("asso_resolution", " associated_db_id IN (" + assoc_ids + ")", null);
                        db.delete("asso_ticket_detail", " associated_db_id IN (" + assoc_ids + ")", null);
                        db.delete("associated_field_data", where, selectionArgs);
                    }

                    if (AppUtils.hasValue(associatedPersionEntity.assoc_local_id)) {
                        String personWhere = "_id=?";
                        if (incident.is_draft == 0) {
                            associatedPersionEntity.draft = 0;
                        }
                        db.update("associated_field_data", associatedPersionEntity.getContentValues(), personWhere, new String[]{associatedPersionEntity.assoc_local_id});
                    } else {
                        //just created.
                        if (incident.is_draft == 1) {
                            associatedPersionEntity.draft = 1;
                        }
                        long id = db.insert("associated_field_data", null, associatedPersionEntity.getContentValues());
                        associatedPersionEntity.assoc_local_id = id + "";
                    }

                    if (incident.is_draft == 1 || !AppUtils.hasValue(incident.id)) {
                        associatedPersionEntity.detailEntity.incident_no = incident._id + "";
                    } else {
                        associatedPersionEntity.detailEntity.incident_no = "0";
                    }
                    if (incident.is_draft == 1 || !AppUtils.hasValue(incident.id)) {
                        associatedPersionEntity.mAssociatedPersonMap.incident_no = incident._id + "";
                    } else {
                        associatedPersionEntity.mAssociatedPersonMap.incident_no = "0";
                    }
                    // Unlike saveIncidentDetails, the resolution's incident_no here follows the
                    // same local-or-"0" rule as the detail and map rows.
                    if (incident.is_draft == 1 || !AppUtils.hasValue(incident.id)) {
                        associatedPersionEntity.resolution.incident_no = incident._id + "";
                    } else {
                        associatedPersionEntity.resolution.incident_no = "0";
                    }

                    associatedPersionEntity.detailEntity.associated_db_id = associatedPersionEntity.assoc_local_id;
                    associatedPersionEntity.detailEntity.incident_id = incident.id;
                    associatedPersionEntity.mAssociatedPersonMap.associated_db_id = associatedPersionEntity.assoc_local_id;
                    associatedPersionEntity.mAssociatedPersonMap.incident_id = incident.id;
                    associatedPersionEntity.resolution.incident_id = incident.id;
                    associatedPersionEntity.ticketDetail.associated_db_id = associatedPersionEntity.assoc_local_id;
                    db.insert("associated_field_detail", null, associatedPersionEntity.detailEntity.getContentValues());


                    if (AppUtils.hasValidDate(associatedPersionEntity.ticketDetail._id)) {
                        db.update("asso_ticket_detail",
                                associatedPersionEntity.ticketDetail.getContentValues(), "_id=?",
                                new String[]{associatedPersionEntity.ticketDetail._id});
                    } else {
                        long ticketId = db.insert("asso_ticket_detail",
                                null, associatedPersionEntity.ticketDetail.getContentValues());
                        associatedPersionEntity.mAssociatedPersonMap.asso_person_ticket_id_local = String.valueOf(ticketId);
                    }

                    db.insert("asso_person_map", null,
                            associatedPersionEntity.mAssociatedPersonMap.getContentValues());

                    if (!AppUtils.hasValidDate(associatedPersionEntity.resolution.assoc_person_resolution_id) && (!associatedPersionEntity.assoc_local_id.equalsIgnoreCase(associatedPersionEntity.resolution.associated_db_id))) {
                        associatedPersionEntity.resolution.associated_db_id = associatedPersionEntity.assoc_local_id;
                        db.insert("asso_resolution", null, associatedPersionEntity.resolution.getContentValues());
                    } else {
                        associatedPersionEntity.resolution.associated_db_id = associatedPersionEntity.assoc_local_id;
                        db.update("asso_resolution", associatedPersionEntity.resolution.getContentValues(), "associated_db_id=?", new String[]{associatedPersionEntity.assoc_local_id});
                    }

                }
            }
            if (incident.medicalDetailsData != null) {
                db.delete("medical_field_data",
                        "incident_no="
                                + incident._id, null);
                for (MedicalDetailEntity medicalDetailEntity : incident.medicalDetailsData) {
                    medicalDetailEntity.incident_no = incident._id + "";
                    long id = db.insert("medical_field_data", null,
                            medicalDetailEntity.getContentValues());
                    medicalDetailEntity.medical_local_id = id + "";
                }
            }

            if (incident.policeDetailsData != null) {
                db.delete(
                        "police_field_data",
                        "incident_no="
                                + incident._id, null);
                for (PolicePersonEntity policeDetailEntity : incident.policeDetailsData) {
                    policeDetailEntity.incident_no = incident._id + "";
                    long id = db.insert(
                            "police_field_data",
                            null, policeDetailEntity.getContentValues());
                    policeDetailEntity.police_local_id = id + "";
                }
            }
            if (incident.vehicleDetailsData != null) {
                db.delete(
                        "vehicle_detail",
                        "incident_no="
                                + incident._id, null);
                for (VehicleDetailEntity vehicleDetailEntity : incident.vehicleDetailsData) {
                    vehicleDetailEntity.incident_no = incident._id + "";
                    long id = db.insert(
                            "vehicle_detail",
                            null, vehicleDetailEntity.getContentValues());
                    vehicleDetailEntity.vehicle_local_id = id + "";
                }
            }

            if (incident.witneesDetailsData != null) {
                db.delete(
                        "witness_detail",
                        "incident_no="
                                + incident._id, null);
                for (WitnessDetailEntity witnessDetailEntity : incident.witneesDetailsData) {
                    witnessDetailEntity.incident_no = incident._id + "";
                    long id = db
                            .insert("witness_detail",
                                    null, witnessDetailEntity.getContentValues());
                    witnessDetailEntity.witness_local_id = id + "";
                }
            }

            if (incident.comments != null) {
                StringBuilder commentId = new StringBuilder();
                commentId.append("'#ISS#'");
                for (AComments aComments : incident.comments) {
                    aComments.setIncidentLocalId(Long.parseLong(incident._id));
                    if (aComments._id == 0) {
                        aComments._id = aComments.insertIntoDb();
                    } else {
                        aComments.updateIntoDb();
                    }
                    commentId.append("," + aComments._id);
                }

                String staleCommentsWhere = "incident_no="
                        + incident._id + " AND _id"
                        + " NOT IN(" + commentId.toString() + ")";

                ContentValues values = new ContentValues();
                values.put("is_deleted", 1);
                values.put("is_sign_sync", 0);

                db.update("inc_comments", values, staleCommentsWhere, null);
            }
            if (incident.customFieldValue != null
                    && incident.customFieldValue.size() > 0) {
                db.delete(
                        "custom_field_value",
                        "incident_no='"
                                + incident._id + "'", null);
                for (ACustomFieldValue customFieldValue : incident.customFieldValue) {
                    customFieldValue.incident_no = "" + incident._id;
                    long id = db.insert(
                            "custom_field_value", null,
                            customFieldValue.getContentValues());
                    customFieldValue._id = id + "";
                }
            }
            // The transaction commits only when every step has finished. Otherwise endTransaction
            // in finally rolls it back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
        return true;
    }

    @Override
    public void onMediaSelected(RequestMediaEntity selectedMedia) {

    }

    @Override
    public void onRequestAttachmentsSet(ArrayList<ARequestAttachment> attachments) {

    }

    @Override
    public boolean dispatchEvent(NavigationListener navigationListener) {
        // Returns true when the dialog has taken over navigation, and false to let the caller go
        // on.
        if (isEditing()) {
            showSaveDraftDialog(navigationListener);
            return true;
        }
        return false;
    }

    @Override
    public void onConnectionChanged() {
        // Each connectivity change saves pending edits as a draft while the fragment is added.
        // saveAsDraft itself does nothing without edits.
        if (isAdded()) {
            saveAsDraft();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        new AppUtils().hideKeyboard(getActivity());
    }

    /**
     * Resets is_deleted and is_updated to "0" for each media id recorded by onMessageShown. An
     * empty list writes nothing.
     */
    public void restoreMediaFlags(){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            if(!deletedMediaIds.isEmpty()) {
                for (int i = 0; i < deletedMediaIds.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("is_deleted", "0");
                    values.put("is_updated", "0");
                    database.update("incidentMedia", values, "media_id=?", new String[]{String.valueOf(deletedMediaIds.get(i))});
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Marks the row named by incidentCopy._id as synced and stamps this device as the updater.
     */
    public void markIncidentSynced(){
        ContentValues values = new ContentValues();
        values.put("is_syn", 1);
        values.put("updated_by", settings.getDeviceName());
        values.put("updated_by_id", settings.getDeviceId());
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.update("incidents", values, "_id=" + incidentCopy._id, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Inserts one media row per attachment. Each attachment is first flagged is_updated 1, and
     * when the incident's is_draft is not 0, synced attachments get this device as creator.
     * Example: with is_draft 1 and is_sync 1 the creator is stamped, but with is_draft 0 it is
     * not. The passed entities are changed in place.
     */
    public void saveMediaList(List<AttachmentEntity> attachments, AIncidentData incident){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            for(int i=0; i<attachments.size(); i++){
                attachments.get(i).setIs_updated(1);
                if(attachments.get(i).getIs_sync() == 1 && incident.is_draft != 0){
                    attachments.get(i).setCreatedById(settings.getDeviceId());
                    attachments.get(i).setCreatedBy(settings.getDeviceName());
                }
                db.insert("incidentMedia", null, toContentValues(attachments.get(i)));
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Maps an attachment onto incidentMedia columns. Unlike insertMediaRecords, it leaves out
     * is_draft and takes is_deleted, is_updated and upload_status from the entity.
     */
    public ContentValues toContentValues(AttachmentEntity attachment) {
        ContentValues values = new ContentValues();
        values.put("attachment_type", attachment.getType());
        values.put("server_media_id", attachment.getServerMediaID());
        values.put("attachment", attachment.getName());
        values.put("attachment_original_name", attachment.getOriginalName());
        values.put("incident_no", attachment.getIncidentNo());
        values.put("device_incident_uniq_id", attachment.getDeviceInciUniqId());
        values.put("incident_map_id", attachment.getInciMapID());
        values.put("is_syn", attachment.getIs_sync());
        values.put("is_deleted", attachment.getIs_deleted());
        values.put("is_updated", attachment.getIs_updated());
        values.put("is_new", attachment.getIs_new());
        values.put("upload_status", attachment.getUploadStatus());
        values.put("is_created", attachment.getIsCreated());
        values.put("created_by_id", attachment.getCreatedById());
        values.put("created_by", attachment.getCreatedBy());
        return values;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Sets notesChanged, one of the two flags that make leaving ask about a draft.
        this.notesChanged = isLoading;
    }

    @Override
    public void onUrlSet(String narrative) {
        // Stores the narrative that the save item and saveAsDraft write to notes_narrative.
        this.notesNarrative = narrative;
    }

    @Override
    public void onEnabledChanged(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    @Override
    public void onMessageShown(String mediaId) {
        // Records a media id for restoreMediaFlags to reset on discard.
        deletedMediaIds.add(mediaId);
    }

    @Override
    public ArrayList<AttachmentEntity> getAttachments() {
        // Returns savedAttachments, not the attachments field, which the two differ on once
        // onAttachmentsLoaded has run.
        return savedAttachments;
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        // Sets edited, the other pending-edit flag.
        this.edited = visibility;
    }

    @Override
    public void onAttachmentsLoaded(ArrayList<AttachmentEntity> attachments) {
        // Replaces only attachments. insertMediaRecords and saveMediaAttachments then use the new
        // list, while the save item and markMediaSynced still use savedAttachments.
        this.attachments = attachments;
    }

    @Override
    public RequestMediaEntity getMedia() {
        // No media entity is kept, so this returns null.
        return null;
    }

}
