/*
 * Shows one request's details, read from the local SQLite database, in a dialog that cannot be
 * cancelled, and offers dismiss, view, reply and respond buttons. onCreate reads the arguments,
 * loads the field display settings and resolves the contact id. onCreateDialog then inflates the
 * layout, hides or relabels each field row, and fills in the values through loadRequestDetails.
 * Each button records an action string that onDismiss passes to the host activity, which must
 * implement StringListener. Respond opens a template picker, and the chosen template is stored as
 * a row in assigned_to_respond.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActRequestDetailsPage;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.ISSRespondTemplates;
import com.zenrano.callback.StringListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.entity.ARespondTemplate;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.AssignedMessageSync;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base class for setStyle, setCancelable, getDialog and the broadcastManager field
 * used when the view and reply buttons send their broadcast.
 */
public class RequestAssignedToDialog extends BaseAppFragment implements View.OnClickListener
{
	/**
	 * Value views are looked up in onCreateDialog before loadRequestDetails writes to them, so
	 * that call must stay after the lookups.
	 */
	private TextView requestTypeView;
	private TextView statusView;
	private TextView requestedByView;
	private TextView howManyView;
	private TextView phoneView;
	private TextView pickLocationView;
	private TextView dropLocationView;
	private TextView personReportingView;
	private TextView assignedToView;
	private TextView notesView;
	private TextView pushNotifyView;

	private PrefsStore userSession;
	/**
	 * Set from the host activity in onAttach; it receives the chosen action when the dialog is
	 * dismissed.
	 */
	private StringListener callback;
	/**
	 * Parsed from the "extra_params" argument. It stays null if that string is not valid JSON, and
	 * it is later passed on to the view screen and read when saving a response.
	 */
	private JSONObject extraParams;
	/**
	 * Stays null until a button sets it; it is what onDismiss reports to the host.
	 */
	private String action;
	/**
	 * Local row _id of the request, from the "REQUEST_ID" argument, with 0 when absent.
	 */
	private long requestId;
	/**
	 * Starts as from_id in extra_params (0 if missing). loadRequestDetails overwrites it with the
	 * creator id when the request came from "WEB". It is also written as user_id when a response
	 * is saved.
	 */
	private int fromId;
	/**
	 * Server-side request id read from the request row; saved as module_prim_id alongside
	 * requestNumber.
	 */
	private String requestPrimId;
	private String requestNumber;
	private String eventId;
	private String facilityId;
	/**
	 * Chat id of the other party. The constructor sets it to "" so the reply and respond checks
	 * treat it as missing until loadContactId fills it.
	 */
	private String contactId;
	/**
	 * Keyed by field codes such as "WHAT_PHONE"; decides whether each row is shown and what its
	 * label says.
	 */
	private HashMap<String, ARequestTrackerFieldSettingsEntity> fieldSettings;

	private String requestKey;

	/**
	 * When true, the notice text is replaced with the request-due message.
	 */
	private boolean requestDue;
	/**
	 * Activity kept from onAttach; the reply runnable starts its activity through it.
	 */
	private Context hostContext;

	/**
	 * From the "call_from_chat_view_or_group_manager" argument; when true, only the view and
	 * dismiss buttons remain.
	 */
	private boolean callFromChat = false;

