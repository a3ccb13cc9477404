/*
 * Request queue variant that shows completed requests by default and adds two toggles,
 * assigned-to-me and reported-by-me, that narrow rows to this device. buildWhereClause supplies
 * the initial SQL condition, and applyFilters rebuilds it from the inherited status flags and the
 * two toggles before reloading the cursor through buildQuery. Both clauses are built by
 * concatenating account, event and device ids from settings.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;

public class RequestQueueFragment2 extends RequestQueueFragment {

	/**
	 * Both toggles start on, which matches the device-scoped clause that buildWhereClause builds.
	 */
	private boolean assignToMeFilter = true;
	private boolean reportedByMeFilter = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCompleted = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitleText(getString(R.string.act_title_requestq_usher));
		if (!AppHelper.isAppReady(context)) {
			setSubtitleText(" " + settings.getEventName());
		}
		notifyDashboard(R.id.linearLayoutTabletNavigationMyRequests);
		// Makes the two toggles visible and clickable and hides the deleted filter.
		showEmptyMessage();
	}

	private void showEmptyMessage() {

		assignedToMeCheck.setVisibility(View.VISIBLE);
		assignedToMeCheck.setOnClickListener(this);

		reportedByMeCheck.setVisibility(View.VISIBLE);
		reportedByMeCheck.setOnClickListener(this);
		deletedCheck.setVisibility(View.GONE);

	}

	@Override
	protected void buildWhereClause() {
		// Statuses 0 to 2 that are not draft state 2, plus any draft state 1, within the current
		// account and event.
		whereClause = " where"
				+ " r.account_id='"
				+ settings.getStadiumId()
				+ "' and r.event_id='"
				+ settings.getEventId()
				+ "' and "
				+ "((r.status_id in(0,1,2)and is_draft!=2) or is_draft=1 )";

		// With location ids, a row must be in those locations and assigned to this device, or have
		// been created from this device.
		if (locationIds != null && locationIds.length() > 0) {
			whereClause += " AND ((r.location_id IN (" + locationIds
					+ ") AND rd.device_id=" + settings.getDeviceId()
					+ ") OR (r.created_from='DEVICE' AND r.createdby_id='"
					+ settings.getDeviceId() + "'))";

		} else {
			whereClause += " AND ((r.created_from='DEVICE' AND r.createdby_id='"
					+ settings.getDeviceId()
					+ "') OR rd.device_id="
					+ settings.getDeviceId() + ")";
		}
	}

	@Override
	protected void applyFilters() {

		StringBuilder sb = new StringBuilder();
		sb.append(" WHERE r.account_id='");
		sb.append(settings.getStadiumId());
		sb.append("' AND r.event_id='");
		sb.append(settings.getEventId());
		sb.append("'");
		// The status list starts with a fixed first entry so that each selected status can be
		// appended with a leading comma; for example, created plus completed appends ",0" and
		// ",2".
		sb.append(" AND (((r.status_id in('#ISS#'");

		if (showCreated) {
			sb.append(",0");
		}
		if (showDispatched) {
			sb.append(",1");
		}
		if (showCompleted) {
			sb.append(",2");
		}

		sb.append(") AND is_draft!=2)");
		if (showDraft) {
			sb.append(" OR is_draft=1) ");
		} else {
			sb.append(" AND is_draft=0) ");
		}

		// Only when created or unapproved is off: unapproved adds rows with
		// show_in_request_queue=0 through OR, and created alone restricts rows to
		// show_in_request_queue=1 or drafts.
		if (!showCreated || !showUnapproved) {
			if (showUnapproved) {
				sb.append(" OR ");
				if (!showDraft)
					sb.append("(r.show_in_request_queue=0 AND is_draft!=2 AND is_draft!=1)");
				else
					sb.append("(r.show_in_request_queue=0 AND is_draft!=2)");
			} else if (showCreated) {
				sb.append(" AND (r.show_in_request_queue=1 OR r.is_draft=1)");
			}

		}

		sb.append(")");
		sb.append(" AND ");
		// With both toggles on and locations set, this matches the location case of
		// buildWhereClause.
		if (assignToMeFilter && reportedByMeFilter
				&& !TextUtils.isEmpty(locationIds)) {
			sb.append(" ((r.location_id IN (");
			sb.append(locationIds);
			sb.append(") AND rd.device_id=");
			sb.append(settings.getDeviceId());
			sb.append(")");

			sb.append(" OR (r.created_from='DEVICE' AND r.createdby_id='");

			sb.append(settings.getDeviceId());
			sb.append("'))");
		} else {

			if (assignToMeFilter && reportedByMeFilter) {
				sb.append("((r.created_from='DEVICE' AND r.createdby_id='");
				sb.append(settings.getDeviceId());
				sb.append("')");
				sb.append(" OR rd.device_id=");
				sb.append(settings.getDeviceId());
				sb.append(")");
			} else {

				// With both toggles off, a fixed strike condition replaces the device tests.
				if (!assignToMeFilter && !reportedByMeFilter) {
					sb.append(" r.strike=2 ");
				} else {

					// With exactly one toggle on, reported-by-me matches rows created from this
					// device, and assigned-to-me matches device assignment, limited to the
					// location list when there is one.
					if (reportedByMeFilter) {
						if (TextUtils.isEmpty(locationIds)) {
							sb.append("(r.created_from='DEVICE' AND r.createdby_id='");
							sb.append(settings.getDeviceId());
							sb.append("')");

						} else {
							sb.append(" (r.created_from='DEVICE' AND r.createdby_id='");
							sb.append(settings.getDeviceId());
							sb.append("')");
						}

					}

					if (assignToMeFilter) {
						if (TextUtils.isEmpty(locationIds)) {
							sb.append(" rd.device_id=");
							sb.append(settings.getDeviceId());
						} else {
							sb.append("(r.location_id IN (");
							sb.append(locationIds);
							sb.append(") AND  rd.device_id=");
							sb.append(settings.getDeviceId());
							sb.append(")");
						}
					}
				}
			}

		}

		whereClause = sb.toString();

		String query = buildQuery();
		loadCursor(query, 1);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.chkTxtAssignToMe:
			CheckedTextView assignToMe = (CheckedTextView) v;
			// Inverts the view's current checked state, writes it back, and rebuilds the query.
			assignToMeFilter = assignToMe.isChecked() ? false : true;
			assignToMe.setChecked(assignToMeFilter);
			applyFilters();
			break;

		case R.id.chkTxtReportedByMe:
			CheckedTextView reportedByMe = (CheckedTextView) v;
			reportedByMeFilter = reportedByMe.isChecked() ? false : true;
			reportedByMe.setChecked(reportedByMeFilter);
			applyFilters();
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Any login type other than "admin" gets the "USHER" tag before the base long-click
		// handler runs.
		if (!settings.getCurrentLoginType().equals("admin")) {
			view.setTag("USHER");
		}
		return super.onItemLongClick(parent, view, position, id);
	}

}
