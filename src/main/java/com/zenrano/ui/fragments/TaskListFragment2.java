/*
 * Shows the current event's tasks in a list backed by a SQLite cursor, with a side drawer of
 * status, deleted, department and marker filters, three sort headers and an action-bar search.
 * Every reload goes through loadTasks, which runs a raw query on a background thread and swaps the
 * resulting cursor into the adapter. That query is built from the shared whereClause, group_by,
 * searchClaus and orderByStatusTime strings, and applyFilters, the sort cases in onClick and
 * runQuery each rewrite one of them and then reload. On first view creation it broadcasts a sync
 * request and posts a Volley request, and the response is handed to loadTasks so its tasks are
 * written through SyncDataWriter while the list is re-queried. onAttach must run first, since it
 * opens the database and reads the login row that supplies the device id, token and time format
 * used by the later queries and requests.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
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
import android.view.inputmethod.InputMethodManager;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActCreateNewEventTask;
import com.zenrano.adapters.TaskListAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.AEventMarker;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.EntityListDialog;
import com.zenrano.items.EntitySelectionListener;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own listener for refresh, search, drawer clicks, scrolling and item taps, and as the
 * adapter's FilterQueryProvider, so onQueryTextChange routes back into runQuery here. The cursor
 * field holds the cursor last swapped into the adapter, and db stays open from onAttach until
 * onDestroy.
 */
public class TaskListFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,SearchView.OnQueryTextListener,View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener ,FilterQueryProvider{
    private ListView listView;
    private TaskListAdapter adapter;

    private SearchView searchView;
    private TextView emptyView;

    private DrawerLayout drawerLayout;

    private String contactId;
    /**
     * Read from the login row matching the signed-in user in loadLoginSettings, except eventId,
     * which comes from the preferences; they go out with the sync broadcast and the server
     * request, and deviceId also narrows non-admin queries.
     */
    private String accessToken,deviceId,eventId,stadiumId;
    /**
     * The time_format column of that login row; 1 makes the query return tasks.task_time
     * unchanged, and any other value formats it as a 12-hour time with AM or PM.
     */
    private int timeFormat;

    private SQLiteDatabase db;
    private Cursor cursor;

    /**
     * Filled once in onCreate by loadDepartments and offered in the department picker;
     * selectedDepartments holds what the picker returned and supplies the IN list in applyFilters.
     */
    private ArrayList<DepartmentEntity> departments = new ArrayList<>();
    private ArrayList<Entity> selectedDepartments = new ArrayList<>();

    /**
     * Markers of the current event, read once in onCreate; selectedMarkers is replaced by the
     * marker picker's result and cleared whenever the marker filter is switched off.
     */
    private ArrayList<AEventMarker> markers = new ArrayList<>();
    private ArrayList<Entity> selectedMarkers = new ArrayList<>();

    private FrameLayout progressContainer;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;

    private TextView statusSortView,contactSortView,timeSortView;
    private CheckedTextView overdueCheck,comingDueCheck,deferredCheck,scheduledCheck,completedCheck,deletedCheck,departmentCheck,markerCheck;

    /**
     * Current ORDER BY clause shared by every reload; it starts as status rank then newest update,
     * and each sort header in onClick replaces it wholesale.
     */
    private String orderByStatusTime=" order by "+
            " task_status asc, tasks.last_updated_on desc";

    /**
     * Computes a numeric rank column task_status from the status text: Overdue 0, Coming Due 1,
     * Deferred 2, Schedule and Link_task 3, Completed 4, any other text 0. The status checkboxes
     * filter on these numbers, so a Link_task row follows the Scheduled box and an unknown status
     * follows the Overdue box.
     */
    private String taskStatusFragment=" CASE tasks.status WHEN 'Overdue' "+
            "then 0  WHEN 'Coming Due' then 1 WHEN 'Deferred' then 2  WHEN 'Schedule' then 3  WHEN 'Completed' then 4 WHEN 'Link_task' then 3 else 0 end  AS task_status ";

    /**
     * HAVING clause built by runQuery from the search text, empty when no search applies; it sits
     * after group_by in the query, so it can test aggregated or aliased columns such as username
     * and time.
     */
    private String searchClaus="";
    /**
     * whereClause must start with " where", since the device query appends " and (...)" straight
     * after it; group_by collapses the rows multiplied by the contact and device joins into one
     * row per task. deptFilter keeps the last department IN list built by applyFilters.
     */
    private String deptFilter="";
    private String whereClause="",group_by=" group by tasks._id";

    /**
     * Follow the marker and department checkboxes; when on, applyFilters restricts the list to the
     * matching selected ids.
     */
    private boolean filterByMarker=false;
    private boolean filterByDepartment=false;
    /**
     * showOverdue to showCompleted match the Overdue to Completed checkboxes and start on;
     * showDeleted is the deleted checkbox and starts off. The first list therefore shows every
     * non-deleted task of the event, like the default where clause built in onAttach.
     */
    private boolean showOverdue=true,showComingDue=true,showDeferred=true,showScheduled=true,showCompleted=true,showDeleted=false;
    /**
     * A task update must be sent under this action through LocalBroadcastManager to make the
     * fragment reload, because the receiver is registered with the local manager only.
     */
    public static String TASK_UPDATE_ACTION="COM.ISS247.TASK_UPDATE";