	public RequestAssignedToDialog()
	{
		super();
		contactId = "";
	}



	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// StringListener.
		callback = (StringListener) activity;
		hostContext = activity;

	}

	/**
	 * readArguments must run before loadContactId, because the contact lookup uses the fromId it
	 * reads. Because of that order, contactId comes from the argument's from_id, not from the web
	 * creator id that loadRequestDetails sets later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		userSession = new PrefsStore(getActivity());
		readArguments();
		// With cancel disabled, back presses and outside taps cannot close the dialog, so it
		// closes only through a button handler or a respond result, each of which sets action
		// first.
		this.setCancelable(false);
		setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_Light_DarkActionBar);
		fieldSettings = new RequestFieldSettings().getFieldSettings();
		loadContactId();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v = View.inflate(getActivity(), R.layout.alert_request_assignedto, null);

		LinearLayout actionLayout = (LinearLayout) v.findViewById(R.id.layAlertrequestAction);

		// A user who is not logged in sees the details with no action buttons at all.
		if(!userSession.isLoggedIn())
			actionLayout.setVisibility(View.GONE);


		final LinearLayout requestTypeLayout=(LinearLayout)v.findViewById(R.id.linearRequestType);
		LinearLayout statusLayout=(LinearLayout)v.findViewById(R.id.linearStatus);
		LinearLayout requestedByLayout=(LinearLayout)v.findViewById(R.id.linearRequestedBy);
		LinearLayout howManyLayout=(LinearLayout)v.findViewById(R.id.linearHowMany);
		LinearLayout phoneLayout=(LinearLayout)v.findViewById(R.id.linearPhone);
		LinearLayout pickUpLayout=(LinearLayout)v.findViewById(R.id.linearPickUpLocation);
		LinearLayout dropOffLayout=(LinearLayout)v.findViewById(R.id.linearDropLocation);
		LinearLayout personReportingLayout=(LinearLayout)v.findViewById(R.id.linearPersonReporting);
		LinearLayout assignedToLayout=(LinearLayout)v.findViewById(R.id.linearAssignedTo);
		LinearLayout notesLayout=(LinearLayout)v.findViewById(R.id.linearNotes);


		final TextView requestTypeLabel = (TextView)v.findViewById(R.id.txtRequestTypeLableRequestPopUp);
		final  TextView statusLabelView = (TextView)v.findViewById(R.id.txtStatusLableRequestPopUp);
		final TextView requestedByLabel = (TextView)v.findViewById(R.id.txtRequestedByLableRequestPopUp);
		final TextView howManyLabel = (TextView)v.findViewById(R.id.txtHowManyLableRequestPopUp);
		final TextView phoneLabel = (TextView)v.findViewById(R.id.txtPhoneLableRequestPopUp);
		final TextView pickUpLabel = (TextView)v.findViewById(R.id.txtPickLocationLableRequestPopUp);
		final TextView dropOffLabel = (TextView)v.findViewById(R.id.txtDropLocationLableRequestPopUp);
		final TextView personReportingLabel = (TextView)v.findViewById(R.id.txtPersonReportingLableRequestPopUp);
		final TextView assignedToLabel =(TextView)v.findViewById(R.id.txtAssignedToLableRequestPopUp);
		final TextView notesLabel = (TextView)v.findViewById(R.id.txtNotesLableRequestPopUp);

		// Caps every label at half the row width, e.g. a 600px row limits labels to 300px.
		// Zero-width passes before measurement are skipped. The listener then removes itself:
		// setMaxWidth asks for another layout pass, which would otherwise come on every frame.
		requestTypeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(requestTypeLayout.getMeasuredWidth()>0)
				{
					int width = requestTypeLayout.getMeasuredWidth()/2;
					requestTypeLabel.setMaxWidth(width);
					statusLabelView.setMaxWidth(width);
					requestedByLabel.setMaxWidth(width);
					howManyLabel.setMaxWidth(width);
					phoneLabel.setMaxWidth(width);
					pickUpLabel.setMaxWidth(width);
					dropOffLabel.setMaxWidth(width);
					personReportingLabel.setMaxWidth(width);
					assignedToLabel.setMaxWidth(width);
					notesLabel.setMaxWidth(width);
					requestTypeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});

		// Each row is tagged with its field key, and rows absent from the settings or not flagged
		// for the device are hidden.
		setFieldLabel("WHAT_REQ_TYPE",requestTypeLabel,requestTypeLayout);
		setFieldLabel("WHEN_STATUS",statusLabelView,statusLayout);
		setFieldLabel("WHAT_REQ_BY",requestedByLabel,requestedByLayout);
		setFieldLabel("WHAT_HOW_MANY",howManyLabel,howManyLayout);
		setFieldLabel("WHAT_PHONE",phoneLabel,phoneLayout);
		setFieldLabel("WHERE_PICK_UP_LOC",pickUpLabel,pickUpLayout);
		setFieldLabel("WHERE_DROP_OFF_LOC",dropOffLabel,dropOffLayout);
		setFieldLabel("REPORTING_PERSON_REPORTING",personReportingLabel,personReportingLayout);
		setFieldLabel("ASS_TO_CONTACT",assignedToLabel,assignedToLayout);
		setFieldLabel("ADD_DETAIL_NOTES",notesLabel,notesLayout);


		requestTypeView = (TextView) v.findViewById(R.id.txtRequestTypeRequestPopUp);
		statusView = (TextView) v.findViewById(R.id.txtStatusRequestPopUp);
		requestedByView = (TextView) v.findViewById(R.id.txtRequestedByRequestPopUp);
		howManyView = (TextView) v.findViewById(R.id.txtHowManyRequestPopUp);
		phoneView = (TextView) v.findViewById(R.id.txtPhoneRequestPopUp);
		pickLocationView = (TextView) v.findViewById(R.id.txtPickLocationRequestPopUp);
		dropLocationView = (TextView) v.findViewById(R.id.txtDropLocationRequestPopUp);
		personReportingView = (TextView) v.findViewById(R.id.txtPersonReportingRequestPopUp);
		assignedToView = (TextView) v.findViewById(R.id.txtAssignedToRequestPopUp);
		notesView = (TextView) v.findViewById(R.id.txtNotesRequestPopUp);
		pushNotifyView = (TextView) v.findViewById(R.id.textView1);

		if(requestDue)
		{
			pushNotifyView.setText(getResources().getString(R.string.label_push_notify_request_due));
		}

		Button dismissButton = (Button) v.findViewById(R.id.btnDismissRequestPopUp);
		Button viewButton = (Button) v.findViewById(R.id.btnViewRequestPopUp);
		Button replyButton = (Button) v.findViewById(R.id.btnReplyReqeustPopUp);
		Button respondButton = (Button) v.findViewById(R.id.btnRespondReqeustPopUp);

		dismissButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		respondButton.setOnClickListener(this);


		// In this mode the dismiss button moves into the action row next to view. The reply button
		// stays in the row but is GONE, so it takes no space. The respond button is removed
		// entirely.
		if(callFromChat)
		{
			replyButton.setVisibility(View.GONE);
			respondButton.setVisibility(View.GONE);

			// The button must be detached from its current parent first, because addView throws
			// IllegalStateException for a view that already has a parent.
			ViewGroup parent = (ViewGroup) dismissButton.getParent();
			parent.removeView(dismissButton);

			actionLayout.removeView(respondButton);

			// A weight sum of 2 with dismiss at weight 1.0 gives dismiss half of the row.
			actionLayout.setWeightSum(2);

			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);

			dismissButton.setLayoutParams(l);

			actionLayout.addView(dismissButton);

		}



		// Runs only after every value view above has been found.
		loadRequestDetails();
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.Theme_AppCompat_Light_DarkActionBar);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		// Zero spacing lets the inflated layout fill the alert without extra padding around it.
		dialog.setView(v, 0, 0, 0, 0);
		return dialog;
	}

	/**
	 * Hides both the label and its row when the key is missing or getShow_on_device is false.
	 * Otherwise a non-empty label gets a suffix: "Phone" becomes "Phone #", and "Notes" becomes
	 * "Notes:". An empty label leaves the layout's own text in place.
	 */
	private void setFieldLabel(String fieldKey, TextView labelView, View layout)
	{
		layout.setTag(fieldKey);
		if (!fieldSettings.containsKey(fieldKey) || !fieldSettings.get(fieldKey).getShow_on_device())
		{
			labelView.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		}
		else
		{
			ARequestTrackerFieldSettingsEntity settings = fieldSettings.get(fieldKey);
			if (AppUtils.hasValue(settings.getDisplayableLable()))
			{
				if ("WHAT_PHONE".equals(fieldKey))
				{
					labelView.setText(settings.getDisplayableLable() + " #");
				}
				else
				{
					labelView.setText(settings.getDisplayableLable() + ":");
				}
			}

		}
	}

	private void loadRequestDetails()
	{
		// The joins bring in names for type, department, locations and sections. GROUP BY R._id
		// with GROUP_CONCAT folds several assignees into one row, for example "Ann Lee,Bob Roy".
		// In SQLite, || yields NULL when either side is NULL, so a request with no department gets
		// a null request_type_dept.
		String query = "SELECT R._id,R.event_id,R.facility_id,R.request_id,R.request_number,RT.request_type||' ['||RD.department_name||']' AS request_type_dept,RD.department_name,R.createdby_id,R.created_from,R.status_id,R.for_whom,R.how_many,R.phone_no,L.locationName as location,S.section_name as section,R.row,R.seat,DL.locationName as drop_off_location_name,DS.section_name as drop_off_section_name,R.drop_off_row,R.drop_off_seat,R.person_reporting," +
				"GROUP_CONCAT(RC.firstname||' '||RC.lastname) as assignedTo,R.notes from request AS R" +
				" LEFT JOIN request_types AS RT ON R.request_type_id=RT.request_type_id " +
				"LEFT JOIN department AS RD ON R.department_assigned_id=RD.department_id" +
				" LEFT JOIN locationTable AS L ON R.location_id=L.location_id" +
				" LEFT JOIN section AS S ON R.sectionId=S.id" +
				" LEFT JOIN locationTable AS DL ON R.drop_off_location_id=DL.location_id" +
				" LEFT JOIN section AS DS ON R.drop_off_section_id=DS.id" +
				" LEFT JOIN request_assigned_to AS RA ON R._id=RA.request_map_id LEFT JOIN contact AS RC ON RA.assigned_to_id=RC.contact_id WHERE R._id="+requestId+" GROUP BY R._id";

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery(query, null);
		// When no row matches requestId, the views keep their layout text and requestPrimId,
		// requestNumber, eventId and facilityId stay null.
		if (cursor.moveToFirst())
		{
			requestPrimId = cursor.getString(cursor.getColumnIndex("request_id")); // requestID i.e api request_id
			requestNumber = cursor.getString(cursor.getColumnIndex("request_number"));
			eventId = cursor.getString(cursor.getColumnIndex("event_id"));
			facilityId = cursor.getString(cursor.getColumnIndex("facility_id"));
			int createdById = cursor.getInt(cursor.getColumnIndex("createdby_id"));
			String createdFrom = cursor.getString(cursor.getColumnIndex("created_from"));
			// Only web-created requests replace fromId with the creator id; for any other source,
			// fromId keeps its argument value.
			setFromIdIfWeb(createdById, createdFrom);
			String department = cursor.getString(cursor.getColumnIndex("request_type_dept"));
			requestTypeView.setText(department);
			int status = cursor.getInt(cursor.getColumnIndex("status_id"));
			String requestStatus = statusLabel(status);
			statusView.setText(requestStatus);


			requestedByView.setText(cursor.getString(cursor.getColumnIndex("for_whom")));
			howManyView.setText(cursor.getString(cursor.getColumnIndex("how_many")));
			phoneView.setText(cursor.getString(cursor.getColumnIndex("phone_no")));

			String location = cursor.getString(cursor.getColumnIndex("location"));
			String section = cursor.getString(cursor.getColumnIndex("section"));
			String row = cursor.getString(cursor.getColumnIndex("row"));
			String seat = cursor.getString(cursor.getColumnIndex("seat"));

			// Joins the non-empty pickup parts with commas and then drops the trailing comma. For
			// example, "Gate A", null, "12", "" gives "Gate A,12," and then "Gate A,12"; all-empty
			// parts give "".
			StringBuilder locationBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(location))
				locationBuilder.append(location + ",");
			if (!TextUtils.isEmpty(section))
				locationBuilder.append(section + ",");
			if (!TextUtils.isEmpty(row))
				locationBuilder.append(row + ",");
			if (!TextUtils.isEmpty(seat))
				locationBuilder.append(seat + ",");
			if (locationBuilder.length() > 0)
				locationBuilder.deleteCharAt(locationBuilder.length() - 1);

			pickLocationView.setText(locationBuilder.toString());

			String dropLocation = cursor.getString(cursor.getColumnIndex("drop_off_location_name"));
			String dropSection = cursor.getString(cursor.getColumnIndex("drop_off_section_name"));
			String dropRow = cursor.getString(cursor.getColumnIndex("drop_off_row"));
			String dropSeat = cursor.getString(cursor.getColumnIndex("drop_off_seat"));

			// Same joining rule for the drop-off parts.
			StringBuilder dropLocationBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(dropLocation))
				dropLocationBuilder.append(dropLocation + ",");
			if (!TextUtils.isEmpty(dropSection))
				dropLocationBuilder.append(dropSection + ",");
			if (!TextUtils.isEmpty(dropRow))
				dropLocationBuilder.append(dropRow + ",");
			if (!TextUtils.isEmpty(dropSeat))
				dropLocationBuilder.append(dropSeat + ",");
			if (dropLocationBuilder.length() > 0)
				dropLocationBuilder.deleteCharAt(dropLocationBuilder.length() - 1);
			dropLocationView.setText(dropLocationBuilder.toString());

			assignedToView.setText(cursor.getString(cursor.getColumnIndex("assignedTo")));
			personReportingView.setText(cursor.getString(cursor.getColumnIndex("person_reporting")));
			String notes = cursor.getString(cursor.getColumnIndex("notes"));
			// Notes are treated as HTML and rendered as styled text; a null note leaves the view
			// as it was.
			if (notes != null)
				notesView.setText(Html.fromHtml(notes));
		}

		// Every openDatabase call here is paired with closeDatabase, after the cursor is closed.
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();

	}

	private void setFromIdIfWeb(int createById, String user)
	{
		if(user.equals("WEB"))
		{
			fromId = createById;
		}
	}

	/**
	 * Maps 0 to new, 1 to dispatched and 2 to completed; any other code shows an empty string.
	 */
	private String statusLabel(int status)
	{
		String requestStatus = "";
		switch (status)
		{
			case 0:
				requestStatus = getString(R.string.status_label_new);
				break;
			case 1:
				requestStatus = getString(R.string.status_label_dispatched);
				break;
			case 2:
				requestStatus = getString(R.string.status_label_completed);
				break;
		}
		return requestStatus;
	}

	/**
	 * Reads in order: from_id, REQUEST_ID, req_id, the chat flag and the due flag. If req_id is
	 * missing, getString throws after fromId and requestId are set, so both flags stay false. If
	 * extra_params is not valid JSON, nothing is set. getArguments must be non-null.
	 */
	private void readArguments()
	{
		String extras = getArguments().getString("extra_params");
		try
		{
			extraParams = new JSONObject(extras);
			fromId = extraParams.optInt("from_id");
			requestId = getArguments().getLong("REQUEST_ID", 0);
			requestKey = extraParams.getString("req_id");
			callFromChat = getArguments().getBoolean("call_from_chat_view_or_group_manager",false);
			requestDue  = getArguments().getBoolean("request_due",false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void loadContactId()
	{
		// Resolves fromId into the chat contact id needed by the reply and respond buttons.
		contactId = AppUtils.getWebUserName(getActivity(), fromId);
	}


	/**
	 * Reports the recorded action, or null, to the host. Any exception from the callback is
	 * printed, so the dismissal itself still completes.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		try
		{
			callback.onStringReceived(action);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Every branch that closes the dialog sets action before dismiss, so onDismiss reports the
	 * right choice.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnDismissRequestPopUp:
			{
				action = "Dismiss";
				getDialog().dismiss();
				break;
			}
			// The dialog is dismissed first. When the app is ready, a PUSH_NOTIFICATION_RECEIVED
			// broadcast goes out. The navigation is posted with zero delay, so it runs after this
			// click returns.
			case R.id.btnViewRequestPopUp:
			{
				action = "View";
				getDialog().dismiss();

				if(AppHelper.isAppReady(getActivity()))
				{
					Intent intent = new Intent("PUSH_NOTIFICATION_RECEIVED");
					broadcastManager.sendBroadcast(intent);
				}

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent;
						// Before the app is ready, the request details screen opens directly.
						// Otherwise the dashboard opens with fragment code 902. Either screen gets
						// the request id and the raw extra_params, and the host activity is then
						// finished.
						if(!AppHelper.isAppReady(v.getContext()))
							intent = new Intent(v.getContext(), ActRequestDetailsPage.class);
						else
						{
							intent = new Intent(v.getContext(), ActTabletDashboard.class);
							intent.putExtra("FRAGMENT_TO_REPLACE", 902);
						}

						intent.putExtra("notification", 1);
						intent.putExtra("extra_params", extraParams.toString());
						intent.putExtra("REQUEST_ID", requestId);
						startActivity(intent);
						getActivity().finish();
					}
				}, 0);
				break;
			}
			case R.id.btnReplyReqeustPopUp:
			{
				// Reply needs a known contact. Without one, the user gets an update-contact alert
				// and the dialog stays open with action unchanged.
				if (!TextUtils.isEmpty(contactId))
				{
					action = "Reply";
					getDialog().dismiss();

					// When the app is ready, the host finishes here, before the runnable. When it
					// is not, the runnable finishes it after starting the chat, so both paths end
					// the host once.
					if(AppHelper.isAppReady(getActivity()))
					{
						getActivity().finish();
						Intent intent = new Intent("PUSH_NOTIFICATION_RECEIVED");
						broadcastManager.sendBroadcast(intent);
					}

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent;
							if(!AppHelper.isAppReady(v.getContext()))
							{
								intent = new Intent(v.getContext(), ActMessageThread.class);
							}
							else
							{
								// FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running
								// dashboard forward instead of stacking a new one, and code 905
								// selects the fragment to show.
								intent = new Intent(v.getContext(), ActTabletDashboard.class);
								intent.putExtra("FRAGMENT_TO_REPLACE", 905);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

							}
							intent.putExtra( "SENDER_CHAT_ID",contactId); //the chat id of the user you are chatting with
							intent.putExtra( "SENDER_NAME", userSession.getDeviceName());
							// Started through hostContext, the activity captured in onAttach, and
							// not through the fragment.
							hostContext.startActivity(intent);

							if(!AppHelper.isAppReady(getActivity()))
							{
								getActivity().finish();
							}

						}
					}, 0);
				}
				else
					AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.alert_update_contact));
				break;
			}
			case R.id.btnRespondReqeustPopUp:
			{
				// Respond does not dismiss here. The dialog stays open while the template picker
				// runs under request code 1000, and closes only in onActivityResult.
				if (!TextUtils.isEmpty(contactId))
				{
					action = "Respond";
					Intent intent = new Intent(getActivity(), ISSRespondTemplates.class);
					intent.putExtra("RESPOND_TEMPLATE_KEY", "REQUEST");
					startActivityForResult(intent, 1000);
				}
				else
					AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.alert_update_contact));
				break;
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the picker saves a response and closes the dialog. A cancelled
		// pick leaves the dialog open, with action already set to "Respond".
		if (requestCode == 1000)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				ARespondTemplate respondTemplate = (ARespondTemplate) data.getSerializableExtra("RESPOND_TEMPLATE");
				saveRespondTemplate(respondTemplate);
				getDialog().dismiss();
			}
		}
	}

	/**
	 * Builds a message row tied to this request (module 1) and addressed to contactId from this
	 * device's chat id. Name and type fields are left empty and the row is inserted with is_sync
	 * 1. The event, facility, request id and number come from loadRequestDetails, so they are null
	 * if no request row was found.
	 */
	private void saveRespondTemplate(ARespondTemplate templateItem)
	{
		ContentValues contentValues = new ContentValues();

		contentValues.put("message", templateItem.getContent());
		contentValues.put("account", extraParams.optString("account_id"));
		contentValues.put("user_id", fromId);

		contentValues.put("device_id", extraParams.optString("to_id"));
		contentValues.put("device_name", userSession.getDeviceName());

		contentValues.put("event_id", eventId);
		contentValues.put("facility_id", facilityId);
		contentValues.put("view_status", 0);

		// Destination
		contentValues.put("to_id", contactId);
		contentValues.put("to_name", "");
		contentValues.put("to_type", "");
		// Destination

		// SOURCE
		contentValues.put("from_id", userSession.getChatId());
		contentValues.put("from_name", userSession.getDeviceUsername());
		contentValues.put("from_type", "");
		// SOURCE

		contentValues.put("module", 1); // module =1 for Request
		contentValues.put("module_prim_id", requestPrimId);
		contentValues.put("module_prim_no", requestNumber);
		contentValues.put("created_on", AppUtils.currentTimestamp());

		contentValues.put("is_sync", 1);

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.insert("assigned_to_respond", null, contentValues);
		DatabaseManager.getInstance().closeDatabase();

		new AssignedMessageSync(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}
}
