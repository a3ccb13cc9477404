/*
 * Shows one incident from the local SQLite database as an alert dialog and passes the user's
 * choice back to the hosting activity. onCreate reads the arguments and their JSON "extra_params",
 * loads field settings and works out the chat id used for replies. onCreateDialog then finds the
 * views, applies field settings to labels, trims the buttons and fills in values through
 * loadIncident. Each button records pendingAction, which onDismiss hands to the activity's
 * StringListener. Respond first opens a template picker and, on success, stores a row in
 * assigned_to_respond and starts a sync before the dialog closes.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.activities.ActEditIncident;
import com.zenrano.activities.ActIncidentDetail;
import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.activities.ISSRespondTemplates;
import com.zenrano.callback.StringListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.ARespondTemplate;
import com.zenrano.entity.DevicesEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.sync.AssignedMessageSync;
import com.zenrano.util.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog fragment is its own click listener for all four buttons, so onClick tells them apart
 * by view id.
 */
public class IncidentPopupFragment  extends BaseAppFragment implements View.OnClickListener{

	/**
	 * Set in onAttach from the hosting activity, so that activity must implement StringListener or
	 * the cast there throws ClassCastException.
	 */
	private StringListener listener;
	/**
	 * One of "View", "Reply", "Respond" or "Dismiss", set just before the dialog closes; it stays
	 * null if the dialog is closed any other way, such as a back press while logged out, and
	 * onDismiss then reports null.
	 */
	private String pendingAction;
    /**
     * Local _id of the incidents row, from the "incident_id" argument (default 0); loadIncident
     * builds it into its SQL WHERE clause.
     */
    protected long incidentId;
    private boolean callFromChat = false;

    private PrefsStore session;

