/*
 * Shows and edits an incident's four status timestamps (created, dispatched, on scene, closed) and
 * its list of resolutions. Field settings of type "INCIDENT_STATUS" decide which label and value
 * pairs are visible, what their captions say and which are mandatory, and applying them re-binds
 * the held incident. bindIncident copies the incident's date strings into Date fields and view
 * text and tags, and the date pickers and the resolution picker change those same fields. validate
 * checks the fields stage by stage and only then calls fillIncident to write them back into the
 * incident. The Date fields, the view tags and the resolutions list are the state that all of
 * these paths share.
 */
package com.zenrano.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenrano.activities.ActResolution;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.models.Incidents;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.util.IncidentHelper;
import com.zenrano.views.DateTimePickerDialog;

import org.apache.commons.lang3.SerializationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class IncidentStatusFragment extends BaseFragment {
    protected TextView createdView;
    protected TextView dispatchedView;
    protected TextView onsceneView;
    protected TextView closedView;
    protected TextView resolutionView;
    protected TextView createdLabel;
    protected TextView dispatchedLabel;
    protected TextView onsceneLabel;
    protected TextView closedLabel;
    protected TextView resolutionLabel;
    /**
     * Working copy of the selected resolutions: a clone made in bindIncident or the list returned
     * by the picker activity. It stays null until one of these sets it, and fillIncident copies it
     * into the incident.
     */
    ArrayList<ResolutionEntity> resolutions;
    /**
     * A null date means the stage has no value. Each value view's tag holds the name of whoever
     * set its date, and fillIncident writes that name back.
     */
    private Date createdDate, dispatchedDate, onsceneDate, closedDate;
    /**
     * Last incident given to bindIncident, kept so applyStatusSettings can re-bind it after the
     * labels change.
     */
    private AIncidentData incident;
    /**
     * Keyed by setting key, e.g. "INCIDENT_STATUS_CREATED". It starts empty, so validate sees no
     * keys before settings load, and every lookup guards against the map becoming null after a
     * reload.
     */
    private HashMap<String, AFieldSetting> statusSettings = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Supplies the device name used by the pickers and fillIncident, and the login type
        // checked in bindIncident.
        settings = new PrefsStore(getActivity());
    }

    /**
     * A refresh only reloads the settings, and through applyStatusSettings that also re-binds the
     * current incident.
     */
    protected void refresh() {

        // Load setting options
        loadStatusSettings();
    }

    /**
     * Load status setting fields
     */
    public void loadStatusSettings() {
        // Get the status setting options for the incident
        statusSettings = AFieldSetting.getFieldSettingByType("INCIDENT_STATUS");

        // Applied immediately so visibility and captions follow the new map.
        applyStatusSettings();
    }

    /**
     * Apply the status settings on screen
     */
    protected void applyStatusSettings() {
        // Views and resources are only touched while the fragment is attached. Otherwise nothing
        // changes and the incident is not re-bound.
        if (isAdded()) {
            // Fields shown on the device get their labels, the others are hidden

            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_CREATED") && statusSettings.get("INCIDENT_STATUS_CREATED").isShowOnDevice()) {
                // All five blocks follow the same rule. A pair is visible only when its key is
                // present and isShowOnDevice is true, and a null map or missing key hides both
                // views. The caption is replaced only when the display name has a value, and a
                // mandatory field gets the required marker rendered through Html.fromHtml.
                AFieldSetting setting = statusSettings.get("INCIDENT_STATUS_CREATED");
                createdLabel.setVisibility(View.VISIBLE);
                createdView.setVisibility(View.VISIBLE);
                if (AppUtils.hasValue(setting.getFiledDisplayName())) {
                    if (setting.isMandetory()) {
                        createdLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(setting.getFiledDisplayName())));
                    } else {
                        createdLabel.setText(setting.getFiledDisplayName());
                    }
                }
            } else {
                // GONE removes the pair from the layout. validate then skips only the mandatory
                // check for this stage; the future and ordering checks still run on any date the
                // fragment holds.
                createdLabel.setVisibility(View.GONE);
                createdView.setVisibility(View.GONE);
            }

            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_DISPATCH") && statusSettings.get("INCIDENT_STATUS_DISPATCH").isShowOnDevice()) {
                AFieldSetting setting = statusSettings.get("INCIDENT_STATUS_DISPATCH");
                dispatchedLabel.setVisibility(View.VISIBLE);
                dispatchedView.setVisibility(View.VISIBLE);
                if (AppUtils.hasValue(setting.getFiledDisplayName())) {
                    if (setting.isMandetory()) {
                        dispatchedLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(setting.getFiledDisplayName())));
                    } else {
                        dispatchedLabel.setText(setting.getFiledDisplayName());
                    }
                }
            } else {
                dispatchedLabel.setVisibility(View.GONE);
                dispatchedView.setVisibility(View.GONE);
            }

            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_ONSCENE") && statusSettings.get("INCIDENT_STATUS_ONSCENE").isShowOnDevice()) {
                AFieldSetting setting = statusSettings.get("INCIDENT_STATUS_ONSCENE");
                onsceneLabel.setVisibility(View.VISIBLE);
                onsceneView.setVisibility(View.VISIBLE);
                if (AppUtils.hasValue(setting.getFiledDisplayName())) {
                    if (setting.isMandetory()) {
                        onsceneLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(setting.getFiledDisplayName())));
                    } else {
                        onsceneLabel.setText(setting.getFiledDisplayName());
                    }
                }
            } else {
                onsceneLabel.setVisibility(View.GONE);
                onsceneView.setVisibility(View.GONE);
            }

            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_CLOSED") && statusSettings.get("INCIDENT_STATUS_CLOSED").isShowOnDevice()) {
                AFieldSetting setting = statusSettings.get("INCIDENT_STATUS_CLOSED");
                closedLabel.setVisibility(View.VISIBLE);
                closedView.setVisibility(View.VISIBLE);
                if (AppUtils.hasValue(setting.getFiledDisplayName())) {
                    if (setting.isMandetory()) {
                        closedLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(setting.getFiledDisplayName())));
                    } else {
                        closedLabel.setText(setting.getFiledDisplayName());
                    }
                }
            } else {
                closedLabel.setVisibility(View.GONE);
                closedView.setVisibility(View.GONE);
            }

            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_RESOLUTION") && statusSettings.get("INCIDENT_STATUS_RESOLUTION").isShowOnDevice()) {
                AFieldSetting setting = statusSettings.get("INCIDENT_STATUS_RESOLUTION");
                resolutionLabel.setVisibility(View.VISIBLE);
                resolutionView.setVisibility(View.VISIBLE);
                if (AppUtils.hasValue(setting.getFiledDisplayName())) {
                    if (setting.isMandetory()) {
                        resolutionLabel.setText(Html.fromHtml(AppUtils.appendRequiredMarker(setting.getFiledDisplayName())));
                    } else {
                        resolutionLabel.setText(setting.getFiledDisplayName());
                    }
                    // The resolution value gets a prompt made of the select label plus the field's
                    // display name. showResolutionText replaces this prompt whenever a resolution
                    // list is bound.
                    resolutionView.setText(appContext.getResources().getString(R.string.select_label) + setting.getFiledDisplayName());
                }
            } else {
                resolutionLabel.setVisibility(View.GONE);
                resolutionView.setVisibility(View.GONE);
            }

            // Bound after the captions and prompt so that stored values overwrite the default
            // texts set above.
            if (incident != null)
                bindIncident(incident);
        }
    }


    /**
     * Helper function to show created date time picker dialog
     */
    protected void showCreatedDatePicker() {
        // The picker opens at the current created date, which may be null. Cancelling changes
        // nothing. Choosing a date stores it, shows the formatted text and tags the view with this
        // device's name, so fillIncident records this device as the one that set it.
        new DateTimePickerDialog(getActivity(), createdDate,
                new DateTimePickerDialog.DateTimeResultListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onDateTimeSelected(Date d, String displayDate) {
                        createdDate = d;
                        createdView.setText(displayDate);
                        createdView.setTag(settings.getDeviceName());
                    }
                }).show();
    }

    /**
     * Helper function to show dispatched date time picker dialog
     */
    protected void showDispatchedDatePicker() {
        // Same flow as the created picker, applied to the dispatched date and its view.
        new DateTimePickerDialog(getActivity(), dispatchedDate,
                new DateTimePickerDialog.DateTimeResultListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onDateTimeSelected(Date d, String displayDate) {
                        dispatchedDate = d;
                        dispatchedView.setText(displayDate);
                        dispatchedView.setTag(settings.getDeviceName());
                    }
                }).show();
    }

    /**
     * Helper function to show onscene date time picker dialog
     */
    protected void showOnsceneDatePicker() {
        // Same flow as the created picker, applied to the on-scene date and its view.
        new DateTimePickerDialog(getActivity(), onsceneDate,
                new DateTimePickerDialog.DateTimeResultListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onDateTimeSelected(Date d, String displayDate) {
                        onsceneDate = d;
                        onsceneView.setText(displayDate);
                        onsceneView.setTag(settings.getDeviceName());
                    }
                }).show();
    }

    /**
     * Helper function to show closed date time picker dialog
     */
    protected void showClosedDatePicker() {
        // Same flow as the created picker, applied to the closed date and its view.
        new DateTimePickerDialog(getActivity(), closedDate,
                new DateTimePickerDialog.DateTimeResultListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onDateTimeSelected(Date d, String displayDate) {
                        closedDate = d;
                        closedView.setText(displayDate);
                        closedView.setTag(settings.getDeviceName());
                    }
                }).show();
    }

    /**
     * Open the resolution picker with the current selection
     */
    protected void openResolutionPicker() {
        // The incident id is sent as a string only when an incident is bound. The current
        // selection is sent as well and may be null.
        Intent i = new Intent(getActivity(), ActResolution.class);
        if (incident != null)
            i.putExtra("_ID", "" + incident._id);

        i.putExtra("SELECTED_RESOLUTION", resolutions);
        // Request code 112 is matched again in onActivityResult.
        startActivityForResult(i, 112);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 for request 112 is taken; any other result keeps the current
        // selection. The returned "resolution" extra replaces the whole list. If that extra is
        // absent, resolutions becomes null and the view text stays unchanged.
        if (requestCode == 112 && resultCode == 1) {
            resolutions = (ArrayList) data.getSerializableExtra("resolution");
            showResolutionText();
        }
    }

    /**
     * Joins the resolutions with commas and appends "-count" to an option only when its count is
     * above zero. Example: A with count 2 and B with count 0 build "A-2,B,", which is trimmed to
     * "A-2,B". An empty list clears the view, and a null list leaves it unchanged.
     */
    private void showResolutionText() {
        if (resolutions != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (ResolutionEntity option : resolutions) {
                if (option.getHowManyTimes() > 0)
                    stringBuilder
                            .append(option.getResolution() + "-" + option.getHowManyTimes());
                else
                    stringBuilder.append(option.getResolution());
                stringBuilder.append(",");
            }
            String values = stringBuilder.toString();

            // The check against endsWith means lastIndexOf here finds the single trailing
            // separator.
            if (values.endsWith(",")) {
                values = values.substring(0, values.lastIndexOf(","));
            }
            resolutionView.setText(values);
        }
    }

    /**
     * Bind the model to view controls
     */
    public void bindIncident(AIncidentData incident) {

        // While detached, the incident is not even stored, so applyStatusSettings cannot re-bind
        // it later.
        if (getActivity() != null) {
            this.incident = incident;

            // Each stage is restored only when its stored string is a valid date. Otherwise the
            // Date field and view keep their earlier values, for example from a previous bind or a
            // picker.
            if (AppUtils.hasValidDate(incident.createdby)) {
                createdDate = IncidentHelper.parseDateTime(incident.createdby);
                createdView.setText(ApplicationSettings.getDateTimeByDeviceSettings(getActivity(), incident.createdby, incident.createdby));
                // The tag keeps the stored author's name, so saving again preserves it unless a
                // picker replaces it with the device name.
                createdView.setTag(incident.createdby_name);
            }

            if (AppUtils.hasValidDate(incident.dispatched)) {
                dispatchedDate = IncidentHelper.parseDateTime(incident.dispatched);
                dispatchedView.setText(ApplicationSettings.getDateTimeByDeviceSettings(getActivity(), incident.dispatched, incident.dispatched));
                dispatchedView.setTag(incident.dispatched_by);
            }

            if (AppUtils.hasValidDate(incident.onscene)) {
                onsceneDate = IncidentHelper.parseDateTime(incident.onscene);
                onsceneView.setText(ApplicationSettings.getDateTimeByDeviceSettings(getActivity(), incident.onscene, incident.onscene));
                onsceneView.setTag(incident.onscene_by);
            }

            if (AppUtils.hasValidDate(incident.closed)) {
                closedDate = IncidentHelper.parseDateTime(incident.closed);
                closedView.setText(ApplicationSettings.getDateTimeByDeviceSettings(getActivity(), incident.closed, incident.closed));
                closedView.setTag(incident.closed_by);
            }
            if (incident.resolutions != null) {
                // Cloned so that changes made through the picker do not reach the incident's own
                // list until fillIncident copies them.
                resolutions = SerializationUtils.clone(incident.resolutions);
                showResolutionText();
            }


            // For any login type other than "admin", all five value views are disabled when the
            // incident is not assigned to this device. Nothing in this class enables them again.
            // Long.parseLong throws NumberFormatException if the id is not numeric.
            if (!TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
                Incidents incidents = new Incidents();
                if (incident != null && !incidents.isIncidentAssignedToDevice(context, Long.parseLong(incident._id))) {
                    createdView.setEnabled(false);
                    dispatchedView.setEnabled(false);
                    onsceneView.setEnabled(false);
                    closedView.setEnabled(false);
                    resolutionView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Validate the data
     */
    public boolean validate(AIncidentData incident) {

        // While detached, this returns true with no checks and no fill. Each stage runs its
        // mandatory check, then its future-date check, then its ordering checks. The first failure
        // shows one dialog and returns false, and fillIncident is skipped.
        if (getActivity() != null) {

            // Check created field
            // First check the date option is selected
            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_CREATED") && statusSettings.get("INCIDENT_STATUS_CREATED").isShowOnDevice()) {
                // The mandatory rule applies only while the stage is shown on the device.
                if (statusSettings.get("INCIDENT_STATUS_CREATED").isMandetory() && createdDate == null) {
                    String Message = statusSettings.get("INCIDENT_STATUS_CREATED").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }
            }

            // Now check the value is not greater than the current date time
            if (createdDate != null && ApplicationSettings.isGreaterThanCurrentDate(createdDate)) {
                String Message = fieldName("INCIDENT_STATUS_CREATED", createdLabel) + " " + getString(R.string.validation_current_date);
                DialogHelper dialogHelper = new DialogHelper(
                        getActivity());
                dialogHelper.showMessageDialog(Message);
                return false;
            }

            // Check dispatched
            // Need to repeat the steps
            // First check the date option is selected
            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_DISPATCH") && statusSettings.get("INCIDENT_STATUS_DISPATCH").isShowOnDevice()) {
                if (statusSettings.get("INCIDENT_STATUS_DISPATCH").isMandetory() && dispatchedDate == null) {
                    String Message = statusSettings.get("INCIDENT_STATUS_DISPATCH").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }
            }

            if (dispatchedDate != null) {
                // Now check the value is not greater than the current date time
                if (ApplicationSettings.isGreaterThanCurrentDate(dispatchedDate)) {
                    String Message = fieldName("INCIDENT_STATUS_DISPATCH", dispatchedLabel) + " " + getString(R.string.validation_current_date);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }


                // It must not be before the created date
                if (createdDate != null) {
                    // Date.after is strict, so equal times pass. Created 10:00 with dispatched
                    // 10:00 is accepted, while created 10:05 with dispatched 10:00 is rejected.
                    if (createdDate.after(dispatchedDate)) {
                        DialogHelper dialogHelper = new DialogHelper(
                                getActivity());
                        dialogHelper.showMessageDialog(getString(R.string.validation_date_larger));
                        return false;
                    }
                }
            }

            // Check onscene
            // Need to repeat the steps
            // First check the date option is selected
            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_ONSCENE") && statusSettings.get("INCIDENT_STATUS_ONSCENE").isShowOnDevice()) {

                if (statusSettings.get("INCIDENT_STATUS_ONSCENE").isMandetory() && onsceneDate == null) {
                    String Message = statusSettings.get("INCIDENT_STATUS_ONSCENE").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }
            }

            if (onsceneDate != null) {
                // Now check the value is not greater than the current date time
                if (ApplicationSettings.isGreaterThanCurrentDate(onsceneDate)) {
                    String Message = fieldName("INCIDENT_STATUS_ONSCENE", onsceneLabel) + " " + getString(R.string.validation_current_date);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }

                // It must not be before the dispatch date
                if (dispatchedDate != null) {
                    // On scene is compared with dispatched and with created separately, so created
                    // is still checked when there is no dispatched date.
                    if (dispatchedDate.after(onsceneDate)) {
                        DialogHelper dialogHelper = new DialogHelper(
                                getActivity());
                        dialogHelper.showMessageDialog(getString(R.string.validation_date_larger));
                        return false;
                    }
                }

                // It must not be before the created date
                if (createdDate != null) {
                    if (createdDate.after(onsceneDate)) {
                        DialogHelper dialogHelper = new DialogHelper(
                                getActivity());
                        dialogHelper.showMessageDialog(getString(R.string.validation_date_larger));
                        return false;
                    }
                }
            }
            // Check closed
            // Need to repeat the steps
            // First check the date option is selected
            if (statusSettings != null && statusSettings.containsKey("INCIDENT_STATUS_CLOSED") && statusSettings.get("INCIDENT_STATUS_CLOSED").isShowOnDevice()) {
                if (statusSettings.get("INCIDENT_STATUS_CLOSED").isMandetory() && closedDate == null) {
                    String Message = statusSettings.get("INCIDENT_STATUS_CLOSED").getFiledDisplayName() + getString(R.string.validation_is_mandatory);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }
            }

            if (closedDate != null) {
                // Now check the value is not greater than the current date time
                if (ApplicationSettings.isGreaterThanCurrentDate(closedDate)) {
                    String Message = statusSettings.get("INCIDENT_STATUS_CLOSED").getFiledDisplayName() + " " + getString(R.string.validation_current_date);
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }

                // It must not be before the onscene date
                if (onsceneDate != null) {
                    // Closed must not be earlier than any earlier stage that has a date. Each
                    // comparison uses the same strict ordering message.
                    if (onsceneDate.after(closedDate)) {
                        DialogHelper dialogHelper = new DialogHelper(
                                getActivity());
                        dialogHelper.showMessageDialog(getString(R.string.validation_date_larger));
                        return false;
                    }
                }

                // It must not be before the dispatch date
                if (dispatchedDate != null) {
                    if (dispatchedDate.after(closedDate)) {
                        DialogHelper dialogHelper = new DialogHelper(
                                getActivity());
                        dialogHelper.showMessageDialog(getString(R.string.validation_date_larger));
                        return false;
                    }
                }

                // It must not be before the created date
                if (createdDate != null) {
                    if (createdDate.after(closedDate)) {
                        DialogHelper dialogHelper = new DialogHelper(
                                getActivity());
                        dialogHelper.showMessageDialog(getString(R.string.validation_date_larger));
                        return false;
                    }
                }
                // If closed date is set then a resolution must be selected
                String Message = getString(R.string.validation_please_select_resolution, fieldName("INCIDENT_STATUS_RESOLUTION", resolutionLabel));
                if (resolutions == null || (resolutions != null && resolutions.size() == 0)) {
                    DialogHelper dialogHelper = new DialogHelper(
                            getActivity());
                    dialogHelper.showMessageDialog(Message);
                    return false;
                }
            } else if (resolutions != null && resolutions.size() > 0) {
                // The reverse rule: resolutions without a closed date are rejected, and the user
                // is asked for the closed date.
                String Message = getString(R.string.validation_please_select_date, fieldName("INCIDENT_STATUS_CLOSED", closedLabel));
                DialogHelper dialogHelper = new DialogHelper(
                        getActivity());
                dialogHelper.showMessageDialog(Message);
                return false;
            }
            // Update the model data
            fillIncident(incident);
        }


        // Everything is fine
        return true;
    }

    /**
     * Writes only the stages whose Date is set, formatted by IncidentHelper; stages without a date
     * keep the incident's old values. incident_status ends at the highest stage present because
     * later blocks overwrite it. Example: with created and on scene set but dispatched null, the
     * status ends at "2".
     */
    public void fillIncident(AIncidentData incident) {
        if (isAdded()) {
            if (createdDate != null) {
                incident.createdby = IncidentHelper.formatDateTime(createdDate);
                incident.incident_status = "0";
                // The tag holds either the name restored by bindIncident or the device name set by
                // a picker. When there is no tag, this device's name is used.
                if (createdView.getTag() != null) {
                    incident.createdby_name = createdView.getTag().toString();
                } else {
                    incident.createdby_name = settings.getDeviceName();
                }

            }

            if (dispatchedDate != null) {
                incident.dispatched = IncidentHelper.formatDateTime(dispatchedDate);
                if (dispatchedView.getTag() != null)
                    incident.dispatched_by = dispatchedView.getTag().toString();
                else
                    incident.dispatched_by = settings.getDeviceName();
                incident.incident_status = "1";
            }

            if (onsceneDate != null) {
                incident.incident_status = "2";
                incident.onscene = IncidentHelper.formatDateTime(onsceneDate);
                if (onsceneView.getTag() != null)
                    incident.onscene_by = onsceneView.getTag().toString();
                else
                    incident.onscene_by = settings.getDeviceName();

            }

            if (closedDate != null) {
                incident.closed = IncidentHelper.formatDateTime(closedDate);

                if (closedView.getTag() != null)
                    incident.closed_by = closedView.getTag().toString();
                else
                    incident.closed_by = settings.getDeviceName();
                incident.incident_status = "3";
            }

            // The incident's list is cleared and refilled in place with a clone, so
            // incident.resolutions must be non-null here. A null working list leaves the
            // incident's list untouched.
            if (resolutions != null) {
                incident.resolutions.clear();
                incident.resolutions.addAll(SerializationUtils.clone(resolutions));
            }
        }
    }

    /**
     * Display name of a status field, falling back to the label text when it has no setting.
     */
    private String fieldName(String key, TextView label) {
        // Uses the setting's display name when the map has this key, and otherwise the caption
        // currently shown on the label.
        AFieldSetting setting = statusSettings != null ? statusSettings.get(key) : null;
        return setting != null ? setting.getFiledDisplayName() : label.getText().toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the shared cleanup after the fragment's own destroy handling.
        CleanupHelper.cleanup();
    }
}
