/*
 * Shows the current event's incidents from the local SQLite database in a list the user can
 * filter, sort and search, and lets the user delete or restore incidents, revert or delete drafts,
 * and change an incident's status. Every list change goes through reloadCursor, which runs
 * buildQuery with the shared whereClause and orderClause fields and the current search text.
 * applyFilters rewrites whereClause from the filter check boxes, and onClick rewrites orderClause
 * from the sort headers. Deletes and restores post to the server first and then record the outcome
 * locally, while status changes picked on the map are written locally and announced by broadcast.
 * A bound incident service is asked for a refresh on pull-down and replies through messageHandler,
 * which hides the spinner and trims old rows on a worker thread.
 */
package com.zenrano.ui.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.activities.ActCreateIncident;
import com.zenrano.activities.ActEditIncident;
import com.zenrano.activities.ActIncidentDetail;
import com.zenrano.activities.ActResolution;
import com.zenrano.adapters.DispatchQueueAdapter;
import com.zenrano.callback.MapListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncident;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.EntityDispatchQueue;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.AppSession;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MessageDialog;
import com.zenrano.models.Incidents;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.services.ServiceIncident;
import com.zenrano.sync.RetryableTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its own listeners, so one instance handles service binding, pull-to-refresh, search
 * text, header and check box clicks, row taps and long presses, and map-driven status changes.
 * setRetainInstance in onCreate keeps this instance, its cursor and its cached rootView across
 * configuration changes.
 */