    /**
     * Each is 0 or 1 and records its header's direction; tapping one header flips it and resets
     * the other two to 0, so the first tap on a different header always takes its 1 branch.
     */
    private int statusSortOrder=0,contactSortOrder=0,timeSortOrder=0;

    //Reloads the task list when a task update is broadcast
    private BroadcastReceiver taskUpdateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reuses the current where, search and sort strings, so the reloaded list keeps the
            // user's filters; the null response means nothing is written before the query.
            loadTasks(whereClause, group_by, orderByStatusTime, searchClaus, null, null);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context=activity;
        settings=new PrefsStore(appContext);

        //set default where clause to filter it by event id.
         whereClause=" where "+
                 " tasks.event_id="+quoted(settings.getEventId())+" and tasks.is_deleted='0'";

        // Opened here and closed in onDestroy; loadLoginSettings below and the queries in onCreate
        // read through this handle, so they can only run after this line.
        db= DatabaseManager.getInstance().openDatabase();
        loadLoginSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        broadcastManager=LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(taskUpdateReceiver,new IntentFilter(TASK_UPDATE_ACTION));

        // cursor is still null here; the first loadTasks swaps a real cursor in, and until then
        // the list shows its empty view.
        adapter=new TaskListAdapter(context,cursor);
        adapter.setFilterQueryProvider(this);

        //load contact id used to filter tasks when the login type is not admin
        loadContactId();

        // Both lists are read once per fragment instance, so department or marker rows changed
        // later appear only in a new instance.
        loadDepartments();
        loadMarkers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept for the fragment's lifetime, so coming back from the back stack reuses
        // it without a new sync or fetch; the list is reloaded, as onDestroyView closed its cursor.
        if(rootView==null) {
            rootView = View.inflate(getActivity(), R.layout.frag_tasks, null);

            //Fetch tasks here.
            requestTaskSync();
            // setupViews comes before fetchTasks because the request callbacks use swipeRefresh
            // and progressBar, which setupViews assigns.
            setupViews(rootView);
            fetchTasks();
        }else{
            // The cursor was closed in onDestroyView, so the kept view needs a fresh query with
            // the current clauses.
            loadTasks(whereClause, group_by, orderByStatusTime, searchClaus, null, null);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(getString(R.string.act_title_task));
        // When AppHelper.isAppReady reports false, the subtitle shows the event name stored in the
        // preferences.
        if(!AppHelper.isAppReady(context)){
            setSubtitleText(""+settings.getEventName());
        }
    }

