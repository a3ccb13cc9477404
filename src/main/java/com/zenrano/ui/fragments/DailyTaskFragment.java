/*
 * Shows today's daily tasks for the current facility as a searchable, filterable and sortable list
 * backed by a local SQLite query, and refreshes that data from a server. onCreate opens the
 * database, registers a local broadcast receiver and starts a network fetch; onCreateView binds
 * the views and runs the first query. Every change to the status check boxes, the sort headers,
 * the search text or the synced data rebuilds one SQL string in buildQuery and swaps the adapter's
 * cursor. The database, cursor and receiver acquired in onCreate are released in onDestroy.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActCreateNewDailyTask;
import com.zenrano.adapters.TaskQueueAdapter;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DailyTaskFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, FilterQueryProvider {


    View rootView;
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private FrameLayout progressFrame;
    private SQLiteDatabase database;
    private Cursor cursor;
    TaskQueueAdapter adapter;
    private SearchView searchView;
    private CheckedTextView overdueCheckBox, deferredCheckBox, futureCheckBox, completedCheckBox;

    private DrawerLayout drawerLayout;
    private TextView statusSortView, contactSortView, timeSortView;
    /**
     * Each flag adds one status to the IN list in buildQuery: showFuture adds 'Schedule',
     * showOverdue 'Overdue', showDeferred 'Deferred' and showCompleted 'Completed'. The defaults
     * hide completed tasks.
     */
    private boolean showFuture=true, showOverdue=true, showDeferred=true, showCompleted=false;
    /**
     * Default ordering is identical to the status sort in its first state, ranking Overdue,
     * Schedule, Completed, Deferred and then any other status, with ties broken by status and then
     * by time.
     */
    private String orderBy=" order by case t.status when 'Overdue' then 0 " +
            " when 'Schedule' then 1 when 'Completed' then 2 when 'Deferred' then 3 else 4 end ,t.status desc, t.task_date_time asc";
    /**
     * Each value is 0 or 1 and is toggled by clicks on its sort header; clicking one header resets
     * the other two to 0.
     */
    private int statusSortOrder=0,contactSortOrder=0,timeSortOrder=0;
    /**
     * Read from settings in bindViews; 1 selects a 24-hour task_time column in buildQuery, any
     * other value a 12-hour one.
     */
    private int timeFormat;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        registerReceiver();
        // Opened once per fragment instance and closed in onDestroy, so every query in this class
        // runs on this handle.
        database = DatabaseManager.getInstance().openDatabase();
        // The cursor field is still null here, so the adapter starts empty until reloadCursor
        // supplies rows.
        adapter=new TaskQueueAdapter(getActivity(),cursor);
        adapter.setFilterQueryProvider(this);
        // Starts the server sync at creation so cached rows can be replaced while the view is
        // still being built.
        fetchDailyTasks();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, so views are bound and the first
        // query runs only once per instance.
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.act_daily_task,
                    null);
            // bindViews builds the adapter that is attached to the list, replacing the one from
            // onCreate, and reloadCursor then fills that adapter.
            bindViews(rootView);
            reloadCursor();
        }
        return rootView;
    }

    /**
     * Reloads the list whenever another component broadcasts the task-list-updated action; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver taskUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the reload once the fragment is detached, because the dialog needs a context
            // and the views may be gone.
            if (getActivity() != null) {
                LoadingDialog loadingDialog = new LoadingDialog(DailyTaskFragment.this.context, getString(R.string.label_loading_tasks));
                reloadCursor();
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Runs the full list query with the current search text, so filters, sorting and search stay
     * consistent after any change. A failing query is logged and the previous rows are left in
     * place.
     */
    private void reloadCursor() {
        final String searchStr;
        try {
            // The search view exists only after the options menu is prepared, so before then the
            // query runs with an empty search string.
            if (searchView == null) {
                searchStr = "";
            } else {
                searchStr = String.valueOf(searchView.getQuery());
            }
            // changeCursor closes whatever cursor the adapter held, and the fragment also closes
            // the one it owns here.
            if (cursor != null) {
                cursor.close();
            }
            cursor = database.rawQuery(buildQuery(searchStr), null);
            adapter.changeCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the unread marker on every daily task row on a pool thread, then broadcasts the
     * new-task action so other screens can update their counts.
     */
    private void markTasksRead() {
        TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {
            @Override
            public void run() {
                try {
                    // Uses its own handle on the worker thread; the finally block matches this
                    // openDatabase with a closeDatabase even when the update throws.
                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("read_status", "0");
                    // Moves every row with read_status 1 to "0" in one statement; rows already at
                    // 0 are unchanged.
                    database.update("daily_task", values, "read_status=1", null);
                    Intent intent = new Intent();
                    intent.setAction("com.iss.action.NEW_TASK_ASSIGNED_TO_DEVICE");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so tasks count as read as soon as the list is shown again.
        markTasksRead();
    }

    /**
     * Builds the complete SELECT from the fragment state: the visible statuses, the login type,
     * the search constraint and the current orderBy. The result columns are aliased so the HAVING
     * filter and the adapter can use the same names.
     */
    private String buildQuery(CharSequence constraint){
        // The 12-hour branch traces like this: 12:15:00 gives "12:15:00 PM", 13:05:00 is shifted
        // by -12 hours to "01:05:00 PM", 00:30:00 gives "12:30:00 AM", and 09:10:00 gives
        // "09:10:00 AM". The 24-hour branch gives only hours and minutes, e.g. "13:05".
        String resultColumns="t._id as _id,t.task as task_name,d.department_name as task_department,"+
                "t.status as task_status,c.firstname ||' '||c.lastname as username,"+
                ((timeFormat==1)?" strftime('%H:%M',task_date_time) as task_time ":
                        " case WHEN CAST(strftime('%H', task_date_time) AS INTEGER) = 12 " +
                                "THEN strftime('%H:%M:%S', task_date_time) || ' PM' " +
                                "  WHEN CAST(strftime('%H', task_date_time) AS INTEGER) > 12 " +
                                "THEN strftime('%H:%M:%S', task_date_time, '-12 Hours') || ' PM'" +
                                "WHEN CAST(strftime('%H', task_date_time) AS INTEGER)=0 THEN '12:'||strftime('%M:%S', task_date_time) || ' AM' " +
                                "ELSE strftime('%H:%M:%S', task_date_time) || ' AM' " +
                                "END as task_time ")
                ;
        StringBuilder visibleStatusBuilder = new StringBuilder();
        // 'ISS' is always in the list, so the IN clause is never empty even when every check box
        // is cleared.
        visibleStatusBuilder.append("'ISS' ");
        visibleStatusBuilder.append(showFuture?"'Schedule' ":"");
        visibleStatusBuilder.append(showOverdue?"'Overdue' ":"");
        visibleStatusBuilder.append(showDeferred?"'Deferred' ":"");
        visibleStatusBuilder.append(showCompleted?"'Completed'":"");
        // Trimming and then turning spaces into commas gives a valid IN list because no status
        // literal contains a space; with the defaults the result is
        // 'ISS','Schedule','Overdue','Deferred'.
        String visiblestatus = visibleStatusBuilder.toString().trim().replace(" ",",");
        // Limits rows to the current facility, to tasks dated the same calendar day as the current
        // timestamp, and to rows that are neither event markers nor deleted.
        String where="t.facility_id='"+settings.getFacilityId()+"'"+
                " AND strftime('%Y:%m:%d',task_date_time)=strftime('%Y:%m:%d','"+ AppUtils.currentTimestamp()+"') "+
                " AND t.status IN(" + visiblestatus + ") "+
                " AND event_marker=0 AND is_deleted=0 ";
        // Users who are not admins see only tasks mapped to this device or to this device's
        // contact through the two map tables joined below.
        if(!TextUtils.equals(settings.getCurrentLoginType(),"admin") ){
            where += " AND (td.device_id='" + settings.getDeviceId() + "' OR tc.contact_id='" + settings.getDeviceContactId()+"')";
        }
        // sqlEscapeString quotes and escapes the pattern; searching for abc gives '%abc%'.
        String searchString = DatabaseUtils.sqlEscapeString("%"+constraint.toString()+"%");

        // The escaped string always contains at least the quotes and percent signs, so the HAVING
        // clause is always added. With an empty constraint the pattern '%%' matches any non-null
        // value.
        String havingPart=(!TextUtils.isEmpty(searchString)?
                " HAVING task_name like "+searchString+" " +
                "OR  task_status like "+searchString+" " +
                "OR task_department like "+searchString+" " +
                "OR task_time like "+searchString:"");
        String part1 = "SELECT " + resultColumns + " FROM daily_task as t " + " ";
        String part2=" left join department as d on t.assign_to=d.department_id " +
                " WHERE " + where + " GROUP BY t._id "+havingPart+" "+orderBy;
        String subQuery=" LEFT JOIN daily_task_contact_map as tc ON t._id=tc.task_map_id "+
                " LEFT JOIN daily_task_device_map as td ON t._id=td.task_map_id "+
                " LEFT JOIN contact as c ON tc.contact_id=c.contact_id ";
        // The contact and device joins go between FROM and the department join, so the WHERE
        // clause can refer to td and tc.
        return part1+subQuery+part2;
    }

    /**
     * Posts the facility, device and last-updated date to the daily task endpoint. A successful
     * reply is written to the local database on a pool thread and then shown by reloading the
     * cursor.
     */
    private void fetchDailyTasks() {

        String url =  "https://api.dailytasks.example" + appContext.getResources().getString(
                R.string.url_get_dialy_tasks);

        Map<String, String> params = new HashMap<String, String>();
        params.put("stadium_id", settings.getStadiumId());
        params.put("access_token", settings.getAccessToken());
        params.put("device_id", settings.getDeviceId());
        params.put("facility_id", settings.getFacilityId());
        params.put("current_date", AppHelper.getCurrentDate());
        // Sends the last update time stored for the daily_task table, so the server can limit its
        // reply to changes since then.
        params.put("last_updated_date", AppUtils.getLastUpdated(appContext,
                "daily_task"));

        Logger2.debug("test", "Url Daily Task:-"
                + url);

        NetworkStatusJsonRequest jsonRequest = new NetworkStatusJsonRequest(
                Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {

                        // Both callbacks stop the swipe indicator and hide the progress bar; the
                        // empty view is attached only at this point, so "no tasks" is not shown
                        // while the first load is still running.
                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            listView.setEmptyView(emptyView);
                        }

                        Logger2.debug("test", "gettask tesponse:-" + response.toString());
                        // Writing the sync data is done off the UI thread, and the list is
                        // reloaded only after the write, so the new rows show up.
                        TaskExecutor.getInstance().getThreadPool()
                                .execute(new RetryableTask() {
                                    @Override
                                    public void run() {
                                        // Rows are saved only for status code 1000 and a non-empty
                                        // body array; in every case the list is still reloaded
                                        // afterwards.
                                        if (response.optInt("statuscode") == 1000) {
                                            if (response.optJSONArray("body").length() > 0) {
                                                new SyncDataWriter(appContext)
                                                        .saveDailyTasks(response, 0);
                                            }
                                        }
                                        // The fragment may be detached by the time the write
                                        // finishes, so the UI update is posted only while an
                                        // activity is still attached.
                                        if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													reloadCursor();
												}
											});
										}
                                    }
                                });

                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            listView.setEmptyView(emptyView);
                        }
                        // On a network error the list is still built from the rows already stored
                        // on the device.
                        reloadCursor();

                        Logger2.debug("test",
                                "getDailytask response:-" + error.getMessage());

                    }

                });

        jsonRequest.setContext(appContext);
        RequestQueues.getRequestQueue(appContext).add(jsonRequest);
        // The sync time is recorded when the request is queued with a connection present, whatever
        // the server later replies.
        if (AppUtils.isNetworkConnected(appContext)) {
            settings.setLastSyncTime(AppUtils.currentDateTime());

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(getResources().getString(R.string.act_daily_task_list_title));
        // The facility name is shown as a subtitle only when AppHelper.isAppReady returns false.
        if (!AppHelper.isAppReady(context)) {
            setSubtitleText(settings.getFacilityName()+"");
        }
    }

    /**
     * Finds and wires every list, drawer, sort and filter view, and copies the current filter
     * flags onto the check boxes so the controls match the query state.
     */
    private void bindViews(View view) {
        progressBar = (ProgressBar) view
                .findViewById(R.id.dispatchQueueProgressBar);
        progressFrame = (FrameLayout) view
                .findViewById(R.id.frameLayoutIncidentProgressbar);
        styleProgressBar(progressBar);
        // The progress bar is shown only when a network fetch can actually be running.
        if (AppUtils.isNetworkConnected(getActivity()) && progressBar != null) {
            showProgress(progressBar, progressFrame);
        }
        notifyDashboard(R.id.linearLayoutTabletNavigationTasks);
        timeFormat = settings.getTimeFormat();
        adapter=new TaskQueueAdapter(getActivity(),cursor);
        adapter.setFilterQueryProvider(this);
        // The fragment itself handles item clicks, scrolling, pull-to-refresh and the filter and
        // sort clicks.
        listView = (ListView) view.findViewById(R.id.pull_to_refresh_listview);
        swipeRefresh = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh_list_view);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue);
        listView.setAdapter(adapter);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setText(getResources().getString(R.string.empty_task_view_title));
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        swipeRefresh.setOnRefreshListener(this);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

         //Initialize view
        statusSortView = (TextView) view.findViewById(R.id.txtStatusSort);
        contactSortView= (TextView) view.findViewById(R.id.txtContactSort);
        timeSortView= (TextView) view.findViewById(R.id.txtTimeSort);

        overdueCheckBox = (CheckedTextView) view.findViewById(R.id.chkTxtOverdue);
        deferredCheckBox = (CheckedTextView) view.findViewById(R.id.chkTxtDeferred);
        futureCheckBox = (CheckedTextView) view.findViewById(R.id.chkTxtFuture);
        completedCheckBox = (CheckedTextView) view.findViewById(R.id.chkTxtCompleted);
        // The check boxes are set from the flags rather than the other way round, so a rebuilt
        // view keeps the current filters.
        overdueCheckBox.setChecked(showOverdue);
        futureCheckBox.setChecked(showFuture);
        deferredCheckBox.setChecked(showDeferred);
        completedCheckBox.setChecked(showCompleted);

        overdueCheckBox.setOnClickListener(this);
        futureCheckBox.setOnClickListener(this);
        deferredCheckBox.setOnClickListener(this);
        completedCheckBox.setOnClickListener(this);
        statusSortView.setOnClickListener(this);
        contactSortView.setOnClickListener(this);
        timeSortView.setOnClickListener(this);
    }

    private void registerReceiver() {
        // Keeps the manager for onDestroy, which unregisters the same receiver.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager
                .registerReceiver(taskUpdateReceiver, new IntentFilter(
                        AppConstants.taskListUpdatedAction));

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Releases the resources taken in onCreate: the current cursor, the database handle opened
     * there and the task-update receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(cursor!=null){
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        broadcastManager.unregisterReceiver(taskUpdateReceiver);
        CleanupHelper.cleanup();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_daily_task, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides the new-task action for users who are not admins and wires the search view to the live
     * filter. Expanding or collapsing the search clears the query so the list goes back to its
     * unfiltered rows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_search_daily_tasklist);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.menu_search));
        MenuItem newDailyTaskMenuItem = menu
                .findItem(R.id.menu_newdaily_task);
        if (!settings.getCurrentLoginType().equals(
                "admin")) {
            newDailyTaskMenuItem.setVisible(false);
        }
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				searchView.requestFocus();
				searchView.setQueryHint("");
				searchView.setQuery("", true);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				searchView.setQuery("", true);
				return true;
			}
		});
        if (searchView != null) {
            searchView.setQuery("", true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Home closes the whole hosting activity instead of popping a fragment.
        if (i == android.R.id.home) {
            getActivity().finish();

        } else if (i == R.id.menu_newdaily_task) {
            // When AppHelper.isAppReady returns true the task editor opens as a fragment in the
            // shared container with a back stack entry; otherwise a separate activity opens. Both
            // receive the current facility id.
            if (AppHelper.isAppReady(getActivity())) {
                TaskDetailFragment newTaskFragment = new TaskDetailFragment();
                Bundle args = new Bundle();
                args.putString("task_facility_id", settings.getFacilityId());
                newTaskFragment.setArguments(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.containerToReplaceFragments, newTaskFragment)
                        .addToBackStack(null).commit();
            } else {
                startActivity(new Intent(getActivity(),
                        ActCreateNewDailyTask.class).putExtra("task_facility_id", settings.getFacilityId()));
            }
        } else if (i == R.id.menu_filter_tasks) {
            // The filter and sort controls sit in the end-side drawer; this item toggles that
            // drawer.
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false lets the search view carry out its default submit handling; filtering
     * already happens as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Called by the adapter's filter with the search text; the returned cursor becomes the
     * adapter's cursor. It runs the same query as reloadCursor, so status filters and sorting
     * still apply while searching. It returns null if the query fails.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        try{
            Cursor cursor = database.rawQuery(buildQuery(constraint), null);
            return cursor;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke re-runs the SQL query with the new text through runQuery.
        adapter.getFilter().filter(s);
        adapter.notifyDataSetChanged();
        return true;


    }

    /**
     * Handles the four status filters and the three sort headers. A filter click flips its flag
     * from the box's previous checked state; a sort click flips that header's order, resets the
     * others and rewrites orderBy. Both then reload the cursor.
     */
    @Override
    public void onClick(View v) {
        // Each sort header's left drawable is a TransitionDrawable; its second layer marks the
        // header whose order is 1.
        TransitionDrawable statusSortDrawable=(TransitionDrawable)statusSortView.getCompoundDrawables()[0];
        statusSortDrawable.setCrossFadeEnabled(true);
        TransitionDrawable contactSortDrawable=(TransitionDrawable)contactSortView.getCompoundDrawables()[0];
        contactSortDrawable.setCrossFadeEnabled(true);
        TransitionDrawable timeSortableDrawable=(TransitionDrawable)timeSortView.getCompoundDrawables()[0];
        timeSortableDrawable.setCrossFadeEnabled(true);
        switch (v.getId()){
            case R.id.chkTxtOverdue:
                CheckedTextView overdueView=(CheckedTextView)v;
                // The new flag is the opposite of the box's state before the click, and the box is
                // then set to match, so flag and box cannot drift apart.
                showOverdue = !overdueView.isChecked();
                overdueView.setChecked(showOverdue);
                reloadCursor();
                break;
            case R.id.chkTxtCompleted:
                CheckedTextView completedView=(CheckedTextView)v;
                showCompleted = !completedView.isChecked();
                completedView.setChecked(showCompleted);
                reloadCursor();
                break;
            case R.id.chkTxtDeferred:
                CheckedTextView deferredView=(CheckedTextView)v;
                showDeferred = !deferredView.isChecked();
                deferredView.setChecked(showDeferred);
                reloadCursor();
                break;
            case R.id.chkTxtFuture:
                CheckedTextView futureView=(CheckedTextView)v;

                showFuture = !futureView.isChecked();
                futureView.setChecked(showFuture);
                reloadCursor();
                break;
            case R.id.txtContactSort:
                // The first click moves this header from 0 to 1 and shows its second drawable
                // layer immediately; a second click returns it to 0 and resets the drawable.
                if(contactSortOrder==0){
                    contactSortDrawable.startTransition(0);
                }
                else{
                    contactSortDrawable.resetTransition();
                }
                statusSortDrawable.resetTransition();
                timeSortableDrawable.resetTransition();
                contactSortOrder = contactSortOrder==0?1:0;
                statusSortOrder=0;
                timeSortOrder=0;
                if(contactSortOrder==0){
                    // Rows without a contact name sort after named rows in both directions because
                    // the CASE puts nulls last before username is compared.
                    orderBy=" ORDER BY CASE when username is null then 1 else 0 END ASC ,username ASC";
                }
                else{
                    orderBy=" ORDER BY CASE when username is null then 1 else 0 END ASC ,username DESC";
                }

                reloadCursor();
                break;
            case R.id.txtStatusSort:
                // Order 0 restores the default status ranking; order 1 reverses the ranking,
                // giving Deferred, Completed, Schedule, Overdue and then any other status, with
                // the same tie-breakers.
                if(statusSortOrder==0){
                    statusSortDrawable.startTransition(0);
                }
                else{
                    statusSortDrawable.resetTransition();
                }
                contactSortDrawable.resetTransition();
                timeSortableDrawable.resetTransition();
                statusSortOrder = statusSortOrder==0?1:0;
                contactSortOrder=0;
                timeSortOrder=0;
                if(statusSortOrder==0){
                    orderBy=" order by case t.status when 'Overdue' then 0 " +
                            " when 'Schedule' then 1 when 'Completed' then 2 when 'Deferred' then 3 else 4 end ,t.status desc, t.task_date_time asc";
                }
                else{
                    orderBy=" order by case t.status when 'Overdue' then 4 " +
                            " when 'Schedule' then 3 when 'Completed' then 2 when 'Deferred' then 1 else 0 end ,t.status desc, t.task_date_time asc";
                }
                reloadCursor();
                break;
            case R.id.txtTimeSort:
                if(timeSortOrder==0){
                    timeSortableDrawable.startTransition(0);
                }
                else{
                    timeSortableDrawable.resetTransition();
                }
                statusSortDrawable.resetTransition();
                contactSortDrawable.resetTransition();
                timeSortOrder = timeSortOrder==0?1:0;
                statusSortOrder=0;
                contactSortOrder=0;
                // Order 0 lists the earliest task first and order 1 the latest; the first click on
                // this header moves it to 1.
                if(timeSortOrder==0){
                    orderBy=" ORDER BY t.task_date_time ASC ";
                }
                else{
                    orderBy=" ORDER BY t.task_date_time DESC ";
                }

                reloadCursor();
                break;
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row id is the query's _id column, so both the fragment and the activity receive the
        // task's database id together with the facility id.
        if(AppHelper.isAppReady(getActivity())){
            TaskDetailFragment newTaskFragment = new TaskDetailFragment();
            Bundle args = new Bundle();
            args.putLong("TASK_ID", id);
            args.putString("task_facility_id", settings.getFacilityId());
            newTaskFragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerToReplaceFragments, newTaskFragment)
                    .addToBackStack(null).commit();
        }
        else{
            Intent taskdetailsIntent = new Intent(getActivity(), ActCreateNewDailyTask.class);
            taskdetailsIntent.putExtra("TASK_ID", id);
            taskdetailsIntent.putExtra("task_facility_id", settings.getFacilityId());
            startActivity(taskdetailsIntent);
        }

    }

    @Override
    public void onRefresh() {
        // Without a connection no request is sent: the indicator is stopped at once and a toast
        // explains why.
        if (AppUtils.isNetworkConnected(appContext)) {
            swipeRefresh.setRefreshing(true);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            fetchDailyTasks();
        } else {
            Toast.makeText(getActivity(),
                    getResources()
                            .getString(
                                    R.string.connection_error_internet),
                    Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Allows pull-to-refresh only when the list is at its very top, meaning the first row is
     * visible and its top edge sits at 0, or when the empty view is visible. Otherwise a downward
     * drag scrolls the list instead of starting a refresh.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibibleItemCount, int totalItem) {
        boolean enable = false;
        if (listView != null && listView.getChildCount() > 0) {
            // check if the first item of the list is visible
            boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
            // check if the top of the first item is visible
            boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        // An empty list has no child views to measure, so the empty view showing is enough to
        // enable refresh.
        if (emptyView.getVisibility() == View.VISIBLE) {
            enable = true;
        }
        swipeRefresh.setEnabled(enable);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
