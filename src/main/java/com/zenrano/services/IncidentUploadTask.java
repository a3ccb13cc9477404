/*
 * Selects every incident row flagged is_syn='1' that is not a draft, rebuilds each one with its
 * child records into an AIncidentData, and posts it with its attached files to the save endpoint.
 * Each outcome of an upload adds one to doneCount: a server response, a network error, no
 * connectivity, or an exception while building the request. notifyIfDone compares that count with
 * totalCount to report the batch finished to the UploadListener and to broadcast follow-up upload
 * actions. A successful response writes server-assigned ids back into the incident row, its child
 * tables, media, attachments and emails, and sets is_syn to '0' on the matched row. Ids registered
 * through addPendingId have their responses ignored and cause a further save-task broadcast once
 * the batch completes.
 */
package com.zenrano.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AComments;
import com.zenrano.entity.ACustomFieldValue;
import com.zenrano.entity.AEmail;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AMedia;
import com.zenrano.entity.AWhereSectionData;
import com.zenrano.entity.AssoResolution;
import com.zenrano.entity.AssoTicketDetail;
import com.zenrano.entity.AssociatedDetail;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.AssociatedPersonMap;
import com.zenrano.entity.IncidentReportedVia;
import com.zenrano.entity.MedicalDetailEntity;
import com.zenrano.entity.PolicePersonEntity;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.entity.VehicleDetailEntity;
import com.zenrano.entity.WitnessDetailEntity;
import com.zenrano.imsapp.AppSession;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.transfer.JsonUploadTask;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads all updated incidents to server
 *
 */
public class IncidentUploadTask extends TimerTask {

	private Context context;
	/**
	 * Supplies the stadium id, device id and access token that are sent with every incident.
	 */
	private PrefsStore session;
	private AppSession imsApp = AppSession.getInstance();
	/**
	 * Number of incidents selected in the current batch; it is set once before the first send and
	 * reset to 0 by notifyIfDone.
	 */
	private int totalCount = 0;
	/**
	 * Number of incidents whose upload has ended in any way; the batch counts as finished when
	 * this equals totalCount.
	 */
	private int doneCount = 0;
	private UploadListener listener;
	private boolean cancelled = false;
	/**
	 * Local _id values whose save responses must not be applied; the list is cleared only after a
	 * batch finishes and a new save task has been broadcast.
	 */
	private ArrayList<String> pendingIds = new ArrayList<String>();
	public IncidentUploadTask(Context context, UploadListener listener) {
		this.context = context;
		this.session = new PrefsStore(context);
		this.listener = listener;
	}

	@Override
	public void run() {
		uploadIncidents();
	}