public class DispatchQueueFragment extends BaseFragment implements
		ServiceConnection, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener,
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MapListener {

	private SearchView searchView;
	private DrawerLayout drawerLayout;
	/**
	 * Filter flags, one per check box in the drawer; applyFilters reads all seven of them to
	 * rebuild whereClause. Only showDeleted starts false, so struck rows are hidden at first.
	 */
	protected boolean showDraft = true;
	protected boolean showUnapproved = true;
	protected boolean showNew = true;
	protected boolean showDispatched = true;
	protected boolean showOnScene = true;
	protected boolean showClosed = true;
	protected boolean showDeleted = false;
	/**
	 * Direction flags for the three sort headers. onClick flips the clicked one and resets the
	 * other two to true, so the first tap on any other header sorts it descending.
	 */
	protected boolean statusSortAscending = true;
	protected boolean incidentNoSortAscending = true;
	protected boolean typeSortAscending = true;
	private View rootView;
	private ListView listView;

	public LoadingDialog loadingDialog;
	/**
	 * Local row key of the incident picked on the map; saveStatusLocally uses it in its _id and
	 * incident_no conditions.
	 */
	private int incidentId;
	private TextView statusSortView;
	private TextView incidentTypeSortView;
	private TextView incidentNoSortView;
	private LinearLayout headerLayout;
	private TextView emptyView;

	private Messenger serviceMessenger;
	private Messenger replyMessenger;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar;
	private FrameLayout progressFrame;

	/**
	 * Parsed timestamps of the incident picked on the map. onMapLoaded resets them to null before
	 * parsing, so a previous incident's dates never reach validateStatusDates.
	 */
	private Date createdDate, dispatchedDate, onSceneDate;
	private String dateTimePattern, incidentIdText;

	/**
	 * Action codes that equal the incident_status values written for dispatched (1), on scene (2)
	 * and closed (3). They also match the cases in submitStatusChange and saveStatusLocally.
	 */
	private final int dispatchAction = 1, onSceneAction = 2, closeAction = 3;

	/**
	 * Default filter: rows that are not struck and have status 0 to 3 with is_draft other than 2,
	 * plus any row with is_draft 1. onCreate appends the event condition, and applyFilters later
	 * replaces the whole string.
	 */
	protected String whereClause = " where strike='0' and ((incident_status in(0,1,2,3) AND is_draft!=2)"
			+ " or is_draft=1 )";
	/**
	 * Each CASE yields a timestamp only for rows in its own status and NULL for all others. Within
	 * one status group, rows therefore order by that status's time, newest first, with incident_id
	 * as the last tie-breaker.
	 */
	private String statusOrderClause = "CASE WHEN I.incident_status = 0 THEN I.createdby END desc,"
			+ "CASE WHEN I.incident_status = 1 THEN I.dispatched END desc, "
			+ "CASE WHEN I.incident_status = 2 THEN I.onscene END desc,"
			+ "CASE WHEN I.incident_status = 3 THEN I.closed END desc,I.incident_id desc";
	/**
	 * The default order puts drafts first, then unapproved rows, then statuses 0 to 3, then the
	 * per-status timestamps. onClick replaces this string when a header is tapped.
	 */
	protected String orderClause = " ORDER BY I.is_draft DESC, I.approved ASC,"
			+ "I.incident_status ASC," + statusOrderClause;

	/**
	 * Opened once in onCreate and shared by every list query and local write here except
	 * trimOldIncidents, getCustomResolutionName and saveStatusLocally, which open their own
	 * handle; onDestroy releases it through DatabaseManager.
	 */
	private SQLiteDatabase database;
	/**
	 * Holds the cursor last produced by reloadCursor, which is also the adapter's cursor, so
	 * reloadCursor closes it before running the next query.
	 */
	private Cursor cursor;
	private DispatchQueueAdapter adapter;

	private AppSession appState = AppSession.getInstance();
	private MessageDialog confirmDialog;

	/**
	 * Field settings keyed by field key; they supply the display names for the status check boxes
	 * and the type header.
	 */
	private HashMap<String, AFieldSetting> statusFieldSettings = new HashMap<>();
	private HashMap<String, AFieldSetting> whatFieldSettings = new HashMap<>();

	/**
	 * Runs once per retained instance. Before any view exists it loads the label settings, binds
	 * the incident service, adds the event to whereClause, opens the database and creates the
	 * adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);

			setHasOptionsMenu(true);
			statusFieldSettings = AFieldSetting
					.getFieldSettingByType("INCIDENT_STATUS");
			whatFieldSettings = AFieldSetting
					.getFieldSettingByType("WHAT");
			// Replies from the service carry this messenger in replyTo, so they arrive in
			// messageHandler.
			replyMessenger = new Messenger(messageHandler);

			if (getActivity() != null) {
				// The binding goes through the application context, and onDestroy unbinds through
				// that same context.
				getActivity().getApplicationContext().bindService(
						new Intent(getActivity(), ServiceIncident.class), this,
						android.content.Context.BIND_AUTO_CREATE);
			}

			loadDateTimePattern();

			// Appended once here. applyFilters rebuilds whereClause and adds the event condition
			// itself, except when every filter is off.
			whereClause += " and events='"
					+ settings.getEventId() + "'";
			database = DatabaseManager.getInstance().openDatabase();

			// Reloads the list whenever a broadcast with this lowercase action arrives, for
			// example the one saveStatusLocally sends after a status write.
			broadcastManager.registerReceiver(
					incidentUpdateReceiver,
					new IntentFilter("incident_updated"));
			// The cursor field is still null here; the first reloadCursor call from onCreateView
			// swaps in the real result.
			adapter = new DispatchQueueAdapter(getActivity(), cursor, true,
					this);
			// Search text reaches this provider through the adapter's filter. It runs buildQuery
			// with that text against the same database, and the returned cursor becomes the list.
			adapter.setFilterQueryProvider(new FilterQueryProvider() {
				@Override
				public Cursor runQuery(CharSequence constraint) {
					return database.rawQuery(buildQuery(constraint), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitleText(getResources().getString(R.string.act_title_dispatchq));

		// rootView is built only once per retained instance. On later calls the cached view is
		// returned, and only the title, subtitle and header visibility are applied again.
		if (rootView == null) {
			rootView = View.inflate(getActivity(),
					R.layout.act_dispachqueue, null);
			initViews(rootView);

			styleProgressBar(progressBar);
			// The progress indicator starts only when a network is available; messageHandler hides
			// it when the service replies to the refresh request sent on connection.
			if (AppUtils.isNetworkConnected(getActivity())) {
				if (progressBar != null) {
					showProgress(progressBar, progressFrame);
				}
			}

			// The first load uses the default whereClause and passes show 0, so the empty message
			// text is not set yet.
			reloadCursor(whereClause, 0);
		}

		if (!AppHelper.isAppReady(context)) {
			setSubtitleText(" " + settings.getEventName());
		}

		notifyDashboard(R.id.linearLayoutTabletNavigationDispatchQueue);

		headerLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutHeader);
		// Column headers appear only in landscape. onConfigurationChanged applies the same rule
		// when the orientation changes without a new view.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			headerLayout.setVisibility(View.VISIBLE);
		} else {
			headerLayout.setVisibility(View.GONE);
		}

		return rootView;
	}

	/**
	 * Finds the list, drawer, refresh layout, sort headers and filter check boxes in the freshly
	 * inflated root. It relabels them from field settings and registers this fragment as their
	 * listener.
	 */
	private void initViews(View rootView) {
		swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout_incident_queue);
		swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue);
		drawerLayout=(DrawerLayout) rootView.findViewById(R.id.drawer_layout);
		listView = (ListView) rootView.findViewById(R.id.pull_to_refresh_listview);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is allowed only when the list sits at its very top, so a
				// downward swipe in the middle of the list scrolls instead of refreshing.
				boolean enable = false;
				if (listView != null && listView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;

					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}

				// With no rows the list cannot scroll, so refresh stays on while the empty view is
				// visible.
				if (emptyView.getVisibility() == View.VISIBLE)
					enable = true;

				swipeRefreshLayout.setEnabled(enable);

			}
		});
		progressBar = (ProgressBar) rootView.findViewById(R.id.dispatchQueueProgressBar);
		progressFrame = (FrameLayout) rootView.findViewById(R.id.frameLayoutIncidentProgressbar);

		statusSortView = (TextView) rootView.findViewById(R.id.txtStatusSort);
		statusSortView.setOnClickListener(this);

		incidentNoSortView = (TextView) rootView.findViewById(R.id.txtIncidentNoSort);
		incidentNoSortView.setOnClickListener(this);

		incidentTypeSortView = (TextView) rootView.findViewById(R.id.txtIncidentTypeSort);
		incidentTypeSortView.setOnClickListener(this);

		CheckedTextView chkDraft, chkNew, chkDispatch, chkOnscene,
				chkClosed, chkDeleted, chkUnapproved;

		chkNew = (CheckedTextView) rootView.findViewById(R.id.chkTxtNew);
		chkDispatch = (CheckedTextView) rootView.findViewById(R.id.chkTxtDispatched);
		chkOnscene = (CheckedTextView) rootView.findViewById(R.id.chkTxtOnScene);
		chkClosed = (CheckedTextView) rootView.findViewById(R.id.chkTxtClosed);
		chkDeleted = (CheckedTextView) rootView.findViewById(R.id.chkTxtDeleted);
		chkUnapproved = (CheckedTextView) rootView.findViewById(R.id.chkTxtUnapproved);
		chkDraft = (CheckedTextView) rootView.findViewById(R.id.chkTxtDraft);

		// The type header keeps its layout text unless a WHAT_INCIDENT_TYPE setting exists.
		if (whatFieldSettings.containsKey("WHAT_INCIDENT_TYPE")) {
			AFieldSetting aFieldSetting = whatFieldSettings
					.get("WHAT_INCIDENT_TYPE");
			incidentTypeSortView.setText(aFieldSetting.getFiledDisplayName());
		}

		// The created status passes its box as the third argument, so its label changes only when
		// a custom name is set. The other three take the setting's display name whenever their key
		// exists.
		applyStatusLabels("INCIDENT_STATUS_CREATED", null, chkNew);
		applyStatusLabels("INCIDENT_STATUS_DISPATCH", chkDispatch, null);
		applyStatusLabels("INCIDENT_STATUS_ONSCENE", chkOnscene, null);
		applyStatusLabels("INCIDENT_STATUS_CLOSED", chkClosed, null);

		chkDraft.setOnClickListener(this);
		chkNew.setOnClickListener(this);
		chkDispatch.setOnClickListener(this);
		chkOnscene.setOnClickListener(this);
		chkClosed.setOnClickListener(this);
		chkDeleted.setOnClickListener(this);
		chkUnapproved.setOnClickListener(this);

		swipeRefreshLayout.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

	}

	/**
	 * Relabels a filter check box from the status field setting for statusKey; a missing key
	 * changes nothing. The key comparison runs before created is touched, so passing null for
	 * created is harmless for every other key.
	 */
	private void applyStatusLabels(String statusKey, CheckedTextView status, CheckedTextView created){
		if (statusFieldSettings.containsKey(statusKey)) {
			AFieldSetting aFieldSetting = statusFieldSettings
					.get(statusKey);
			if(status!=null){
				status.setText(aFieldSetting.getFiledDisplayName());
			}
			if (statusKey.equals("INCIDENT_STATUS_CREATED") && !aFieldSetting.field_custom_name.equals("")) {
				created.setText(aFieldSetting.getFiledDisplayName());
			}
		}
	}

	/**
	 * Each return to the screen marks incidents as seen, broadcasts the update and collapses the
	 * search box.
	 */
	@Override
	public void onResume() {
		super.onResume();
		broadcastIncidentUpdate();
		if(searchView != null) {
			// The support SearchView clears a non-empty query on the first setIconified(true) and
			// collapses only on the second. The call is repeated so the box ends collapsed in
			// either case.
			searchView.setIconified(true);
			searchView.setIconified(true);
		}
	}

	/**
	 * Marks incidents as seen, then broadcasts the uppercase INCIDENT_UPDATED action. Intent
	 * actions match case-sensitively, so this never reaches incidentUpdateReceiver, which listens
	 * for the lowercase form, and cannot loop back into a reload.
	 */
	public void broadcastIncidentUpdate() {
		AIncident.changeSeenStatus(getActivity());
		Intent incidentUpdateIntent = new Intent();
		incidentUpdateIntent
				.setAction("INCIDENT_UPDATED");
		broadcastManager.sendBroadcast(incidentUpdateIntent);
	}


	/**
	 * Re-runs buildQuery with the current search text and the whereClause and orderClause fields,
	 * hands the new cursor to the adapter and releases the previous one. Exceptions are only
	 * printed.
	 */
	protected void reloadCursor(String collection, int show) {
		try {
			// Before onCreateOptionsMenu creates the search box, the text is empty; buildQuery
			// turns that into a pattern that still matches.
			CharSequence searchText="";
			if(searchView!=null){
				searchText = searchView.getQuery();
			}
			String query = buildQuery(searchText);
			// The current cursor is closed before the new query runs. swapCursor then returns the
			// adapter's previous cursor, which is closed unless it is the new cursor itself.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			if (database.isOpen())
				cursor = database.rawQuery(query, null);
			if (!cursor.isClosed()) {
				Cursor oldCursor = adapter.swapCursor(cursor);
				if (oldCursor != null && oldCursor != cursor) {
					oldCursor.close();
				}
				adapter.notifyDataSetChanged();
			}

			// Callers pass 1 after a change so the empty-list text gets set; the first load from
			// onCreateView passes 0.
			if (show != 0) {
				showEmptyMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the no-incidents text and attaches the empty view again. setEmptyView makes the list
	 * choose between that view and the rows based on the adapter's item count.
	 */
	private void showEmptyMessage() {
		if (getActivity() != null) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(getString(R.string.label_no_incidents_found));
			listView.setEmptyView(emptyView);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Releases what onCreate acquired: the receiver, both cursor references, the service binding
	 * and the database handle.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			broadcastManager.unregisterReceiver(incidentUpdateReceiver);
			if (cursor != null) {
				cursor.close();
			}
			if (adapter != null && adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
			// serviceBound guards the unbind, because unbindService throws for a connection that
			// is not bound.
			if (getActivity() != null && serviceBound) {
				getActivity().getApplicationContext().unbindService(this);
				serviceBound=false;
			}
			DatabaseManager.getInstance().closeDatabase();
			CleanupHelper.cleanup();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared in finally, so a failure above still leaves no cursor reference behind.
			cursor = null;
		}
	}

	/**
	 * Builds the full SELECT for the list. It joins incident columns to their location with a LEFT
	 * JOIN, then adds the current whereClause, a LIKE search over many columns, grouping by
	 * incident and the current orderClause.
	 */
	protected String buildQuery(CharSequence searchText) {

		// sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it, so
		// the value can be concatenated as a SQL literal. Any % or _ the user types still acts as
		// a wildcard. For the text A1 the value is '%A1%'.
		String searchValue = DatabaseUtils.sqlEscapeString("%" + searchText.toString() + "%");
		StringBuilder initialQuery = new StringBuilder(
				"select I.id,I._id,I.incident_id,I.incident_name,I.incident_status,I.approved,I.department,"
				+ "I.createdby,I.dispatched,I.onscene,I.closed,I.strike,L.location_name,L.section_name,L.seat,"
				+ "L.row, '' AS created_by," );

		// The assignee and device columns exist only in the app-ready query. The search conditions
		// on these aliases are added further down under the same test, and the two must stay in
		// step or SQLite rejects the unknown column names.
		if(AppHelper.isAppReady(getActivity())) {
			initialQuery.append("(SELECT GROUP_CONCAT(assignedto_name) FROM incident_assigneto WHERE "
					+ "incident_assigneto.incident_no =I._id) AS assignedToContact,(SELECT GROUP_CONCAT(device_name)FROM incident_device WHERE incident_device.incident_no=I._id) AS assignedToDevice,");
		}

		// The LEFT JOIN keeps incidents that have no location row. The group by I._id below folds
		// several location rows into one list row per incident.
		initialQuery.append("is_draft,I.is_new_draft FROM incidents as I LEFT JOIN LocationMap AS L on I._id=L.incident_no");

		// searchQueryStatus collects the OR alternatives and ends with a closing parenthesis.
		// searchQuery supplies the opening part, which depends on whether whereClause already
		// holds a WHERE.
		StringBuilder searchQuery = new StringBuilder();
		StringBuilder searchQueryStatus = new StringBuilder();

		searchQueryStatus.append(" or incident_name like " + searchValue);
		searchQueryStatus.append(" or department like " + searchValue);
		searchQueryStatus.append(" or location_name like " + searchValue);
		searchQueryStatus.append(" or section_name like " + searchValue);
		searchQueryStatus.append(" or createdby like " + searchValue);
		searchQueryStatus.append(" or dispatched like " + searchValue);
		searchQueryStatus.append(" or onscene like " + searchValue);
		searchQueryStatus.append(" or closed like " + searchValue);

		if(AppHelper.isAppReady(getActivity())) {
			searchQueryStatus
					.append(" or assignedToContact like " + searchValue);
			searchQueryStatus
					.append(" or assignedToDevice like " + searchValue);
		}

		searchQueryStatus.append(" or row like " + searchValue + " or seat like " + searchValue + ")");

		// Without a where clause the search starts its own WHERE and opens no parenthesis, so the
		// trailing one is removed to keep the pair balanced. With a clause and text A1 the result
		// is: and (incident_id like '%A1%' or incident_name like '%A1%' ... or seat like '%A1%').
		if (TextUtils.isEmpty(whereClause)) {
			searchQuery.append(" where incident_id like " + searchValue);

			searchQueryStatus.deleteCharAt(searchQueryStatus.length() - 1);
		} else {
			searchQuery.append(" and (incident_id like " + searchValue);
		}
		searchQueryStatus.insert(0, searchQuery);

		if (TextUtils.isEmpty(searchValue)) {
			initialQuery.append(whereClause);
			initialQuery.append(" group by I._id");
			initialQuery.append(orderClause);
		} else {
			// An empty search text still gives the pattern '%%', which LIKE matches against any
			// non-null value. The search group then removes only rows whose listed columns are all
			// null.
			initialQuery.append(whereClause);
			initialQuery.append(searchQueryStatus);
			initialQuery.append(" group by I._id");
			initialQuery.append(orderClause);
		}
		return initialQuery.toString();
	}

	/**
	 * Asks the bound incident service for a refresh with message code 1, and the reply arrives in
	 * messageHandler through replyTo. serviceMessenger must already be set by onServiceConnected.
	 */
	private void sendMessageToService() {
		try {
			Message msg = Message.obtain(messageHandler, 1, (Object) null);
			msg.replyTo = replyMessenger;
			serviceMessenger.send(msg);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the orientation check in onCreateView. It uses the cached headerLayout, so
	 * onCreateView must have run first.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			headerLayout.setVisibility(View.VISIBLE);
		} else {
			headerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the queue menu and connects the search action view to this fragment's
	 * onQueryTextChange.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.queue_menu, menu);
		final MenuItem searchMenuItem = menu.findItem(R.id.menu_search_dq);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setIconified(true);
		searchView.setQueryHint(getResources().getString(R.string.menu_search));
		searchView.setOnQueryTextListener(this);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						searchView.requestFocus();
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						searchView.clearFocus();
						searchView.setQuery("",
								true);
						return true;
					}
				});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Uses the same double call as onResume, applied whenever the menu is prepared.
		if(searchView != null) {
			searchView.setIconified(true);
			searchView.setIconified(true);
		}
	}

	/**
	 * The filter item opens or closes the drawer on the end side, and home finishes the activity
	 * only in the layout that is not app-ready. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_filter:
			if (!drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.openDrawer(Gravity.END);
			} else {
				drawerLayout.closeDrawers();
			}

			break;

		case android.R.id.home:
			if (!AppHelper.isAppReady(getActivity())) {
				getActivity().finish();
			}
			break;
		}
		return true;
	}

	/**
	 * Rebuilds whereClause from the seven filter flags and reloads. With the defaults (all on
	 * except deleted) it yields WHERE ((incident_status in('#ISS247#',0,1,2,3) AND is_draft!=2) OR
	 * is_draft=1) AND strike=0, followed by the event condition.
	 */
	protected void applyFilters() {
		StringBuilder subWhereClause = new StringBuilder();
		// The fixed first literal keeps the IN list non-empty, so each checked status can be added
		// with a leading comma even when no status is checked.
		subWhereClause
				.append(" ((incident_status in('#ISS247#'");

		if (showNew)
			subWhereClause.append(",0");
		if (showDispatched)
			subWhereClause.append(",1");
		if (showOnScene)
			subWhereClause.append(",2");
		if (showClosed)
			subWhereClause.append(",3");

		subWhereClause.append(")").append(" AND is_draft!=2)");
		StringBuilder auxilaryWhereClause = new StringBuilder();

		auxilaryWhereClause.append(" WHERE ");
		auxilaryWhereClause.append(subWhereClause.toString());
		// Drafts are either OR-ed in or excluded; both branches close the outer parenthesis opened
		// above.
		if (showDraft) {
			auxilaryWhereClause.append(" OR is_draft=1)  ");
		} else {
			auxilaryWhereClause.append(" AND is_draft=0)  ");
		}

		if (!showDeleted) {
			auxilaryWhereClause.append(" AND strike=0  ");
		} else {
			// When deleted is the only box checked, index 6 (just after " WHERE") gets an extra
			// opening parenthesis, so struck rows can be OR-ed in as one group.
			if (!showUnapproved && !showNew && !showDispatched && !showOnScene
					&& !showClosed && !showDraft && showDeleted) {
				auxilaryWhereClause.insert(6, "(");
				auxilaryWhereClause.append(" OR strike=1 AND is_draft!=2 )");
			}
		}

		// With unapproved off, rows must be approved unless they are drafts. With unapproved on
		// and new off, the condition so far is wrapped in two parentheses at index 6 and
		// unapproved rows that are not hidden drafts are OR-ed in; with drafts also off, drafts
		// are excluded from that addition.
		if (!showUnapproved) {
			auxilaryWhereClause.append(" AND ( approved='1' OR is_draft=1 )");
		} else if (showUnapproved && !showNew) {
			auxilaryWhereClause.insert(6, "((");
			if (!showDraft) {
				auxilaryWhereClause.append(") OR (approved='0' AND is_draft!=2 AND is_draft!=1)) ");
			} else {
				auxilaryWhereClause.append(") OR (approved='0' AND is_draft!=2)) ");
			}
		}
		// The event condition is added here because whereClause is replaced, not extended.
		whereClause = auxilaryWhereClause.toString()+" AND events='" + settings.getEventId() + "'";

		// With every box unchecked, the clause becomes a single strike=2 condition with no event
		// condition.
		if (!showUnapproved && !showNew && !showDispatched && !showOnScene
				&& !showClosed && !showDeleted && !showDraft) {
			whereClause = " WHERE strike=2";
		}
		reloadCursor(whereClause, 1);
		showEmptyMessage();
	}


	/**
	 * Each keystroke filters again through the FilterQueryProvider set in onCreate. Returning
	 * false keeps the SearchView's default handling.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		adapter.getFilter().filter(newText);
		adapter.notifyDataSetChanged();
		return false;
	}

	/**
	 * Submitting adds nothing, because filtering already follows every change to the text.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/**
	 * Moves the adapter cursor to the pressed row and offers an action based on is_draft. For 0 it
	 * offers a server delete or restore depending on strike; for 1 it offers a local revert or
	 * delete; any other value opens no dialog. The press is always consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index, final long id) {
		Cursor c = adapter.getCursor();
		c.moveToPosition(index);
		final long rowId = c.getLong(c.getColumnIndex("_id"));

		if (c.getString(c.getColumnIndex("is_draft")).equals("0")) {
			String message = "";
			final String incidentStatus;
			final int strike;
			final String progressMessage;

			// strike 0 means the row is live, so the action deletes it and sets strike to 1;
			// otherwise the action restores it and sets strike to 0. The matching word goes to the
			// server as incident_status.
			if (c.getString(c.getColumnIndex("strike")).equals("0")) {
				message = getResources().getString(R.string.incident_delete_msg);
				progressMessage = getResources().getString(
						R.string.incident_delete_progress_msg);
				incidentStatus = "delete";
				strike = 1;
			} else {
				message = getResources().getString(R.string.incident_undo_msg);
				progressMessage = getResources().getString(
						R.string.incident_restore_progress_msg);
				incidentStatus = "undo";
				strike = 0;
			}

			final String confirmMessage = message;
			confirmDialog = new MessageDialog(getActivity(), message,
					new MessageDialog.MessageListener() {

						@Override
						public void onPositive(Dialog dialog) {
							// approved is passed as 1, so a delete or restore from here also marks
							// the row approved locally.
							updateIncidentStatusRemote(rowId, incidentStatus,
									strike, confirmMessage, progressMessage,
									1);
							dialog.dismiss();
						}

						@Override
						public void onNegative() {

						}
					});
		} else if (c.getString(c.getColumnIndex("is_draft")).equals("1")) {

			final String incidentIdValue = c.getString(c
					.getColumnIndex("incident_id"));
			String message = "";
			// A draft with an incident_id is an edit of an existing incident and is reverted; a
			// draft without one is new and is simply deleted.
			if (!TextUtils.isEmpty(incidentIdValue)) {
				message = getResources().getString(R.string.incident_revert_msg);
			} else {
				message = getResources().getString(R.string.incident_delete_msg);
			}

			confirmDialog = new MessageDialog(getActivity(), message,
					new MessageDialog.MessageListener() {
						@Override
						public void onPositive(Dialog dialog) {
							if (!TextUtils.isEmpty(incidentIdValue)) {
								revertDraftIncident(rowId, incidentIdValue);
							} else {
								deleteDraftIncident(rowId);
							}
							dialog.dismiss();
						}
						@Override
						public void onNegative() {
						}
					});
		}
		return true;
	}

	/**
	 * Discards an edit draft. The hidden copy of the same incident (is_draft 2) becomes the live
	 * row again and its media is un-hidden. The draft row rowId is then removed, together with its
	 * media and mapping rows.
	 */
	private void revertDraftIncident(long rowId, String incidentIdValue) {
		ContentValues cv = new ContentValues();
		cv.put("is_draft", 0);

		String queryToGetId = "select _id from incidents where incident_id=? AND is_draft='2'";

		String oldDraftId = "";
		// The hidden copy's _id is read before its is_draft changes, because its media rows are
		// keyed by that id and this lookup depends on is_draft still being 2.
		Cursor tempCursorId = database.rawQuery(queryToGetId, new String[] { incidentIdValue });
		if (tempCursorId.moveToFirst()) {
			oldDraftId = tempCursorId.getString(0);
		}
		tempCursorId.close();
		String query = "UPDATE incidents SET is_draft=0 WHERE incident_id=? and is_draft='2'";

		// rawQuery runs the statement only when the cursor is stepped, so moveToFirst is what
		// actually applies this UPDATE; close then releases the cursor.
		Cursor tempCursor = database.rawQuery(query, new String[] { incidentIdValue });
		tempCursor.moveToFirst();
		tempCursor.close();

		// Media is restored only when a hidden copy was found; an empty id skips this step.
		if (!TextUtils.isEmpty(oldDraftId)) {
			query = "UPDATE incidentMedia SET is_draft=0, is_deleted=0 WHERE incident_map_id=? and is_draft='2'";
			tempCursor = database.rawQuery(query, new String[] { oldDraftId });
			tempCursor.moveToFirst();
			tempCursor.close();
		}

		// Cleanup, reload and the success notice run only if the draft row existed and was
		// deleted.
		int k = database.delete("incidents", "_id=" + rowId, null);
		if (k > 0) {
			// Removes the draft's own media rows that have is_syn 1 and is_draft 0 or 1.
			database.delete("incidentMedia", "incident_map_id=" + rowId
					+ " and is_syn=1 and (is_draft='1' or is_draft='0')", null);
			Incidents incident = new Incidents();
			incident.deleteMappingTablesForIncidents(rowId, database);

			reloadCursor(whereClause, 1);

			AppUtils.postItem(getActivity(),
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.incident_reverted_successfully));
		}
	}

	/**
	 * Deletes a draft that was never submitted. Only if a row was removed does it also delete its
	 * media rows with is_syn 1 and is_draft 0 and its mapping rows, then reload and show a notice.
	 */
	private void deleteDraftIncident(long rowId) {
		int i = database.delete("incidents",
				"_id=" + rowId, null);

		if (i > 0) {
			database.delete("incidentMedia", "incident_map_id="
					+ rowId + " and is_syn=1 and is_draft='0'", null);
			Incidents incident = new Incidents();
			incident.deleteMappingTablesForIncidents(rowId, database);
			reloadCursor(whereClause, 1);

			AppUtils.postItem(getActivity(),
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.incident_deleted_successfully));
		}
	}

	/**
	 * Posts a delete or undo for one incident to the server, then writes strike and approved
	 * locally; only is_syn differs between outcomes. It is 0 after a response with statuscode
	 * 1000, and 1 after a request error or when there is no network. Any other status code changes
	 * nothing locally.
	 */
	private void updateIncidentStatusRemote(long rowId,
			final String incidentStatus, final int strike,
			final String confirmMessage, final String progressMessage,
			final int approved) {
		loadingDialog = new LoadingDialog(getActivity(), progressMessage);

		String query = "select _id,id,incident_id,device_incident_uniq_id from incidents where _id="
				+ rowId;
		// Reads the server id, incident number and device unique id for the request parameters; if
		// the row is missing, an empty entity is used.
		Cursor c = database.rawQuery(query, null);

		final EntityDispatchQueue dispatchQueue;
		if (c.moveToFirst()) {
			dispatchQueue = new EntityDispatchQueue();
			dispatchQueue.set_id(c.getLong(c.getColumnIndex("_id")));
			dispatchQueue.setIncidentId(c.getInt(c.getColumnIndex("id"))
					+ "");
			dispatchQueue.setincident_id(c.getString(c
					.getColumnIndex("incident_id")));
			dispatchQueue.setDeviceInicdentUniqueId(c.getString(c
					.getColumnIndex("device_incident_uniq_id")));
			// Column 0 of this select is _id, so incident_number carries the same value as the id
			// parameter.
			dispatchQueue.setInicdent_no(c.getString(0));
		} else {
			dispatchQueue = new EntityDispatchQueue();
		}
		c.close();

		// The endpoint is a fixed base address followed by the path taken from a string resource.
		String deleteLink = "https://api.incidents.example"
				+ getResources().getString(R.string.url_inicdent_delete);
		Map<String, String> params = new HashMap<String, String>();
		params.put("stadium_id", settings.getStadiumId());
		params.put("incident_id", dispatchQueue.getIncidentId());
		params.put("incident_number", dispatchQueue.getInicdent_no());
		params.put("device_incident_uniq_id",
				" " + dispatchQueue.getDeviceInicdentUniqueId());
		params.put("event_id", settings.getEventId());
		params.put("device_id", settings.getDeviceId());
		params.put("current_device_date", AppUtils.currentTimestamp());
		params.put("access_token", settings.getAccessToken());
		params.put("id", dispatchQueue.get_id() + "");
		params.put("my_device_id", settings.getDeviceId());
		params.put("incident_status", incidentStatus);

		Logger2.info("test", "delete Ip:-" + deleteLink);
		{
			NetworkStatusJsonRequest jsonObjectRequest = new NetworkStatusJsonRequest(
					Method.POST, deleteLink, params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							Logger2.info("test",
									"incident delete rsponse:-"
											+ response.toString());
							try {
								String status = response.optString("statuscode");
								if (status.equals("1000")) {
									// getJSONObject throws when body is missing, which skips the
									// local update even for status 1000.
									response.getJSONObject("body");

									updateLocalIncidentState(0, dispatchQueue,
											strike, approved);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}

							// A failed request still applies the change locally, with is_syn 1.
							// trimOldIncidents deletes only rows with is_syn 0, so such rows are
							// never trimmed.
							updateLocalIncidentState(1, dispatchQueue, strike,
									approved);
						}
					});

			jsonObjectRequest.setContext(getActivity());
			// Offline, no request is queued and the local change is applied at once with is_syn 1.
			if (AppUtils.isNetworkConnected(getActivity())) {
				RequestQueues.getRequestQueue(getActivity())
						.add(jsonObjectRequest);
			} else {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				updateLocalIncidentState(1, dispatchQueue, strike, approved);
			}
		}
	}

	/**
	 * Writes strike, is_syn and approved to the incident row. Only when a row was updated does it
	 * reload the list and show a deleted or restored notice, chosen by strike.
	 */
	private void updateLocalIncidentState(int success,
			EntityDispatchQueue dispatchQueue, int strike, int approved) {

		ContentValues rowData = new ContentValues();

		rowData.put("strike", strike);
		rowData.put("is_syn", success);
		rowData.put("approved", approved);

		int k = database.update("incidents", rowData, "_id="
				+ dispatchQueue.get_id(), null);
		if (k > 0) {
			reloadCursor(whereClause, 1);

			if (strike == 1) {
				AppUtils.postItem(getActivity(),
						getResources().getString(R.string.app_name),
						getResources().getString(
								R.string.incident_deleted_successfully));
			} else {
				AppUtils.postItem(getActivity(),
						getResources().getString(R.string.app_name),
						getResources().getString(
								R.string.incident_restored_successfully));
			}
		}
	}

	/**
	 * Resolves the date-time display pattern from the device and the saved setting into
	 * dateTimePattern.
	 */
	private void loadDateTimePattern() {
		dateTimePattern = ApplicationSettings.getDateTimeByDeviceSettings(
				appContext, settings.getDateTimeSetting(),
				settings.getDateTimeSetting());
	}

	/**
	 * Routes a tap by mode and row. In edit mode 1 every row opens the edit screen. Otherwise, a
	 * new draft never submitted (is_draft 1, empty incident_id, is_new_draft 1) opens the create
	 * screen, and every other row opens the detail screen. The app-ready layout swaps fragments
	 * into the shared container; the other layout starts activities.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (settings.getEditMode() == 1) {

			if (!AppHelper.isAppReady(getActivity())) {
				Intent intent = new Intent(getActivity(),
						ActEditIncident.class);
				// id is the row id the adapter reports for the tapped position, passed on as text
				// under DB_ID.
				intent.putExtra("DB_ID", id + "");
				startActivity(intent);
			} else {
				EditIncidentFragment fragment = new EditIncidentFragment();
				Bundle args = new Bundle();
				args.putString("DB_ID", id + "");
				fragment.setArguments(args);
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.containerToReplaceFragments, fragment, EditIncidentFragment.class.getSimpleName())
						.addToBackStack(DetailBackStackTag.class.getSimpleName())
						.commit();
			}

		} else {
			// The adapter cursor is moved to the tapped position, so the draft columns read below
			// belong to that row.
			Cursor clickedCursor = adapter.getCursor();
			clickedCursor.moveToPosition(position);

			if (!AppHelper.isAppReady(getActivity())) {
				if (clickedCursor.getString(
						clickedCursor.getColumnIndex("is_draft")).equals("1")
						&& TextUtils.isEmpty(clickedCursor
								.getString(clickedCursor
										.getColumnIndex("incident_id")))
						&& clickedCursor.getString(
								clickedCursor.getColumnIndex("is_new_draft"))
								.equals("1")) {
					Intent intent = new Intent(getActivity(),
							ActCreateIncident.class);
					intent.putExtra("_ID", id);
					intent.putExtra("is_draft", 1);
					intent.putExtra("is_reminder", false);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							ActIncidentDetail.class);
					intent.putExtra("_ID", id);
					intent.putExtra("is_reminder", false);
					startActivity(intent);
				}
			} else {
				if (clickedCursor.getString(
						clickedCursor.getColumnIndex("is_draft")).equals("1")
						&& TextUtils.isEmpty(clickedCursor
								.getString(clickedCursor
										.getColumnIndex("incident_id")))
						&& clickedCursor.getString(
								clickedCursor.getColumnIndex("is_new_draft"))
								.equals("1")) {
					CreateIncidentFragment mFragment = new CreateIncidentFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("_ID", id);
					bundle.putInt("is_draft", 1);
					bundle.putBoolean("is_reminder", false);
					mFragment.setArguments(bundle);
					getFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, mFragment).addToBackStack(CreateIncidentFragment.class.getSimpleName()).commit();
				} else {
					IncidentDetailsFragment mFragment = new IncidentDetailsFragment();
					Bundle bundle = new Bundle();
					bundle.putLong("_ID", id);
					bundle.putBoolean("is_reminder", false);
					mFragment.setArguments(bundle);
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.containerToReplaceFragments, mFragment,
									mFragment.getClass().getSimpleName())
							.addToBackStack((String) null).commit();
				}
			}
		}
	}

	/**
	 * Handles the three sort headers and the seven filter check boxes. Every click, whichever view
	 * it comes from, ends in applyFilters, which rebuilds whereClause and reloads with the current
	 * orderClause.
	 */
	@Override
	public void onClick(View v) {
		// Each header's left compound drawable (index 0) must be a TransitionDrawable; its two
		// images show the sort direction.
		Drawable[] leftStatus = statusSortView.getCompoundDrawables();
		Drawable[] leftType = incidentTypeSortView.getCompoundDrawables();
		Drawable[] leftSort = incidentNoSortView.getCompoundDrawables();

		TransitionDrawable transitionDrawableStatus = (TransitionDrawable) leftStatus[0];
		TransitionDrawable transitionDrawableType = (TransitionDrawable) leftType[0];
		TransitionDrawable transitionDrawableSort = (TransitionDrawable) leftSort[0];

		transitionDrawableStatus.setCrossFadeEnabled(true);
		transitionDrawableType.setCrossFadeEnabled(true);
		transitionDrawableSort.setCrossFadeEnabled(true);
		switch (v.getId()) {
		case R.id.txtStatusSort:
			if (statusSortAscending) {
				// startTransition(0) switches to the second image at once, and resetTransition
				// returns to the first. Example: the first tap with statusSortAscending true gives
				// is_draft ASC, incident_status DESC, approved DESC before the per-status times,
				// and the flag becomes false.
				transitionDrawableStatus.startTransition(0);
				orderClause = " ORDER BY I.is_draft ASC, I.incident_status DESC,I.approved DESC,";
			} else {
				transitionDrawableStatus.resetTransition();
				orderClause = " ORDER BY I.is_draft DESC,I.incident_status ASC,I.approved ASC,";
			}
			orderClause += statusOrderClause;
			statusSortAscending = !statusSortAscending;
			// Tapping one header resets the other two flags and icons, so only one header shows a
			// direction.
			typeSortAscending = true;
			incidentNoSortAscending = true;
			transitionDrawableType.resetTransition();
			transitionDrawableSort.resetTransition();
			break;

		case R.id.txtIncidentTypeSort:
			if (typeSortAscending) {
				transitionDrawableType.startTransition(0);
				// The type sort and the number sort replace the whole order, which drops the
				// draft-first and per-status ordering.
				orderClause = " ORDER BY I.incident_name DESC ";
			} else {
				transitionDrawableType.resetTransition();
				orderClause = " ORDER BY I.incident_name ASC ";
			}
			typeSortAscending = !typeSortAscending;
			statusSortAscending = true;
			incidentNoSortAscending = true;
			transitionDrawableStatus.resetTransition();
			transitionDrawableSort.resetTransition();
			break;

		case R.id.txtIncidentNoSort:
			if (incidentNoSortAscending) {
				transitionDrawableSort.startTransition(0);
				orderClause = " ORDER BY I.incident_id DESC ";
			} else {
				transitionDrawableSort.resetTransition();
				orderClause = " ORDER BY I.incident_id ASC ";
			}
			incidentNoSortAscending = !incidentNoSortAscending;
			typeSortAscending = true;
			statusSortAscending = true;
			transitionDrawableStatus.resetTransition();
			transitionDrawableType.resetTransition();
			break;

		case R.id.chkTxtDraft:
			CheckedTextView draftCheck = (CheckedTextView) v;
			// Each check box sets its checked state and its matching flag to the same new value.
			showDraft = !draftCheck.isChecked();
			draftCheck.setChecked(showDraft);
			break;

		case R.id.chkTxtNew:
			CheckedTextView newIncidentCheck = (CheckedTextView) v;
			showNew = !newIncidentCheck.isChecked();
			newIncidentCheck.setChecked(showNew);
			break;

		case R.id.chkTxtDispatched:
			CheckedTextView disp = (CheckedTextView) v;
			showDispatched = !disp.isChecked();
			disp.setChecked(showDispatched);
			break;

		case R.id.chkTxtOnScene:
			CheckedTextView scene = (CheckedTextView) v;
			showOnScene = !scene.isChecked();
			scene.setChecked(showOnScene);
			break;

		case R.id.chkTxtClosed:
			CheckedTextView closed = (CheckedTextView) v;
			showClosed = !closed.isChecked();
			closed.setChecked(showClosed);
			break;

		case R.id.chkTxtDeleted:
			CheckedTextView deleted = (CheckedTextView) v;
			showDeleted = !deleted.isChecked();
			deleted.setChecked(showDeleted);
			break;
		case R.id.chkTxtUnapproved:
			CheckedTextView unapproved = (CheckedTextView) v;
			showUnapproved = !unapproved.isChecked();
			unapproved.setChecked(showUnapproved);
			break;
		default:
			break;
		}

		v.refreshDrawableState();
		applyFilters();
	}

	/**
	 * Keeps at most 2000 unsynced (is_syn 0) incident rows for the current event, newest
	 * last_updated_on first. LIMIT -1 OFFSET 2000 selects every row after the first 2000, so with
	 * 2150 such rows the 150 oldest are deleted. It runs on the thread pool and opens and closes
	 * its own handle through DatabaseManager.
	 */
	private void trimOldIncidents() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.execSQL("DELETE FROM incidents where rowid in"
				+ "(SELECT rowid  FROM incidents as I where I.events='" + settings.getEventId()
				+ "' and I.is_syn=0 "
				+ " order by datetime(last_updated_on)  desc " + "limit -1 offset 2000)");
		DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * Reloads with the current filters, sets the empty-list text and sends the uppercase update
	 * action again.
	 */
	private BroadcastReceiver incidentUpdateReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadCursor(whereClause, 1);
			showEmptyMessage();
			broadcastIncidentUpdate();
		}
	};
	/**
	 * True only while the service connection is live; onDestroy checks it before unbinding.
	 */
	private boolean serviceBound;
	/**
	 * Once bound, the fragment at once asks the service for a refresh, and the reply ends the
	 * progress indicator shown in onCreateView.
	 */
	@Override
	public void onServiceConnected(ComponentName serviceName, IBinder serviceObject) {
		Logger2.info("incident","Service Connected:-"+serviceName);
		serviceMessenger = new Messenger(serviceObject);
		 serviceBound=true;
		sendMessageToService();
	}

	/**
	 * Clears the messenger and the bound flag when the service connection is lost.
	 */
	@Override
	public void onServiceDisconnected(ComponentName serviceName) {
		Logger2.info("incident","Service DisConnected:-"+serviceName);
		serviceMessenger = null;
		 serviceBound=false;
	}
	/*
     * Handles replies from the incident service.
     */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Code 2 ends a refresh. Old rows are trimmed on the shared thread pool so the delete
			// runs off the main thread, and the spinner is hidden; with no activity, only the
			// spinner is hidden.
			case 2:
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TaskExecutor
									.getInstance()
									.getThreadPool()
									.execute(new RetryableTask() {

										@Override
										public void run() {
											trimOldIncidents();
										}
									});
							hideRefreshing();
						}
					});
				} else {
					hideRefreshing();
				}
				break;
			}
		}
	};
	/**
	 * Handles a status change picked on the map. It reads the incident keys and target status and
	 * blocks the change for non-admin logins on incidents not assigned to this device. It then
	 * parses the stored timestamps and either asks for confirmation (dispatch, on scene) or opens
	 * the resolution screen (close). Missing or mistyped map values are caught and printed.
	 */
	@Override
	public void onMapLoaded(HashMap map) {
		try {
			incidentId = (Integer) map.get("incident_Id");

			int toBeChanged = (Integer) map.get("incident_status_to_be_changed");
			int current = (Integer) map.get("incident_status");
			incidentIdText = ((Integer) map.get("incidentId"))
					+ "";

			boolean isAllowed=new Incidents().isIncidentAssignedToDevice(getActivity().getApplicationContext(),incidentId);
			// A blocked change becomes 7, which matches no case below, so nothing happens.
			if (!settings.getCurrentLoginType().equals("admin")) {
				if(!isAllowed){
					toBeChanged=7;
				}
			}

			createdDate = null;
			dispatchedDate = null;
			onSceneDate = null;
			AIncidentData incident = AIncidentData.getIncident(String
					.valueOf(incidentId));

			if (!TextUtils.isEmpty(incident.createdby)
					&& !incident.createdby.trim().equals(
							"0000-00-00 00:00:00")) {
				createdDate = ApplicationSettings
						.getDateObjectFromString(incident.createdby.trim());
			}

			// For the dispatched and on-scene times, an empty value or the all-zero timestamp
			// leaves the date null, and validateStatusDates then skips the checks that use it.
			if (!TextUtils.isEmpty(incident.dispatched)
					&& !incident.dispatched.trim().equals(
							"0000-00-00 00:00:00")) {
				dispatchedDate = ApplicationSettings
						.getDateObjectFromString(incident.dispatched.trim());
			}

			if (!TextUtils.isEmpty(incident.onscene)
					&& !incident.onscene.trim().equals(
							"0000-00-00 00:00:00")) {
				onSceneDate = ApplicationSettings
						.getDateObjectFromString(incident.onscene.trim());
			}

			switch (toBeChanged) {
				case 1:
					// When the incident is already dispatched, the message asks to update the
					// dispatch time rather than dispatch again.
					if (current == 1) {
						confirmStatusChange(dispatchAction, getString(R.string.msg_update_dispatched_incident));
					} else {
						confirmStatusChange(dispatchAction,
								getString(R.string.msg_dispatch_this_incident));
					}
					break;

				case 2:
					if (current == 2) {
						confirmStatusChange(onSceneAction,
								getString(R.string.msg_update_scene_time_of_incident));
					} else {
						confirmStatusChange(onSceneAction,
								getString(R.string.msg_mark_this_incident_on_scene));
					}
					break;

				case 3:
					// Closing validates dates first; the chosen resolutions come back in
					// onActivityResult under request code 0.
					if (validateStatusDates(closeAction)) {
						String anotherName = getCustomResolutionName();

						Intent intent = new Intent(getActivity(),
								ActResolution.class);
						intent.putExtra("_ID", incidentId + "");
						intent.putExtra("cust_name", anotherName);
						startActivityForResult(intent, 0);
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks that the stored timestamps are in order and that none lies in the future, showing one
	 * shared message and returning false on the first violation. Every action checks the created
	 * time against now. On scene and close also need created ≤ dispatched ≤ now when dispatched is
	 * set. Close also needs dispatched ≤ on scene, and created ≤ on scene ≤ now, when on scene is
	 * set. Equal times pass. Example: created 10:00 and dispatched 09:30 fails for on scene.
	 */
	private boolean validateStatusDates(int position) {
		if (createdDate.after(new Date())) {
			DialogHelper helper = new DialogHelper(getActivity());
			helper.showMessageDialog(getString(R.string.validation_date_larger));
			return false;
		}

		switch (position) {
			case onSceneAction:
			case closeAction:
				if (dispatchedDate != null) {
					if (createdDate.after(dispatchedDate)) {
						DialogHelper helper = new DialogHelper(getActivity());
						helper.showMessageDialog(getString(R.string.validation_date_larger));
						return false;
					}

					if (dispatchedDate.after(new Date())) {
						DialogHelper helper = new DialogHelper(getActivity());
						helper.showMessageDialog(getString(R.string.validation_date_larger));
						return false;
					}

					if (position == closeAction
							&& onSceneDate != null
							&& dispatchedDate.after(onSceneDate)) {
						DialogHelper helper = new DialogHelper(getActivity());
						helper.showMessageDialog(getString(R.string.validation_date_larger));
						return false;
					}
				}

				if (position == closeAction && onSceneDate != null) {
					if (createdDate.after(onSceneDate)) {
						DialogHelper helper = new DialogHelper(getActivity());
						helper.showMessageDialog(getString(R.string.validation_date_larger));
						return false;
					}

					if (onSceneDate.after(new Date())) {
						DialogHelper helper = new DialogHelper(getActivity());
						helper.showMessageDialog(getString(R.string.validation_date_larger));
						return false;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Scans field settings that are not deleted for INCIDENT_STATUS_RESOLUTION with show_on_device
	 * YES and a non-empty custom name, and returns that name or an empty string. When several rows
	 * match, the last one read wins.
	 */
	private String getCustomResolutionName() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String anotherName = "";

		String query = "select show_on_device,field_name_key,field_custom_name from field_settings where is_delete='0'";
		Cursor resolution = db.rawQuery(query, null);

		if (resolution.moveToFirst()) {
			do {
				if (TextUtils.equals(resolution.getString(1),
						"INCIDENT_STATUS_RESOLUTION")) {
					if (TextUtils.equals(resolution.getString(0), "YES")) {
						if (!TextUtils.isEmpty(resolution.getString(2))) {
							anotherName = resolution.getString(2);
						}
					}
				}
			} while (resolution.moveToNext());
		}

		resolution.close();
		DatabaseManager.getInstance().closeDatabase();

		return anotherName;
	}

	/**
	 * Shows a yes/no dialog for a dispatch or on-scene change of the incident picked on the map.
	 */
	private void confirmStatusChange(final int incident,
			final String confirmMesg) {
		confirmDialog = new MessageDialog(context, confirmMesg,
				new MessageDialog.MessageListener() {

					@Override
					public void onPositive(Dialog dialog) {
						dialog.dismiss();

						// && binds tighter than ||, so dispatch and on-scene actions must pass
						// validateStatusDates while any other code goes straight through. A
						// passing change is saved and the session is flagged as updated.
						if (incident != dispatchAction
								&& incident != onSceneAction
								|| validateStatusDates(incident)) {
							submitStatusChange(incident, (ArrayList<ResolutionEntity>) null);
							appState.setStatusUpdated(true);
						}
					}

					@Override
					public void onNegative() {
					}
				});
	}

	/**
	 * Stamps the change with AppUtils.currentTimestamp and records it locally through
	 * saveStatusLocally with is_syn "1"; resList is non-null only when closing.
	 */
	private void submitStatusChange(int incident,
			ArrayList<ResolutionEntity> resList) {

		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("stadium_id", settings.getStadiumId());
			params.put("access_token", settings.getAccessToken());
			params.put("device_id", settings.getDeviceId());
			params.put("my_device_id", settings.getDeviceId());

			String currentDate = currentDateString();
			params.put("current_device_date", currentDate);
			params.put("incident_id", incidentIdText);
			params.put("event_id", settings.getEventId());
			params.put("device_type", "ANDROID");

			if (incident != 4 && incident != 5) {
				params.put("incident_status", incident + "");
			}

			String timeStamp = AppUtils.currentTimestamp();
			switch (incident) {
				case 1:
					params.put("dispatched", timeStamp + "");
					params.put("dispatched_by", settings.getDeviceId());
					break;

				case 2:
					params.put("onscene", timeStamp);
					params.put("onscene_by", settings.getDeviceId());
					break;

				case 3:
					params.put("closed", timeStamp);
					params.put("closed_by", settings.getDeviceId());
					params.put("resolution", buildResolutionString(resList));
					break;
			}

			saveStatusLocally(incident, timeStamp, "1", resList);
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Writes a status change to the incident picked on the map (_id equal to incidentId). Moving
	 * to 0, 1 or 2 clears the timestamps of later stages and deletes stored resolutions. Code 3
	 * stamps the close time, 4 only approves, and 5 approves and strikes and then goes on as
	 * status 0.
	 */
	private void saveStatusLocally(int incident, String timeStamp,
			String isSync, ArrayList<ResolutionEntity> resList) {
		try{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues rowData = new ContentValues();

		rowData.put("is_syn", isSync);

		switch (incident) {
		case 0:
			rowData.put("createdby", timeStamp);
			rowData.put("dispatched", "");
			rowData.put("onscene", "");
			rowData.put("closed", "");
			rowData.put("createdby_name",
					settings.getDeviceId());
			db.delete("IncidentResolutions",
					"incident_no"
							+ "=" + incidentId, null);
			break;

		case 1:
			rowData.put("dispatched", timeStamp);
			rowData.put("dispatchedby_name",
					settings.getDeviceId());
			rowData.put("onscene", "");
			rowData.put("closed", "");
			db.delete("IncidentResolutions",
					"incident_no"
							+ "=" + incidentId, null);
			break;

		case 2:
			rowData.put("onscene", timeStamp);
			rowData.put("closed", "");
			rowData.put("onsceneby_name",
					settings.getDeviceId());
			db.delete("IncidentResolutions",
					"incident_no"
							+ "=" + incidentId, null);
			break;

		case 3:

			rowData.put("closed", timeStamp);
			rowData.put("closedby_name",
					settings.getDeviceId());
			break;

		case 4:
			rowData.put("approved", 1);
			break;

		case 5:
			rowData.put("approved", 1);
			rowData.put("strike", 1);
			// Setting incident to 0 makes the check below store incident_status 0 for the struck
			// row, since 5 is not itself a status.
			incident = 0;
			break;
		}

		if (incident != 4 && incident != 5) {
			rowData.put("incident_status", incident);
		}
		rowData.put("updated_by",
				settings.getDeviceId());

		long rowId = db.update("incidents", rowData, "_id="
				+ incidentId, null);
		// A non-empty list replaces every stored resolution of the incident, one row per entry; a
		// null or empty list leaves them as they are.
		if (resList != null && resList.size() > 0) {
			db.delete(
					"IncidentResolutions",
					"incident_no"
							+ "=" + incidentId, null);
			for (int i = 0; i < resList.size(); i++) {
				ContentValues resData = new ContentValues();
				ResolutionEntity res = resList.get(i);

				resData.put("resolution_id",
						res.getResolution_id());
				resData.put("resolution_name",
						res.getResolution());
				resData.put("resolution_count",
						res.getHowManyTimes());
				resData.put(
						"incident_no",
						incidentId);

				db.insert("IncidentResolutions", null, resData);
			}
		}

		// Runs only after a row was actually updated. The lowercase broadcast triggers
		// incidentUpdateReceiver, the app-wide START_INCIDENT_SAVE_TASK broadcast goes out, and
		// the list reloads.
		if (rowId > 0) {
			Toast.makeText(context,
					getResources().getString(
							R.string.incident_status_updated_successfully),
					Toast.LENGTH_SHORT).show();
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent(
							"incident_updated"));
			Intent intentSyncTask = new Intent();
			intentSyncTask.setAction("com.iss.action.START_INCIDENT_SAVE_TASK");
			context.sendBroadcast(intentSyncTask);

			reloadCursor(whereClause, 1);
		}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			// The handle opened at the top is released through DatabaseManager even when the write
			// fails.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone and
	 * locale.
	 */
	private String currentDateString() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(c.getTime());
		return date;
	}

	/**
	 * Serializes only the selected resolutions as id, name, count and multiple-flag, joined by the
	 * ISS_NO marker. The ISS_SEP marker follows each entry that is not the list's last element.
	 * Example: selected A followed by a selected last B gives A's four fields, the separator, then
	 * B's four fields. A null list is caught and yields an empty string.
	 */
	private String buildResolutionString(ArrayList<ResolutionEntity> res) {
		StringBuilder resOnSave = new StringBuilder();

        try {
			int size = res.size();
			for (int i = 0; i < size; i++) {
				if (res.get(i).isResolutionSelectede() && i == size - 1) {
					resOnSave.append(res.get(i).getResolution_id()
							+ "[|^ISS_NO^|]" + res.get(i).getResolution()
							+ "[|^ISS_NO^|]"
							+ res.get(i).getHowManyTimes()
							+ "[|^ISS_NO^|]"
							+ res.get(i).getCan_add_multiple());
				} else if (res.get(i).isResolutionSelectede()) {
					resOnSave.append(res.get(i).getResolution_id()
							+ "[|^ISS_NO^|]" + res.get(i).getResolution()
							+ "[|^ISS_NO^|]"
							+ res.get(i).getHowManyTimes()
							+ "[|^ISS_NO^|]"
							+ res.get(i).getCan_add_multiple()
							+ "[|^ISS_SEP^|]");
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

		return resOnSave.toString();
	}

	/**
	 * Request code 0 comes from the resolution screen opened in onMapLoaded. Result code 1 carries
	 * the chosen resolutions under resolution and submits the close with them; other codes do
	 * nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {

			if (resultCode == 1) {
				ArrayList<ResolutionEntity> tempResolutions = (ArrayList<ResolutionEntity>) data
						.getSerializableExtra("resolution");
				submitStatusChange(closeAction, tempResolutions);
				appState.setStatusUpdated(true);
			}
		}
	}

	/**
	 * A long-press handler for drafts only. It returns true after offering revert or delete for a
	 * row with is_draft 1, and returns false for any other row without showing anything.
	 */
	public boolean handleDraftLongPress(AdapterView<?> parent, View view,
			int position, long id) {
		Cursor clickedCursor = adapter.getCursor();
		clickedCursor.moveToPosition(position);
		final long rowId = clickedCursor.getLong(clickedCursor.getColumnIndex("_id"));

		if (clickedCursor.getString(clickedCursor.getColumnIndex("is_draft")).equals("1")) {
			String message = !TextUtils.isEmpty(clickedCursor.getString(clickedCursor
					.getColumnIndex("incident_id"))) ? getResources().getString(R.string.incident_revert_msg)
					: getResources().getString(R.string.incident_delete_msg);

			confirmDialog = new MessageDialog(getActivity(), message, new MessageDialog.MessageListener() {
				@Override
				public void onPositive(Dialog dialog) {
					dialog.dismiss();

					// The incident_id is read again from the adapter cursor when the dialog is
					// confirmed, not when it was opened.
					if (!TextUtils.isEmpty(clickedCursor.getString(clickedCursor
							.getColumnIndex("incident_id")))) {
						revertDraftIncident(
								rowId,
								clickedCursor.getString(clickedCursor
										.getColumnIndex("incident_id")));
					} else {
						deleteDraftIncident(rowId);
					}
				}

				@Override
				public void onNegative() {}
			});

			return true;
		}
		else{
			return false;
		}
	}


	/**
	 * Dismisses an open confirmation dialog so it does not stay after the view is torn down.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(confirmDialog != null) {
				confirmDialog.dismissIfShowing();
		}
	}

	/**
	 * With a network, shows both spinners and asks the service for a refresh, whose code 2 reply
	 * hides them. Offline, shows a connection toast and hides them at once.
	 */
	@Override
	public void onRefresh() {
		if(AppUtils.isNetworkConnected(appContext)){
			swipeRefreshLayout.setRefreshing(true);
			if (progressBar != null) {
				progressFrame.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
			sendMessageToService();
		}else{
			Toast.makeText(getActivity(),getResources().getString( R.string.connection_error_internet) ,Toast.LENGTH_SHORT).show();
			hideRefreshing();
		}
	}
	/**
	 * Stops the swipe spinner and hides the progress frame. The NullPointerException catch covers
	 * a reply that arrives before initViews has set the refresh layout.
	 */
	private void hideRefreshing(){
		try{
			if(swipeRefreshLayout.isRefreshing()){
				swipeRefreshLayout.setRefreshing(false);
			}
		}catch(NullPointerException npe){
			System.out.print("NullPointerException Caught");
		}
		if (progressBar != null) {
			hideProgress(progressBar,progressFrame);
		}

	}
}
