/*
 * Shows the current event's requests from the local SQLite database as a list that the user can
 * filter, search, sort and refresh. On first view creation it opens the shared database and builds
 * an account- and event-scoped where clause. If the device is online it pulls newer requests from
 * the server page by page, then loads a cursor. Three fields feed every query: filter checkboxes
 * in an end-side drawer rewrite whereClause through applyFilters, the sort headers rewrite
 * orderBy, and buildQuery adds a HAVING clause from the search text. Any change reruns loadCursor,
 * which swaps the adapter's cursor on the UI thread. A long press either deletes or reverts a
 * local draft, or marks a synced request struck or restored through a POST, with the strike flag
 * always written locally.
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
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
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

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActNewRequestTemp;
import com.zenrano.activities.ActRequestDetailsPage;
import com.zenrano.adapters.RequestQueueAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.ARequest;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MessageDialog;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.models.request.Request;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.services.ServiceIncident;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves as the listener for pull-to-refresh, search, clicks and list items. As
 * FilterQueryProvider, runQuery ignores the constraint it is given and rebuilds the query from the
 * SearchView's current text.
 */
public class RequestQueueFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FilterQueryProvider {

    private View rootView;
    private ListView listView;

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private FrameLayout progressFrame;

    /**
     * Bound in bindViews. The three TextViews are sort headers whose first compound drawable
     * onClick casts to TransitionDrawable.
     */
    public TextView emptyView, statusArrangeView, requestNoView, requestTypeView;
    public CheckedTextView unapprovedCheck, createdCheck, dispatchedCheck,
            completedCheck, deletedCheck, draftCheck, assignedToMeCheck, reportedByMeCheck;
    private RequestQueueAdapter adapter;
    /**
     * Field display settings keyed by field code; here only the WHEN_STATUS and WHAT_REQ_TYPE
     * labels are read, to rename the sort headers.
     */
    private HashMap<String, ARequestTrackerFieldSettingsEntity> fieldSettings;
    /**
     * Filter flags that mirror the drawer checkboxes: bindViews copies these starting values into
     * the checkboxes, onClick flips them, and applyFilters turns them into SQL.
     */
    protected boolean showCreated = true, showDispatched = true,
            showCompleted = false;
    protected boolean showDeleted = false, showUnapproved = true,
            showDraft = true, showAssignedToMe = true, showReportedByMe = true;
    /**
     * True means the next click on that header sorts descending; clicking one header resets the
     * other two to true.
     */
    private boolean sortStatusAsc = true, sortRequestNoAsc = true,
            sortRequestTypeAsc = true;
    private DrawerLayout drawerLayout;
    private SearchView searchView;
    /**
     * Must be filled by buildWhereClause or applyFilters before buildQuery runs, because
     * buildQuery splices it in verbatim. locationIds is inserted as-is inside an IN (...) list.
     */
    protected String whereClause = "", locationIds = null;
    /**
     * Cursor currently shown; the fragment closes it when it is replaced in loadCursor and again
     * in onDestroy.
     */
    private Cursor cursor;
    private SQLiteDatabase database;
    private String dateTime;
    /**
     * Default order: drafts first (is_draft desc), then status ascending, then
     * show_in_request_queue ascending, newest update first. The status header's second click
     * restores this order.
     */
    private String orderBy = " ORDER BY r.is_draft desc,r.status_id asc,r.show_in_request_queue asc, r.last_updated_on desc";
    /**
     * Kept so onDestroyView can dismiss an open confirmation dialog.
     */
    private MessageDialog deleteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened once per fragment instance and released only in onDestroy, so the handle stays
        // open across view recreation.
        database = DatabaseManager.getInstance().openDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setTitleText(getString(R.string.act_title_request_queue));