    // Text Views
    private TextView incidentTypeView, statusView, locationView, priorityView, personReportingView, assignedToView;
    private TextView notesView;
    private TextView assignedToLabel,incidentTypeLabel,locationLabel,priorityLabel,personReportingLabel,assignedToPopUpLabel,statusLabel;
    private LinearLayout incidentTypeLayout,locationLayout,priorityLayout,personReportingLayout,assignedToLayout,statusLayout;
    /**
     * Id of the sender. readArguments sets it to 0 when from_type is 1 and to from_id otherwise;
     * loadIncident later replaces it with createdby_id for incidents created from "WEB". That
     * replacement happens after resolveTargetChatId has run, so it changes only the user_id stored
     * by insertRespondRecord.
     */
    private int fromId = 0;
    private String facilityId;
    private JSONObject params;
    /**
     * Copied from the incident's events column and stored as event_id in a respond record.
     */
    private int eventCount = 0;
    private int messageType = -1;
    /**
     * Incident number from the incident_id column; the "0000" default remains if no incident row
     * is found.
     */
    private String incidentCode = "0000";
    /**
     * Value of the incident's id column, which is separate from the local _id held in incidentId;
     * stored as module_prim_id.
     */
    private String incidentRowId = "";
    /**
     * Keyed by field_name_key; onCreate replaces it with loadFieldSettings() before any label is
     * bound.
     */
    private HashMap<String,AFieldSetting> fieldSettings = new HashMap<String,AFieldSetting>();
    /**
     * Chat id that Reply and Respond send to; while it is empty, both buttons show an
     * update-contact notice instead.
     */
    private String targetChatId ="";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the activity as the receiver of pendingAction when the dialog is dismissed.
        this.listener = (StringListener) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new PrefsStore(getActivity());
        // Must come before resolveTargetChatId, which reads the params and fromId set here.
        readArguments();
        // Starts non-cancellable; onCreateDialog sets the final value from the login state.
        setCancelable(false);
        fieldSettings = loadFieldSettings();
        resolveTargetChatId();
    }

    /**
     * Fills the value views for incidentId and stores the id, code, event count and facility that
     * insertRespondRecord needs, so it must run after onCreateDialog has found the views.
     */
    private void loadIncident() {
        DatabaseManager dbHelper = DatabaseManager.getInstance();
        SQLiteDatabase database = dbHelper.openDatabase();
        // LEFT JOINs keep the incident even with no location, assignee or priority row, and those
        // columns are then null. GROUP BY incident_id folds several location or assignee rows into
        // one, taking those values from one row of the group. incident_type joins name and
        // department, for example "Fall[Security]".
        Cursor cursor = database
                .rawQuery(
                        "SELECT I.id,I.incident_id,I.events,I.facility_id,I.createdby_id,I.created_from,I.incident_name||'['||I.department||']'as incident_type,I.incident_status,I.person_reporting,I.notes_narrative ,IL.location_name,IL.section_name,IL.row,IL.seat,IA.assignedto_name,P.priority from incidents as I LEFT JOIN LocationMap AS IL ON I._id=IL.incident_no LEFT JOIN incident_assigneto AS IA ON I._id=IA.incident_no LEFT JOIN priority AS P ON I.inc_priority=P.priority_id WHERE I._id="
                                + incidentId + " GROUP BY incident_id", null);
        // With no matching row, the views keep their layout text and the fields keep their
        // defaults.
        if (cursor.moveToFirst()) {
            incidentRowId  =  cursor.getString(cursor.getColumnIndex("id"));
            incidentCode =  cursor.getString(cursor.getColumnIndex("incident_id"));
            eventCount =  cursor.getInt(cursor.getColumnIndex("events"));
            facilityId =  cursor.getString(cursor.getColumnIndex("facility_id"));
            setWebSourceId(cursor.getInt(cursor.getColumnIndex("createdby_id")),cursor.getString(cursor.getColumnIndex("created_from")));
            // unescapeHtml4 turns entities such as "&amp;" back into "&" before display.
            incidentTypeView.setText(org.apache.commons.lang3.StringEscapeUtils
                    .unescapeHtml4(cursor.getString(cursor.getColumnIndex("incident_type"))));
            personReportingView.setText(cursor.getString(cursor.getColumnIndex("person_reporting")));
            assignedToView.setText(cursor.getString(cursor.getColumnIndex("assignedto_name")));
            String notes = cursor.getString(cursor.getColumnIndex("notes_narrative"));
            // Notes are stored as HTML and rendered as styled text; a null value is shown as
            // empty.
            notesView.setText(Html.fromHtml(notes != null ? notes : ""));
            String priority = cursor.getString(cursor.getColumnIndex("priority"));
            // A blank priority leaves the view's layout text unchanged.
            if (!TextUtils.isEmpty(priority)) {
                priorityView.setText(priority);
            }

            // Status codes 0 to 3 map to the field settings for created, dispatch, on-scene and
            // closed, and the text shown is that setting's display name. A missing or hidden
            // setting hides the status row, and any other code leaves the row untouched.
            int status = cursor.getInt(cursor.getColumnIndex("incident_status"));
            if (status == 1) {
                applyFieldSetting("INCIDENT_STATUS_DISPATCH",null, statusLayout, statusView);
            } else if (status == 0) {
                applyFieldSetting("INCIDENT_STATUS_CREATED",null, statusLayout, statusView);
            } else if (status == 2) {
                applyFieldSetting("INCIDENT_STATUS_ONSCENE",null, statusLayout, statusView);
            } else if (status == 3) {
                applyFieldSetting("INCIDENT_STATUS_CLOSED",null, statusLayout, statusView);
            }

            String locationName = cursor.getString(cursor.getColumnIndex("location_name"));
            String sectionName = cursor.getString(cursor.getColumnIndex("section_name"));
            String row = cursor.getString(cursor.getColumnIndex("row"));
            String seat = cursor.getString(cursor.getColumnIndex("seat"));

            // Non-empty parts are joined with commas and the trailing comma is removed. For
            // example, location "North Stand", no section, row "12" and seat "7" give "North
            // Stand,12,7,", which is trimmed to "North Stand,12,7".
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(locationName)) {
                stringBuilder.append(locationName+ ",");
            }
            if (!TextUtils.isEmpty(sectionName)) {
                stringBuilder.append(sectionName+ ",");
            }
            if (!TextUtils.isEmpty(row)) {
                stringBuilder.append(row+ ",");
            }

            if (!TextUtils.isEmpty(seat)) {
                stringBuilder.append(seat+ ",");
            }
            if(stringBuilder.length() > 0){
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }

            String actualString  =  stringBuilder.toString();
            locationView.setText(actualString);

        }
        // Closing the cursor and then the manager's database pairs with the openDatabase call
        // above.
        cursor.close();
        dbHelper.closeDatabase();

    }

    /**
     * Only incidents whose created_from is exactly "WEB" overwrite fromId with the creator's id;
     * for all others the value from the arguments stays.
     */
    private void setWebSourceId(int id,String createdFrom){
        if(createdFrom.equals("WEB")){
            fromId=id;
        }

    }

    /**
     * Parses "extra_params" as JSON. For example, {"from_type":2,"from_id":15} gives fromId 15,
     * and from_type 1 forces 0. The other arguments are read inside the same try, so if parsing
     * fails incidentId stays 0, callFromChat false and messageType -1.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        String extraParams = bundle.getString("extra_params");
        try {
            params = new JSONObject(extraParams);
            if(params.optInt("from_type",0)==1) {
                fromId = 0;
            }else{
                // optInt returns 0 when from_id is missing or not a number, which leaves no reply
                // target.
                fromId = params.optInt("from_id");
            }
            incidentId = getArguments().getLong("incident_id", 0);
            callFromChat = getArguments().getBoolean("call_from_chat_view_or_group_manager", false);
            messageType = getArguments().getInt("message_type", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds targetChatId only when fromId is positive. For from_type 2 or 3 it uses a device id:
     * stadium 4 and Android device 15 give "device_4_android_15", and any device type other than
     * "ANDROID" uses "_iphone_". For other types it asks AppUtils for the web user's name.
     */
    private void resolveTargetChatId(){
        if(fromId > 0) {
            int fromType = params.optInt("from_type", 0);
            if (fromType == 2 || fromType == 3) {
                DevicesEntity devicesEntity = new DevicesEntity(params.optInt("from_id", 0));
                String deviceType;
                if(TextUtils.equals(devicesEntity.getDevice_type(),"ANDROID")){
                    deviceType = "_android_";
                }else{
                    deviceType = "_iphone_";
                }
                targetChatId = "device"+"_"+session.getStadiumId()+deviceType+devicesEntity.getId();
            } else {
                targetChatId = AppUtils.getWebUserName(getActivity(), fromId);
            }
        }
    }

        /**
         * Builds the dialog's view tree and returns the dialog. The order of steps matters: views
         * are found first, then labels are bound, buttons are adjusted, and loadIncident fills in
         * the values.
         */
        @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the dialog layout
        final View tv = View.inflate(getActivity(), R.layout.alert_incident_assigened_to, null);
        // Row that holds the action buttons; it is hidden entirely when no user is logged in.
        LinearLayout btnAlertLayout = (LinearLayout) tv.findViewById(R.id.layAlertIncidentAction);

        // If user is not logged in then we should not show the buttons
        if (!session.isLoggedIn()) {
            btnAlertLayout.setVisibility(View.GONE);
        }

        // Text Views
        assignedToLabel = (TextView) tv.findViewById(R.id.txtAssignedToLable);
        incidentTypeView = (TextView) tv.findViewById(R.id.txtIncidentTypeIncidentPopUp);
        statusView = (TextView) tv.findViewById(R.id.txtStatusIncidentPopUp);
        locationView = (TextView) tv.findViewById(R.id.txtLocationIncidentPopUp);
        priorityView = (TextView) tv.findViewById(R.id.txtPriorityIncidentPopUp);
        personReportingView = (TextView) tv.findViewById(R.id.txtPersonReportingIncidentPopUp);
        assignedToView = (TextView) tv.findViewById(R.id.txtAssignedToIncidentpopUp);
        notesView = (TextView) tv.findViewById(R.id.txtNotesIncidentPopUp);

        //Text Views Label
        incidentTypeLabel = (TextView) tv.findViewById(R.id.txtIncidentTypeLableIncidentPopUp);
        locationLabel = (TextView) tv.findViewById(R.id.txtLocationLableIncidentPopUp);
        priorityLabel = (TextView) tv.findViewById(R.id.txtPriorityLableIncidentPopUp);
        personReportingLabel = (TextView) tv.findViewById(R.id.txtPersonReportingLableIncidentPopUp);
        assignedToPopUpLabel = (TextView) tv.findViewById(R.id.txtAssignedToLableIncidentPopUp);
        statusLabel = (TextView) tv.findViewById(R.id.txtStatusLableIncidentPopUp);

        // Layouts
        incidentTypeLayout = (LinearLayout) tv.findViewById(R.id.layoutIncidentTypeIncidentPopUp);
        locationLayout = (LinearLayout) tv.findViewById(R.id.layoutLocationIncidentPopUp);
        priorityLayout = (LinearLayout) tv.findViewById(R.id.layoutPriorityIncidentPopUp);
        personReportingLayout = (LinearLayout) tv.findViewById(R.id.layoutPersonReportingIncidentPopUp);
        assignedToLayout = (LinearLayout) tv.findViewById(R.id.layoutAssignedToIncidentPopUp);
        statusLayout = (LinearLayout) tv.findViewById(R.id.layoutStatusIncidentPopUp);

        // Buttons
        Button btnView = (Button) tv.findViewById(R.id.btnViewIncidentPopUp);
        Button btnReply = (Button) tv.findViewById(R.id.btnReplyIncidentPopUp);
        Button btnRespond = (Button) tv.findViewById(R.id.btnRespondIncidentPopUp);
        Button btnDismiss = (Button) tv.findViewById(R.id.btnDismissIncidentPopUp);

        //Set Custom Click Listeners
        btnView.setOnClickListener(this);
        btnReply.setOnClickListener(this);
        btnRespond.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);

        // Bind Field Labels

        bindFieldLabels();

        // Opened from chat, from_type 1 or from this device itself: only View and Dismiss are offered
        if (callFromChat || (params.has("from_type") && params.optInt("from_type") == 1) ||
                session.getDeviceId().equalsIgnoreCase(params.optString("from_id", ""))) {
            // The heading changes only when the popup was opened from chat with a message type
            // other than 1.
            if(callFromChat && messageType != 1){
                assignedToLabel.setText(getString(R.string.title_incident_notification));
            }
            if (session.isLoggedIn()) {
                btnReply.setVisibility(View.GONE);
                btnRespond.setVisibility(View.GONE);
                // Dismiss is moved to the end of the button row and Respond is taken out of it.
                // With a weight sum of 2, weight 1 for Dismiss and Reply gone (taking no space),
                // View and Dismiss each fill half the row.
                ViewGroup parentView = (ViewGroup) btnDismiss.getParent();
                parentView.removeView(btnDismiss);
                btnAlertLayout.removeView(btnRespond);
                btnAlertLayout.setWeightSum(2);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
                btnDismiss.setLayoutParams(param);
                btnAlertLayout.addView(btnDismiss);
            }
        }
        // Runs after bindFieldLabels and after the button changes; the status setting is applied
        // here, because the status text depends on the incident's row.
        loadIncident();
        ContextThemeWrapper contextTheme = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_DarkActionBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme);
        // Cancelable only while logged out. The DialogFragment's own flag is set as well as the
        // builder's, since the fragment's setting decides whether back or an outside touch closes
        // the dialog.
        if(!session.isLoggedIn()){
            builder.setCancelable(true);
            setCancelable(true);
        }else{
            builder.setCancelable(false);
            setCancelable(false);
        }

        AlertDialog dialog = builder.create();
        // Zero spacing lets the custom layout fill the whole dialog body.
        dialog.setView(tv, 0, 0, 0, 0);

        // Once the row has a width, the listener caps each label at half of it, for example 200 px
        // for a 400 px row, and removes itself: setMaxWidth asks for another layout pass, so a
        // listener left in place would lay the dialog out again on every frame. Passes with
        // width 0 are skipped.
        incidentTypeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(incidentTypeLayout.getWidth() > 0){
                    int width = incidentTypeLayout.getWidth();
                    incidentTypeLabel.setMaxWidth(width / 2);
                    locationLabel.setMaxWidth(width / 2);
                    priorityLabel.setMaxWidth(width / 2);
                    personReportingLabel.setMaxWidth(width / 2);
                    assignedToPopUpLabel.setMaxWidth(width / 2);
                    statusLabel.setMaxWidth(width / 2);
                    incidentTypeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        return dialog;
    }
    /**
     * Static, so it can be used without a fragment instance. It reads every field_settings row
     * whose is_delete is "0". Rows with a blank key are skipped, and for a duplicate key only the
     * first row read is kept.
     */
    public static HashMap<String,AFieldSetting>  loadFieldSettings(){
        //Read the Text for Fields
        HashMap<String,AFieldSetting> fieldSettings = new HashMap<String,AFieldSetting>();
        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase sqLiteDatabase = dbManager.openDatabase();
        Cursor cursor = sqLiteDatabase.query("field_settings", null, "is_delete=?", new String[]{"0"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                AFieldSetting fieldSettingsrow = AFieldSetting.parseCursor(cursor);
                if(AppUtils.hasValue(fieldSettingsrow.field_name_key) && !fieldSettings.containsKey(fieldSettingsrow.field_name_key)) {
                    fieldSettings.put(fieldSettingsrow.field_name_key, fieldSettingsrow);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbManager.closeDatabase();
        return  fieldSettings;
    }



    /**
     * Sets each row's label to the setting's display name plus a colon, for example "Location:",
     * and hides rows whose setting is missing or turned off; the status row is handled in
     * loadIncident instead.
     */
    private void bindFieldLabels(){
        applyFieldSetting("WHAT_INCIDENT_TYPE",incidentTypeLabel,incidentTypeLayout,null);
        applyFieldSetting("WHERE_LOCATION", locationLabel, locationLayout, null);
        applyFieldSetting("WHEN_PRIORITY", priorityLabel, priorityLayout, null);
        applyFieldSetting("WHERE_PERSON_REPORTING", personReportingLabel, personReportingLayout, null);
        applyFieldSetting("WHAT_ASSIGNED_TO", assignedToPopUpLabel, assignedToLayout, null);

    }
    /**
     * The row view is hidden when the key is missing or isShowOnDevice is false. When the setting
     * is shown but its display name is blank, the view's visibility is left as it was. textView
     * gets the name with a colon, and setViewText gets the bare name.
     */
    private void applyFieldSetting(String fieldName, TextView textView,View view, TextView setViewText){
        if(fieldSettings.containsKey(fieldName) && fieldSettings.get(fieldName).isShowOnDevice() ) {
            AFieldSetting fieldSetting = fieldSettings.get(fieldName);
            if(AppUtils.hasValue(fieldSetting.getFiledDisplayName())) {
                view.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(fieldSetting.getFiledDisplayName() +":");
                }
                if(setViewText != null) {
                    setViewText.setText(fieldSetting.getFiledDisplayName());
                }

            }
        }else{
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Each branch sets pendingAction before dismissing, because dismissing calls onDismiss, which
     * reports the action straight away.
     */
    @Override
    public void onClick(final View view) {
        switch(view.getId()){
            case R.id.btnViewIncidentPopUp:

                pendingAction = "View";
                // The handler below posts with a delay of 0, so the intent is built and started
                // only after this click and the dismissal have finished.
                getDialog().dismiss();
                if(AppHelper.isAppReady(getActivity())) {
                    broadcastManager.sendBroadcast(new Intent("PUSH_NOTIFICATION_RECEIVED"));
                }
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                Intent viewIncidentIntent;
                                if(!AppHelper.isAppReady(view.getContext())) {
                                    // When the app is not ready, the setting picks the editable
                                    // incident screen (value 1) or the read-only detail screen;
                                    // when it is ready, the dashboard opens fragment 901.
                                    if(session.getIsBasedOnImsFieldSetting()==1) {
                                        viewIncidentIntent = new Intent(view.getContext(), ActEditIncident.class);
                                    }else{
                                        viewIncidentIntent = new Intent(view.getContext(),ActIncidentDetail.class);
                                    }
                                }else {
                                    // Show inside the tablet dashboard
                                    viewIncidentIntent = new Intent(view.getContext(), ActTabletDashboard.class);
                                    viewIncidentIntent.putExtra("FRAGMENT_TO_REPLACE", 901);
                                }
                                viewIncidentIntent.putExtra("notification", 1);
                                viewIncidentIntent.putExtra("DB_ID", "" + incidentId);
                                // Passes the original JSON on so the target screen gets the same
                                // sender and account data.
                                viewIncidentIntent.putExtra("extra_params", params.toString());
                                startActivity(viewIncidentIntent);
                                getActivity().finish();
                            }
                        },
                        0);

                break;
            case R.id.btnReplyIncidentPopUp:
                if(!TextUtils.isEmpty(targetChatId)) {
                    pendingAction = "Reply";
                    getDialog().dismiss();
                    // When the app is ready, the host activity is finished at once and the
                    // dashboard is told of the notification; otherwise the host is finished only
                    // after the message thread starts.
                    if(AppHelper.isAppReady(getActivity())) {
                        getActivity().finish();
                        broadcastManager.sendBroadcast(new Intent("PUSH_NOTIFICATION_RECEIVED"));
                    }
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    Intent i;
                                    if(!AppHelper.isAppReady(view.getContext())) {
                                         i = new Intent(view.getContext(), ActMessageThread.class);
                                    }else {
                                        // Show inside the tablet dashboard
                                        i = new Intent(view.getContext(), ActTabletDashboard.class);
                                        // 905 selects the dashboard fragment used for the chat
                                        // thread.
                                        i.putExtra("FRAGMENT_TO_REPLACE", 905);
                                    }
                                    i.putExtra("SENDER_CHAT_ID", targetChatId);
                                    i.putExtra("SENDER_NAME", session.getDeviceName());
                                    context.startActivity(i);
                                    if(!AppHelper.isAppReady(getActivity())) {
                                        getActivity().finish();
                                    }
                                }
                            },
                            0);
                }else{
                    AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.alert_update_contact));
                }
                break;
            // Does not dismiss yet: the dialog stays open until the template picker returns
            // RESULT_OK to onActivityResult with request code 1000.
            case R.id.btnRespondIncidentPopUp:
                if(!TextUtils.isEmpty(targetChatId)) {
                    pendingAction = "Respond";
                    Intent activityRespond = new Intent(getActivity(), ISSRespondTemplates.class);
                    activityRespond.putExtra("RESPOND_TEMPLATE_KEY", "INCIDENT");
                    startActivityForResult(activityRespond, 1000);
                }else{
                    AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name), getString(R.string.alert_update_contact));
                }
                break;
            case R.id.btnDismissIncidentPopUp:
                pendingAction = "Dismiss";
                getDialog().dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Exceptions from the listener are caught and printed, so dismissal still completes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            listener.onStringReceived(pendingAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the dialog open so the user can choose another button.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            ARespondTemplate aRespondTemplate = (ARespondTemplate) data.getSerializableExtra("RESPOND_TEMPLATE");
            insertRespondRecord(aRespondTemplate);
            getDialog().dismiss();
        }
    }

    /**
     * Saves a reply to the incident sender, using the template's text, into assigned_to_respond.
     * to_id is targetChatId and from_id is this device's chat id; module 0 with module_prim_id and
     * module_prim_no ties the row to this incident.
     */
    private void insertRespondRecord(ARespondTemplate template) {
        ContentValues cv = new ContentValues();
        cv.put("message", template.getContent());
        cv.put("account", params.optString("account_id"));
        cv.put("user_id", fromId);
        cv.put("device_id", params.optString("to_id"));
        cv.put("device_name", session.getDeviceName());
        cv.put("event_id", eventCount);
        cv.put("facility_id", facilityId);
        cv.put("view_status", 0);

        cv.put("to_id", targetChatId);
        cv.put("to_name", "");
        cv.put("to_type", "");

        cv.put("from_id", session.getChatId());
        cv.put("from_name", session.getDeviceUsername());
        cv.put("from_type", "");
        cv.put("module", 0);
        cv.put("module_prim_id", incidentRowId);
        cv.put("module_prim_no", incidentCode);
        cv.put("created_on", AppUtils.currentTimestamp());
        // view_status starts at 0, and is_sync is stored as 1 before the sync below starts.
        cv.put("is_sync", 1);

        DatabaseManager dbManager = DatabaseManager.getInstance();
        SQLiteDatabase sqLiteDatabase = dbManager.openDatabase();
        // Opened and closed through the manager, like every other database access in this class.
        sqLiteDatabase.insert("assigned_to_respond", null, cv);
        dbManager.closeDatabase();

        // Sync Assigned To Respond
        new AssignedMessageSync(getActivity());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // CleanupHelper.cleanup runs after the base class has finished its own destroy handling.
        CleanupHelper.cleanup();
    }


}
