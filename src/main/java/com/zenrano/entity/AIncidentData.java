/*
 * Holds one incident record with its child lists and moves it between the in-memory form, the
 * local SQLite tables and the flat name/value map sent to the server. A new incident is seeded
 * from the device preferences by the Context constructor. saveIncident writes the record and most
 * of its child lists in one transaction, and getIncident reads a row back by its local _id and
 * reloads the child lists from their own tables. For upload, buildFileMap gathers signature and
 * image files and recounts the total_* fields, and getIncidentParam turns scalars and JSON arrays
 * of the children into text fields. Each method that queries the database opens it through
 * DatabaseManager and closes it again before returning.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableString;
import android.text.TextUtils;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.config.AppConstants;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.Logger2;
import com.zenrano.util.TrimmedEqualsBuilder;
import com.zenrano.util.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and are read and written directly by the persistence and upload methods below.
 * Most strings default to empty so that concatenation in getIncidentParam does not turn them into
 * the text null.
 */
public class AIncidentData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Life-cycle codes for an incident. incident_status holds one of them as a decimal string, so
	 * a new incident starts at "0".
	 */
	public static final int CREATED_SATATUS = 0;
	public static final int DISPATCH_STATUS = 1;
	public static final int ON_SCENE_STATUS = 2;
	public static final int CLOSED_STATUS = 3;

	/**
	 * _id is the local row key of the incidents table and the key the child tables use. id and
	 * incident_id are stored in columns of the same name. getIncidentParam sends these three under
	 * the keys id, incident_id and incident_number respectively.
	 */
	public String _id = "";
	public String id = "";
	public String incident_id = "";
	public String device_name;
	public String device_id;
	public String stadium_id;
	public String incident_name = "";
	public String events;
	public String incident_type = "";
	public String incident_status = "";
	public String dept_assignto_id = "";
	public String dept_assignto_name = "";
	/**
	 * getMaxIncidentId counts only rows with strike 0, and this default keeps a new incident in
	 * that set.
	 */
	public String strike = "0";
	/**
	 * The Context constructor fills this with the creation time text from getCurrentTime, not with
	 * a person. The creator's name and id go in the next two fields.
	 */
	public String createdby = "";
	public String createdby_name = "";
	public String createdby_id = "";
	public String created_from = "";
	public String dispatched = "";
	public String dispatched_by = "";
	public String onscene = "";
	public String onscene_by = "";
	public String closed = "";
	public String closed_by = "";
	public String facility_id = "";
	public String approved = "";

	public String my_device_id = "";
	public String person_reporting = "";
	public String resolution = "";
	public String device_incident_uniq_id = "";
	public String eventId;
	public String eventMode;
	public String eventMarkerId = "";
	public String eventMarkerName = "";
	public String inc_priority = "";
	public String media;
	public String notes_narrative;

	public String notepad_disclaimer;
	public String ad_agency_incident = "";
	public String ad_call_sign = "";
	public String ad_ticket_no = "";
	public String ad_alcohol_related = "";
	public String ad_customer_complaint = "";
	public String ad_personupdating_name = "";
	public String is_syn = "1";
	public String last_updated_on = "";
	public int read_flag;
	/**
	 * A value of 1 marks a draft. checkForExistStance skips drafts, and for a draft getIncident
	 * loads associated persons by local _id instead of by id.
	 */
	public int is_draft;
	public int draft_prev_State = 0;
	public String assignto_text = "";
	public String assignto_email = "";
	public String fan_conduct_related = "";
	public String ad_signby_name = "";
	public String ad_signature_image = "";
	public String ad_signature_disclaimer = "";
	/**
	 * Stored in the is_ad_sign_sync column and read back with Integer.parseInt.
	 */
	public int isSignSync;
    /**
     * The signature and image counts are strings refreshed by buildFileMap. The exception is
     * total_comment_signature, an int that getCommentArray recounts on every call.
     */
    public String total_witness_signature = "0";

	public String handledby = "";
	public String link_to = "";
	public String assigned_to = "";
    public String total_police_signature = "0";
	public String total_medical_signature = "0";
	public int total_comment_signature = 0;
	public String total_person_signature = "0";
	public String total_person_image = "0";
	public String updated_by = "";
	public String updated_by_id = "";
	public String emailAddresses;
	public String emailSubject;
	public String emailNotes;
	/**
	 * Sub entities
	 */
	public ArrayList<AWhereSectionData> whereSectionDatas = new ArrayList<AWhereSectionData>();
	public ArrayList<ResolutionEntity> resolutions = new ArrayList<ResolutionEntity>();
	public ArrayList<AssociatedPersionEntity> associatedPersonDatas = new ArrayList<AssociatedPersionEntity>();
	public ArrayList<MedicalDetailEntity> medicalDetailsData = new ArrayList<MedicalDetailEntity>();
	public ArrayList<PolicePersonEntity> policeDetailsData = new ArrayList<PolicePersonEntity>();
	public ArrayList<VehicleDetailEntity> vehicleDetailsData = new ArrayList<VehicleDetailEntity>();
	public ArrayList<WitnessDetailEntity> witneesDetailsData = new ArrayList<WitnessDetailEntity>();
    public ArrayList<ACustomFieldValue> customFieldValue = new ArrayList<ACustomFieldValue>();
	// Reported via & comments
	public ArrayList<IncidentReportedVia> reportedVia = new ArrayList<IncidentReportedVia>();
	public ArrayList<AComments> comments = new ArrayList<AComments>();
	public ArrayList<LinkTo> linkTo = new ArrayList<LinkTo>();
	public ArrayList<HandleBy> handleBy = new ArrayList<HandleBy>();
	public ArrayList<AssignToContact> assignToContact = new ArrayList<AssignToContact>();
	public ArrayList<AssignToDevice> assignToDevice = new ArrayList<AssignToDevice>();

	/**
	 * buildFileMap rebuilds this map from scratch and returns this same instance. Its keys take
	 * the form category_signature_N, category_image_N, or the fixed additional_signature_image.
	 */
	public HashMap<String, File> signatureUploadMap = new HashMap<String, File>();

	public ArrayList<AAttachments> attachments = new ArrayList<AAttachments>();


	public AIncidentData() {

	}

	public AIncidentData(AIncidentData data) {

	}

	/**
	 * Seeds a new incident from stored preferences. The device name fills my_device_id,
	 * device_name, createdby_name and updated_by. The device id fills device_id, createdby_id and
	 * updated_by_id, and the event id fills both events and eventId. Status starts at
	 * CREATED_SATATUS, approval follows the auto-approve preference, and a device reported-via
	 * entry is added.
	 */
	public AIncidentData(Context context) {
		PrefsStore pref = new PrefsStore(context);
		my_device_id = pref.getDeviceName();
		device_id = pref.getDeviceId();
		device_name = pref.getDeviceName();
		facility_id = pref.getFacilityId();
		stadium_id = pref.getStadiumId();
		eventId = pref.getEventId();
		events = pref.getEventId();
		eventMode = pref.getEventSystemMode();
		createdby = getCurrentTime();
		createdby_name = pref.getDeviceName();
		incident_status = String.valueOf(CREATED_SATATUS);
		approved = String.valueOf(pref.getAutoApproveIncident());
		device_incident_uniq_id = getIncidentUniqueId(pref);
		person_reporting = pref.getDeviceUsername();
		created_from = "DEVICE";
		createdby_id = pref.getDeviceId();
        reportedVia.add(IncidentReportedVia.getDeviceReportdVia());
		updated_by_id = pref.getDeviceId();
		updated_by = pref.getDeviceName();
	}
	/**
	 * Joins stadium id, current epoch milliseconds and device id with no separator, so stadium
	 * "4", time 1000 and device "7" give "410007". The middle part changes with each millisecond,
	 * so ids from one device differ across creations made at different times.
	 */
	private String getIncidentUniqueId(PrefsStore pref) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(pref.getStadiumId()).append(System.currentTimeMillis()).append(pref.getDeviceId());
		return stringBuilder.toString();
	}

	/**
	 * Flattens the incident into text form fields for upload. Scalars become text through "" +
	 * value, and child lists go in as JSON array strings built by the helper methods below. A
	 * JSONException thrown by any helper that declares it reaches the caller.
	 */
	public HashMap<String, String> getIncidentParam() throws JSONException {
		HashMap<String, String> nvps = new HashMap<String, String>();
		nvps.put("event_marker_id", "" + eventMarkerId);
		nvps.put("event_marker_name", "" + eventMarkerName);
		nvps.put("event_mode", "" + eventMode);
		nvps.put("device_incident_uniq_id", "" + device_incident_uniq_id);
		nvps.put("events", "" + events);
		nvps.put("device_name", "" + device_name);
		nvps.put("device_id", "" + device_id);
		nvps.put("stadium_id", "" + stadium_id);
		nvps.put("incident_name", "" + incident_name);
		nvps.put("id", "" + _id);
		nvps.put("incident_id", "" + id);
		nvps.put("incident_number", "" + incident_id);
		nvps.put("incident_type", "" + incident_type);
		nvps.put("incident_status", "" + incident_status);
		nvps.put("dept_assignto_id", "" + dept_assignto_id);
		nvps.put("dept_assignto_name", "" + dept_assignto_name);
		nvps.put("strike", "" + strike);
		nvps.put("incident_status", "" + incident_status);
		nvps.put("createdby", "" + createdby);
		nvps.put("createdby_name", "" + createdby_name);
		nvps.put("dispatched", "" + dispatched);
		nvps.put("dispatched_by", "" + dispatched_by);
		nvps.put("onscene", "" + onscene);
		nvps.put("onscene_by", "" + onscene_by);
		nvps.put("closed", "" + closed);
		nvps.put("closed_by", "" + closed_by);
		nvps.put("approved", "" + approved);
        // A set narrative is sent with one space ahead of the stored text.
        nvps.put("notes_narrative", notes_narrative == null ? "" : SpannableString.valueOf(" " + notes_narrative).toString());
		nvps.put("notepad_disclaimer", "" + notepad_disclaimer);
		nvps.put("facility_id", "" + facility_id);
		nvps.put("my_device_id", "" + my_device_id);
		nvps.put("person_reporting", "" + person_reporting);
		nvps.put("inc_priority", "" + inc_priority);
		// Each child list is sent as a JSON array string; an empty list gives "[]".
		nvps.put("selected_stadium_area", "" + getSelectedStadiumArray().toString());
		nvps.put("resolution", "" + getResolution().toString());
		nvps.put("assoc_person", "" + getSelectedAssociateArray().toString());
		nvps.put("medical_detail", "" + getSelectedMedicalArray().toString());
		nvps.put("police_detail", "" + getSelectedPoliceArray().toString());
		nvps.put("vehicle_detail", "" + getSelectedVehicleArray().toString());
		nvps.put("witness_details", "" + getSelectedWitnessArray().toString());
		nvps.put("custom_field", "" + getCustomFieldArray().toString());
		// getCommentArray also resets and recounts total_comment_signature. That is why it runs
		// before total_comment_signature is read further down.
		nvps.put("comment_detail", "" + getCommentArray());
		nvps.put("reported_via", "" + getReportedVia());

		nvps.put("handledby", "" + handledby);
		nvps.put("link_to", "" + link_to);
		nvps.put("assigned_to", "" + assigned_to);
		nvps.put("assignto_text", "" + assignto_text);
		nvps.put("assignto_email", "" + assignto_email);
		nvps.put("fan_conduct_related", "" + fan_conduct_related);

		nvps.put("ad_agency_incident", "" + ad_agency_incident);
		nvps.put("ad_call_sign", "" + ad_call_sign);
		nvps.put("ad_ticket_no", "" + ad_ticket_no);
		nvps.put("ad_alcohol_related", "" + ad_alcohol_related);
		nvps.put("ad_customer_complaint", "" + ad_customer_complaint);
		nvps.put("ad_personupdating_name", "" + ad_personupdating_name);
		nvps.put("email_addresses", "" + emailAddresses);
		nvps.put("email_subject", "" + emailSubject);
		nvps.put("email_notes", "" + emailNotes);

		// In this class these counts are recounted only by buildFileMap. Calling it before this
		// method keeps the counts in step with the files being uploaded.
		nvps.put("total_witness_signature", "" + total_witness_signature);
		nvps.put("total_police_signature", "" + total_police_signature);
		nvps.put("total_medical_signature", "" + total_medical_signature);
		nvps.put("total_comment_signature", "" + String.valueOf(total_comment_signature));
		nvps.put("ad_signby_name", "" + ad_signby_name);
		nvps.put("ad_signature_image", "" + ad_signature_image);
		nvps.put("ad_disclaimer", "" + ad_signature_disclaimer);
		nvps.put("total_person_signature", "" + total_person_signature);
		nvps.put("total_person_image", "" + total_person_image);

		// Queries incidentMedia by the local _id and sends 1 when a live media row exists,
		// otherwise 0.
		nvps.put("has_media", "" + isIncidentHasMedia(_id));
		nvps.put("created_by_id", "" + createdby_id);
		nvps.put("updated_by_id", "" + updated_by_id);
		nvps.put("updated_by", "" + updated_by);
		// media is put without concatenation, so a null value stays null until the cleanup loop
		// below.
		nvps.put("media", media);

		// Concatenating a null field yields the text "null". This loop turns both that text and
		// real nulls into empty strings, so a null emailAddresses is sent as "". A field whose
		// actual text is null is blanked the same way.
		for (Map.Entry<String, String> entry : nvps.entrySet()) {
			if (entry.getValue() == null || entry.getValue().equals("null")) {
				entry.setValue("");
			}
		}

		return nvps;
	}
	/**
	 * Builds the comment JSON array and counts the comments that carry a signature, starting from
	 * 0 on each call. For example, three comments with two signatures set the count to 2. An
	 * exception stops the loop and returns the comments gathered so far, instead of failing the
	 * whole parameter build.
	 */
	private String getCommentArray() {
		JSONArray array = new JSONArray();
		total_comment_signature = 0;
		try {
			for (AComments comments : comments) {
				JSONObject jsonObject = comments.getJsonObject();
				array.put(jsonObject);
				if (comments.getSignature() != null) {
					total_comment_signature++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * Each reported-via entry supplies its own JSON object, kept in list order.
	 */
	public String getReportedVia() throws JSONException {
		JSONArray array = new JSONArray();
		for (IncidentReportedVia reportVia : reportedVia) {
			array.put(reportVia.getJSON());
		}
		return array.toString();
	}

	/**
	 * Builds each resolution object from the entity's getters; resolution_count takes the value of
	 * getHowManyTimes.
	 */
	public String getResolution() throws JSONException {
		JSONArray array = new JSONArray();
		for (ResolutionEntity resolution : resolutions) {
			JSONObject obj = new JSONObject();
			obj.put("resolution_id", resolution.getResolution_id());
			obj.put("can_add_multiple", resolution.getCan_add_multiple());
			obj.put("resolution_count", resolution.getHowManyTimes());
			obj.put("resolution_name", resolution.getResolution());
			array.put(obj);
		}
		return array.toString();
	}

	/**
	 * Builds each location entry field by field. A conditions value of 0 is sent as an empty
	 * string and any other value as its decimal text, so 0 reads as unset. normal_lighting and
	 * facility are always sent as text.
	 */
	public String getSelectedStadiumArray() throws JSONException {

		JSONArray array = new JSONArray();
		for (AWhereSectionData sectionData : whereSectionDatas) {
			JSONObject obj = new JSONObject();
			obj.put("section_id", sectionData.section_id);
			obj.put("section_name", sectionData.section_name);
			obj.put("location_id", sectionData.location_id);
			obj.put("location_name", sectionData.location_name);
			obj.put("row", sectionData.row);
			obj.put("seat", sectionData.seat);
			if (sectionData.conditions == 0)
				obj.put("conditions", "");
			else
				obj.put("conditions", "" + sectionData.conditions);
			obj.put("normal_lighting", ""
					+ sectionData.normal_lighting);
			obj.put("facility", "" + sectionData.facility);
			obj.put("obstacles_present", sectionData.obstacles_present);
			array.put(obj);
		}
		return array.toString();
	}

	/**
	 * Each person, medical, police, vehicle and witness entity supplies its own JSON object
	 * through getJSON, and the list order is kept in the array.
	 */
	public String getSelectedAssociateArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (AssociatedPersionEntity personDatas : associatedPersonDatas) {
			JSONObject obj = personDatas.getJSON();
			array.put(obj);
		}
		return array.toString();
	}

	public String getSelectedMedicalArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (MedicalDetailEntity medicalDetail : medicalDetailsData) {
			JSONObject obj = medicalDetail.getJSON();
			array.put(obj);
		}
		return array.toString();
	}

	public String getSelectedPoliceArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (PolicePersonEntity policeData : policeDetailsData) {
			JSONObject obj = policeData.getJSON();
			array.put(obj);
		}
		return array.toString();
	}

	public String getSelectedVehicleArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (VehicleDetailEntity vehicleData : vehicleDetailsData) {
			JSONObject obj = vehicleData.getJSON();
			array.put(obj);
		}
		return array.toString();
	}

	public String getSelectedWitnessArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (WitnessDetailEntity witnessData : witneesDetailsData) {
			JSONObject obj = witnessData.getJSON();
			array.put(obj);
		}
		return array.toString();
	}

	/**
	 * Custom field values are serialised the same way, one JSON object per entry in list order.
	 */
	public String getCustomFieldArray() throws JSONException {
		JSONArray array = new JSONArray();
        for (ACustomFieldValue customFieldValue : this.customFieldValue) {
            array.put(customFieldValue.getJSON());
        }
		return array.toString();
	}

	/**
	 * Collects the files to upload with the incident. Witness, police, medical and additional
	 * signatures come from signatureDir; associated person signatures come from signatureDir and
	 * their photos from imagesDir. A file is included only if its name has a value and the file
	 * exists, and numbering counts only included files. Three witnesses whose second has no file
	 * give witness_signature_1, witness_signature_2 and a total of "2".
	 */
	public HashMap<String, File> buildFileMap() {
		// Clearing first drops the entries from a previous call, so files no longer referenced are
		// not carried into this upload.
		signatureUploadMap.clear();
		// A count is rewritten only when its list is non-empty. With an empty list the earlier
		// count is left unchanged.
		if (witneesDetailsData.size() > 0) {
			int stype = 0;
			for (WitnessDetailEntity witness : witneesDetailsData) {
				if(AppUtils.hasValue(witness.witness_signature_name)) {
					File file = new File(AppConstants.signatureDir
							+ witness.witness_signature_name);
					if (file.exists()) {
						stype++;
						String key = "witness_signature_" + stype;
						signatureUploadMap.put(key, file);
					}
				}
			}
			total_witness_signature = "" + stype;
		}
		if (policeDetailsData.size() > 0) {
			int stype = 0;
			for (PolicePersonEntity police : policeDetailsData) {
				if(AppUtils.hasValue(police.police_signature_name)) {
					File file = new File(AppConstants.signatureDir
							+ police.police_signature_name);
					if (file.exists()) {
						stype++;
						String key = "police_signature_" + stype;
						signatureUploadMap.put(key, file);
					}
				}
			}
			total_police_signature = "" + stype;
		}
		if (medicalDetailsData.size() > 0) {
			int stype = 0;
			for (MedicalDetailEntity mediacl : medicalDetailsData) {
				if(AppUtils.hasValue(mediacl.medical_signature_name)) {
					File file = new File(AppConstants.signatureDir
							+ mediacl.medical_signature_name);

					if (file.exists()) {
						stype++;
						String key = "medical_signature_" + stype;
						signatureUploadMap.put(key, file);
					}
				}
			}
			total_medical_signature = "" + stype;
		}

		// The additional signature needs both a signer name and an image name. It uses a fixed key
		// and has no count field.
		if(AppUtils.hasValue(ad_signby_name) && AppUtils.hasValue(ad_signature_image)) {
			File file = new File(AppConstants.signatureDir
					+ ad_signature_image);
			if (file.exists()) {
				signatureUploadMap.put("additional_signature_image",
						file);
			}
		}

		if (associatedPersonDatas.size() > 0) {
			int personSignature = 0;
			int personImage = 0;
			for (AssociatedPersionEntity associatedPerson : associatedPersonDatas) {
				// A person without a detail entity can still contribute a photo; only the
				// signature check depends on detailEntity.
				if(associatedPerson.detailEntity != null) {
					if (AppUtils.hasValue(associatedPerson.detailEntity.signature_name)) {
						File file = new File(AppConstants.signatureDir + associatedPerson.detailEntity.signature_name);
						if (file.exists()) {
							personSignature++;
							String key = "person_signature_" + personSignature;
							signatureUploadMap.put(key, file);
						}
					}
				}
				if(AppUtils.hasValue(associatedPerson.imageFileName)) {
					File file = new File(AppConstants.imagesDir + associatedPerson.imageFileName);
					if (file.exists()) {
						personImage++;
						String key = "person_image_" + personImage;
						signatureUploadMap.put(key, file);
					}
				}

			}
			total_person_signature = "" + personSignature;
			total_person_image = "" + personImage;
		}

		return signatureUploadMap;
	}


	/**
	 * Formats the current moment as yyyy-MM-dd HH:mm:ss using the device's default time zone and
	 * locale.
	 */
	private String getCurrentTime() {
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dt.format(System.currentTimeMillis());
	}

	/**
	 * Lists every field through reflection, child lists included, so logging it prints the whole
	 * record.
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Maps fields to incidents table columns whose names do not always match. events stores
	 * eventId and event_marker stores eventMarkerName. department and dept_reporting_name both
	 * take dept_assignto_name, and department_id and dept_reporting both take dept_assignto_id.
	 * The *_by fields go into *by_name columns. stadium_id, device_id and the total_* counts are
	 * not stored.
	 */
	public ContentValues getContentvalues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("incident_id", incident_id);
		cv.put("incident_name", incident_name);
		cv.put("incident_status", incident_status);
		cv.put("events", eventId);
		cv.put("facility_id", facility_id);
		cv.put("event_marker", eventMarkerName);
		cv.put("event_marker_id", eventMarkerId);
		Logger2.info("EventSelectionFragment", "getContentvalues: "+eventMarkerId +" name:-"+eventMarkerName);
		cv.put("event_system_mode", eventMode);
		cv.put("inc_priority", inc_priority);
		cv.put("incident_type", incident_type);
		cv.put("approved", approved);
		cv.put("department", dept_assignto_name);
		cv.put("department_id", dept_assignto_id);
		cv.put("dept_reporting", dept_assignto_id);
		cv.put("dept_reporting_name", dept_assignto_name);
		cv.put("person_reporting", person_reporting);
		cv.put("createdby", createdby);
		cv.put("createdby_name", createdby_name);
		cv.put("created_from", created_from);
		cv.put("createdby_id", createdby_id);
		cv.put("dispatched", dispatched);
		cv.put("dispatchedby_name", dispatched_by);
		cv.put("onscene", onscene);
		cv.put("onsceneby_name", onscene_by);
		cv.put("closed", closed);
		cv.put("closedby_name", closed_by);
		cv.put("notes_narrative", notes_narrative);
		cv.put("notepad_disclaimer", notepad_disclaimer);
		cv.put("device_incident_uniq_id", device_incident_uniq_id);
		cv.put("last_updated_on", last_updated_on);
		cv.put("strike", strike);
		cv.put("is_syn", is_syn);

		cv.put("ad_agency_incident", ad_agency_incident);
		cv.put("ad_call_sign", ad_call_sign);
		cv.put("ad_ticket_no", ad_ticket_no);
		cv.put("ad_alcohol_related", ad_alcohol_related);
		cv.put("ad_customer_complaint", ad_customer_complaint);
		cv.put("ad_personupdating_name", ad_personupdating_name);
		cv.put("ad_signby_name", ad_signby_name);
		cv.put("ad_signature_image", ad_signature_image);
		cv.put("ad_disclaimer", ad_signature_disclaimer);
		cv.put("is_ad_sign_sync", isSignSync);
		cv.put("updated_by_id", updated_by_id);
		cv.put("updated_by", updated_by);
        cv.put("email_addresses", emailAddresses);
		cv.put("email_subject", emailSubject);
		cv.put("email_notes", emailNotes);

		cv.put("read_flag", read_flag);
		cv.put("is_draft", is_draft);
		cv.put("draft_prev_State", draft_prev_State);
		cv.put("fan_conduct_related", fan_conduct_related);
		return cv;
	}

	/**
	 * Finds a non-draft local incident whose id equals the given id or whose
	 * device_incident_uniq_id equals the given unique id. It returns that row's local _id, or 0
	 * when nothing matches or the query throws. An empty or "null" unique id is replaced by "-1",
	 * so rows with a blank stored unique id cannot match through the second condition.
	 */
	public static long checkForExistStance(String id, String device_uniq_id) {
		long _id = 0;
		Cursor cursor;
		try {
			cursor = DatabaseManager
					.getInstance()
					.openDatabase()
					.rawQuery(
							"select _id,id from incidents where (id=?"
									+ " or device_incident_uniq_id=?) AND is_draft!=1",
							new String[]{String.valueOf(id), ((TextUtils.isEmpty(device_uniq_id) || TextUtils
											.equals(device_uniq_id, "null")) ? "-1"
											: device_uniq_id)});
			// When several rows match, only the first one returned is used.
			if (cursor.moveToFirst()) {
				_id = cursor.getLong(0);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is released in finally, so a failing query still closes it.
			DatabaseManager.getInstance().closeDatabase();
		}

		return _id;
	}

	/**
	 * Loads the incident whose local _id equals localId, or returns null when no such row exists.
	 * Column names mirror getContentvalues: the events column fills both events and eventId, and
	 * department and department_id fill the dept_assignto fields. The child lists are loaded only
	 * after _id has been read, because their loaders key on it.
	 */
	public static AIncidentData getIncident(String localId) {
		AIncidentData data = null;
		Cursor cursor;
		cursor = DatabaseManager.getInstance().openDatabase()
				.rawQuery("select * from incidents where _id=?", new String[]{String.valueOf(localId)});
		if (cursor != null && cursor.moveToFirst()) {
			data = new AIncidentData();

			data.incident_id = cursor.getString(cursor
					.getColumnIndex("incident_id"));
			data.id = cursor.getString(cursor.getColumnIndex("id"));
			data._id = cursor.getString(cursor.getColumnIndex("_id"));
			data.device_incident_uniq_id = cursor.getString(cursor
					.getColumnIndex("device_incident_uniq_id"));
			data.facility_id = cursor.getString(cursor
					.getColumnIndex("facility_id"));
			data.eventMarkerName = cursor.getString(cursor
					.getColumnIndex("event_marker"));
			data.eventMarkerId = cursor.getString(cursor
					.getColumnIndex("event_marker_id"));
			data.eventMode = cursor.getString(cursor
					.getColumnIndex("event_system_mode"));
			data.events = cursor.getString(cursor.getColumnIndex("events"));
			data.eventId = cursor.getString(cursor.getColumnIndex("events"));

			data.inc_priority = cursor.getString(cursor
					.getColumnIndex("inc_priority"));
			data.incident_name = cursor.getString(cursor
					.getColumnIndex("incident_name"));
			data.incident_type = cursor.getString(cursor
					.getColumnIndex("incident_type"));
			data.incident_status = cursor.getString(cursor
					.getColumnIndex("incident_status"));
			data.dept_assignto_id = cursor.getString(cursor
					.getColumnIndex("department_id"));
			data.dept_assignto_name = cursor.getString(cursor
					.getColumnIndex("department"));
			data.strike = cursor.getString(cursor.getColumnIndex("strike"));
			data.createdby = cursor.getString(cursor
					.getColumnIndex("createdby"));
			data.createdby_name = cursor.getString(cursor
					.getColumnIndex("createdby_name"));

			data.created_from = cursor.getString(cursor
					.getColumnIndex("created_from"));
			data.createdby_id = cursor.getString(cursor
					.getColumnIndex("createdby_id"));
			data.dispatched = cursor.getString(cursor
					.getColumnIndex("dispatched"));
			data.dispatched_by = cursor.getString(cursor
					.getColumnIndex("dispatchedby_name"));
			data.onscene = cursor.getString(cursor.getColumnIndex("onscene"));
			data.onscene_by = cursor.getString(cursor
					.getColumnIndex("onsceneby_name"));
			data.closed = cursor.getString(cursor.getColumnIndex("closed"));
			data.closed_by = cursor.getString(cursor
					.getColumnIndex("closedby_name"));
			data.approved = cursor.getString(cursor.getColumnIndex("approved"));
			data.notes_narrative = cursor.getString(cursor
					.getColumnIndex("notes_narrative"));
			data.notepad_disclaimer = cursor.getString(cursor
					.getColumnIndex("notepad_disclaimer"));
			data.person_reporting = cursor.getString(cursor
					.getColumnIndex("person_reporting"));
			data.updated_by = cursor
					.getString(cursor.getColumnIndex("updated_by"));
			data.updated_by_id = cursor.getString(cursor
					.getColumnIndex("updated_by_id"));

			data.ad_agency_incident = cursor.getString(cursor
					.getColumnIndex("ad_agency_incident"));
			data.ad_call_sign = cursor.getString(cursor
					.getColumnIndex("ad_call_sign"));
			data.ad_ticket_no = cursor.getString(cursor
					.getColumnIndex("ad_ticket_no"));
			data.ad_alcohol_related = cursor.getString(cursor
					.getColumnIndex("ad_alcohol_related"));
			data.ad_customer_complaint = cursor.getString(cursor
					.getColumnIndex("ad_customer_complaint"));
			data.ad_personupdating_name = cursor.getString(cursor
					.getColumnIndex("ad_personupdating_name"));
			data.ad_signby_name = cursor.getString(cursor
					.getColumnIndex("ad_signby_name"));
			data.ad_signature_image = cursor.getString(cursor
					.getColumnIndex("ad_signature_image"));
			data.ad_signature_disclaimer = cursor.getString(cursor
					.getColumnIndex("ad_disclaimer"));
			// is_ad_sign_sync is read as text and parsed, so the column must hold a decimal
			// integer.
			data.isSignSync = Integer.parseInt(cursor.getString(cursor.getColumnIndex("is_ad_sign_sync")));
            data.emailAddresses = cursor.getString(cursor.getColumnIndex("email_addresses"));
			data.emailSubject = cursor.getString(cursor.getColumnIndex("email_subject"));
			data.emailNotes = cursor.getString(cursor.getColumnIndex("email_notes"));

			data.last_updated_on = cursor.getString(cursor
					.getColumnIndex("last_updated_on"));
			data.read_flag = cursor.getInt(cursor.getColumnIndex("read_flag"));
			data.is_draft = cursor.getInt(cursor.getColumnIndex("is_draft"));
			data.draft_prev_State = cursor.getInt(cursor
					.getColumnIndex("draft_prev_State"));
			data.fan_conduct_related = cursor.getString(cursor.getColumnIndex("fan_conduct_related"));
			//sub entities
			data.whereSectionDatas.addAll(AWhereSectionData.getWhereSectionData(data._id));
			//Resolution
			data.resolutions.addAll(ResolutionEntity.getResolutionData(data._id));
			//Associate person
			if (data.is_draft != 1 && AppUtils.hasValue(data.id)) {
				data.associatedPersonDatas.addAll(AssociatedPersionEntity.getAssociatedV2(null, data.id));
			} else {
				data.associatedPersonDatas.addAll(AssociatedPersionEntity.getAssociatedV2(data._id, null));
			}
			//Medical detail
			data.medicalDetailsData.addAll(MedicalDetailEntity.getMedicalDetail(data._id));
			//Police Detail
			data.policeDetailsData.addAll(PolicePersonEntity.getPoliceDetail(data._id));
			//Vehicle detail
			data.vehicleDetailsData.addAll(VehicleDetailEntity.getVehicalDetail(data._id));
			//Witness detail
			data.witneesDetailsData.addAll(WitnessDetailEntity.getWitnessDetail(data._id));
			//Custom Field
			data.customFieldValue.addAll(ACustomFieldValue.getCustomFieldValue(data._id));
			//Comments
			data.comments.addAll(new AComments().getComments(data._id));
			//Link To , Assigned to, Handle By
			data.linkTo.addAll(new LinkTo().getLinkTo(data._id));
			data.handleBy.addAll(new HandleBy().getHandleBy(data._id));
			data.assignToContact.addAll(new AssignToContact().getAssignToContact(data._id));
			data.assignToDevice.addAll(new AssignToDevice().getAssignToDevice(data._id));

		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return data;
	}


	
	 /**
	  * Returns 1 when incidentMedia has at least one row with is_deleted=0 for the given local
	  * incident id, and 0 otherwise or on any error.
	  */
	 private int isIncidentHasMedia(String incidentId) {
	        int media = 0;
	        try {
	            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select * from incidentMedia where incident_map_id=? AND is_deleted=0", new String[]{incidentId});
	                cursor.moveToFirst();
	                if (cursor.getCount() > 0) {
	                	media = 1;
	                }
	                cursor.close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            DatabaseManager.getInstance().closeDatabase();
	        }
	        return media;
	    }

	/**
	 * Returns the largest id among this object's eventId incidents with strike 0, so eventId must
	 * be set before the call. max_id stays 0 when the cursor has no row.
	 */
	public long getMaxIncidentId() {
		long max_id = 0;
		Cursor cursor;
		cursor = DatabaseManager
				.getInstance()
				.openDatabase()
				.rawQuery("SELECT MAX(id) as max_id FROM incidents WHERE events=? AND strike=0",
						new String[]{String.valueOf(eventId)});
		if (cursor.moveToFirst()) {
			max_id = cursor.getLong(cursor.getColumnIndex("max_id"));
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return max_id;
	}

	/**
	 * Checks incident_device for a row that links this incident's local _id to device_id. The
	 * returned value is compared again with equals, and any exception results in false.
	 */
	public boolean isAssignedToDevice(String device_id) {
		boolean assigned = false;

		try {
			Cursor cursor = DatabaseManager
					.getInstance()
					.openDatabase()
					.rawQuery("SELECT device_id FROM incident_device WHERE incident_no=?"
							+ " AND device_id=?",
							new String[]{String.valueOf(this._id), String.valueOf(device_id)});
			if (cursor.moveToFirst()) {
				if (cursor.getString(cursor.getColumnIndex("device_id")).equals(device_id)) {
					assigned = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			assigned = false;
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return assigned;
	}

	/**
	 * Inserts the given incident, not this one, with its child lists inside one transaction and
	 * returns the new local row id. Each child receives the row id as incident_no before it is
	 * inserted, and the children's local id fields are filled from their insert results, so the
	 * passed objects are changed. An exception skips setTransactionSuccessful, so endTransaction
	 * rolls back the whole write. The database is released either way.
	 */
	public long saveIncident(AIncidentData data) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long rowId = 0;
		db.beginTransaction();
		try {

			// SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is
			// what the children below receive as incident_no.
			rowId = db.insert("incidents", null, data.getContentvalues());

			if (data.whereSectionDatas != null
					&& data.whereSectionDatas.size() > 0) {
				for (AWhereSectionData whereSection : data.whereSectionDatas) {
					whereSection.incident_no = "" + rowId;
					ContentValues contentValue;
					contentValue = whereSection.getContentValue();
					db.insert("LocationMap", null, contentValue);
				}
			}
			if (data.resolutions != null && data.resolutions.size() > 0) {
				// Rows already keyed on this row id are removed before the resolution list is
				// written.
				db.delete("IncidentResolutions", "incident_no="+rowId,null);
				for (ResolutionEntity resolution : data.resolutions) {
					ContentValues resolutionContentValues = resolution.getContentValue("" + rowId);
					db.insert("IncidentResolutions", null, resolutionContentValues);
				}
			}
			if (data.associatedPersonDatas != null
					&& data.associatedPersonDatas.size() > 0) {

				for (AssociatedPersionEntity perEntity : data.associatedPersonDatas) {
					// Each person's draft flag follows the incident: an is_draft of 1 gives 1, and
					// any other value gives 0.
					if (data.is_draft == 1) {
						perEntity.draft = 1;
					} else perEntity.draft = 0;
					// The person's new row id links the detail, ticket, resolution and map rows
					// inserted next, so this insert has to come first.
					perEntity.assoc_local_id = ""
							+ db.insert("associated_field_data", null,
							perEntity.getContentValues());

					perEntity.detailEntity.associated_db_id = perEntity.assoc_local_id;
					perEntity.detailEntity.incident_no = "" + rowId;
					perEntity.detailEntity.incident_id = "" + data.id;

					perEntity.ticketDetail.associated_db_id = perEntity.assoc_local_id;
					perEntity.resolution.associated_db_id = perEntity.assoc_local_id;
					perEntity.resolution.incident_id = ""+data.id;
					perEntity.resolution.incident_no = ""+rowId;
					perEntity.mAssociatedPersonMap.associated_db_id = perEntity.assoc_local_id;
					perEntity.mAssociatedPersonMap.incident_no = "" + rowId;
					perEntity.mAssociatedPersonMap.incident_id = ""+data.id;

					db.insert("associated_field_detail", null, perEntity.detailEntity.getContentValues());
					long mAssociatedPersonTicketDetailId = db.insert("asso_ticket_detail", null, perEntity.ticketDetail.getContentValues());
					db.insert("asso_resolution", null, perEntity.resolution.getContentValues());
					// The map row needs the ticket detail's row id, so it is inserted only after
					// asso_ticket_detail.
					perEntity.mAssociatedPersonMap.asso_person_ticket_id_local = String.valueOf(mAssociatedPersonTicketDetailId);
					db.insert("asso_person_map", null, perEntity.mAssociatedPersonMap.getContentValues());
				}
			}

			if (data.medicalDetailsData != null
					&& data.medicalDetailsData.size() > 0) {
				for (MedicalDetailEntity medicalDetail : data.medicalDetailsData) {
					medicalDetail.incident_no = ""+rowId;
					medicalDetail.medical_local_id = ""
							+ db.insert("medical_field_data", null,
							medicalDetail.getContentValues());
				}
			}

			if (data.policeDetailsData != null
					&& data.policeDetailsData.size() > 0) {
				for (PolicePersonEntity pensonDetail : data.policeDetailsData) {
					pensonDetail.incident_no = ""+rowId;
					pensonDetail.police_local_id = ""
							+ db.insert("police_field_data", null,
							pensonDetail.getContentValues());
				}
			}

			if (data.vehicleDetailsData != null
					&& data.vehicleDetailsData.size() > 0) {
				for (VehicleDetailEntity vehicleDetailEntity : data.vehicleDetailsData) {
					vehicleDetailEntity.incident_no = ""+rowId;
					vehicleDetailEntity.vehicle_local_id = ""
							+ db.insert("vehicle_detail", null,
							vehicleDetailEntity.getContentValues());
				}
			}

			if (data.witneesDetailsData != null
					&& data.witneesDetailsData.size() > 0) {
				for (WitnessDetailEntity vehicleDetailEntity : data.witneesDetailsData) {
					vehicleDetailEntity.incident_no = ""+rowId;
					vehicleDetailEntity.witness_local_id = ""
							+ db.insert("witness_detail", null,
							vehicleDetailEntity.getContentValues());
				}
			}

			if (data.customFieldValue != null && data.customFieldValue.size() > 0) {
				for (ACustomFieldValue customFieldValue : data.customFieldValue) {
					customFieldValue.incident_no = ""+rowId;
					customFieldValue._id = ""
							+ db.insert("custom_field_value", null,
							customFieldValue.getContentValues());
				}
			}
			if (data.reportedVia != null && data.reportedVia.size() > 0) {
				for (IncidentReportedVia reportedVia : data.reportedVia) {
					reportedVia.incident_no = ""+rowId;
					db.insert("incident_reported_via", null,
							reportedVia.getContentValue("" + rowId));
				}
			}

			// Comments and the link, handler and assignment lists write themselves through
			// insertIntoDb after they receive the row id.
			if (data.comments != null && data.comments.size() > 0) {
				for (AComments comments : data.comments) {
					comments.setIncidentLocalId(rowId);
					comments.insertIntoDb();
				}
			}
			if (data.linkTo != null && data.linkTo.size() > 0) {
				for (LinkTo linkTo :  data.linkTo) {
					linkTo.setIncident_no(""+rowId);
					linkTo.insertIntoDb();
				}
			}
			if (data.handleBy != null && data.handleBy.size() > 0) {
				for (HandleBy handleBy : data.handleBy) {
					handleBy.setIncident_no(""+rowId);
					handleBy.insertIntoDb();
				}
			}
			if (data.assignToContact != null && data.assignToContact.size() > 0) {
				for (AssignToContact assignToContact : data.assignToContact) {
					assignToContact.setIncident_no(""+rowId);
					assignToContact.insertIntoDb();
				}
			}
			if (data.assignToDevice != null && data.assignToDevice.size() > 0) {
				for (AssignToDevice assignToDevice : data.assignToDevice) {
					assignToDevice.setIncident_no(""+rowId);
					assignToDevice.insertIntoDb();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseManager.getInstance().closeDatabase();
		}
		return rowId;
	}

	/**
	 * Two incidents are equal when they are of the same class and the listed scalars, child lists
	 * and signatureUploadMap all match through TrimmedEqualsBuilder. Unlisted fields such as
	 * incident_id, device_name and stadium_id do not affect the result.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AIncidentData that = (AIncidentData) o;

		return new TrimmedEqualsBuilder()
				.append(read_flag, that.read_flag)
				.append(isSignSync, that.isSignSync)
				.append(total_comment_signature, that.total_comment_signature)
				.append(_id, that._id)
				.append(id, that.id)
				.append(device_id, that.device_id)
				.append(events, that.events)
				.append(incident_type, that.incident_type)
				.append(incident_status, that.incident_status)
				.append(dept_assignto_id, that.dept_assignto_id)
				.append(strike, that.strike)
				.append(createdby, that.createdby)
				.append(createdby_id, that.createdby_id)
				.append(created_from, that.created_from)
				.append(dispatched, that.dispatched)
				.append(dispatched_by, that.dispatched_by)
				.append(onscene, that.onscene)
				.append(onscene_by, that.onscene_by)
				.append(closed, that.closed)
				.append(closed_by, that.closed_by)
				.append(approved, that.approved)
				.append(person_reporting, that.person_reporting)
				.append(resolution, that.resolution)
				.append(device_incident_uniq_id, that.device_incident_uniq_id)
				.append(eventMarkerId, that.eventMarkerId)
				.append(eventId, that.eventId)
				.append(eventMode, that.eventMode)
				.append(inc_priority, that.inc_priority)
				.append(notes_narrative, that.notes_narrative)
				.append(ad_agency_incident, that.ad_agency_incident)
				.append(ad_call_sign, that.ad_call_sign)
				.append(ad_ticket_no, that.ad_ticket_no)
				.append(ad_alcohol_related, that.ad_alcohol_related)
				.append(ad_customer_complaint, that.ad_customer_complaint)
				.append(ad_personupdating_name, that.ad_personupdating_name)
				.append(assignto_text, that.assignto_text)
				.append(assignto_email, that.assignto_email)
				.append(fan_conduct_related, that.fan_conduct_related)
				.append(ad_signby_name, that.ad_signby_name)
				.append(ad_signature_image, that.ad_signature_image)
				.append(handledby, that.handledby)
				.append(link_to, that.link_to)
				.append(assigned_to, that.assigned_to)
				.append(total_witness_signature, that.total_witness_signature)
				.append(total_police_signature, that.total_police_signature)
				.append(total_medical_signature, that.total_medical_signature)
				.append(total_person_signature, that.total_person_signature)
				.append(total_person_image, that.total_person_image)
				.append(updated_by, that.updated_by)
				.append(whereSectionDatas, that.whereSectionDatas)
				.append(resolutions, that.resolutions)
				.append(associatedPersonDatas, that.associatedPersonDatas)
				.append(medicalDetailsData, that.medicalDetailsData)
				.append(policeDetailsData, that.policeDetailsData)
				.append(vehicleDetailsData, that.vehicleDetailsData)
                .append(witneesDetailsData, that.witneesDetailsData)
                .append(customFieldValue, that.customFieldValue)
				.append(reportedVia, that.reportedVia)
				.append(comments, that.comments)
				.append(signatureUploadMap, that.signatureUploadMap)
				.append(emailAddresses, that.emailAddresses)
				.append(emailSubject, that.emailSubject)
				.append(emailNotes, that.emailNotes)
				.isEquals();
	}

	/**
	 * Combines most scalar fields and the child lists through HashCodeBuilder seeded with 17 and
	 * 37. Changing any of them after an incident is placed in a hash-based collection changes its
	 * hash.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(_id)
				.append(id)
				.append(incident_id)
				.append(device_name)
				.append(device_id)
				.append(stadium_id)
				.append(incident_name)
				.append(events)
				.append(incident_type)
				.append(incident_status)
				.append(dept_assignto_id)
				.append(dept_assignto_name)
				.append(strike)
				.append(createdby)
				.append(createdby_name)
				.append(createdby_id)
				.append(created_from)
				.append(dispatched)
				.append(dispatched_by)
				.append(onscene)
				.append(onscene_by)
				.append(closed)
				.append(closed_by)
				.append(facility_id)
				.append(approved)
				.append(my_device_id)
				.append(person_reporting)
				.append(resolution)
				.append(device_incident_uniq_id)
				.append(eventMarkerId)
				.append(eventMarkerName)
				.append(eventId)
				.append(eventMode)
				.append(inc_priority)
				.append(notes_narrative)
				.append(notepad_disclaimer)
				.append(ad_agency_incident)
				.append(ad_call_sign)
				.append(ad_ticket_no)
				.append(ad_alcohol_related)
				.append(ad_customer_complaint)
				.append(ad_personupdating_name)
				.append(is_syn)
				.append(last_updated_on)
				.append(read_flag)
				.append(is_draft)
				.append(assignto_text)
				.append(assignto_email)
				.append(fan_conduct_related)
				.append(ad_signby_name)
				.append(ad_signature_image)
				.append(ad_signature_disclaimer)
				.append(isSignSync)
				.append(handledby)
				.append(link_to)
				.append(assigned_to)
				.append(total_witness_signature)
				.append(total_police_signature)
				.append(total_medical_signature)
				.append(total_comment_signature)
				.append(total_person_signature)
				.append(total_person_image)
				.append(updated_by)
				.append(whereSectionDatas)
				.append(resolutions)
				.append(associatedPersonDatas)
				.append(medicalDetailsData)
				.append(policeDetailsData)
				.append(vehicleDetailsData)
                .append(witneesDetailsData)
                .append(customFieldValue)
				.append(reportedVia)
				.append(comments)
				.append(signatureUploadMap)
				.append(emailAddresses)
				.append(emailSubject)
				.append(emailNotes)
				.toHashCode();
	}
}
