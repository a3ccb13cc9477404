/*
 * Narrows the parent dispatch queue to incidents for the current event that were reported from
 * this device or assigned to this device or its contact. onCreate sets the initial whereClause.
 * The "assigned to me" and "reported by me" checkboxes toggle their flags and call applyFilters,
 * which combines them with the parent's status, draft and approval flags, rebuilds whereClause and
 * reloads the cursor. buildQuery joins incidents with location, assignment and creator tables,
 * groups rows per incident and adds a HAVING search over the grouped columns.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;

public class DispatchQueueUsherFragment extends DispatchQueueFragment {

    /**
     * Both start true so that the first applyFilters call matches the ownership test of the clause
     * set in onCreate.
     */
    private boolean assignedToMe = true;
    private boolean reportedByMe = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initial clause: rows reported from this device, assigned to it, or assigned to its
        // contact, that have status 0 to 3 and is_draft other than 2, or that have is_draft=1,
        // within the current event.
        whereClause =
                "where ((I.created_from='DEVICE' AND I.createdby_id='" + settings.getDeviceId() + "') OR AD.device_id='" + settings.getDeviceId() + "' OR AT.assignedto_id='" + settings.getDeviceContactId() + "') AND (" +
                        "(incident_status in(0,1,2,3) AND is_draft!=2)" +
                        " OR is_draft=1) AND I.events='" + settings.getEventId() + "'";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the titles and shows and wires the two ownership checkboxes once the activity's
        // views exist.
        this.showEmptyMessage();
    }


    private void showEmptyMessage() {
        this.setTitleText(getString(R.string.act_title_dispatchq_usher));
        if (!AppHelper.isAppReady(this.context)) {
            // The event name is shown as subtitle only when AppHelper.isAppReady returns false.
            setSubtitleText(" " + settings.getEventName());
        }
        this.notifyDashboard(R.id.linearLayoutTabletNavigationMyIncidents);
        Activity activity = getActivity();

        CheckedTextView chkTxtAssignedToMe =
                (CheckedTextView) activity.findViewById(R.id.chkTxtAssignedToMe);
        CheckedTextView chkTxtReportedByMe =
                (CheckedTextView) activity.findViewById(R.id.chkTxtReportedByMe);
        CheckedTextView chkTxtDeleted =
                (CheckedTextView) activity.findViewById(R.id.chkTxtDeleted);
        // The deleted checkbox is hidden, and clicks on the other two come to onClick.
        chkTxtDeleted.setVisibility(View.GONE);

        chkTxtAssignedToMe.setVisibility(View.VISIBLE);
        chkTxtReportedByMe.setVisibility(View.VISIBLE);
        chkTxtAssignedToMe.setOnClickListener(this);
        chkTxtReportedByMe.setOnClickListener(this);

    }

    @Override
    public void broadcastIncidentUpdate() {
        //do nothing
    }

    @Override
    protected void applyFilters() {
        StringBuilder sb = new StringBuilder();
        String assignedToMeWhereClause = "(AD.device_id='" + settings.getDeviceId() +
                "' OR AT.assignedto_id='" + settings.getDeviceContactId() + "')";
        String reportedByMeWhereClause = "I.created_from='DEVICE' AND I.createdby_id='" + settings.getDeviceId() + "'";


        sb.append("WHERE ");
        // Both boxes checked combines the two tests with OR; neither checked narrows to
        // I.strike=2; exactly one checked uses that test alone.
        if (assignedToMe && reportedByMe)
            sb.append("(" + assignedToMeWhereClause + " OR (" + reportedByMeWhereClause + ")) AND ");
        else if (!assignedToMe && !reportedByMe) sb.append(" I.strike=2 AND ");
        else {
            if (assignedToMe) sb.append(assignedToMeWhereClause);
            if (reportedByMe) sb.append(reportedByMeWhereClause);
            sb.append(" AND ");
        }
        // This parenthesis is opened only when an approval clause follows, and it is closed below
        // under the same condition.
        if (!(showNew && showUnapproved)) sb.append("(");
        // '#ISS#' opens the IN list so that each flag can add ",n" with a leading comma;
        // showNew plus showOnScene gives IN('#ISS#',0,2). With only showNew set,
        // showDraft and showUnapproved off, the result reads (((I.incident_status IN('#ISS#',0)
        // AND is_draft!=2) AND is_draft=0) AND (I.approved=1 OR I.is_draft=1)).
        sb.append("((I.incident_status IN('#ISS#'");

        if (this.showNew) sb.append(",0");
        if (this.showDispatched) sb.append(",1");
        if (this.showOnScene) sb.append(",2");
        if (this.showClosed) sb.append(",3");

        sb.append(")");
        sb.append(" AND is_draft!=2)");
        // showDraft decides whether is_draft=1 rows are added alongside the status match or only
        // is_draft=0 rows are kept.
        if (showDraft) {
            sb.append(" OR is_draft=1) ");
        } else sb.append(" AND is_draft=0) ");

        // With showUnapproved, unapproved rows are added by OR and drafts are excluded unless
        // showDraft is set; with only showNew, rows must be approved or drafts.
        if (!(showNew && showUnapproved)) {
            if (showUnapproved) {
                sb.append(" OR ");
                if (!showDraft)
                    sb.append("(I.approved=0 AND is_draft!=2 AND is_draft!=1)");
                else sb.append("(I.approved=0 AND is_draft!=2)");
            } else if (showNew) sb.append(" AND (I.approved=1 OR I.is_draft=1)");

            sb.append(")");
        }
        // The event filter is always appended last, and reloadCursor is called with the rebuilt
        // clause.
        this.whereClause = sb.append(" AND I.events='" + settings.getEventId() + "'").toString();
        reloadCursor(this.whereClause, 1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Draft long-presses are handled first. For other rows, non-admin logins consume the event
        // by returning true without calling the parent.
        boolean success = handleDraftLongPress(parent, view, position, id);
        if (success) return success;

        if (!settings.getCurrentLoginType().equals("admin")) return true;
        return super.onItemLongClick(parent, view, position, id);
    }

    @Override
    protected String buildQuery(CharSequence constraint) {
        //construct query
        String criteria = DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%");
        StringBuilder havingClause = new StringBuilder("");
        if (!TextUtils.isEmpty(constraint)) {
            // HAVING is used because the search is applied after grouping by I._id and refers to
            // selected columns and aliases.
            havingClause.append(" HAVING (incident_id like " + criteria);
            havingClause.append(" or incident_name like " + criteria);
            havingClause.append(" or department like " + criteria);
            havingClause.append(" or location_name like " + criteria);
            havingClause.append(" or section_name like " + criteria);
            havingClause.append(" or createdby like " + criteria);
            havingClause.append(" or dispatched like " + criteria);
            havingClause.append(" or onscene like " + criteria);
            havingClause.append(" or closed like " + criteria);
            // assignedToContact and assignedToDevice exist in the SELECT only when
            // AppHelper.isAppReady is true, so they are searched only in that case.
            if (AppHelper.isAppReady(getActivity())) {
                havingClause.append(" or assignedToContact like " + criteria);
                havingClause.append(" or assignedToDevice like " + criteria);
            }
            havingClause.append(" or row like " + criteria + " or seat like " + criteria + ")");
        }
        StringBuilder selectQuery = new StringBuilder("select I.id,I._id,I.incident_id,I.incident_name,I.incident_status,I.approved,I.department,I.createdby,I.dispatched,I.onscene,I.closed,I.strike,L.location_name," + "L.section_name,L.seat,L.row, '' AS created_by,");
        if (AppHelper.isAppReady(getActivity())) {
            selectQuery.append("(SELECT GROUP_CONCAT(assignedto_name) FROM incident_assigneto WHERE incident_assigneto.incident_no =I._id) AS assignedToContact,(SELECT GROUP_CONCAT(device_name)FROM incident_device WHERE incident_device.incident_no=I._id) AS assignedToDevice,");
        }
        selectQuery.append("is_draft,I.is_new_draft FROM incidents as I " +
                "LEFT JOIN LocationMap AS L on I._id=L.incident_no LEFT JOIN incident_device AS AD ON I._id=AD.incident_no LEFT JOIN incident_assigneto AS AT ON I._id=AT.incident_no LEFT JOIN contact AS C ON I.createdby_id=C.contact_id LEFT JOIN devices AS D ON I.createdby_id=D._id ");
        // whereClause comes from onCreate or applyFilters and orderClause from the parent; the
        // HAVING part is empty when there is no search text.
        selectQuery.append(whereClause).append(" group by I._id" + havingClause + orderClause);

        return selectQuery.toString();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The parent handles its own checkboxes first; the two cases below only toggle the
        // ownership flags and reapply the filters.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.chkTxtAssignedToMe:
                CheckedTextView deleted = (CheckedTextView) v;
                // Flips the clicked box and copies its new state into assignedToMe.
                deleted.setChecked(deleted.isChecked() ? false : true);
                this.assignedToMe = deleted.isChecked();
                applyFilters();
                break;
            case R.id.chkTxtReportedByMe:
                CheckedTextView reported = (CheckedTextView) v;
                reported.setChecked(reported.isChecked() ? false : true);
                this.reportedByMe = reported.isChecked();
                applyFilters();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the parent's teardown.
        CleanupHelper.cleanup();
    }
}