        // The inflated view is cached, so when the view is recreated (for example on return from
        // the back stack) there is no re-inflation, refetch or requery; the existing list is
        // returned.
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.act_request_queue, null);

            locationIds = AppUtils.getDeviceLocationIds(settings);

            bindViews(rootView);

            styleProgressBar(progressBar);

            dateTime = loadDateTime();

            buildWhereClause();
            // ServiceIncident is stopped while this fetch runs; fetchRequests restarts it from
            // both its success and error callbacks.
            if (AppUtils.isNetworkConnected(context)) {
                if (progressBar != null)
                    showProgress(progressBar, progressFrame);
                getActivity().stopService(new Intent(context, ServiceIncident.class));
                // The stored last-updated time asks the server only for changes, and the empty
                // maxId marks the first page.
                fetchRequests(AppUtils.getRequestLastUpdated(settings.getEventId(), settings), "");

            }
            // The local data is shown immediately with showEmpty 0, so the "no request" text is
            // not forced while the network fetch may still add rows.
            loadCursor(buildQuery(), 0);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notifyDashboard(R.id.linearLayoutTabletNavigationRequestQueue);
    }

    private void bindViews(View view) {
        // The event name is set as subtitle only when isAppReady returns false.
        if (!AppHelper.isAppReady(context))
            setSubtitleText(" " + settings.getEventName());
        progressBar = (ProgressBar) view
                .findViewById(R.id.requestQueueProgressBar);
        progressFrame = (FrameLayout) view
                .findViewById(R.id.frameLayoutRequestProgressbar);
        swipeRefresh = (SwipeRefreshLayout) view
                .findViewById(R.id.swipe_refresh_layout_request_queue);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        statusArrangeView = (TextView) view.findViewById(R.id.txtStatusArrange);
        requestNoView = (TextView) view.findViewById(R.id.txtRequestNo);
        requestTypeView = (TextView) view.findViewById(R.id.txtRequestType);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        unapprovedCheck = (CheckedTextView) view
                .findViewById(R.id.chkTxtUnapproved);
        createdCheck = (CheckedTextView) view.findViewById(R.id.chkTxtCreated);
        dispatchedCheck = (CheckedTextView) view
                .findViewById(R.id.chkTxtDispatched);
        completedCheck = (CheckedTextView) view
                .findViewById(R.id.chkTxtCompleted);
        deletedCheck = (CheckedTextView) view.findViewById(R.id.chkTxtDeleted);

        assignedToMeCheck = (CheckedTextView) view
                .findViewById(R.id.chkTxtAssignToMe);
        reportedByMeCheck = (CheckedTextView) view
                .findViewById(R.id.chkTxtReportedByMe);

        // The header labels are replaced only when the settings map exists and holds the key;
        // otherwise the layout's text stays.
        fieldSettings = new RequestFieldSettings().getFieldSettings();
        if (fieldSettings != null) {
            if (fieldSettings.containsKey("WHEN_STATUS"))
                statusArrangeView.setText(fieldSettings.get("WHEN_STATUS")
                        .getDisplayableLable());
            if (fieldSettings.containsKey("WHAT_REQ_TYPE"))
                requestTypeView.setText(fieldSettings.get("WHAT_REQ_TYPE")
                        .getDisplayableLable());
        }

        listView = (ListView) view.findViewById(R.id.pull_to_refresh_listview);
        listView.setOnItemLongClickListener(this);
        // On first creation cursor is still null here, so the adapter starts empty until
        // loadCursor swaps in a real cursor.
        adapter = new RequestQueueAdapter(view.getContext(), cursor, true);
        adapter.setFilterQueryProvider(this);
        listView.setAdapter(adapter);

        statusArrangeView.setOnClickListener(this);
        requestNoView.setOnClickListener(this);
        requestTypeView.setOnClickListener(this);
        unapprovedCheck.setOnClickListener(this);
        createdCheck.setOnClickListener(this);
        dispatchedCheck.setOnClickListener(this);
        completedCheck.setOnClickListener(this);
        deletedCheck.setOnClickListener(this);
        assignedToMeCheck.setOnClickListener(this);
        reportedByMeCheck.setOnClickListener(this);

        listView.setOnItemClickListener(this);

        listView.setEmptyView(emptyView);
        // Pull-to-refresh is enabled only while the list is scrolled fully to the top, so pulling
        // down mid-list scrolls instead of refreshing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView
                            .getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0)
                            .getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                // With the empty view showing there are no children, so the refresh is forced on
                // to let the user pull for data on an empty list.
                if (emptyView.getVisibility() == View.VISIBLE)
                    enable = true;
                swipeRefresh.setEnabled(enable);
            }
        });

        // Setting filter checked/unchecked
        unapprovedCheck.setChecked(showUnapproved);
        createdCheck.setChecked(showCreated);
        dispatchedCheck.setChecked(showDispatched);
        completedCheck.setChecked(showCompleted);
        deletedCheck.setChecked(showDeleted);
        assignedToMeCheck.setChecked(showAssignedToMe);
        reportedByMeCheck.setChecked(showReportedByMe);

        // The draft checkbox is bound and synced the same way as the others, just after them.
        draftCheck = (CheckedTextView) view.findViewById(R.id.chkTxtDraft);
        draftCheck.setOnClickListener(this);
        draftCheck.setChecked(this.showDraft);

        // Registered only once per fragment, since bindViews runs only when rootView is null; it
        // is unregistered in onDestroy, not onDestroyView.
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(
                "requset_updated"));

        swipeRefresh.setOnRefreshListener(this);

    }

    /**
     * Default clause used before any filter click: rows for the current account and event, not
     * struck, and either status 0 or 1 with is_draft other than 2, or any row with is_draft 1. A
     * location restriction is added only when the device has location ids.
     */
    protected void buildWhereClause() {

        whereClause = " where r.account_id='" + settings.getStadiumId()
                + "' and r.event_id='" + settings.getEventId()
                + "' and r.strike=0 and ((r.status_id in(0,1) and is_draft!=2) or is_draft=1 )";
        if (locationIds != null && locationIds.length() > 0)
            whereClause += " and r.location_id IN (" + locationIds + ")";
    }

    /**
     * Builds the full list query from whereClause, orderBy and the current search text.
     * sqlEscapeString wraps the %-padded text in single quotes and doubles any inner quote, so
     * typing A12 gives '%A12%'. The escaped string always contains at least the quotes and two %
     * signs, so the HAVING clause is always added; with no text it is like '%%', which matches any
     * non-null value.
     */
    protected String buildQuery() {

        String havingClause = "";
        String filterStr = DatabaseUtils.sqlEscapeString("%"
                + (searchView != null ? searchView.getQuery() : "").toString()
                + "%");
        if (!TextUtils.isEmpty(filterStr)) {
            // HAVING rather than WHERE is used because rows are grouped by r._id and the computed
            // assigned_to alias is one of the searched columns.
            havingClause = " having " + "d.department_name"
                    + " like " + filterStr + " or r.request_number"
                    + " like " + filterStr + " or rt.request_type"
                    + " like " + filterStr + " or r.for_whom" + " like "
                    + filterStr + " or " + "l.locationName"
                    + " like " + filterStr + " or " + "s.section_name"
                    + " like " + filterStr + " or r.row" + " like " + filterStr
                    + " or r.seat" + " like " + filterStr + " or assigned_to" + " like " + filterStr;
        }

        // assigned_to is a comma-joined "first last" list of contacts from request_assigned_to for
        // each request. The left join to request_device_assignedto can yield several rows per
        // request, and group by(r._id) collapses them back to one.
        return "select  r._id, r.request_id, d.department_name"
                + " as department_assigned_name"

                + ", rt.request_type, l.locationName, s.section_name"
                + ", r.row, r.seat"
                + ", r.status_id, r.for_whom, r.request_number"
                + ", r.show_in_request_queue, r.strike, r.is_draft"
                + ", r.is_new_draft"
                + ", r.device_request_uniq_id"

                + ", (select GROUP_CONCAT(firstname||' '||lastname) from contact"
                + " where contact_id in (select assigned_to_id from request_assigned_to where r._id=request_map_id))as assigned_to"

                + " FROM request as r"
                + " left join request_types as rt on r.request_type_id=rt.request_type_id"
                + " left join department as d on r.department_assigned_id=d.department_id"
                + " left join locationTable as l on r.location_id=l.location_id"
                + " left join section as s on r.sectionId=s.section_id"
                + " left join request_device_assignedto as rd on r._id=rd.request_map_id "
                + whereClause + " group by(r._id)" + havingClause + orderBy;
    }

    /**
     * Runs the query on the calling thread, which may be the worker from fetchRequests, then
     * installs the result on the UI thread. If the database is closed or the fragment is detached,
     * nothing changes, and a cursor already opened is closed. A non-zero showEmpty also sets the
     * "no request found" text.
     */
    protected void loadCursor(final String query, final int showEmpty) {

        boolean isOpen = database.isOpen();
        Cursor newCursor = null;
        if (isOpen) {
            newCursor = database.rawQuery(query, null);
        }
        if (getActivity() == null || newCursor == null) {
            if (newCursor != null)
                newCursor.close();
            return;
        }
        final Cursor newCursor2 = newCursor;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The previous field cursor is closed before the swap. swapCursor then hands back
                // the adapter's old cursor, which is also closed unless it is the new one.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                cursor = newCursor2;
                if (!cursor.isClosed()) {
                    Cursor oldCursor = adapter.swapCursor(cursor);
                    if (oldCursor != null && oldCursor != cursor) {
                        oldCursor.close();
                    }
                }
                if (showEmpty != 0) {
                    showEmptyMessage();
                }
            }
        });
    }

    /**
     * Returns silently once detached, since getString needs an attached fragment.
     */
    private void showEmptyMessage() {
        if (getActivity() == null)
            return;
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(getString(R.string.view_label_no_request_found));
        // setEmptyView re-checks the adapter, so the empty text stays visible only when the list
        // really has no rows.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.queue_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_search_dq);
        // searchView exists only after the menu is built; until then buildQuery searches with an
        // empty string.
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setIconified(true);
        searchView.setQueryHint(getResources().getString(R.string.menu_search));
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.clearFocus();
                // Clearing the text on collapse fires onQueryTextChange, which reruns the query
                // without any search term.
                searchView.setQuery("", true);
                return true;
            }
        });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
    }

    /**
     * Returns true for every item, including ones not handled here; Home finishes the host
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_filter:
                toggleDrawer();
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        return true;
    }

    /**
     * The filter drawer is attached at the END edge.
     */
    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    /**
     * Filtering runs on each text change, so submit adds nothing; returning false leaves submit to
     * SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Any exception while closing cursors or unregistering is printed. The finally block still
     * drops the cursor reference and releases the database opened in onCreate before CleanupHelper
     * runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (cursor != null) {
                cursor.close();
            }
            if (adapter != null && adapter.getCursor() != null) {
                adapter.getCursor().close();
            }
            broadcastManager.unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor = null;
            DatabaseManager.getInstance().closeDatabase();
        }
        CleanupHelper.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (deleteDialog != null)
            deleteDialog.dismissIfShowing();
    }

    /**
     * The adapter's filter calls runQuery on a filter thread; newText itself is not used there,
     * because buildQuery reads the SearchView directly.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        adapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Rebuilds whereClause from the filter flags, replacing the account-scoped clause from
     * buildWhereClause, then reloads with the empty message enabled. With the starting flags the
     * result is: WHERE ((status_id in(dummy,0,1) AND is_draft!=2) OR is_draft=1) AND strike=0 AND
     * event_id='<event>'. Created adds 0, dispatched adds 1 and completed adds 2 to the IN list.
     */
    protected void applyFilters() {

        // building where clause based on status_id filter
        StringBuilder stringBuilder = new StringBuilder();
        // '#ISS247#' is a dummy first value so every status can be appended with a leading comma
        stringBuilder.append("((status_id in('#ISS247#'");
        if (showCreated) {
            stringBuilder.append(",0");
        }
        if (showDispatched) {
            stringBuilder.append(",1");
        }
        if (showCompleted) {
            stringBuilder.append(",2");
        }
        stringBuilder.append(")").append(" AND is_draft!=2)");

        StringBuilder newBuilder = new StringBuilder();
        newBuilder.append(" WHERE ");
        newBuilder.append(stringBuilder.toString());

        // For showing New filter when draft is checked
        if (showDraft) {
            newBuilder.append(" OR is_draft=1) ");
        } else {
            newBuilder.append(" AND is_draft=0) ");
        }

        // add delete filter clause:
        if (!showDeleted)
            newBuilder.append(" AND strike=0  ");
        else {
            // Special case: only showDeleted is true and the rest of the
            // status flags are false.
            if (!showUnapproved && !showCreated && !showDispatched
                    && !showCompleted && !showDraft && showDeleted) {
                // Offset 6 is just after " WHERE", so the parenthesis wraps everything built so
                // far, and the struck-row alternative is ORed with all of it. When deleted is
                // shown together with any other flag, no strike condition is added at all, so
                // struck and live rows both pass.
                newBuilder.insert(6, "(");
                newBuilder.append(" OR (strike=1 AND is_draft!=2)) ");
            }

        }

        // With unapproved hidden, only rows with show_in_request_queue '1' or drafts remain. With
        // unapproved shown but created hidden, the whole expression is wrapped so rows with
        // show_in_request_queue '0' are ORed back in, whatever their status; they are excluded
        // when they are drafts, unless the draft filter is on.
        if (!showUnapproved) {
            newBuilder.append(" AND ( show_in_request_queue='1' OR is_draft=1 )");
        } else {
            if (showUnapproved && !showCreated) {
                newBuilder.insert(6, "((");
                if (!showDraft) {
                    newBuilder
                            .append(") OR (show_in_request_queue='0' AND is_draft!=2 AND is_draft!=1)) ");
                } else {
                    newBuilder
                            .append(") OR (show_in_request_queue='0' AND is_draft!=2)) ");
                }
            }

        }

        whereClause = newBuilder.toString() + " AND event_id"
                + "='" + settings.getEventId() + "'";
        // With every flag off, the clause is replaced entirely by strike=2. This class only ever
        // writes strike 0 or 1, so for its own rows the list comes out empty.
        if (!showUnapproved && !showCreated && !showDispatched && !showCompleted
                && !showDeleted && !showDraft)
            whereClause = " where strike=2";
        if (locationIds != null && locationIds.length() > 0)
            whereClause += " AND r.location_id IN (" + locationIds + ")";
        loadCursor(buildQuery(), 1);
    }

    /**
     * Reads the long-pressed row from the adapter cursor. Drafts (is_draft "1") with a server
     * request_id are reverted by removeDraftRequest, and drafts without one are deleted by
     * deleteRequest. Other rows, unless their view is tagged "USHER", toggle between delete and
     * undo depending on strike. Returning true consumes the press so onItemClick does not also
     * fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        final long localId = cursor.getLong(cursor
                .getColumnIndex("_id"));
        if (cursor.getString(cursor
                .getColumnIndex("is_draft")).equals(String
                .valueOf(1))) {
            String message = "";
            if (!TextUtils.isEmpty(cursor.getString(cursor
                    .getColumnIndex("request_id")))) {
                message = getResources().getString(
                        R.string.request_draft_delete_msg);
            } else {
                message = getResources().getString(R.string.request_delete_msg);
            }
            final String draftRequestId = cursor.getString(cursor
                    .getColumnIndex("request_id"));
            deleteDialog = new MessageDialog(view.getContext(), message,
                    new MessageDialog.MessageListener() {

                        @Override
                        public void onPositive(Dialog dialog) {
                            dialog.dismiss();
                            if (!TextUtils.isEmpty(draftRequestId))
                                removeDraftRequest(
                                        localId,
                                        draftRequestId);
                            else
                                deleteRequest(localId);

                        }

                        @Override
                        public void onNegative() {

                        }
                    });
        } else {
            if (view.getTag() == null
                    || !((String) view.getTag()).equals("USHER")) {

                // A request_id that is not above 0 makes changeRequestStatus skip the server and
                // update the local row only.
                final long requestId = cursor.getLong(cursor
                        .getColumnIndex("request_id"));

                String message = "";
                final String progressMessage;
                final String action;
                // strike "0" means the row is live, so the action offered is delete; any other
                // value offers undo.
                if (cursor.getString(cursor.getColumnIndex("strike")).equals("0")) {
                    message = getResources().getString(R.string.request_delete_msg);
                    progressMessage = getResources().getString(R.string.reqest_delete_progress_msg);
                    action = "delete";
                } else {
                    message = getResources().getString(R.string.request_undo_msg);
                    progressMessage = getResources().getString(R.string.request_restore_progress_msg);
                    action = "undo";
                }
                deleteDialog = new MessageDialog(view.getContext(), message,
                        new MessageDialog.MessageListener() {
                            @Override
                            public void onPositive(Dialog dialog) {
                                dialog.dismiss();
                                changeRequestStatus(localId, requestId, action, progressMessage);
                            }

                            @Override
                            public void onNegative() {
                            }
                        });
            }

        }
        return true;
    }

    /**
     * Runs on the adapter's filter thread; the constraint is ignored because buildQuery reads the
     * SearchView text itself.
     */
    @Override
    public Cursor runQuery(CharSequence sequence) {
        return database.rawQuery(buildQuery(), null);
    }

    /**
     * Non-draft rows open the details screen, and drafts that are new and have no server
     * request_id open the new-request editor. Any other draft also opens details. isAppReady
     * chooses between replacing a fragment in this activity's container and starting a separate
     * activity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Cursor itemCursor = adapter.getCursor();
        itemCursor.moveToPosition(position);
        if (!itemCursor.getString(itemCursor
                .getColumnIndex("is_draft")).equals("1")) {

            if (AppHelper.isAppReady(context)) {
                RequestDetailsFragment2 fragment = new RequestDetailsFragment2();
                Bundle b = new Bundle();

                b.putLong("REQUEST_ID", itemCursor.getLong(itemCursor
                        .getColumnIndex("_id")));
                fragment.setArguments(b);

                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.containerToReplaceFragments, fragment,
                                fragment.getClass().getSimpleName())
                        .addToBackStack(null)
                        .commit();
            } else {
                startActivity(new Intent(context, ActRequestDetailsPage.class)
                        .putExtra("REQUEST_ID", itemCursor
                                .getLong(itemCursor.getColumnIndex("_id"))));
            }
        } else {
            Bundle b = new Bundle();
            String draftRequestID = itemCursor.getString(itemCursor.getColumnIndex("request_id"));

            if (itemCursor.getString(itemCursor.getColumnIndex("is_draft")).equals("1")
                    && itemCursor.getString(itemCursor.getColumnIndex("is_new_draft")).equals("1") && draftRequestID == null) {
				
                if(AppHelper.isAppReady(context)){
                    NewRequestFragment fragment = new NewRequestFragment();
                    b.putLong("REQUEST_ID", itemCursor.getLong(itemCursor.getColumnIndex("_id")));
                    fragment.setArguments(b);


                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.containerToReplaceFragments, fragment)
                            .addToBackStack(NewRequestFragment.class.getSimpleName())
                            .commit();
                }else {
                    startActivity(new Intent(context, ActNewRequestTemp.class)
                            .putExtra("REQUEST_ID", itemCursor.getLong(itemCursor.getColumnIndex("_id"))));
                }
            } else {
                if(AppHelper.isAppReady(context)){
                    RequestDetailsFragment2 fragment = new RequestDetailsFragment2();
                    b.putLong("REQUEST_ID", itemCursor.getLong(itemCursor
                            .getColumnIndex("_id")));
                    fragment.setArguments(b);
                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.containerToReplaceFragments, fragment, fragment.getClass().getSimpleName())
                            .addToBackStack(fragment.getClass().getName())
                            .commit();
                }else {
                    startActivity(new Intent(context, ActRequestDetailsPage.class)
                            .putExtra("REQUEST_ID", itemCursor
                                    .getLong(itemCursor.getColumnIndex("_id"))));
                }
            }
        }
    }

    /**
     * Reverts a local edit of a server request. Rows sharing the request_id with is_draft 2 in
     * request and request_media are reset to 0 (media also undeleted), then the draft row localId
     * and its mapping tables are removed. rawQuery only executes a statement when the cursor is
     * stepped, so moveToFirst is needed for each UPDATE to run before the cursor is closed.
     */
    private void removeDraftRequest(long localId, String requestId) {
        ContentValues values = new ContentValues();
        values.put("is_draft", 0);
        String query = "update request SET is_draft=0"
                + " WHERE request_id=?"
                + " and is_draft='2'";
        Cursor cursor = database.rawQuery(query, new String[]{requestId});
        cursor.moveToFirst();
        cursor.close();

        query = "update request_media SET is_draft"
                + "=0, is_deleted=0" + " WHERE "
                + "request_id=? and "
                + "is_draft='2'";
        cursor = database.rawQuery(query, new String[]{requestId});
        cursor.moveToFirst();
        cursor.close();
        // The mapping tables, reload and notification happen only when the delete removed at least
        // one row.
        if (database.delete("request", "_id=" + localId,
                null) > 0) {
            new Request().deleteRequestMappingTables(localId, database);
            loadCursor(buildQuery(), 1);
            AppUtils.postItem(
                    context,
                    getResources().getString(R.string.app_name),
                    getResources().getString(
                            R.string.request_reverted_successfully));
        }
    }

    /**
     * Deletes a local-only draft and its mapping-table rows, posts a notification when a row was
     * removed, and reloads the list either way.
     */
    private void deleteRequest(long localId) {
        if (database.delete("request", "_id="
                + localId, null) > 0) {
            new Request().deleteRequestMappingTables(localId, database);
            loadCursor(buildQuery(), 1);
            AppUtils.postItem(
                    context,
                    getResources().getString(R.string.app_name),
                    getResources().getString(
                            R.string.request_deleted_successfully));
        }
        loadCursor(buildQuery(), 1);
    }

    /**
     * Shows a progress dialog and, when the request exists on the server and the device is online,
     * POSTs the delete or undo action. Every path ends in setLocalStrike, so the strike flag
     * changes locally whatever the server says. A response with statuscode 1000 writes is_sync 0.
     * A different statuscode, a network error or the offline path writes is_sync 1.
     */
    private void changeRequestStatus(final long localId, long requestId, final String status, String progressMessage) {
        final LoadingDialog dialog = new LoadingDialog(context, progressMessage);
        dialog.show();
        String url;
        if (requestId > 0 && AppUtils.isNetworkConnected(context)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("event_id", settings.getEventId());
            params.put("device_id", settings.getDeviceId());
            params.put("stadium_id", settings.getStadiumId());
            params.put("request_id", requestId + "");
            params.put("access_token", settings.getAccessToken());

            params.put("request_status", status);
            params.put("current_device_date", AppUtils.currentDateTime());
            params.put("my_device_id", settings.getDeviceId());
            url = "https://api.requests.example" + getResources().getString(R.string.url_delete_request);

            Logger2.debug("request", "Delete request url : " + url);
            NetworkStatusJsonRequest delRequest = new NetworkStatusJsonRequest(Method.POST,
                    url, params, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Logger2.debug("request", "Delete request response : " + response.toString());
                    dialog.dismissSafely();
                    if (response.optInt("statuscode") == 1000) {
                        setLocalStrike(localId, 0, status);
                    } else {
                        setLocalStrike(localId, 1, status);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog.dismissSafely();
                    Logger2.debug("request", "Delete request response :" + error.toString());
                    setLocalStrike(localId, 1, status);
                }
            });
            delRequest.setContext(context);
            RequestQueues.getRequestQueue(context).add(delRequest);
        } else {
            setLocalStrike(localId, 1, status);
            dialog.dismissSafely();
        }
    }

    /**
     * "delete" sets strike 1, and any other action string (here "undo") sets strike 0; the list is
     * then reloaded with the empty message enabled.
     */
    private void setLocalStrike(long localId, int isSynced, String status) {
        ContentValues values = new ContentValues();
        if (TextUtils.equals(status, "delete")) {
            values.put("strike", 1);
        } else {
            values.put("strike", 0);
        }
        values.put("is_sync", isSynced);
        database.update("request", values, "_id=" + localId, null);
        loadCursor(buildQuery(), 1);
    }

    /**
     * Fetches requests with POST; last_updated_date and req_max_id are sent only when non-empty.
     * When the server answers statuscode 1000 with is_synv_again "YES" and a non-empty body, the
     * next page is requested with the last body element's id and no date. For example, a last id
     * of 57 leads to fetchRequests("", "57"), and the progress stays up until the final page.
     */
    private void fetchRequests(final String updated_on, final String maxId) {
        Map<String, String> req = new HashMap<String, String>();
        req.put("stadium_id", settings.getStadiumId());
        req.put("access_token", settings.getAccessToken());
        req.put("event_id", settings.getEventId());
        req.put("device_id", settings.getDeviceId());
        req.put("location_array", AppUtils.getDeviceLocationsJson(settings));
        if (!TextUtils.isEmpty(updated_on)) {
            req.put("last_updated_date", updated_on);
        }
        if (!TextUtils.isEmpty(maxId)) {
            req.put("req_max_id", maxId);
        }

        String url = "https://api.requests.example" + appContext.getResources().getString(R.string.url_get_requests);

        Logger2.debug("request", "Get request url :" + url);

        NetworkStatusJsonRequest getLatestRequests = new NetworkStatusJsonRequest(Method.POST, url,
                req, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                Logger2.debug("request", "Get request response : " + response.toString());
                // The local last-updated time is reset to now on every page received, including
                // intermediate ones.
                settings.setLastUpdated(AppUtils.currentDateTime());
                boolean hideProgressNow = true;
                if (response.optInt("statuscode") == 1000
                        && response.optString("is_synv_again").equals("YES")) {
						JSONArray requestIdJson = response.optJSONArray("body");
						int jsonArraySize = requestIdJson.length();
						if (jsonArraySize > 0) {
							JSONObject lastJsonObj = requestIdJson.optJSONObject(jsonArraySize - 1);
							String maxId = lastJsonObj.optString("id");
							fetchRequests("", maxId);
							hideProgressNow = false;
						}
                } else {
                    // Runs for any response that does not ask for another page, including error
                    // status codes.
                    AppUtils.markAllRequestsRead();
                }
                // Each page is saved off the main thread, and the list reloads right after its
                // save; loadCursor hands the cursor swap back to the UI thread.
                TaskExecutor.getInstance().getThreadPool().execute(new RetryableTask() {
                    @Override
                    public void run() {
                        new SyncDataWriter(appContext)
                                .saveRequests(response, 0, false);
                        loadCursor(buildQuery(), 1);

                    }
                });

                // ServiceIncident is restarted after every page, so during multi-page syncs it
                // runs again before the last page arrives.
                appContext.startService(new Intent(context, ServiceIncident.class));
                if (hideProgressNow)
                    hideProgress();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("request", "Get request response : " + error.toString());
                hideProgress();
                appContext.startService(new Intent(context, ServiceIncident.class));
            }
        });
        getLatestRequests.setContext(appContext);
        RequestQueues.getRequestQueue(appContext).add(getLatestRequests);

    }

    /**
     * Reloads the list with the empty message enabled whenever the "requset_updated" local
     * broadcast arrives.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadCursor(buildQuery(), 1);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.markAllRequestsRead();
    }

    /**
     * Stores the formatted date-time setting in the field and returns it; the same setting is
     * passed for both arguments.
     */
    private String loadDateTime() {
        return dateTime = ApplicationSettings.getDateTimeByDeviceSettings(appContext,
                settings.getDateTimeSetting(), settings.getDateTimeSetting());
    }

    /**
     * Handles both filter checkboxes and sort headers, and each click ends by rebuilding the where
     * clause and reloading. The casts require each header's first compound drawable to be a
     * TransitionDrawable; otherwise this throws on any click.
     */
    @Override
    public void onClick(View v) {

        // Transition Drawable for sort Arrange imageView
        TransitionDrawable arrangeTrans = (TransitionDrawable) statusArrangeView
                .getCompoundDrawables()[0];
        arrangeTrans.setCrossFadeEnabled(true);

        // Transition Drawable for sort Req No imageView
        TransitionDrawable requestNoTrans = (TransitionDrawable) requestNoView
                .getCompoundDrawables()[0];
        requestNoTrans.setCrossFadeEnabled(true);

        // Transition Drawable for sort Req type imageView
        TransitionDrawable requestTypeTrans = (TransitionDrawable) requestTypeView
                .getCompoundDrawables()[0];
        requestTypeTrans.setCrossFadeEnabled(true);

        switch (v.getId()) {

            // Each checkbox takes the inverse of its current checked state, and the matching flag
            // is set to that same value.
            case R.id.chkTxtCompleted:
                CheckedTextView checkedTextviewCompleted = (CheckedTextView) v;
                showCompleted = !checkedTextviewCompleted.isChecked();
                checkedTextviewCompleted.setChecked(showCompleted);
                break;

            case R.id.chkTxtCreated:
                CheckedTextView checkedTextviewCreated = (CheckedTextView) v;
                showCreated = !checkedTextviewCreated.isChecked();
                checkedTextviewCreated.setChecked(showCreated);
                break;

            case R.id.chkTxtDeleted:
                CheckedTextView checkedTextviewDeleted = (CheckedTextView) v;
                showDeleted = !checkedTextviewDeleted.isChecked();
                checkedTextviewDeleted.setChecked(showDeleted);
                break;

            case R.id.chkTxtDispatched:
                CheckedTextView checkedTextviewDispatched = (CheckedTextView) v;
                showDispatched = !checkedTextviewDispatched.isChecked();
                checkedTextviewDispatched.setChecked(showDispatched);
                break;

            case R.id.chkTxtDraft:
                CheckedTextView checkedTextviewDraft = (CheckedTextView) v;
                showDraft = !checkedTextviewDraft.isChecked();
                checkedTextviewDraft.setChecked(showDraft);
                break;

            case R.id.chkTxtUnapproved:
                CheckedTextView checkedTextViewUnapp = (CheckedTextView) v;
                showUnapproved = !checkedTextViewUnapp.isChecked();
                checkedTextViewUnapp.setChecked(showUnapproved);
                break;

            // The first click sorts by request number descending and shows the transition at once
            // (duration 0); the next click returns to ascending. Sorting by one header resets the
            // other two so their next click starts descending.
            case R.id.txtRequestNo:
                if (sortRequestNoAsc) {
                    requestNoTrans.startTransition(0);
                    orderBy = " ORDER BY r.request_number DESC ";
                } else {
                    requestNoTrans.resetTransition();
                    orderBy = " ORDER BY r.request_number ASC ";
                }
                sortRequestNoAsc = !sortRequestNoAsc;
                sortRequestTypeAsc = true;
                sortStatusAsc = true;
                requestTypeTrans.resetTransition();
                arrangeTrans.resetTransition();
                break;

            case R.id.txtRequestType:
                if (sortRequestTypeAsc) {
                    requestTypeTrans.startTransition(0);
                    orderBy = " ORDER BY rt.request_type"
                            + " DESC ";
                } else {
                    requestTypeTrans.resetTransition();
                    orderBy = " ORDER BY rt."
                            + "request_type" + " ASC ";
                }
                sortRequestTypeAsc = !sortRequestTypeAsc;
                sortStatusAsc = true;
                sortRequestNoAsc = true;
                arrangeTrans.resetTransition();
                requestNoTrans.resetTransition();
                break;

            // The first click gives the reverse of the default order (drafts last, highest status
            // first, newest update first); the second restores the default order.
            case R.id.txtStatusArrange:

                if (sortStatusAsc) {
                    arrangeTrans.startTransition(0);
                    orderBy = " ORDER BY r.is_draft asc,r."
                            + "status_id DESC,r.show_in_request_queue"
                            + " desc,r.last_updated_on"
                            + " desc";
                } else {
                    arrangeTrans.resetTransition();
                    orderBy = " ORDER BY r.is_draft desc,r."
                            + "status_id asc,r.show_in_request_queue"
                            + " asc ,r.last_updated_on"
                            + " desc";
                }
                sortStatusAsc = !sortStatusAsc;
                sortRequestTypeAsc = true;
                sortRequestNoAsc = true;
                requestTypeTrans.resetTransition();
                requestNoTrans.resetTransition();
                break;

            default:
                break;
        }

        // Sort clicks also go through here, so orderBy and the filters are applied together in one
        // reload.
        applyFilters();
    }

    /**
     * Each time the fragment becomes visible, requests are marked as seen and the
     * "NEW_REQUEST_RECEVIED" action is broadcast to local receivers.
     */
    @Override
    public void onResume() {
        super.onResume();
        markRequestsSeen();
    }

    private void markRequestsSeen() {
        ARequest.changeSeenStatus();
        Intent intent = new Intent();
        intent.setAction("NEW_REQUEST_RECEVIED");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Online: keeps the swipe spinner on, shows the progress frame and fetches changes since the
     * last update. Offline: shows a toast and calls hideProgress to stop the spinner that the
     * swipe gesture started.
     */
    @Override
    public void onRefresh() {
        if (AppUtils.isNetworkConnected(appContext)) {
            swipeRefresh.setRefreshing(true);
            if (progressBar != null) {
                progressFrame.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
            fetchRequests(AppUtils.getRequestLastUpdated(settings.getEventId(), settings), "");
        } else {
            Toast.makeText(context,
                    getResources().getString(R.string.connection_error_internet),
                    Toast.LENGTH_SHORT).show();
            hideProgress();
        }
    }

    /**
     * Stops the swipe spinner if it is running, then hides the progress bar and frame through the
     * base class overload.
     */
    private void hideProgress() {
        if (swipeRefresh != null) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        }

        if (progressBar != null) {
            hideProgress(progressBar, progressFrame);
        }
    }
}