    /**
     * Binds the layout's list, progress, drawer, sort and filter views and routes all their clicks
     * to onClick; it runs once per fragment, for the view inflated in onCreateView.
     */
    private void setupViews(View rootView){
        notifyDashboard(R.id.linearLayoutTabletNavigationTasks);

        progressBar=(ProgressBar)rootView.findViewById(R.id.eventTaskProgressBar);
        progressContainer=(FrameLayout)rootView.findViewById(R.id.frameLayoutEventTaskProgressbar);
        styleProgressBar(progressBar);
        // The spinner is shown only with a connection; updateList hides it once the response or
        // error from fetchTasks has been loaded.
        if(AppUtils.isNetworkConnected(getActivity())&& progressBar!=null) {
            showProgress(progressBar,progressContainer);
        }
        listView=(ListView)rootView.findViewById(R.id.pull_to_refresh_listview);
        listView.setOnItemClickListener(this);

        emptyView=(TextView)rootView.findViewById(R.id.txtEmptyView);
        // A visible empty view also keeps pull-to-refresh enabled in onScroll.
        listView.setEmptyView(emptyView);

        listView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_list_view);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue);

        drawerLayout=(DrawerLayout)rootView.findViewById(R.id.drawer_layout);

        statusSortView=(TextView)rootView.findViewById(R.id.txtStatusSort);
        contactSortView=(TextView)rootView.findViewById(R.id.txtContactSort);
        timeSortView=(TextView)rootView.findViewById(R.id.txtTimeSort);

        //Filters
        overdueCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtOverdue);
        comingDueCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtComingDue);
        deferredCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtDeferred);
        scheduledCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtScheduled);
        completedCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtCompleted);
        deletedCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtDeleted);
        departmentCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtDepartment);
        markerCheck=(CheckedTextView)rootView.findViewById(R.id.chkTxtMarker);

        overdueCheck.setOnClickListener(this);
        comingDueCheck.setOnClickListener(this);
        deferredCheck.setOnClickListener(this);
        scheduledCheck.setOnClickListener(this);
        completedCheck.setOnClickListener(this);
        deletedCheck.setOnClickListener(this);
        departmentCheck.setOnClickListener(this);
        markerCheck.setOnClickListener(this);

        statusSortView.setOnClickListener(this);
        contactSortView.setOnClickListener(this);
        timeSortView.setOnClickListener(this);

        //Add listeners
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Clears read_status on every task row where it is 1, on a worker thread with its own open and
     * close pair on DatabaseManager, then sends a local broadcast with the
     * NEW_TASK_ASSIGNED_TO_DEVICE action. The finally block closes the database even when the
     * update throws.
     */
    private  void markTasksRead(){
        TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask()
        {
            @Override
            public void run()
            {
                try
                {
                    SQLiteDatabase dba = DatabaseManager.getInstance().openDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("read_status", "0");
                    dba.update("tasks", cv, "read_status=1", null);

                    Intent intent = new Intent();
                    intent.setAction("com.iss.action.NEW_TASK_ASSIGNED_TO_DEVICE");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a task opened from this list.
        markTasksRead();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both branches pass is_reminder 2 and the row id, which a cursor adapter takes from the
        // query's tasks._id column, as TASK_ID.
        if(AppHelper.isAppReady(getActivity())){
           TaskListFragment fragment=new TaskListFragment();
           Bundle args=new Bundle();
           args.putInt("is_reminder",2);
           args.putLong("TASK_ID",id);
           fragment.setArguments(args);
           getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments,fragment,fragment.getClass().getSimpleName()).addToBackStack(null).commit();
       }else {
           Intent viewTask=new Intent(getActivity(), ActCreateNewEventTask.class);
           viewTask.putExtra("is_reminder",2);
           viewTask.putExtra("TASK_ID", id);
           startActivity(viewTask);
       }
    }

    /**
     * Runs the list query on an AsyncTask and swaps the result into the adapter on the main
     * thread. The parameters are the clause strings as they were at call time, so later changes to
     * the fields do not touch a query already started. A non-null progressBar is hidden after the
     * update, and a non-null object is handed to SyncDataWriter when its statuscode is 1000 and
     * its body array is not empty.
     */
    private void loadTasks(final String whereClause, final String groupBy, final String orderBy, final String searchClaus, final ProgressBar progressBar, final JSONObject object){
        new AsyncTask<Void,Void,Cursor>(){
            @Override
            protected Cursor doInBackground(Void... params) {
                return queryCursor(params);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                updateList(cursor);
            }

            protected Cursor queryCursor(Void... params){
                Cursor cursor=null;
                try {
                    //Update data
                    if (object != null && object.getString("statuscode").equals("1000") && object.getJSONArray("body").length() > 0) {
                        // The write is queued on the shared thread pool and not awaited, so the
                        // query below reads the tables as they are at that moment.
                        TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {
                            @Override
                            public void run() {
                                new SyncDataWriter(appContext).saveTasks(object,0);
                            }
                        });
                    }

                    //Add date format according to applied in device
                    String dateFormat="strftime('"+ApplicationSettings.getDeviceDateFormatByDeviceSettings(appContext).replace
                            ("mm","%m").replace("dd","%d").replace("YYYY","%Y")+"',tasks.schedule_date) as taskDate,";
                    // For a device date format of mm/dd/YYYY the replacements above give
                    // strftime('%m/%d/%Y', schedule_date). The 12-hour case turns 13:05 through
                    // the -12 Hours modifier into 01:05 PM, 12:30 into 12:30 PM, 00:15 into 12:15
                    // AM and 09:40 into 09:40 AM.
                    String timeFormat=" case WHEN CAST(strftime('%H', tasks.task_time) AS INTEGER) = 12 THEN strftime('%H:%M', tasks.task_time) || ' PM'" +
                            "   WHEN CAST(strftime('%H', tasks.task_time) AS INTEGER) > 12 THEN strftime('%H:%M', tasks.task_time, '-12 Hours') || ' PM'" +
                            "WHEN CAST(strftime('%H', tasks.task_time) AS INTEGER)=0 THEN '12:'||strftime('%M', tasks.task_time) || ' AM' ELSE strftime('%H:%M', tasks.task_time) || ' AM' END as time, ";
                    // timeFormat here is the local SQL string, so the field of the same name is
                    // reached through TaskListFragment2.this; 1 selects the stored time as it is.
                    if(TaskListFragment2.this.timeFormat==1){
                        timeFormat=" tasks.task_time as time,";
                    }
                    // Admin query: every task matching whereClause, one row per task after
                    // grouping, with the assigned contacts' names joined into username. The order
                    // where, group by, having, order by follows SQL grammar, so searchClaus has to
                    // be a HAVING clause and orderBy must come last.
                    String facilityAdminSql="select "+timeFormat+dateFormat+" tasks._id,"+taskStatusFragment+",tasks.task, tasks.link_task_id,tasks.linked_task_id_device,tasks.is_deleted,department.department_name, event_marker.marker_name,group_concat(contact.firstname||' '|| contact.lastname) as username from tasks " +
                            " left join tasks_contact on tasks._id=tasks_contact.task_map_id " +
                            " and tasks_contact.contact_id!='' " +
                            "left join contact on tasks_contact.contact_id=contact.contact_id left join department on tasks.assign_to=department.department_id left join event_marker on tasks.event_marker=event_marker.marker_id " +
                            whereClause + groupBy + searchClaus + orderBy + " ";

                    // Keeps only rows whose joined contact is this device's contact or whose
                    // joined device is this device; it begins with "and", relying on whereClause
                    // to supply the WHERE.
                    String filterTaskByDevice=" and (tasks_contact.contact_id =" + quoted(contactId) + " or tasks_devices.device_id =" + quoted(deviceId) + ") ";
                    String deviceSql="select "+timeFormat+dateFormat+" tasks._id,"+taskStatusFragment+",tasks.task, tasks.link_task_id,tasks.linked_task_id_device,tasks.is_deleted,department.department_name, event_marker.marker_name,group_concat(tasks_contact.contact_id),group_concat(contact.firstname||' '|| contact.lastname) as username ,tasks_devices.device_id from tasks " +
                            " left join tasks_devices on tasks._id=tasks_devices.task_map_id  " +
                            " left join tasks_contact on tasks._id=tasks_contact.task_map_id  " +
                            " left join contact on tasks_contact.contact_id=contact.contact_id " +
                            " left join department on tasks.assign_to=department.department_id " +
                            " left join event_marker on tasks.event_marker=event_marker.marker_id "+whereClause+filterTaskByDevice + groupBy + searchClaus + orderBy;

                    // When the fragment is detached no query runs, null reaches updateList and the
                    // adapter is emptied.
                    if(isAdded()) {
                        if (settings.getCurrentLoginType().equals("admin")) {
                            cursor = db.rawQuery(facilityAdminSql, null);
                        } else {
                            cursor = db.rawQuery(deviceSql, null);
                        }
                        // Forces the cursor to run its query and fill its first window here on the
                        // background thread instead of on the main thread during the first bind.
                        cursor.getCount();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return cursor;
            }

            // Closes the previous cursor before storing and swapping in the new one, since
            // swapCursor hands back the old cursor without closing it; a null argument leaves the
            // list empty.
            protected void updateList(Cursor cursor){
                try {
                    if (TaskListFragment2.this.cursor!= null && !TaskListFragment2.this.cursor.isClosed()) {
                        TaskListFragment2.this.cursor.close();
                    }
                    TaskListFragment2.this.cursor = cursor;
                    adapter.swapCursor(TaskListFragment2.this.cursor);

                    // Only the fetchTasks path passes a progress bar, so the empty-view text is
                    // set here only after a server attempt has finished.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        if (isAdded())
                            emptyView.setText(getResources().getString(R.string.empty_task_view_title));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Posts the access token, device, event, stadium and the tasks table's last-updated time to
     * the task endpoint through Volley. Success and failure both end in loadTasks with the
     * progress bar, so the spinner and the pull-to-refresh indicator are cleared either way, and
     * only a successful response can also be written to the database.
     */
    private void fetchTasks(){
        String url = "https://api.taskhub.example"+
                getResources().getString(R.string.url_get_tasks);

        String tasktbl="tasks";
        String syncLastUpdated = AppUtils.getLastUpdated(getActivity().getApplicationContext(),tasktbl);

        Map<String,String>params= new HashMap<>();
        params.put("access_token",accessToken);
        params.put("device_id",deviceId);
        params.put("event_id",eventId);
        params.put("stadium_id",stadiumId);
        params.put("last_updated_date",syncLastUpdated);

        Logger2.info("task","Gte task Url:-"+url);
        NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, url,params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Logger2.info("TASK", "TASK RESPONSE:-" + response.toString());
                    if(swipeRefresh.isRefreshing()){
                        swipeRefresh.setRefreshing(false);
                    }
                    loadTasks(whereClause, group_by, orderByStatusTime, searchClaus, progressBar, response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }
                loadTasks(whereClause,group_by,orderByStatusTime,searchClaus,progressBar,null);
            }
        });
        RequestQueue requestqueue= RequestQueues.getRequestQueue(getActivity().getApplicationContext());
        requestqueue.add(request);

        // The event's task timestamp is saved as soon as the request is queued, before any
        // response, and only when a network is connected.
        if(AppUtils.isNetworkConnected(appContext)){
            settings.setEventTaskLastUpdatedDate(AppUtils.currentDateTime());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's cursor and the cursor field are normally the same object; both are closed
        // and the adapter emptied, so onCreateView has to reload when the kept view is reused.
        if(adapter.getCursor()!=null){
            adapter.getCursor().close();
        }
        adapter.swapCursor(null);
        if(cursor!=null){
            cursor.close();
        }
    }

    @Override
    public void onClick(View view) {
        // Every click casts each sort header's left compound drawable to TransitionDrawable, so
        // each header needs a transition drawable on its left side or this line throws before any
        // case runs.
        final TransitionDrawable statusSortIndicator = (TransitionDrawable)statusSortView.getCompoundDrawables()[0];
        statusSortIndicator.setCrossFadeEnabled(true);

        final TransitionDrawable contactSortIndicator = (TransitionDrawable)contactSortView.getCompoundDrawables()[0];
        contactSortIndicator.setCrossFadeEnabled(true);

        final TransitionDrawable timeSortIndicator = (TransitionDrawable)timeSortView.getCompoundDrawables()[0];
        timeSortIndicator.setCrossFadeEnabled(true);

        switch (view.getId()){
            case R.id.chkTxtOverdue:
                CheckedTextView overdueView = (CheckedTextView) view;
                // The new state is the opposite of the box's current check, and applyFilters
                // rebuilds the whole where clause from all six flags.
                showOverdue=!overdueView.isChecked();
                overdueView.setChecked(showOverdue);
                applyFilters();
                break;
            case R.id.chkTxtComingDue:
                CheckedTextView comingDueView = (CheckedTextView) view;
                showComingDue=!comingDueView.isChecked();
                comingDueView.setChecked(showComingDue);
                applyFilters();
                break;
            case R.id.chkTxtDeferred:
                CheckedTextView deferredView = (CheckedTextView) view;
                showDeferred=!deferredView.isChecked();
                deferredView.setChecked(showDeferred);
                applyFilters();
                break;
            case R.id.chkTxtScheduled:
                CheckedTextView scheduledView = (CheckedTextView) view;
                showScheduled=!scheduledView.isChecked();
                scheduledView.setChecked(showScheduled);
                applyFilters();
                break;
            case R.id.chkTxtCompleted:
                CheckedTextView completedView = (CheckedTextView) view;
                showCompleted=!completedView.isChecked();
                completedView.setChecked(showCompleted);
                applyFilters();
                break;
            case R.id.chkTxtDeleted:
                CheckedTextView deletedView = (CheckedTextView) view;
                showDeleted=!deletedView.isChecked();
                deletedView.setChecked(showDeleted);
                applyFilters();
                break;
            case R.id.chkTxtMarker:
                CheckedTextView markerView = (CheckedTextView) view;
                // Switching the marker filter on opens the picker and leaves the reload to its OK
                // button; switching it off clears the selection and reloads at once.
                filterByMarker=!markerView.isChecked();
                markerView.setChecked(filterByMarker);
                if (filterByMarker) {
                    showMarkerPicker(markerView);
                }else{
                    selectedMarkers.clear();
                    applyFilters();
                }
                break;
            case R.id.chkTxtDepartment:
                CheckedTextView departmentView = (CheckedTextView) view;
                filterByDepartment=!departmentView.isChecked();
                departmentView.setChecked(filterByDepartment);
                if (filterByDepartment) {
                    showDepartmentPicker(departmentView);
                }else{
                    selectedDepartments.clear();
                    applyFilters();
                }
                break;
            case R.id.txtTimeSort:
                // From 0 the indicator starts its transition, the order becomes 1 and the
                // descending clause is used; a second tap resets the indicator, returns to 0 and
                // uses the ascending clause.
                if(timeSortOrder==0) {
                    timeSortIndicator.startTransition(0);
                }else {
                    timeSortIndicator.resetTransition();
                }
                statusSortIndicator.resetTransition();
                contactSortIndicator.resetTransition();
                timeSortOrder=timeSortOrder!=0?0:1;
                statusSortOrder=0;
                contactSortOrder=0;

                StringBuilder orderBy=new StringBuilder();

                // Rows whose hours is 'none' rank 2 and sort after timed rows in both directions;
                // timed rows then sort by hours and minute.
                if(timeSortOrder==0) {
                    //ORDER BY ASC
                    orderBy.append(" order by case tasks.hours when 'none' then 2  " + " else 1 end ,tasks.hours asc,tasks.minute asc ");
                }else {
                    //ORDER BY DESC
                    orderBy.append(" order by case tasks.hours when 'none' then 2  "
                            + " else 1 end ,tasks.hours desc," +
                            "tasks.minute desc");

                }
                orderByStatusTime=orderBy.toString();
                applyFilters();
                break;
            case R.id.txtStatusSort:
                if(statusSortOrder==0) {
                    statusSortIndicator.startTransition(0);
                }else {
                    statusSortIndicator.resetTransition();
                }
                contactSortIndicator.resetTransition();
                timeSortIndicator.resetTransition();
                statusSortOrder=statusSortOrder!=0?0:1;
                contactSortOrder=0;
                timeSortOrder=0;

                StringBuilder builder=new StringBuilder();

                // Both branches rank statuses with a CASE and then by name: the 0 branch puts
                // Overdue first and Completed with unknown statuses last, while the 1 branch puts
                // unknown statuses first, then Completed, and Overdue last.
                if(statusSortOrder==0) {
                    //ORDER BY ASC
                    builder.append(" order by case tasks.status when 'Coming Due' then 2 when 'Overdue' then 1  when 'Schedule' then 4  when 'Completed' then 5 when 'Deferred' then 3  when 'Link_task' then 4 else 5 end ,tasks.status asc ");
                }else {
                    //ORDER BY DESC
                    builder.append(" order by case tasks.status when 'Coming Due' then 4 when 'Overdue' then 5  when 'Schedule' then 2  when 'Completed' then 1 when 'Deferred' then 3  when 'Link_task' then 2 else 0 end ,tasks.status asc ");
                }
                orderByStatusTime=builder.toString();
                applyFilters();
                break;
            case R.id.txtContactSort:
                if(contactSortOrder==0) {
                    contactSortIndicator.startTransition(0);
                }else {
                    contactSortIndicator.resetTransition();
                }
                statusSortIndicator.resetTransition();
                timeSortIndicator.resetTransition();
                contactSortOrder=contactSortOrder!=0?0:1;
                statusSortOrder=0;
                timeSortOrder=0;

                StringBuilder contactOrderBy=new StringBuilder();

                // username is the group_concat alias of the assigned contacts' names, so this
                // sorts by the joined list of names.
                if(contactSortOrder==0) {
                    //ORDER BY ASC
                    contactOrderBy.append(" order by  username asc ");
                }else {
                    //ORDER BY DESC
                    contactOrderBy.append(" order by username desc ");
                }
                orderByStatusTime=contactOrderBy.toString();
                applyFilters();
                break;
        }
        // Refreshes the clicked view's drawable state after its checked state may have changed.
        view.refreshDrawableState();
    }

    /**
     * Rebuilds whereClause from scratch from the current flags and selections, then reloads.
     * Worked case: event 15 with only Overdue and Completed checked and no department or marker
     * filter gives where tasks.event_id='15' and task_status IN('#NONE#',0,4) and
     * tasks.is_deleted='0'.
     */
    private void applyFilters(){
        StringBuilder builder=new StringBuilder();
        builder.append(" where tasks.event_id="+quoted(settings.getEventId()));
        if(filterByDepartment){
            deptFilter=joinKeys(selectedDepartments);
            // With the department filter on but no usable ids, no department condition is added
            // and the flag stays on.
            if(deptFilter.trim().length()>0){
                builder.append(" and tasks.assign_to IN("+deptFilter+")");
            }else {
                builder.append("");
            }
        }else {
            selectedDepartments.clear();
            builder.append("");
        }
        if(filterByMarker){
            // An empty marker selection turns the marker flag off here, unlike the department case
            // above.
            if(selectedMarkers.size()>0){
                String markerIds=joinKeys(selectedMarkers);
                builder.append(" and tasks.event_marker IN("+markerIds+")");
            }else {
                builder.append("");
                filterByMarker=false;
            }
        }else {
            selectedMarkers.clear();
            builder.append("");
        }
        // The leading '#NONE#' literal keeps the IN list valid SQL when no status box is checked;
        // it matches no numeric rank, so with every status unchecked the list is empty unless only
        // deleted tasks are requested.
        builder.append(" and task_status IN('#NONE#'");
        if(showOverdue){
            builder.append(",0");
        }
        if(showComingDue){
            builder.append(",1");
        }
        if(showDeferred){
            builder.append(",2");
        }
        if(showScheduled){
            builder.append(",3");
        }
        if(showCompleted){
            builder.append(",4");
        }
        // When Deleted is the only box checked, all five ranks are allowed and the clause below
        // limits the list to deleted tasks. With Deleted checked together with any status, neither
        // is_deleted clause is added, so both deleted and live tasks of those statuses show.
        if(showDeleted&&!showComingDue&&!showOverdue&&!showScheduled&&!showCompleted&&!showDeferred){
            builder.append(",0,1,2,3,4");
        }
        builder.append(") ");
        if(!showDeleted){
            builder.append("and tasks.is_deleted='0' ");
        }
        if(showDeleted&&!showComingDue&&!showOverdue&&!showScheduled&&!showCompleted&&!showDeferred){
            builder.append("and tasks.is_deleted='1' ");
        }

        whereClause=builder.toString();
        loadTasks(whereClause, group_by, orderByStatusTime, searchClaus, null, null);
    }

    /**
     * Finds the contact row linked to this device's id, so deviceId must already be set by
     * loadLoginSettings. With no match or a null column, contactId falls back to a fixed literal,
     * so it is never null when the device query quotes it.
     */
    private void loadContactId(){
        String contactQuery="select contact_id from contact where device_id="+sqlLiteral(String.valueOf(deviceId));
        Cursor cursor=db.rawQuery(contactQuery, null);
        if(cursor.moveToFirst()){
            contactId=cursor.getString(0);
        }
        if(contactId==null){
            contactId="IOSOS";
        }
        cursor.close();
    }

    /**
     * Reads the departments mapped to the current facility with show_on_device 1, ims_status 1 and
     * deleted_status 0, sorted by name, and appends each to the departments field that the picker
     * reads.
     */
    private ArrayList<DepartmentEntity> loadDepartments(){
        String deptQuery="select depfmap.department_id as department_id ," +
                "dept.department_name as department_name from department_facility_map as depfmap " +
                "left join department as dept on depfmap.department_id=dept.department_id " +
                "where depfmap.facility_id ="+quoted(settings.getFacilityId())+" and show_on_device="+1+" and ims_status="+1+" and deleted_status="+0+" ORDER BY department_name ASC";
        Cursor cursor=db.rawQuery(deptQuery,null);
        ArrayList<DepartmentEntity> departments=new ArrayList<>();

        if(cursor.moveToFirst()){
            do {
                DepartmentEntity item=new DepartmentEntity();
                item.setId(cursor.getString(cursor.getColumnIndex("department_id")));
                item.setDepartment(cursor.getString(cursor.getColumnIndex("department_name")));
                this.departments.add(item);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return departments;
    }

    /**
     * Appends each undeleted marker of the current event, in marker_id order, to markers; marker
     * ids are read as integers.
     */
    private void loadMarkers(){
        String marker_query="select _id,marker_id,marker_name from event_marker where deleted='0' and event_id="+quoted(settings.getEventId())+" order by marker_id";
        Cursor cursor=db.rawQuery(marker_query,null);
        if(cursor.moveToFirst()){
            do {
                AEventMarker item=new AEventMarker();
                item.setId(cursor.getInt(cursor.getColumnIndex("marker_id")));
                item.setName(cursor.getString(cursor.getColumnIndex("marker_name")));
                markers.add(item);
            }while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * OK replaces the selection with the dialog's list and reloads, clearing the checkbox and flag
     * when nothing was chosen. Cancel clears them only when there was no earlier selection, so a
     * previous choice stays in force. With no departments loaded, a toast is shown instead of the
     * dialog and the checkbox stays checked.
     */
    private void showDepartmentPicker(CheckedTextView checkedTextView){
        final CheckedTextView checkedTextview = checkedTextView;
        final EntityListDialog dialog=new EntityListDialog(getActivity());
        dialog.setPositiveButton(getString(R.string.dialog_ok),new EntitySelectionListener() {
            @Override
            public void onEntitiesSelected(Dialog dialog,ArrayList<Entity> entities) {
                selectedDepartments = entities;
                if(selectedDepartments.size()<=0) {
                    filterByDepartment = false;
                    checkedTextview.setChecked(false);
                }
                applyFilters();
            }
        });

        dialog.setNegativeButton(getString(R.string.cancel_btn),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                if(selectedDepartments.size()<=0) {
                    filterByDepartment = false;
                    checkedTextview.setChecked(false);
                }
            }
        });
        dialog.setHeaderTitle(getResources().getString(R.string.dialog_select_department_title));
        dialog.setItems(departments,selectedDepartments);

        if(departments.size() > 0){
            dialog.build();
            dialog.showDialog();
        }else{
            Toast.makeText(context,getResources().getString(R.string.no_department_found),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as showDepartmentPicker, except OK reloads before checking for an empty selection,
     * and applyFilters has already dropped the marker flag in that case.
     */
    private void showMarkerPicker(CheckedTextView checkedTextView){
        final CheckedTextView checkedTextview = checkedTextView;
        final EntityListDialog dialog=new EntityListDialog(getActivity());
        dialog.setItems(markers,selectedMarkers);
        dialog.setHeaderTitle(getResources().getString(R.string.select_event_marker));
        dialog.setPositiveButton(getString(R.string.dialog_ok),new EntitySelectionListener(){
            @Override
            public void onEntitiesSelected(Dialog dialog, ArrayList<Entity> entities) {
                selectedMarkers = entities;
                applyFilters();
                if(selectedMarkers.size()<=0) {
                    filterByMarker = false;
                    checkedTextview.setChecked(false);
                }
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel_btn),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                if(selectedMarkers.size()<=0) {
                    filterByMarker = false;
                    checkedTextview.setChecked(false);
                }
            }
        });
        if(markers.size() > 0){
            dialog.build();
            dialog.showDialog();
        }else{
            Toast.makeText(context,getResources().getString(R.string.no_marker_found),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setPackage keeps the broadcast within this app; it goes through the Context, not
     * LocalBroadcastManager, so receivers registered only with the local manager do not get it.
     */
    private void requestTaskSync(){
        //Request a task sync.
        Intent loadEventTask=new Intent("COM.ISS.GET_TASKS").putExtra("stadiumId",stadiumId).putExtra("deviceId",deviceId).putExtra("accessToken",accessToken).putExtra("eventId",eventId).setPackage(context.getPackageName());
        context.sendBroadcast(loadEventTask);
    }

    /**
     * Joins entity keys into a comma list for an SQL IN clause, trimming each and skipping empty
     * ones; digit-only keys go in bare and others as quoted strings. Keys 3, " 7 " and A1 give
     * 3,7,'A1', and an empty or all-blank list gives an empty string.
     */
    private String joinKeys(ArrayList<Entity>entities) {
        StringBuilder deptIds=new StringBuilder();
        for(Entity dept:entities){
            String key=String.valueOf(dept.getKey()).trim();
            if(key.length()==0){
                continue;
            }
            if(deptIds.length()>0){
                deptIds.append(",");
            }
            deptIds.append(sqlLiteral(key));
        }
        return deptIds.toString();
    }

    /**
     * Escapes and single-quotes any value as an SQL string literal, so O'Brien becomes 'O''Brien';
     * null turns into the quoted word 'null' through String.valueOf.
     */
    private static String quoted(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Digit-only text such as 42 stays a bare number; anything else, including an empty string or
     * a negative number such as -5, is escaped and quoted.
     */
    private static String sqlLiteral(String value) {
        return value.matches("\\d+") ? value : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Scans every login row, decrypting each username and keeping the values of the row equal to
     * the stored user name; if several match the last wins, and if none match those fields stay
     * null. Any exception, including a failed decryption, is printed and the rest of the loading
     * is skipped.
     */
    private void loadLoginSettings() {
        try {
            String loginQuery = "select username,stadium_id,device_server_id,access_token,time_format from login";
            Cursor cursor = db.rawQuery(loginQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    if (AesCipher.decrypt(cursor.getString(cursor.getColumnIndex("username"))).equals(settings.getUserName())) {
                        stadiumId = cursor.getString(cursor.getColumnIndex("stadium_id"));
                        deviceId = cursor.getString(cursor.getColumnIndex("device_server_id"));
                        accessToken = cursor.getString(cursor.getColumnIndex("access_token"));
                        timeFormat=cursor.getInt(cursor.getColumnIndex("time_format"));
                    }
                }while (cursor.moveToNext());
            }
            eventId=settings.getEventId();
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A failure anywhere in this try block is only printed; the finally block still clears
            // the cursor field and closes the database opened in onAttach.
            if(progressBar.isShown()) {
                progressBar.setVisibility(View.GONE);
            }
            if(cursor!=null) {
                cursor.close();
            }
            broadcastManager.unregisterReceiver(taskUpdateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            cursor=null;
            DatabaseManager.getInstance().closeDatabase();
        }
        CleanupHelper.cleanup();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_tasks, menu);
        MenuItem newTaskItem=menu.findItem(R.id.menu_newtask);

        // Only admin logins can create tasks from the menu, so the item is hidden for every other
        // login type.
        if(!settings.getCurrentLoginType().equals("admin")){
            newTaskItem.setVisible(false);
        }

        // Set up the search view
        MenuItem searchItem=menu.findItem(R.id.menu_search_task);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.menu_search));
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing searchClaus here does not itself reload; the shown list keeps its
                // search until the next load.
                searchClaus = "";
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //Reset search if any
        if(searchView!=null) {
            // Clearing a non-empty query reaches onQueryTextChange with empty text, which still
            // builds the pattern '%%', matched by any non-null text.
            searchView.setQuery("", true);
            hideKeyboard(searchView);
        }
    }

    private void hideKeyboard(View view) {

        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.menu_filter_tasks:
                // Opens the filter drawer on the end side, or closes every drawer when it is
                // already open.
                if(!drawerLayout.isDrawerOpen(Gravity.END)){
                    drawerLayout.openDrawer(Gravity.END);
                }else{
                    drawerLayout.closeDrawers();
                }
                break;
            case R.id.menu_newtask:
                // The same isAppReady choice as onItemClick, but without a task id.
                if(AppHelper.isAppReady(getActivity())){
                    TaskListFragment fragment=new TaskListFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, fragment).addToBackStack(null).commit();
                }else {
                    startActivity(new Intent(getActivity(), ActCreateNewEventTask.class));
                }
                break;
        }
        // Returns true for every item, including ids not handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Wraps the text in % wildcards and escapes it into a quoted literal, so typing pump gives
        // '%pump%' and a quote inside the text is doubled; the provider called is this fragment's
        // runQuery.
        String searchKey= DatabaseUtils.sqlEscapeString("%" + newText + "%");
        adapter.getFilterQueryProvider().runQuery(searchKey);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        // An empty constraint removes the search; otherwise the HAVING clause matches the literal
        // against task text, formatted time, department, status, marker name or joined username.
        // The constraint is placed as is, so it must already be a quoted, escaped literal like the
        // one onQueryTextChange builds.
        if(TextUtils.isEmpty(constraint)) {
            searchClaus="";
        }else{
            searchClaus=" having tasks.task like "+constraint+"or time like "+constraint+"or department.department_name like "+constraint+" or tasks.status like "+constraint+" or  event_marker.marker_name like "+constraint+" or username like "+constraint+"";
        }
        loadTasks(whereClause, group_by, orderByStatusTime, searchClaus, null, null);
        // Returns null because the adapter is not updated from here; loadTasks swaps the new
        // cursor in asynchronously.
        return null;

    }

    @Override
    public void onRefresh() {
        // Without a connection the refresh is cancelled at once with a toast; with one, the
        // spinner and indicator stay until a fetchTasks callback reloads the list.
        if(AppUtils.isNetworkConnected(appContext)){
            swipeRefresh.setRefreshing(true);
            progressBar.setVisibility(View.VISIBLE);
            fetchTasks();
        }else {
            Toast.makeText(getActivity(),getResources().getString(R.string.connection_error_internet),Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean enable = false;
        // Pull-to-refresh is enabled only when the first row is at position 0 with its top at 0;
        // scrolling down by even part of a row disables it so the gesture scrolls the list.
        if(listView!=null && listView.getChildCount() > 0){
            // check if the first item of the list is visible
            boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
            // check if the top of the first item is visible
            boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        // An empty list shows emptyView, and refresh stays enabled then so the user can still pull
        // to fetch tasks.
        enable= (emptyView.getVisibility()==View.VISIBLE?true:enable);
        swipeRefresh.setEnabled(enable);
    }
}