	private void uploadIncidents() {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Only rows pending sync that are not drafts are uploaded; a successful response sets
			// is_syn to '0', which keeps the row out of later runs.
			Cursor mCursor = db.rawQuery("select * from incidents where is_syn='1' and is_draft!='1'", null);
			if (mCursor != null && mCursor.moveToFirst()) {
				// totalCount is fixed before the first sendIncident, so completions that arrive
				// while the loop is still running are compared against the full batch; e.g. with 3
				// rows, a response for the first gives 1 of 3 and does not finish the batch.
				totalCount = mCursor.getCount();
				listener.onUploadStarted();
				do {
					AIncidentData data = new AIncidentData();
					data.incident_id = mCursor.getString(mCursor.getColumnIndex("incident_id"));
					data.id = mCursor.getString(mCursor.getColumnIndex("id"));
					data._id = mCursor.getString(mCursor.getColumnIndex("_id"));
					data.device_incident_uniq_id = mCursor.getString(mCursor.getColumnIndex("device_incident_uniq_id"));

					data.eventMarkerName = mCursor.getString(mCursor.getColumnIndex("event_marker"));
					data.eventMarkerId = mCursor.getString(mCursor.getColumnIndex("event_marker_id"));

					data.eventMode = mCursor.getString(mCursor.getColumnIndex("event_system_mode"));
					data.events = mCursor.getString(mCursor.getColumnIndex("events"));
					data.inc_priority = mCursor.getString(mCursor.getColumnIndex("inc_priority"));

					// Stadium and device ids come from the stored preferences, not from the row,
					// so every incident in a batch carries the same values.
					data.stadium_id = session.getStadiumId();
					data.device_id = session.getDeviceId();
					// device_name and my_device_id are both taken from the updated_by column.
					data.device_name = mCursor.getString(mCursor.getColumnIndex("updated_by"));
					data.my_device_id = mCursor.getString(mCursor.getColumnIndex("updated_by"));
					data.facility_id = mCursor.getString(mCursor.getColumnIndex("facility_id"));
					data.incident_name = mCursor.getString(mCursor.getColumnIndex("incident_name"));
					data.incident_type = mCursor.getString(mCursor.getColumnIndex("incident_type"));
					data.incident_status = mCursor.getString(mCursor.getColumnIndex("incident_status"));
					data.dept_assignto_id = mCursor.getString(mCursor.getColumnIndex("department_id"));
					data.dept_assignto_name = mCursor.getString(mCursor.getColumnIndex("department"));
					data.strike = mCursor.getString(mCursor.getColumnIndex("strike"));
					data.createdby = mCursor.getString(mCursor.getColumnIndex("createdby"));
					data.createdby_name = mCursor.getString(mCursor.getColumnIndex("createdby_name"));
					data.dispatched = mCursor.getString(mCursor.getColumnIndex("dispatched"));
					data.dispatched_by = mCursor.getString(mCursor.getColumnIndex("dispatchedby_name"));
					data.onscene = mCursor.getString(mCursor.getColumnIndex("onscene"));
					data.onscene_by = mCursor.getString(mCursor.getColumnIndex("onsceneby_name"));
					data.closed = mCursor.getString(mCursor.getColumnIndex("closed"));
					data.closed_by = mCursor.getString(mCursor.getColumnIndex("closedby_name"));
					data.approved = mCursor.getString(mCursor.getColumnIndex("approved"));
					data.notes_narrative = mCursor.getString(mCursor.getColumnIndex("notes_narrative"));
					data.notepad_disclaimer = mCursor.getString(mCursor.getColumnIndex("notepad_disclaimer"));
					data.person_reporting = mCursor.getString(mCursor.getColumnIndex("person_reporting"));
					data.ad_agency_incident = mCursor.getString(mCursor.getColumnIndex("ad_agency_incident"));
					data.ad_call_sign = mCursor.getString(mCursor.getColumnIndex("ad_call_sign"));
					data.ad_ticket_no = mCursor.getString(mCursor.getColumnIndex("ad_ticket_no"));
					data.ad_alcohol_related = mCursor.getString(mCursor.getColumnIndex("ad_alcohol_related"));
					data.ad_customer_complaint = mCursor.getString(mCursor.getColumnIndex("ad_customer_complaint"));
					data.ad_personupdating_name = mCursor.getString(mCursor.getColumnIndex("ad_personupdating_name"));

					data.emailAddresses = mCursor.getString(mCursor.getColumnIndex("email_addresses"));
					data.emailSubject = mCursor.getString(mCursor.getColumnIndex("email_subject"));
					data.emailNotes = mCursor.getString(mCursor.getColumnIndex("email_notes"));

					// Child records are loaded by the local _id; the associated-person lookup also
					// receives the server id from the row.
					data.whereSectionDatas.addAll(AWhereSectionData.getWhereSectionData(data._id));
					data.resolutions.addAll(ResolutionEntity.getResolutionData(data._id));
					data.associatedPersonDatas.addAll(AssociatedPersionEntity.getAssociatedV2(data._id, data.id));
					data.medicalDetailsData.addAll(MedicalDetailEntity.getMedicalDetail(data._id));
					data.policeDetailsData.addAll(PolicePersonEntity.getPoliceDetail(data._id));
					data.vehicleDetailsData.addAll(VehicleDetailEntity.getVehicalDetail(data._id));
					data.witneesDetailsData.addAll(WitnessDetailEntity.getWitnessDetail(data._id));
					data.customFieldValue.addAll(ACustomFieldValue.getCustomFieldValue(data._id));
					data.reportedVia.addAll(IncidentReportedVia.getReportedVia(data._id));
					data.comments.addAll(new AComments().getCommentsToUpload(data._id));
					data.media = new AMedia().getUpdatedAttachments(data._id);

					// The handled-by, link-to and assigned-to lists are serialised to JSON array
					// strings by the helper methods below, keyed on the local _id.
					data.handledby = getHandledByJson(data._id);
					data.link_to = getLinkToJson(data._id);
					data.assigned_to = getAssignedToJson(data._id);
					data.ad_signby_name = mCursor.getString(mCursor.getColumnIndex("ad_signby_name"));
					data.ad_signature_image = mCursor.getString(mCursor.getColumnIndex("ad_signature_image"));
					data.ad_signature_disclaimer = mCursor.getString(mCursor.getColumnIndex("ad_disclaimer"));
					// Only these three columns turn NULL into an empty string; every other column
					// is passed on as read, NULL included.
					data.assignto_text = mCursor.getString(mCursor.getColumnIndex("assignto_text")) != null ? data.assignto_text = mCursor.getString(mCursor.getColumnIndex("assignto_text")) : "";
					data.assignto_email = mCursor.getString(mCursor.getColumnIndex("assignto_email")) != null ? mCursor.getString(mCursor.getColumnIndex("assignto_email")) : "";
					data.fan_conduct_related = mCursor.getString(mCursor.getColumnIndex("fan_conduct_related")) != null ? mCursor.getString(mCursor.getColumnIndex("fan_conduct_related")) : "";
					data.createdby_id = mCursor.getString(mCursor.getColumnIndex("createdby_id"));
					data.updated_by_id = mCursor.getString(mCursor.getColumnIndex("updated_by_id"));
					data.updated_by = mCursor.getString(mCursor.getColumnIndex("updated_by"));
					// Each row is sent as soon as it is built; completion is tracked through the
					// counters rather than by waiting here.
					sendIncident(data);

				} while (mCursor.moveToNext());
			} else {
				// With no rows both counters are normally 0, so notifyIfDone reports the batch
				// finished and sends its broadcasts even though onUploadStarted was never called.
				notifyIfDone();
			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			// An exception here ends the loop; incidents not yet sent are never counted, so
			// doneCount stays below totalCount for this batch.
			e.printStackTrace();
		} finally {
			// Pairs with the openDatabase call at the start of the method, on the exception path
			// as well.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	private void sendIncident(final AIncidentData data) {
		try {
			// The files to attach come from the incident data and are sent together with the form
			// fields.
			HashMap<String, File> fileMap = data.buildFileMap();
			String urlSync = "https://api.incidents.example"+ context.getString(R.string.url_save_ims_incident);
			HashMap<String, String> params = data.getIncidentParam();
			// These entries are put after getIncidentParam, so they replace any entries of the
			// same name that it produced.
			params.put("access_token", session.getAccessToken());
			params.put("device_type", "ANDROID");
			params.put("is_event_marker_updated","1");

			// the access token is left out of the log
			HashMap<String, String> loggedParams = new HashMap<String, String>(params);
			// A copy is needed because removing the key from params itself would also strip the
			// token from the request.
			loggedParams.remove("access_token");
			Logger2.warn("NewIncidentSaveTasks", "Incident save IP:-" + urlSync + loggedParams.toString());
			JsonUploadTask request = new JsonUploadTask(urlSync, params, fileMap, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// The incident is counted before the response is applied, so it stays
						// counted even if handleSaveResponse throws; the catch then only re-checks
						// completion.
						doneCount++;
						handleSaveResponse(response, data);
						notifyIfDone();
					} catch (Exception e) {
						notifyIfDone();
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Logger2.warn("NewIncidentSaveTasks", "Incident save error" + error.toString());
					// A failed request is counted as done and not retried; the row keeps
					// is_syn='1' and matches the upload query again on the next run.
					doneCount++;
					notifyIfDone();
				}
			});

			// Without connectivity the request is never started, and the incident is counted as
			// done at once so the batch can still complete.
			if (AppUtils.isNetworkConnected(context)) {
				synchronized (request) {
					// run() is called directly on the current thread rather than being handed to a
					// queue.
					request.run();
				}
			} else {
				doneCount++;
				notifyIfDone();
			}
		} catch (Exception e) {
			// Counts the incident and checks for completion like the other outcomes.
			doneCount++;
			notifyIfDone();
			e.printStackTrace();
		}
	}

	/**
	 * Applies one save response. With statuscode "1000" it rewrites local ids and sync flags from
	 * the response body across the incident and related tables; any other status leaves local data
	 * untouched.
	 */
	public void handleSaveResponse(JSONObject response, AIncidentData iData) {
		// Every exit, the early return included, reaches the finally block that closes the
		// database again.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		try {

			Logger2.warn("NewIncidentSaveTasks", "Save incident Response:-" + response.toString());
			// Responses for ids registered through addPendingId are dropped, which leaves the row
			// unsynced so that it matches the is_syn='1' query on a later run.
			if(pendingIds.contains(iData._id)){
				return;
			}
			if (response.optString("statuscode").equals("1000")) {
				JSONObject bodyjson = response.getJSONObject("body");
				ContentValues cv = new ContentValues();
				// The incident number is zero-padded to at least four digits: 42 becomes "0042",
				// 12345 stays "12345", and a missing number gives "0000".
				cv.put("incident_id", String.format("%04d", bodyjson.optLong("incident_number")));
				cv.put("id", bodyjson.optString("incident_id"));
				cv.put("device_incident_uniq_id",
						bodyjson.optString("device_incident_uniq_id"));
				cv.put("is_syn", "0");
				cv.put("event_marker_id", bodyjson.optString("event_marker_id"));
				cv.put("event_marker", bodyjson.optString("event_marker_name"));

				// The row is matched by the device-generated unique id when the server returns
				// one, otherwise by server id; e.g. an empty device_incident_uniq_id with
				// incident_id 87 gives "id=?" with the argument "87".
				String whereClause = bodyjson.optString("device_incident_uniq_id").equals("") ? "id=?"
						: "device_incident_uniq_id=?";
				String[] whereArgs = bodyjson.optString("device_incident_uniq_id").equals("")
						? new String[] { bodyjson.optString("incident_id") }
						: new String[] { bodyjson.optString("device_incident_uniq_id") };
				int updated = db.update("incidents", cv, whereClause,
						whereArgs);

				Logger2.info("NewIncidentSaveTasks", "parseAndUpdate: " + updated);
				/** Logic for Associated details */
				if (bodyjson.has("associated_person_ids")
						&& bodyjson.getJSONArray("associated_person_ids")
								.length() > 0) {
					 // The same associated_person_ids array goes to five update helpers; three of
					 // them also receive the server incident id, and one receives the incident
					 // data.
					 AssociatedDetail.updateWebId(
							bodyjson.getJSONArray("associated_person_ids"),
							bodyjson.optString("incident_id"));
					AssociatedPersionEntity.updateWebId(bodyjson
							.getJSONArray("associated_person_ids"),iData);
					AssoTicketDetail.updateWebId(bodyjson
							.getJSONArray("associated_person_ids"));
					AssoResolution.updateWebId(
							bodyjson.getJSONArray("associated_person_ids"),
							bodyjson.optString("incident_id"));
					AssociatedPersonMap.updateWebId(
							bodyjson.getJSONArray("associated_person_ids"),
							bodyjson.optString("incident_id"));
				}

				// Each detail array is applied only when present and non-empty; if a key holds a
				// non-array value, getJSONArray throws and the catch ends the whole method.
				if (bodyjson.has("medical_detail_ids")
						&& bodyjson.getJSONArray("medical_detail_ids").length() > 0) {
					MedicalDetailEntity.updateWebId(bodyjson
							.getJSONArray("medical_detail_ids"));
				}

				if (bodyjson.has("police_detail_ids")
						&& bodyjson.getJSONArray("police_detail_ids").length() > 0) {
					PolicePersonEntity.updateWebId(bodyjson
							.getJSONArray("police_detail_ids"));
				}

				if (bodyjson.has("vehicle_detail_ids")
						&& bodyjson.getJSONArray("vehicle_detail_ids").length() > 0) {
					VehicleDetailEntity.updateWebId(bodyjson
							.getJSONArray("vehicle_detail_ids"));
				}

				if (bodyjson.has("witness_detail_ids_array")
						&& bodyjson.getJSONArray("witness_detail_ids_array").length() > 0) {
					WitnessDetailEntity.updateWebId(bodyjson
							.getJSONArray("witness_detail_ids_array"));
				}

				if (bodyjson.has("customized_detail_ids")
						&& bodyjson.getJSONArray("customized_detail_ids").length() > 0) {
					ACustomFieldValue.updateWebId(bodyjson
							.getJSONArray("customized_detail_ids"));
				}


				if (bodyjson.has("comment_detail_ids")
						&& bodyjson.getJSONArray("comment_detail_ids").length() > 0) {
					JSONArray comment_detail_ids = bodyjson.getJSONArray("comment_detail_ids");
					AComments comment = new AComments();
					int comment_len_array = comment_detail_ids.length();
					JSONObject received_comment;
					for(int j=0;j<comment_len_array;j++){
						received_comment = comment_detail_ids.getJSONObject(j);
						ContentValues cv1 = new ContentValues();
						cv1.put("comment_id", received_comment.optString("comment_id"));
						// Each returned object maps a local comment _id to its server comment_id;
						// sqlEscapeString quotes the local id, so 5 becomes '5', before it is
						// joined into the where clause.
						comment.updateDatatIntoDb(cv1,"_id"+"="+ DatabaseUtils.sqlEscapeString(received_comment.optString("comment_local_id")));
					}
				}


				// Broadcasts go out only when the incident row itself was updated. The last one
				// reaches only receivers holding the UNSYNC_UPDATES permission and carries both
				// the local _id and the server incident_id.
				if (updated > 0) {
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("incident_updated"));
					context.sendBroadcast(new Intent("com.action.iss247.UNSYNC_INCIDENT_UPDATED").putExtra("DATA_ID",iData._id));
					Bundle bundle	= new Bundle();
					bundle.putString("DATA_ID",iData._id);
					bundle.putString("DATA_INCIDENT_NUMBER",bodyjson.optString("incident_id"));
					context.sendBroadcast(new Intent("com.action.iss247.UNSYNC_INCIDENT_ID_UPDATED").putExtras(bundle), "com.zenrano.imsapp.permission.UNSYNC_UPDATES");
				}

				/**
				 * updating incident media no
				 */
				ContentValues media_cv = new ContentValues();
				// parseInt throws on an empty or non-numeric incident_id, and the catch below then
				// skips the attachment, email and media updates that follow.
				media_cv.put("incident_no",
						Integer.parseInt(bodyjson.optString("incident_id")));
				db.update("incidentMedia", media_cv,
						"device_incident_uniq_id=?",
						new String[] { bodyjson.optString("device_incident_uniq_id") });

				/**
				 * updating server incident id in attachmentUpdate table
				 */
				ContentValues cv1 = new ContentValues();
				cv1.put("incident_id", bodyjson.optString("incident_id"));
				db.update("attachmentUpdate", cv1,
						"device_incident_unique_id=?",
						new String[] { bodyjson.optString("device_incident_uniq_id") });
				// Update server incident id for emails
				new AEmail().updateIncidentServerId(iData._id,
						bodyjson.optString("incident_id"));

				// The media cleanup runs only when this upload carried media, and it targets rows
				// by the zero-padded incident number, e.g. "0042".
				if (!TextUtils.isEmpty(iData.media)) {
					// for marking updated media as synced
					ContentValues cv_media = new ContentValues();
					cv_media.put("is_updated", "0");
					db.update("incidentMedia", cv_media,
							"incident_no"
									+ "=\""
									+ String.format("%04d",
											bodyjson.optLong("incident_number"))
									+ "\"", null);

					// deleting media marked as deleted
					db.execSQL("DELETE FROM " + "incidentMedia"
							+ " where " + "incident_no"
							+ "='"
							+ String.format("%04d", bodyjson.optLong("incident_number"))
							+ "' and " + "is_deleted" + "=1 and "
							+ "is_draft" + "=0");

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Builds a JSON array string of handledby_id and handledby_name objects for the rows whose
	 * incident_no equals iId, which is placed unquoted into the SQL text; with no rows, or when
	 * the query fails, the result is "[]".
	 */
	public String getHandledByJson(String iId) {
		String incidentId = iId;
		JSONArray result = new JSONArray();
		Cursor mCursor = null;
		SQLiteDatabase db = null;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			mCursor = db.rawQuery("select * from incident_handled_by where incident_no="
					+ incidentId, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					try {
						JSONObject resultObject = new JSONObject();
						String handledbyId = mCursor.getString(mCursor
								.getColumnIndex("handledby_id"));
						String handledbyName = mCursor.getString(mCursor
								.getColumnIndex("handledby_name"));

						resultObject.put("handledby_id", handledbyId);
						resultObject.put("handledby_name", handledbyName);
						result.put(resultObject);
					} catch (JSONException e) {
						// A row that cannot be put into JSON is skipped, and the other rows are
						// kept.
						e.printStackTrace();
					}

				} while (mCursor.moveToNext());

			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call opens and closes the database once, inside the open database that
			// uploadIncidents already holds.
			DatabaseManager.getInstance().closeDatabase();
		}
		return result.toString();
	}

	/**
	 * Follows the pattern of getHandledByJson over incident_link_to, emitting the linked incident
	 * id and number.
	 */
	public String getLinkToJson(String iId) {
		String incidentId = iId;
		JSONArray result = new JSONArray();
		Cursor mCursor = null;
		SQLiteDatabase db = null;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			mCursor = db.rawQuery("select * from incident_link_to where incident_no="
					+ incidentId, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					try {
						JSONObject resultObject = new JSONObject();
						String linkToIncidentId = mCursor
								.getString(mCursor
										.getColumnIndex("link_to_incident_id"));
						String linkToIncidentNumber = mCursor
								.getString(mCursor
										.getColumnIndex("link_to_incident_number"));

						resultObject.put("link_to_incident_id", linkToIncidentId);
						resultObject.put("link_to_incident_number",
								linkToIncidentNumber);
						result.put(resultObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} while (mCursor.moveToNext());

			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return result.toString();
	}

	/**
	 * Follows the same pattern over incident_assigneto, emitting assignedto_id and
	 * assignedto_name.
	 */
	public String getAssignedToJson(String iId) {
		String incidentId = iId;
		JSONArray result = new JSONArray();
		Cursor mCursor = null;
		SQLiteDatabase db = null;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			mCursor = db.rawQuery("select * from incident_assigneto where incident_no="
					+ incidentId, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					try {
						JSONObject resultObject = new JSONObject();
						String assignedId = mCursor
								.getString(mCursor
										.getColumnIndex("assignedto_id"));
						String assignedName = mCursor
								.getString(mCursor
										.getColumnIndex("assignedto_name"));

						resultObject.put("assignedto_id", assignedId);
						resultObject.put("assignedto_name", assignedName);
						result.put(resultObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} while (mCursor.moveToNext());

			}
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
		return result.toString();
	}

	/**
	 * Ends the batch once every selected incident is counted: it calls onUploadFinished, resets
	 * both counters so the next run starts from 0, and broadcasts the signature-upload and general
	 * upload start actions.
	 */
	private void notifyIfDone() {
		if (totalCount == doneCount) {
			listener.onUploadFinished();

			totalCount = 0;
			doneCount = 0;
			Intent iInnt = new Intent();
			iInnt.setAction("com.iss.action.START_INCIDENT_SIGNATURE_UPLOAD");
			context.sendBroadcast(iInnt);
			Intent iIntent = new Intent();
			iIntent.setAction("com.iss.admin.action.START_UPLOAD");
			context.sendBroadcast(iIntent);
			// The same Intent is reused with a new action to request another save task; pendingIds
			// is cleared only after that broadcast, so those ids stop being skipped.
			if(!pendingIds.isEmpty()){
				iIntent.setAction("com.iss.action.START_INCIDENT_SAVE_TASK");
				context.sendBroadcast(iIntent);
				pendingIds.clear();
			}
		}
	}

	/**
	 * Callbacks around a batch; onUploadFinished can arrive without onUploadStarted when no
	 * incident is pending.
	 */
	public static interface UploadListener {
		void onUploadStarted();
		void onUploadFinished();
	}
	/**
	 * Null or empty ids are ignored; a duplicate is stored again, which does not change the
	 * contains check in handleSaveResponse.
	 */
	public void addPendingId(String data_id){
		if (!TextUtils.isEmpty(data_id)){
			pendingIds.add(data_id);
		}
	}
}
