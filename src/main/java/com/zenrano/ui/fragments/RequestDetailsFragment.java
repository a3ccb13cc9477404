/*
 * Shows one request record from the local SQLite database as label/value rows and lets the user
 * approve, deny, dispatch, complete or e-mail it. onCreate loads the record into string fields
 * through loadRequest and then checks it against the device's allowed locations. onCreateView
 * builds the rows through showDetailRows, which shows a field only when the fieldSettings map
 * marks it for display. A status button asks for confirmation first. sendStatusUpdate then posts
 * the change when it can, and updateLocalStatus writes it locally, reloads the record and redraws
 * the screen. Chosen e-mail recipients are stored in email_request, and a broadcast asks for them
 * to be sent.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AEmail;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.Entity;
import com.zenrano.entity.EntityEventMarker;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ConfirmDialog2.ConfirmListener;
import com.zenrano.items.EntityListDialog;
import com.zenrano.items.EntitySelectionListener;
import com.zenrano.items.LoadingDialog;
import com.zenrano.items.MessageDialog;
import com.zenrano.items.MessageDialog.MessageListener;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RequestDetailsFragment extends BaseFragment implements OnClickListener {

	/**
	 * Created only when a status request is actually queued; both network callbacks dismiss it.
	 */
	private LoadingDialog progressDialog;

	private LinearLayout detailsContainer;
	private Button approveButton, denyButton, dispatchButton,completeButton;
    /**
     * The request fields below are filled by loadRequest. Each starts as "", so addDetailRow skips
     * the field if no row was found. reportedVia has no default and stays null until a query sets
     * it.
     */
    private String requestId = "",requestNumber="";
	private String requestType = "", departmentName = "", assignedTo = "", priority = "",requestedTime = "", eventMarkerId = "";
	private String requestedBy = "";
	private String phoneNumber = "";
	private String howMany = "";
	private String pickUpLocation = "", dropOffLocation = "",reportedVia;
	private String reportedDepartment = "", reportingPerson = "";
	private String dispatchedTime = "", completedTime = "", deletedTime = "", createdFrom = "", createdById = "",isDraft="0";
	/**
	 * statusId picks the button styling in applyButtonStyles. showInRequestQueue picks which
	 * button pair is shown: approve/deny when it is 0, dispatch/complete otherwise.
	 */
	private int statusId,showInRequestQueue;
	/**
	 * Set in onAttach only when a RequestDetailsFragment2 is found by its tag; it stays null
	 * otherwise, and every use checks for null.
	 */
	private AttachmentListener listener;
	private LinearLayout bottomLayout;
	//Dialog
	private MessageDialog confirmDialog;
	
	//Email contacts
	private EntityListDialog emailDialog;
	/**
	 * Filled once in onCreate, so contact changes made later are not seen until the fragment is
	 * created again.
	 */
	private ArrayList<AEmail> emailContacts = new ArrayList<AEmail>();
	/**
	 * Gathers the entities picked in the e-mail dialog; it is cleared on cancel and on an empty
	 * selection.
	 */
	private ArrayList<AEmail> selectedEmails = new ArrayList<AEmail>();
	private boolean emailsSelected = false;
	/**
	 * Keyed by field code such as "WHAT_REQ_TYPE". A missing key, a null value or show_on_device
	 * false hides the field.
	 */
	private HashMap<String, ARequestTrackerFieldSettingsEntity> fieldSettings;
	/**
	 * Comma-separated location IDs for this device; null or empty means every request is visible.
	 */
	private String allowedLocations;
	/**
	 * Local _id of the request row, read from the "Request_id" argument with 0 as the default. It
	 * is used in every query and in the update.
	 */
	private long requestRowId = 0;
	private String locationId;
	private String dropOffLocationId;
	/**
	 * Decided in onCreate from the request's locations; false hides the action bar in bindViews.
	 */
	private boolean isVisibleToUser=true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // context and settings must be set here, because onCreate reads settings before any view
        // exists.
        this.context = activity;
		settings = new PrefsStore(context);
		// The cast assumes whatever holds this tag is a RequestDetailsFragment2.
		RequestDetailsFragment2 fragment = (RequestDetailsFragment2) getActivity().getSupportFragmentManager().findFragmentByTag(RequestDetailsFragment2.class.getSimpleName());
		if (fragment != null) {
			listener = fragment;
		}
		RequestFieldSettings rfs = new RequestFieldSettings();
		fieldSettings = rfs.getFieldSettings();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The order matters: allowedLocations and loadRequest must both run before
		// isRequestVisible, which compares the loaded locationId and dropOffLocationId against the
		// allowed list.
		requestRowId = getArguments().getLong("Request_id", 0);
		allowedLocations = AppUtils.getDeviceLocationIds(settings);
		
		loadRequest(requestRowId);
		isVisibleToUser = isRequestVisible();
		
		emailContacts = loadEmailContacts();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews must run before showDetailRows, which writes into detailsContainer and changes
		// the buttons it finds.
		View rootView = View.inflate(getActivity(), R.layout.frag_request_details, null);
		bindViews(rootView);
		showDetailRows();
		setHasOptionsMenu(true);
		return rootView;
	}

	private void bindViews(View rootView) {
		bottomLayout = (LinearLayout)rootView.findViewById(R.id.layBottomRequestDetails);
		// Hides the whole action bar in read-only mode or when the request lies outside the
		// allowed locations. The buttons are still bound, and updateActionButtons may still toggle
		// them, but their parent stays gone.
		if(settings.isRequestReadOnly() || !isVisibleToUser){
			bottomLayout.setVisibility(View.GONE);
		}
		detailsContainer = (LinearLayout) rootView.findViewById(R.id.layRequestDetailsBase);
		approveButton = (Button) rootView.findViewById(R.id.btnApproveRQDetails);
		denyButton = (Button) rootView.findViewById(R.id.btnDenyRQDetails);
		dispatchButton = (Button) rootView.findViewById(R.id.btnDispatchedRQDetails);
		completeButton = (Button) rootView.findViewById(R.id.btnCompletedRQDetails);

		approveButton.setOnClickListener(this);
		denyButton.setOnClickListener(this);
		dispatchButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
	}

	private void showDetailRows() {
		// The guard is needed because this also runs from updateLocalStatus after a network reply,
		// and addDetailRow and applyButtonStyles need the context and resources of an attached
		// fragment.
		if(isAdded()){
		// Clearing first keeps a redraw after a status change from adding the rows a second time.
		detailsContainer.removeAllViews();
		//Request Type
        ARequestTrackerFieldSettingsEntity entityRequestType =null;
        // Every block follows the same rule: a setting must exist and have show_on_device true,
        // and addDetailRow then also drops empty values. The order of the blocks sets the order on
        // screen.
        if(fieldSettings.containsKey("WHAT_REQ_TYPE")){
            entityRequestType = fieldSettings.get("WHAT_REQ_TYPE");
        }
        if(entityRequestType != null && entityRequestType.getShow_on_device()){
            addDetailRow(entityRequestType.getDisplayableLable(), requestType);
        }

        //Assigned department
        ARequestTrackerFieldSettingsEntity entityAssignedTo =null;
        if(fieldSettings.containsKey("ASS_TO_DEPT")){
            entityAssignedTo = fieldSettings.get("ASS_TO_DEPT");
        }
        if(entityAssignedTo != null && entityAssignedTo.getShow_on_device()){
            addDetailRow(entityAssignedTo.getDisplayableLable(), departmentName);
        }

        //Assigned contacts
        ARequestTrackerFieldSettingsEntity entityAssignedDepartment =null;
        if(fieldSettings.containsKey("ASS_TO_CONTACT")){
            entityAssignedDepartment = fieldSettings.get("ASS_TO_CONTACT");
        }
        if(entityAssignedDepartment != null && entityAssignedDepartment.getShow_on_device()){
            addDetailRow(entityAssignedDepartment.getDisplayableLable(), assignedTo);
        }

        //Priority
        ARequestTrackerFieldSettingsEntity entityPriority =null;
        if(fieldSettings.containsKey("WHEN_PRIORITY")){
            entityPriority = fieldSettings.get("WHEN_PRIORITY");
        }
        if(entityPriority != null && entityPriority.getShow_on_device()){
            addDetailRow(entityPriority.getDisplayableLable(), priority);
        }

        //Requested time
        ARequestTrackerFieldSettingsEntity entityDateTime =null;
        if(fieldSettings.containsKey("WHEN_REQ_TIME")){
            entityDateTime = fieldSettings.get("WHEN_REQ_TIME");
        }
        if(entityDateTime != null && entityDateTime.getShow_on_device()){
            addDetailRow(entityDateTime.getDisplayableLable(), requestedTime);
        }

        //Event marker
        ARequestTrackerFieldSettingsEntity entityOccurrence =null;
        if(fieldSettings.containsKey("WHEN_EVT_MKR")){
            entityOccurrence = fieldSettings.get("WHEN_EVT_MKR");
        }
        if(entityOccurrence != null && entityOccurrence.getShow_on_device()){
            // The stored event marker id is turned into a display name only when drawn, so the row
            // always shows the current name for that id.
            String displayName = new EntityEventMarker().getEventMarkerDisplayName(eventMarkerId);
            addDetailRow(entityOccurrence.getDisplayableLable(), displayName);
        }

        //Requested by
        ARequestTrackerFieldSettingsEntity entityRequestedBy =null;
        if(fieldSettings.containsKey("WHAT_REQ_BY")){
            entityRequestedBy = fieldSettings.get("WHAT_REQ_BY");
        }
        if(entityRequestedBy != null && entityRequestedBy.getShow_on_device()){
            addDetailRow(entityRequestedBy.getDisplayableLable(), requestedBy);
        }

        //Phone
        ARequestTrackerFieldSettingsEntity entityExtension =null;
        if(fieldSettings.containsKey("WHAT_PHONE")){
            entityExtension = fieldSettings.get("WHAT_PHONE");
        }
        if(entityExtension != null && entityExtension.getShow_on_device()){
            addDetailRow(entityExtension.getDisplayableLable(), phoneNumber);
        }

        //How many
        ARequestTrackerFieldSettingsEntity entityHomMany =null;
        if(fieldSettings.containsKey("WHAT_HOW_MANY")){
            entityHomMany = fieldSettings.get("WHAT_HOW_MANY");
        }
        if(entityHomMany != null && entityHomMany.getShow_on_device()){
            addDetailRow(entityHomMany.getDisplayableLable(), howMany);
        }

        // Pick up loc
        ARequestTrackerFieldSettingsEntity entityPickUp =null;
        if(fieldSettings.containsKey("WHERE_PICK_UP_LOC")){
            entityPickUp = fieldSettings.get("WHERE_PICK_UP_LOC");
        }
        if(entityPickUp != null && entityPickUp.getShow_on_device()){
            // pickUpLocation is already built in loadRequest from the location, section, row and
            // seat settings, so this check only decides whether the whole row appears.
            addDetailRow(entityPickUp.getDisplayableLable(), pickUpLocation);
        }

        //Drop off loc
        ARequestTrackerFieldSettingsEntity entityDropOff =null;
        if(fieldSettings.containsKey("WHERE_DROP_OFF_LOC")){
            entityDropOff = fieldSettings.get("WHERE_DROP_OFF_LOC");
        }
        if(entityDropOff != null && entityDropOff.getShow_on_device()){
            addDetailRow(entityDropOff.getDisplayableLable(), dropOffLocation);
        }

        //Reported Via
        ARequestTrackerFieldSettingsEntity entityReportedVia =null;
        if(fieldSettings.containsKey("REPORTING_REP_VIA")){
            entityReportedVia = fieldSettings.get("REPORTING_REP_VIA");
        }
        if(entityReportedVia != null && entityReportedVia.getShow_on_device()){
            addDetailRow(entityReportedVia.getDisplayableLable(),reportedVia);
        }

        //Reported Department
        ARequestTrackerFieldSettingsEntity entityReportingDepartment =null;
        if(fieldSettings.containsKey("REPORTING_DEPT")){
            entityReportingDepartment = fieldSettings.get("REPORTING_DEPT");
        }
        if(entityReportingDepartment != null && entityReportingDepartment.getShow_on_device()){
            addDetailRow(entityReportingDepartment.getDisplayableLable(), reportedDepartment);
        }

        //Reported Person
        ARequestTrackerFieldSettingsEntity entityReportingPerson =null;
        if(fieldSettings.containsKey("REPORTING_PERSON_REPORTING")){
            entityReportingPerson = fieldSettings.get("REPORTING_PERSON_REPORTING");
        }
        if(entityReportingPerson != null && entityReportingPerson.getShow_on_device()){
            addDetailRow(entityReportingPerson.getDisplayableLable(), reportingPerson);
        }

        //Dispatched Time
        ARequestTrackerFieldSettingsEntity entityDispatchedTime =null;
        // The three time rows share the WHEN_STATUS setting and use fixed labels instead of
        // getDisplayableLable.
        if(fieldSettings.containsKey("WHEN_STATUS")){
            entityDispatchedTime = fieldSettings.get("WHEN_STATUS");
        }
        if(entityDispatchedTime != null && entityDispatchedTime.getShow_on_device()){
            addDetailRow("Dispatched Time",dispatchedTime);
        }

        //Completed Time
        ARequestTrackerFieldSettingsEntity entityCompletedTime =null;
        if(fieldSettings.containsKey("WHEN_STATUS")){
            entityCompletedTime = fieldSettings.get("WHEN_STATUS");
        }
        if(entityCompletedTime != null && entityCompletedTime.getShow_on_device()){
            addDetailRow("Completed Time", completedTime);
        }

        //Deleted Time
        ARequestTrackerFieldSettingsEntity entityDeletedTime =null;
        if(fieldSettings.containsKey("WHEN_STATUS")){
            entityDeletedTime = fieldSettings.get("WHEN_STATUS");
        }
        if(entityDeletedTime != null && entityDeletedTime.getShow_on_device()){
            addDetailRow("Deleted Time", deletedTime);
        }

        // Runs after every redraw, so the button pair follows the freshly loaded
        // showInRequestQueue and statusId.
        updateActionButtons();
		
		}
	}

	private void updateActionButtons() {
		// Approving or denying sets show_in_request_queue to 1 in updateLocalStatus, and this
		// switches the screen from approve/deny to dispatch/complete. Styling is applied only to
		// the second pair.
		if(showInRequestQueue == 0){
			dispatchButton.setVisibility(View.GONE);
			completeButton.setVisibility(View.GONE);
			approveButton.setVisibility(View.VISIBLE);
			denyButton.setVisibility(View.VISIBLE);
		}else{
			approveButton.setVisibility(View.GONE);
			denyButton.setVisibility(View.GONE);
			dispatchButton.setVisibility(View.VISIBLE);
			completeButton.setVisibility(View.VISIBLE);
			
			//Styling
			applyButtonStyles();
		}
	}

	
	private void applyButtonStyles() {
		int padding = getResources().getDimensionPixelSize(R.dimen.dq_btn_padding);
		// Cases fall through on purpose: a higher status also styles the lower ones
		switch (statusId) {
		case 2  : 
			completeButton.setBackgroundResource(R.drawable.detail_button_green);
			completeButton.setTextColor(getResources().getColor(R.color.white));
			completeButton.setPadding(padding, padding, padding, padding);
			
		case 1 : 
			// dispatchedTime has already passed through formatDateTime, so a zero date shows up
			// here as "".
			if(!TextUtils.isEmpty(dispatchedTime)){
				dispatchButton.setBackgroundResource(R.drawable.detail_button_yellow);
				dispatchButton.setTextColor(getResources().getColor(R.color.black));
				dispatchButton.setPadding(padding, padding, padding, padding);
			}
		case 0 :
			if(TextUtils.isEmpty(dispatchedTime)){
				dispatchButton.setBackgroundResource(R.drawable.closed);	
				dispatchButton.setTextColor(getResources().getColor(R.color.black));
				dispatchButton.setPadding(padding, padding, padding, padding);
			}
			if(TextUtils.isEmpty(completedTime)){
				completeButton.setBackgroundResource(R.drawable.closed);
				completeButton.setTextColor(getResources().getColor(R.color.black));
				completeButton.setPadding(padding, padding, padding, padding);
			}
		break;
		default:
		break;
		}
		
	}

	private void addDetailRow(String key, String value) {
		// A null or empty value leaves the row out entirely rather than showing a blank value.
		if (!TextUtils.isEmpty(value)) {
			View rowView = View.inflate(context, R.layout.item_details, null);
			TextView txtKey = (TextView) rowView.findViewById(R.id.txtHeaderDetailsItem);
			TextView txtValue = (TextView) rowView.findViewById(R.id.txtValueDetailsItem);

			txtKey.setText(key);
			txtValue.setText(value);
			detailsContainer.addView(rowView);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.incident_details_menu, menu);
		MenuItem mEmailItem = menu.findItem(R.id.email);
		MenuItem mSaveItem = menu.findItem(R.id.save);
		// Read-only mode hides both e-mail and save. Only the email item is handled below; every
		// other item goes to the superclass.
		if(settings.isRequestReadOnly()){
			mEmailItem.setVisible(false);
			mSaveItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.email:
			try{
				// Any exception from building the dialog is printed and the menu event still
				// counts as handled.
				showEmailDialog();
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadRequest(long id) {
		// Paired with closeDatabase after the last query; every cursor in between is closed before
		// the next one opens.
		SQLiteDatabase sqLiteDatabase =DatabaseManager.getInstance().openDatabase();
        // Joins the type and department tables to get their names. The requester shown comes from
        // for_whom, not from the requested_by column.
        Cursor cursor = sqLiteDatabase.rawQuery("select  r._id,r.request_number,r.request_id,d.department_name as department_assigned_name,rt.request_type,r.priority,r.requested_time,r.dispatched_time,r.completed_time,r.deleted_time," +
                "'' as requested_by,r.phone_no,r.how_many,r.status_id ,r.for_whom,r.request_number,r.show_in_request_queue,r.createdby_id,r.created_from,r.strike," +
                "r.reported_via_department,r.reported_via_department_name,r.person_reporting,  r.location_id,  r.drop_off_location_id,  r.is_draft,  r.event_marker_id " +
                " FROM request  as r left join request_types as rt on r.request_type_id=rt.request_type_id " +
                "left join department as d on r.department_assigned_id=d.department_id " +
                " where r._id="+id, null);
        // With no matching row every field keeps its earlier value, which is "" on the first load.
        if (cursor.moveToFirst()) {
            requestId = cursor.getString(cursor.getColumnIndex("request_id"));
            requestNumber = cursor.getString(cursor.getColumnIndex("request_number"));
            requestType = cursor.getString(cursor.getColumnIndex("request_type"));
			departmentName = cursor.getString(cursor.getColumnIndex("department_assigned_name"));
			priority = cursor.getString(cursor.getColumnIndex("priority"));
			requestedTime = cursor.getString(cursor.getColumnIndex("requested_time"));
			eventMarkerId = cursor.getString(cursor.getColumnIndex("event_marker_id"));
			dispatchedTime = cursor.getString(cursor.getColumnIndex("dispatched_time"));
			completedTime = cursor.getString(cursor.getColumnIndex("completed_time"));
			deletedTime = cursor.getString(cursor.getColumnIndex("deleted_time"));
			requestedBy = cursor.getString(cursor.getColumnIndex("for_whom"));
			phoneNumber = cursor.getString(cursor.getColumnIndex("phone_no"));
			howMany = cursor.getString(cursor.getColumnIndex("how_many"));
			reportedDepartment = cursor.getString(cursor.getColumnIndex("reported_via_department_name"));
			reportingPerson = cursor.getString(cursor.getColumnIndex("person_reporting"));
			statusId = cursor.getInt(cursor.getColumnIndex("status_id"));
			showInRequestQueue = cursor.getInt(cursor.getColumnIndex("show_in_request_queue"));
			createdById = cursor.getString(cursor.getColumnIndex("createdby_id"));
			createdFrom = cursor.getString(cursor.getColumnIndex("created_from"));
			locationId = cursor.getString(cursor.getColumnIndex("location_id"));
			dropOffLocationId = cursor.getString(cursor.getColumnIndex("drop_off_location_id"));
			isDraft=cursor.getString(cursor.getColumnIndex("is_draft"));
        }
		cursor.close();
		
		// Left joins keep the row even when a location or section is missing; the missing names
		// come back as null.
		cursor = sqLiteDatabase.rawQuery("select l.locationName as plocation,s.section_name as psection,r.row as prow,r.seat as pseat,"+
		"dl.locationName as dlocation,ds.section_name as dsection,r.drop_off_row as drow,r.drop_off_seat as dseat from request as r" +
		" left join locationTable as l on r.location_id=l.location_id" +
        " left join section as s on r.sectionId=s.section_id" +
        " left join locationTable as dl on r.drop_off_location_id=dl.location_id" +
        " left join section as ds on r.drop_off_section_id=ds.section_id"+
        " where r._id="+id, null);
		// Each part is added only when its setting is shown and its value is not empty, and every
		// part after the location gets a "|" before it. Example: location North, section A, empty
		// row, seat 12 gives "North|A|12". With the location hidden, the same values give "|A|12".
		StringBuilder strPickUp = new StringBuilder();
		StringBuilder strDropOff = new StringBuilder();
        if (cursor.moveToFirst()) {
			String pickupLoc = cursor.getString(cursor.getColumnIndex("plocation"));
			String pickupSec = cursor.getString(cursor.getColumnIndex("psection"));
			String prow = cursor.getString(cursor.getColumnIndex("prow"));
			String pseat= cursor.getString(cursor.getColumnIndex("pseat"));
			String dropoffLoc = cursor.getString(cursor.getColumnIndex("dlocation"));
			String dropoffSec = cursor.getString(cursor.getColumnIndex("dsection"));
			String drow = cursor.getString(cursor.getColumnIndex("drow"));
			String dseat= cursor.getString(cursor.getColumnIndex("dseat"));

            ARequestTrackerFieldSettingsEntity entity = null;
            if (fieldSettings.containsKey("WHERE_PICK_UP_LOC")) {
                entity = fieldSettings.get("WHERE_PICK_UP_LOC");
            }
            if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(pickupLoc)){
				strPickUp.append(pickupLoc);
				}
            }

            entity = null;
            if (fieldSettings.containsKey("WHERE_SECTION")) {
                entity = fieldSettings.get("WHERE_SECTION");
            }
            if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(pickupSec)){
				strPickUp.append("|"+pickupSec);
				}
            }

			entity = null;
			if (fieldSettings.containsKey("WHERE_ROW")) {
				entity = fieldSettings.get("WHERE_ROW");
			}
			if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(prow)){
				strPickUp.append("|"+prow);
				}
			}

			entity = null;
			if (fieldSettings.containsKey("WHERE_SEAT")) {
				entity = fieldSettings.get("WHERE_SEAT");
			}
			if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(pseat)){
				strPickUp.append("|"+pseat);
				}
			}



            entity = null;
            // Drop-off uses the same section, row and seat settings as pick-up, so hiding one of
            // them hides it in both strings.
            if (fieldSettings.containsKey("WHERE_DROP_OFF_LOC")) {
                entity = fieldSettings.get("WHERE_DROP_OFF_LOC");
            }
            if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(dropoffLoc)){
				strDropOff.append(dropoffLoc);
				}
            }

            entity = null;
            if (fieldSettings.containsKey("WHERE_SECTION")) {
                entity = fieldSettings.get("WHERE_SECTION");
            }
            if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(dropoffSec)){
				strDropOff.append("|"+dropoffSec);
				}
            }

			entity = null;
			if (fieldSettings.containsKey("WHERE_ROW")) {
				entity = fieldSettings.get("WHERE_ROW");
			}
			if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(drow)){
				strDropOff.append("|"+drow);
				}
			}

			entity = null;
			if (fieldSettings.containsKey("WHERE_SEAT")) {
				entity = fieldSettings.get("WHERE_SEAT");
			}
			if (entity != null && entity.getShow_on_device()) {
				if(!TextUtils.isEmpty(dseat)){
				strDropOff.append("|"+dseat);
				}
			}

			

            
        }
		// With no row both strings stay "", and showDetailRows then leaves those rows out.
		pickUpLocation = strPickUp.toString();
		dropOffLocation = strDropOff.toString();
		cursor.close();
		
		// group_concat joins the names of all reported-via entries with commas into one value, and
		// grouping by the request gives at most one row. A request with no entries gives null,
		// which hides the row.
		cursor = sqLiteDatabase.rawQuery("select group_concat(rp.name) as reported_via from request as r " +
				"left join request_reported_via as rr on r._id=rr.request_map_id left join reportedVia as rp on rr.reported_via_id=rp.reported_id " +
				" where r._id="+id+" group by(r._id)", null);
		if (cursor.moveToFirst()) {

			reportedVia = cursor.getString(cursor.getColumnIndex("reported_via"));
		}
		cursor.close();

		// Gives one comma-joined list of "first last" names per request, so the loop runs at most
		// once. With no assignments there is no row and assignedTo is left as it was.
		cursor = sqLiteDatabase.rawQuery("select group_concat(c.firstname||' '||c.lastname) as assigned_to from request_assigned_to as ra " +
				"left join contact as c on ra.assigned_to_id=c.contact_id where ra.request_map_id="+id+" group by(ra.request_map_id)", null);
		if (cursor.moveToFirst()) {
			do{
				assignedTo = cursor.getString(cursor.getColumnIndex("assigned_to"));
				}while(cursor.moveToNext());
		}
		cursor.close();
		
		DatabaseManager.getInstance().closeDatabase();
		
		//Dates Formatting
		requestedTime = formatDateTime(requestedTime);
		dispatchedTime = formatDateTime(dispatchedTime);
		completedTime = formatDateTime(completedTime);
		deletedTime = formatDateTime(deletedTime);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnApproveRQDetails:
                // The event codes are approve 3, dispatch 1, complete 2 and deny 4;
                // sendStatusUpdate and updateLocalStatus branch on the same numbers.
                confirmStatusChange(3, getString(R.string.msg_approve_this_request));
                break;
            case R.id.btnDispatchedRQDetails:
				// An empty time means the request is being dispatched for the first time. A time
				// already present picks the message for updating an earlier dispatch.
				if (TextUtils.equals(dispatchedTime,"")||TextUtils.equals(dispatchedTime,"0000-00-00 00:00:00")){
				confirmStatusChange(1, getString(R.string.msg_dispatch_this_request));
				}else {
					confirmStatusChange(1, getString(R.string.msg_update_update_dispatched_request));
				}
                break;
            case R.id.btnCompletedRQDetails:
				// An empty completedTime picks the message for a first completion; the other
				// message is for updating an existing one.
				if (TextUtils.equals(completedTime,"")||TextUtils.equals(dispatchedTime,"0000-00-00 00:00:00")){
				confirmStatusChange(2, getString(R.string.msg_complete_this_request));
				}else {
					confirmStatusChange(2, getString(R.string.msg_update_complete_request));
				}
                break;
            case R.id.btnDenyRQDetails:
                confirmStatusChange(4, getString(R.string.msg_deny_this_request));
                break;

            default:
                break;
        }
    }

    // event: 1 dispatch, 2 complete, 3 approve, 4 deny
    private void sendStatusUpdate(final int event) {
        // For an event outside 1 to 4 no path is appended, and the request goes to this base
        // address.
        String IP = "https://api.requests.example";
		// One timestamp is used both in the POST and in the local write, so both sides record the
		// same time.
		final String currentDate = AppUtils.currentTimestamp();
        Map<String, String> postVariables = new HashMap<String, String>();
        postVariables.put("stadium_id", settings.getStadiumId());
		postVariables.put("id", requestRowId+"");
        postVariables.put("request_id", requestId);
		postVariables.put("request_number", requestNumber);
        postVariables.put("device_id", settings.getDeviceId());
		postVariables.put("access_token", settings.getAccessToken());
		postVariables.put("current_device_date", currentDate);
		postVariables.put("my_device_id", settings.getDeviceName());
        postVariables.put("event_id", settings.getEventId());
        // Dispatch and complete share the status path and differ only in status value and time
        // field. Approve sends no status field, and deny posts to the delete path with status
        // "delete".
        switch (event) {
		case 1:
			IP = "https://api.requests.example" + getResources().getString(R.string.url_update_request_status);
			postVariables.put("request_status", "1");
			postVariables.put("dispatched_time", currentDate);
			break;
		case 2:
			IP = "https://api.requests.example" + getResources().getString(R.string.url_update_request_status);
			postVariables.put("request_status", "2");
			postVariables.put("completed_time", currentDate);
			break;
		case 3:
			IP = "https://api.requests.example" + getResources().getString(R.string.url_approve_request_status);
			break;
		case 4:
			IP = "https://api.requests.example" + getResources().getString(R.string.url_delete_request);
			postVariables.put("request_status", "delete");
			break;
		default:
			break;
		}
        // Keep the access token out of the log
        Map<String, String> loggedVariables = new HashMap<String, String>(postVariables);
        loggedVariables.remove("access_token");
        Logger2.debug("request", "Update request Status ip:-" + IP+ loggedVariables.toString());
        // The request is built before it is known whether it will be sent; when it is not sent,
        // the object is simply dropped.
        NetworkStatusJsonRequest request = new NetworkStatusJsonRequest(Request.Method.POST, IP, postVariables,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
						Logger2.debug("request", "Request update resopnse:-" + response.toString());
                        // A statuscode of 1000 stores the change with is_sync 0, and any other
                        // reply stores it with is_sync 1. A network error also stores it with
                        // is_sync 1 after dismissing the dialog.
                        if (response.optLong("statuscode") == 1000) {
							updateLocalStatus(event, currentDate,0);
                        } else {
                            updateLocalStatus(event, currentDate, 1);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
						Logger2.debug("request", "Request update resopnse:-" + error.toString());
                        progressDialog.dismiss();
                        updateLocalStatus(event, currentDate, 1);
                    }
                });
        // The context is handed to the request here, before the request is queued.
        request.setContext(getActivity());

        // Sent only when online, when the server id is known (requestId not empty) and when the
        // record is not a draft. In every other case the change is written locally with is_sync 1
        // and no dialog is shown.
        if (AppUtils.isNetworkConnected(context) && !TextUtils.isEmpty(requestId) && isDraft.equals("0")) {
            // The dialog is created only here, which is the only path where a callback will later
            // dismiss it.
            progressDialog = new LoadingDialog(context, getResources().getString(R.string.updating_status));
            RequestQueues.getRequestQueue(context).add(request);
        } else {
			updateLocalStatus(event, currentDate, 1);
        }

    }

	private void updateLocalStatus(int event, String currentDate, int is_sync) {
		// is_sync is stored exactly as given: 0 after a statuscode 1000 reply, and 1 on every
		// other path.
		ContentValues values = new ContentValues();
		values.put("is_sync", is_sync);
		values.put("updated_by", settings.getDeviceName());
		switch (event) {
		// A dispatch clears completed_time and completed_by, so dispatching a completed request
		// again undoes its completion locally.
		case 1:
			values.put("status_id", 1);
			values.put("status", "dispatched");
			values.put("dispatched_time", currentDate);
			values.put("dispatched_by", settings.getDeviceName());
			values.put("completed_time", "");
			values.put("completed_by", "");
			break;
		case 2:
			values.put("status_id", 2);
			values.put("status", "completed");
			values.put("completed_time", currentDate);
			values.put("completed_by",settings.getDeviceName());
			break;
		case 3:
			// Approve only moves the request into the queue, which flips the visible buttons to
			// dispatch/complete.
			values.put("show_in_request_queue", 1);
			break;
		case 4:
			values.put("show_in_request_queue", 1);
			// Deny also moves the request into the queue and additionally sets strike to 1.
			values.put("strike", 1);
			break;
		default:
			break;
		}
		// The update is keyed by the local _id, so it works for drafts and for records without a
		// server id.
		DatabaseManager.getInstance().openDatabase().update("request", values, "_id=" + requestRowId, null);
		DatabaseManager.getInstance().closeDatabase();
		// The record is reloaded and redrawn so the screen shows what the database now holds. A
		// local broadcast then tells other parts of the app that the request changed.
		loadRequest(requestRowId);
		showDetailRows();
		// Notify listeners that the request changed
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("requset_updated"));
	}


    private void confirmStatusChange(final int event, String message) {
        // Kept in confirmDialog so that onDestroyView can dismiss it if it is still open.
        confirmDialog = new MessageDialog(context, message, new MessageListener() {
            @Override
            public void onPositive(Dialog dialog) {
                // The update starts only after confirmation, and the listener is told afterwards.
                // Declining does nothing.
                dialog.dismiss();
                sendStatusUpdate(event);
				if (listener != null) {
					listener.onEnabledChanged(true);
				}
            }

            @Override
            public void onNegative() {
            }

        }, true);
    }

    private String formatDateTime(String dateTime) {
        String formatted="";
        // Both "" and the all-zero date come back as "", which is what the empty checks in the
        // button code rely on. Any other value is passed to the device-setting formatter.
        if (TextUtils.equals(dateTime, "0000-00-00 00:00:00") || TextUtils.equals(dateTime, "")) {
            formatted ="";
        } else {
            formatted = ApplicationSettings.getDateTimeByDeviceSettings(context , dateTime, dateTime);
        }
        return  formatted;
    }

	private ArrayList<AEmail> loadEmailContacts() {
		ArrayList<AEmail> emailContacts = new ArrayList<AEmail>();
		SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
		// Non-admin logins see only contacts with display_on_device=1, while an admin sees every
		// contact that is not deleted.
		String query = "select * from contact where deleted=0 and display_on_device=1";
		if (TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
			query = "select * from contact where deleted=0 ";
		}

		Cursor cursor = null;
		try{
			 cursor = sqLiteDatabase.rawQuery(query, null);
			cursor.moveToFirst();
			// Contacts without an e-mail address are skipped. The name is built as firstname, a
			// space, then lastname.
			if (cursor.getCount() > 0) {
				while (true) {
					if (cursor.getString(cursor.getColumnIndex("email")) != null && cursor.getString(cursor.getColumnIndex("email")).length() > 0) {
						AEmail email = new AEmail();
						email.setEmail(cursor.getString(cursor.getColumnIndex("email")));
						email.setContact_name(cursor.getString(cursor.getColumnIndex("firstname"))+" "+cursor.getString(cursor.getColumnIndex("lastname")));
						emailContacts.add(email);
					}
					if (!cursor.moveToNext()) {
						break;
					}
				}
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
		return emailContacts;
	}

	
		private void showEmailDialog() {
			try{
			emailDialog = new EntityListDialog(context);
			emailDialog.setCancelable(false);
			emailDialog.setCanceledOnTouchOutside(false);
			emailDialog.setHeaderTitle(getString(R.string.label_select_emails));
			// When emailsSelected is true, setItems is given selectedEmails together with the full
			// list; otherwise only the full list is set.
			if (emailsSelected) {
				emailDialog.setItems(emailContacts, selectedEmails);
			} else {
				emailDialog.setItemList(emailContacts);
			}
			emailDialog.setPositiveButton(getString(R.string.label_btn_send), new EntitySelectionListener() {
				@Override
				public void onEntitiesSelected(Dialog dialog, ArrayList<Entity> selectedEntities) {
					if (selectedEntities.size() > 0) {
						emailsSelected = true;

						// Collect the selected e-mail addresses
						String receipients = "";
						// Builds a comma-separated list with no trailing comma. Example: two
						// picks, a@x and b@y, give "a@x,b@y".
						for (int i = 0; i < selectedEntities.size(); i++) {
							AEmail selectedEmail = (AEmail) selectedEntities.get(i);
							selectedEmails.add(selectedEmail);
							if (i == (selectedEntities.size() - 1)) {
								receipients += (selectedEmail.getEmail());
							} else {
								receipients += (selectedEmail.getEmail() + ",");
							}
						}
						
						// The recipients are stored before the send broadcast, so whatever handles
						// that broadcast can find the new row.
						saveEmailRequest(receipients);
						// Hide Dialog
						emailDialog.dismiss();		
						sendEmailRequest();
					} else {
						emailsSelected = false;
						selectedEmails.clear();						
						showNoEmailWarning();
					}
				}
			});
			emailDialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedEmails.clear();
					emailsSelected = false;
				}
			});
			emailDialog.build();
			emailDialog.showDialog();
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Inserts one row per send, holding every recipient in email_id as one comma-joined string
		 * and isSync "1". An insert error is printed and the database is still released.
		 */
		private void saveEmailRequest(String email) {
			try{
			SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("request_id", requestId);
			values.put("email_id", email);
			values.put("isSync", "1");

			sqLiteDatabase.insert("email_request", null, values);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		
		
		/**
		 * Asks for the queued request e-mails to be sent when the device is online.
		 */
		private void sendEmailRequest() {
			// Resets the selection flag once a send is requested.
			emailsSelected = false;//Reiniciar Variable
			if (AppUtils.isNetworkConnected(context)) {			
				Toast.makeText(context, getResources().getString(R.string.online_request_email), Toast.LENGTH_SHORT).show();		
				Intent emailService = new Intent();
				emailService.setAction("SEND_REQUEST_EMAIL");
				// This is a global broadcast with an action string only. When offline the stored
				// row stays in place and only a toast is shown.
				context.sendBroadcast(emailService);
			} else {
				Toast.makeText(context, getResources().getString(R.string.offline_request_email), Toast.LENGTH_SHORT).show();
			}
		}
		
		
		private void showNoEmailWarning(){
			try{
				new ConfirmDialog2(context, getString(R.string.label_btn_back), getString(R.string.cancel_btn), getResources().getString(R.string.select_atleast_one_email), 0, new ConfirmListener() {

					@Override
					public void onPositive() {
						// Back reopens the selection with a new dialog, while cancel dismisses the
						// existing e-mail dialog.
						showEmailDialog();
					}

					@Override
					public void onNegative() {
						emailDialog.dismiss();
						
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			// Dismisses the e-mail dialog so it does not outlive the fragment's attachment to its
			// activity.
			if (emailDialog != null) {
				emailDialog.dismiss();
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Closes any open dialogs when the view goes away; the e-mail dialog uses
			// dismissDialog here and dismiss in onDetach.
			if (emailDialog != null) {
				emailDialog.dismissDialog();
			}
			if (confirmDialog != null) {
				confirmDialog.dismissIfShowing();
			}
			CleanupHelper.cleanup();
		}

	private boolean isRequestVisible() {
		boolean isVisible=true;
		try{

			// With no allowed list the request stays visible. Example: with "3,7", locationId "7"
			// or a drop-off id "3" makes it visible, and neither makes it hidden. The match is on
			// exact strings, so a list like "3, 7" does not match "7".
			if(allowedLocations!=null && !allowedLocations.equalsIgnoreCase("")) {
				List<String> alLoc = Arrays.asList(allowedLocations.split(","));
				if (alLoc.contains(locationId) || alLoc.contains(dropOffLocationId)) {
					isVisible = true;
				} else {
					isVisible = false;
				}
			}
		}catch(Exception e){
			// Any exception is printed and leaves the default of true.
			e.printStackTrace();
		}
		return isVisible;
	}
}
