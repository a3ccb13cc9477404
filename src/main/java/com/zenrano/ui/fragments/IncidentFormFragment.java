/*
 * Drives the department and incident-type pickers of an incident form, filling both from the local
 * SQLite database for the facility held in preferences. setupAdapters must run first, since it
 * creates the incident-type adapter and the preferences that every load reads. showIncident then
 * loads departments into incidentTypeSpinner, restores a saved department and incident type when
 * editing, and attaches a listener that reloads incident types whenever a real department is
 * picked. Incident types go into the incidentTypes list that departmentSpinner shows through
 * incidentTypeAdapter. validateAndFill checks both pickers against the configured field settings
 * and then copies the chosen ids and names into the incident data.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrano.adapters.EntitySpinnerAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.entity.IncidentTypeEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class IncidentFormFragment extends BaseFragment {


    /**
     * Built in onAttach; shows both the incident-type protocol text and the validation messages.
     */
    DialogHelper alertHelper;
    protected PrefsStore preferences;
    AIncidentData incidentData;
    protected Spinner incidentTypeSpinner;
    private EntitySpinnerAdapter incidentTypeAdapter;
    protected Spinner departmentSpinner;
    protected TextView departmentLabel;
    protected TextView incidentTypeLabel;
    protected LinearLayout departmentContainer;
    protected LinearLayout incidentTypeContainer;
    private String incidentTypeLabelText, departmentLabelText;

    /**
     * Told of a chosen incident type by onIncidentTypeChosen, except on the one call that
     * notifyOnSelect suppresses.
     */
    private IncidentTypeListener listener;
    /**
     * One-shot flag: showIncident clears it when it restores a saved incident type, so the next
     * real choice skips the listener and sets the flag back to true.
     */
    private boolean notifyOnSelect = true;
    /**
     * Backing list of incidentTypeAdapter, which departmentSpinner shows; after each load index 0
     * is the "-1" placeholder, so spinner positions index this list directly.
     */
    private ArrayList<Entity> incidentTypes = new ArrayList<>();
    /**
     * Backing list of the adapter on incidentTypeSpinner; loadDepartments puts the "-1"
     * placeholder at index 0, so position 0 means no department.
     */
    private ArrayList<Entity> departments = new ArrayList<>();
    /**
     * One-shot flag that suppresses the protocol dialog for a restored incident type;
     * onIncidentTypeChosen sets it back to true on every call.
     */
    private boolean showProtocolOnSelect = true;
    /**
     * True only while a non-placeholder item is chosen; validateAndFill reads them when the
     * matching field is mandatory.
     */
    private boolean departmentSelected=false,incidentTypeSelected=false;
    /**
     * Settings of type "WHAT" keyed by field key; applyFieldSettings replaces the map, and the
     * lookups below allow it to be null.
     */
    private HashMap<String, AFieldSetting> fieldSettings = new HashMap<>();

    /**
     * Default label texts from resources; applyFieldSettings may replace them, and they are reused
     * in the placeholder names and validation messages.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        alertHelper = new DialogHelper(activity);
        incidentTypeLabelText = getString(R.string.label_incident_type);
        departmentLabelText = getString(R.string.label_department);
    }

    /**
     * Runs only while the fragment is added, so getActivity() is non-null; the adapter wraps the
     * same incidentTypes list that loadIncidentTypes refills, which is why a reload only needs
     * notifyDataSetChanged.
     */
    protected void setupAdapters() {
        if (isAdded()) {

            incidentTypeAdapter = new EntitySpinnerAdapter(getActivity(), R.id.text1, incidentTypes);
            departmentSpinner.setAdapter(incidentTypeAdapter);


            preferences = new PrefsStore(getActivity());
            // Applying the settings here sets the labels before any list is loaded, so the
            // placeholders built later use the configured names.
            applyFieldSettings();
        }
    }

    /**
     * The protocol dialog opens only when its text is non-empty and showProtocolOnSelect has not
     * been cleared by a restore.
     */
    public void onIncidentTypeChosen(boolean fromSpinner, IncidentTypeEntity entity) {
        if (showProtocolOnSelect && !TextUtils.isEmpty(entity.getProtocolToHandleDevice())) {
            alertHelper.showMessageDialog(entity.getProtocolToHandleDevice());
        }
        // Reset at once, so a restore silences only the first call that follows it.
        showProtocolOnSelect = true;
        if (entity.getIncident_id()=="-1")
        {
            incidentTypeSelected=false;
        }
        else {
            // A real type marks the field as chosen; when notifyOnSelect is false the listener is
            // skipped this once and the flag is turned back on.
            incidentTypeSelected=true;
            if (notifyOnSelect) {
                if (listener != null)
                    listener.onIncidentTypeSelected(entity);
            } else {
                notifyOnSelect = true;
            }
        }
    }


    /**
     * Prepares fragment to edit a incident
     *
     * @param incident incident whose data is to be edited
     */
    public void showIncident(AIncidentData incident) {

        // incident is null for a new incident, which takes the branch at the end instead of the
        // restore steps.
        this.incidentData = incident;
        // The department list is rebuilt before an adapter wraps it, so spinner positions match
        // list indexes.
        loadDepartments();
        incidentTypeSpinner.setAdapter(new EntitySpinnerAdapter(getActivity(), R.id.text1, departments));
        // Cleared so that a listener from an earlier call does not react while the new list and
        // selection are put in place.
        incidentTypeSpinner.setOnItemSelectedListener(null);
        if (incidentData != null) {
            // Departments are matched by id ignoring case; the match also loads that department's
            // incident types, which the search below needs, e.g. dept_assignto_id "12" found at
            // index 3 selects position 3 and loads the types for "12".
            if (AppUtils.hasValue(incidentData.dept_assignto_id)) {
                for (int i = 0; i < departments.size(); i++) {
                    DepartmentEntity entity = (DepartmentEntity) departments.get(i);
                    if (entity.getId().equalsIgnoreCase(incidentData.dept_assignto_id)) {
                        incidentTypeSpinner.setSelection(i);
                        departmentSelected=true;
                        loadIncidentTypes(entity.getId());
                        break;
                    }
                }
            }
            // Searches whatever incidentTypes holds now: the list just loaded, or what an earlier
            // load left when no department matched.
            if (AppUtils.hasValue(incidentData.incident_type)) {
                for (int i = 0; i < incidentTypes.size(); i++) {
                    IncidentTypeEntity incidentType = (IncidentTypeEntity) incidentTypes.get(i);
                    if (incidentType.incident_id.equalsIgnoreCase(incidentData.incident_type)) {
                        // Both flags are cleared so that restoring a saved type neither pops the
                        // protocol dialog nor notifies the listener; setSelection(i, false) skips
                        // the animation.
                        showProtocolOnSelect = false;
                        
                        departmentSpinner.setSelection(i, false);
                        incidentTypeSelected=true;
                        notifyOnSelect = false;

                        break;

                    }
                }
            }
            // Attached for every edited incident, whether or not it has an incident_type.
            incidentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes departments; picking the "-1" placeholder only
                        // clears departmentSelected and keeps the incident types loaded before.
                        DepartmentEntity entity = (DepartmentEntity) departments.get(position);
                        if (!entity.getId().equalsIgnoreCase("-1")) {
                            departmentSelected=true;
                            loadIncidentTypes(entity.getId());
                        }
                        else
                            departmentSelected=false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        }
        // New incident: index 0 is the placeholder that loadDepartments adds, so incident types
        // are loaded for the id "-1", which also refreshes the incident-type adapter.
        if (incidentData==null){

            if (departments != null && departments.size() > 0) {

                DepartmentEntity entity = (DepartmentEntity) departments.get(0);
                loadIncidentTypes(entity.getId());
            }
            incidentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    DepartmentEntity entity = (DepartmentEntity) departments.get(position);
                    if (!entity.getId().equalsIgnoreCase("-1")) {
                        departmentSelected=true;
                        loadIncidentTypes(entity.getId());
                    }
                    else
                        departmentSelected=false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }



    /**
     * A label is replaced only when its setting has a non-empty display name; the text is stored
     * untrimmed but shown trimmed. Called from setupAdapters and from validateAndFill, so labels
     * and messages follow the current settings.
     */
    public void applyFieldSettings() {


             fieldSettings = AFieldSetting.getFieldSettingByType("WHAT");


        //Department
        if (fieldSettings!=null && fieldSettings.containsKey("WHAT_DEPARTMENT") && fieldSettings.get("WHAT_DEPARTMENT").getFiledDisplayName() != null && fieldSettings.get("WHAT_DEPARTMENT").getFiledDisplayName().length() > 0) {

            departmentLabelText = fieldSettings.get("WHAT_DEPARTMENT").getFiledDisplayName();
            departmentLabel.setText(departmentLabelText.trim());
        }
        if (fieldSettings!=null && fieldSettings.containsKey("WHAT_INCIDENT_TYPE") && fieldSettings.get("WHAT_INCIDENT_TYPE").getFiledDisplayName() != null && fieldSettings.get("WHAT_INCIDENT_TYPE").getFiledDisplayName().length() > 0) {

            incidentTypeLabelText = fieldSettings.get("WHAT_INCIDENT_TYPE").getFiledDisplayName();
            incidentTypeLabel.setText(incidentTypeLabelText.trim());
        }

    }


    /**
     * Checks run in a fixed order and stop at the first failure, which shows one message, returns
     * false and leaves incidentData untouched; e.g. a department at position 2 with the incident
     * type still at 0 fails the third check with the incident-type label.
     */
    public boolean validateAndFill(AIncidentData incidentData) {

        applyFieldSettings();
        // incidentTypeSpinner holds the departments, so position 0 is the department placeholder;
        // this check applies whether or not the field is mandatory.
        if ((incidentTypeSpinner.getSelectedItemPosition() == 0)) {
            alertHelper.showMessageDialog(departmentLabelText + getString(R.string.validation_is_required));
            return false;
        }
        if (fieldSettings!=null && fieldSettings.containsKey("WHAT_DEPARTMENT") && fieldSettings.get("WHAT_DEPARTMENT").isMandetory() && !departmentSelected) {
            alertHelper.showMessageDialog(departmentLabelText + getString(R.string.validation_is_required));
            return false;
        }
        // departmentSpinner holds the incident types, so position 0 here is the incident-type
        // placeholder.
        if ((departmentSpinner.getSelectedItemPosition() == 0)) {
            alertHelper.showMessageDialog(incidentTypeLabelText + getString(R.string.validation_is_required));
            return false;
        }
        if (fieldSettings!=null && fieldSettings.containsKey("WHAT_INCIDENT_TYPE")  && fieldSettings.get("WHAT_INCIDENT_TYPE").isMandetory() && !incidentTypeSelected) {
            alertHelper.showMessageDialog(incidentTypeLabelText + getString(R.string.validation_is_required));
            return false;
        }

        // Reached only after all four checks pass.
        copySelectionsTo(incidentData);
        return true;
    }


    /**
     * Spinner positions index the lists directly; -1 is AdapterView.INVALID_POSITION when nothing
     * is selected. Only the department name and id and the incident name, type id and
     * fan_conduct_related are copied; a placeholder at position 0 would copy the id "-1".
     */
    public void copySelectionsTo(AIncidentData incidentData) {
        if (isAdded()) {
            if (incidentTypeSpinner.getSelectedItemPosition() != -1) {
                DepartmentEntity entity = (DepartmentEntity) departments.get(incidentTypeSpinner.getSelectedItemPosition());
                incidentData.dept_assignto_name = entity.getDepartment();
                incidentData.dept_assignto_id = entity.getId();
            }

            if (departmentSpinner.getSelectedItemPosition() != -1) {
                IncidentTypeEntity entity = (IncidentTypeEntity) incidentTypes.get(departmentSpinner.getSelectedItemPosition());

                incidentData.incident_name = entity.incidentName;
                incidentData.incident_type = entity.incident_id;
                incidentData.fan_conduct_related = entity.fan_conduct_related;

            }
        }
    }
    /**
     * Errors are printed and leave departments as it stood when the exception was thrown;
     * closeDatabase in finally balances openDatabase.
     */
    private void loadDepartments() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String query = "select facility_map.department_id,dept.department_name,dept.icon from department_facility_map AS facility_map left join department as dept on facility_map.department_id=dept.department_id where deleted_status=0  AND ims_status=1 and facility_map.facility_id="+preferences.getFacilityId();
            departments.clear();

            // The placeholder goes first so that position 0 means nothing chosen, with a name
            // built from the select prefix and departmentLabelText.
            DepartmentEntity entityNew = new DepartmentEntity();
            entityNew.setId("-1");
            entityNew.setDepartment(getResources().getString(R.string.select_label)+departmentLabelText);
            departments.add(entityNew);
            Cursor cursor = db.rawQuery(query, null);
            // The count check protects the do-while, so an empty result adds nothing after the
            // placeholder.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    DepartmentEntity entity = new DepartmentEntity();
                    // Columns 0 and 1 are department_id and department_name; the icon column is
                    // selected but not read.
                    entity.setId(cursor.getString(0));
                    entity.setDepartment(cursor.getString(1));
                     departments.add(entity);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }


    /**
     * Works in two queries: the type ids linked to the department are joined into a comma list,
     * then the types in that list are read for the current facility; e.g. ids 4, 7 and 9 give
     * "4,7,9" and so "in (4,7,9)".
     */
    private void loadIncidentTypes(String departmentId) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            Cursor cursorIncidentDept = db.rawQuery(
                    "select incident_type_id from incidentTypeDept where department_id=?",
                    new String[]{departmentId}
            );
            StringBuilder builder = new StringBuilder();
            if (cursorIncidentDept.moveToFirst()) {
                do {
                    // The last id gets no comma, so the list has no trailing separator.
                    if (cursorIncidentDept.isLast()){
                        builder.append(cursorIncidentDept.getString(0));
                    }else {
                        builder.append(cursorIncidentDept.getString(0) + ",");
                    }

                } while (cursorIncidentDept.moveToNext());

            }
            String incidentTypeIDs= builder.toString();
            cursorIncidentDept.close();
            // DISTINCT folds repeated rows that the facility-map join could yield for one type.
            cursor = db.rawQuery(
                    "SELECT DISTINCT " +
                            "inc.incident_type_id, " +
                            "inc.incident_name, " +
                            "inc.icon, " +
                            "inc.last_updated_on, " +
                            "inc.deleted_status, " +
                            "inc.show_device, " +
                            "inc.ims_status, " +
                            "inc.protocol_status," +
                            "inc.protocol_device, " +
                            "inc.fan_conduct_related," +
                            "inc.alcohol_related," +
                            "inc.customer_complaint," +
                            "inc.priority_id " +
                            "FROM incidentType AS inc " +
                            "LEFT JOIN  incident_type_facility_map AS incf ON inc.incident_type_id=incf.incident_type_id " +
                            "WHERE inc.incident_type_id in (" +
                            incidentTypeIDs +
                            ") " +
                            "AND inc.deleted_status='0' " +
                            "AND inc.ims_status='1'  " +
                            "AND incf.facility_id =?",
                    new String[]{String.valueOf(preferences.getFacilityId())}
            );


            // The list is cleared and the placeholder added on every load; with no rows, only the
            // placeholder stays.
            incidentTypes.clear();
            IncidentTypeEntity placeholder = new IncidentTypeEntity();
            placeholder.incident_id = "-1";
            placeholder.incidentName = getResources().getString(R.string.select_label)+incidentTypeLabelText;
            incidentTypes.add(placeholder);
            if (cursor.moveToFirst()) {
                do {
                    IncidentTypeEntity entity = new IncidentTypeEntity();
                    entity.incident_id = cursor.getString(0);
                    // Later columns are read by name, the first two by position.
                    entity.setProtocolToHandleDevice(cursor.getString(cursor.getColumnIndex("protocol_device")));
                    entity.incidentName = cursor.getString(1);
                    entity.fan_conduct_related = cursor.getString(cursor.getColumnIndex("fan_conduct_related"));
                    entity.alcohol_related = cursor.getString(cursor.getColumnIndex("alcohol_related"));
                    entity.customer_complaint = cursor.getString(cursor.getColumnIndex("customer_complaint"));
                    entity.priority_id = cursor.getString(cursor.getColumnIndex("priority_id"));
                    incidentTypes.add(entity);
                } while (cursor.moveToNext());

            }
            cursorIncidentDept.close();
            cursor.close();
        } catch (Exception ex) {
            // On failure incidentTypes may be empty, partly filled or unchanged, depending on
            // where the exception was thrown.
            ex.printStackTrace();
        } finally {
            // Closes the second cursor on every path, including after an exception.
            if (cursor != null) cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Runs even after a failed load; it needs the adapter created by setupAdapters.
        incidentTypeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared cleanup runs only after the framework's own teardown.
        CleanupHelper.cleanup();
    }

    public void setListener(IncidentTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host; gets a chosen incident type whose selection was not suppressed.
     */
    public interface IncidentTypeListener {
        public void onIncidentTypeSelected(IncidentTypeEntity entity);
    }

}
